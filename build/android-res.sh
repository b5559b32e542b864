#!/usr/bin/env bash
# Android library + resource step of the Maven build (maven-antrun-plugin, generate-sources).
#   $1 project basedir   $2 project.build.directory   $3 framework-res.apk for aapt -I
#   $4 class path of jetifier-processor (the antrun plugin's class path)
# In:  target/aars.txt, target/test-aars.txt (AAR paths, written by dependency:build-classpath)
# Out: target/aar/<name>/           every AAR unpacked (jetified first if its classes use android.support.*)
#      target/generated-sources/r/  R.java for the app package and every library package with resources
#      target/resources.ap_         compiled resources + manifest + assets (Robolectric binary resources)
#      target/classes/              classes.jar + libs/*.jar of every compile/runtime AAR
#      target/test-classes/         classes of test-only AARs, com/android/tools/test_config.properties
set -euo pipefail
base=$1; out=$2; framework=$3; jetifier_cp=$4
aar=$out/aar
rm -rf "$aar" "$out/aar-jetified"; mkdir -p "$aar" "$out/aar-jetified"

aar_list() { [ -s "$1" ] && tr ':' '\n' < "$1" | grep '\.aar$' || true; }

# 1. jetify the AARs whose bytecode still references the old support library
#    (never androidx.* itself: androidx.core legitimately ships android/support/v4/app/INotificationSideChannel)
jet_args=()
for f in $(aar_list "$out/aars.txt"); do
  case $f in */androidx/*) continue ;; esac
  if unzip -p "$f" classes.jar > "$out/aar-jetified/probe.jar" 2>/dev/null \
     && unzip -p "$out/aar-jetified/probe.jar" '*.class' 2>/dev/null | grep -a 'android/support/' > /dev/null; then   # not -q: with pipefail, an early exit of grep fails the pipe
    jet_args+=("$f" "$out/aar-jetified/$(basename "$f")")
  fi
done
rm -f "$out/aar-jetified/probe.jar"
if [ ${#jet_args[@]} -gt 0 ]; then
  echo "jetifying: $(printf '%s\n' "${jet_args[@]}" | grep -v aar-jetified | xargs -n1 basename | tr '\n' ' ')"
  java -cp "$jetifier_cp" "$base/build/Jetify.java" "${jet_args[@]}"
fi

# 2. unpack (the jetified copy where there is one)
for f in $(aar_list "$out/aars.txt"); do
  n=$(basename "$f" .aar); src=$f
  [ -f "$out/aar-jetified/$n.aar" ] && src=$out/aar-jetified/$n.aar
  mkdir -p "$aar/$n"; unzip -q -o "$src" -d "$aar/$n"
done

# 3. AARs carry aapt2-era resource XML; rewrite what aapt v1 rejects:
#    <id name="x"/>                                  -> <item type="id" name="x"/>
#    <attr format=".." name="android:x"/> in a styleable -> <attr name="android:x"/>  ("already defined")
#    layouts using @id/x before the @+id/x below it   -> @+id/x
find "$aar" -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
  -e 's#<attr name="\(android:[^"]*\)" format="[^"]*"#<attr name="\1"#g' {} +
find "$aar" -path '*/res/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +

# 4. aapt v1: the app's R.java and the resource APK (+ stub R classes for the library packages, below)
#    -S order = precedence: the app's res first, then the AARs (alphabetical, not Gradle's dependency order)
res_args=(-S "$base/src/main/res")
pkgs=()   # library packages that need an R class: those with resources or a non-empty R.txt
for d in "$aar"/*/; do
  has_res=; [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && has_res=1
  [ -n "$has_res" ] && res_args+=(-S "$d/res")
  if [ -n "$has_res" ] || [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
rm -rf "$out/generated-sources/r"; mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" \
  "${res_args[@]}" "${assets[@]}" \
  -J "$out/generated-sources/r" \
  -F "$out/resources.ap_"
# Library R classes: aapt's --extra-packages would write the whole 2 MB R.java once per library package
# (javac + kotlinc then spend most of the build on them). Instead each library gets a stub R whose
# nested classes extend the app's: the JVM resolves getstatic androidx/appcompat/R$attr.x through the
# superclass. The app's R keeps its final int constants (switch/case); only its nested classes lose 'final'.
appr="$out/generated-sources/r/$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -1 | tr . /)/R.java"
apppkg=$(sed -n 's/^package \(.*\);/\1/p' "$appr")
sed -i 's/public static final class \([a-z_]*\) {/public static class \1 {/' "$appr"
types=$(sed -n 's/.*public static class \([a-z_]*\) {.*/\1/p' "$appr")
for p in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  [ "$p" = "$apppkg" ] && continue
  d="$out/generated-sources/r/$(echo "$p" | tr . /)"; mkdir -p "$d"
  { echo "package $p;"; echo "public final class R {"
    for ty in $types; do echo "  public static final class $ty extends $apppkg.R.$ty {}"; done
    echo "}"; } > "$d/R.java"
done

# 5. the same class in two AARs would silently overwrite in target/classes (Gradle: "Duplicate class")
dups=$(for d in "$aar"/*/; do
         if [ -f "$d/classes.jar" ]; then unzip -Z1 "$d/classes.jar" | grep '\.class$' | sed "s#\$# $(basename "$d")#"; fi
       done | sort | awk '{n[$1]++; w[$1]=w[$1] " " $2} END {for (c in n) if (n[c] > 1) print c ":" w[c]}')
if [ -n "$dups" ]; then echo "duplicate classes in AARs:"; echo "$dups" | head -20; exit 1; fi

# 6. AAR classes onto the compile + test class path (target/classes is on both)
mkdir -p "$out/classes"
for j in "$aar"/*/classes.jar "$aar"/*/libs/*.jar; do
  if [ -f "$j" ]; then unzip -q -o "$j" -d "$out/classes"; fi
done
rm -f "$out/classes/META-INF/MANIFEST.MF"

# 7. test-only AARs (e.g. androidx.test:monitor, pulled by Robolectric): classes onto the test class path
mkdir -p "$out/test-classes/com/android/tools"
for f in $(aar_list "$out/test-aars.txt"); do
  unzip -p "$f" classes.jar > "$out/aar-jetified/t.jar" && unzip -q -o "$out/aar-jetified/t.jar" -d "$out/test-classes"
done
rm -f "$out/aar-jetified/t.jar" "$out/test-classes/META-INF/MANIFEST.MF"

# 8. Robolectric build-system config (keys read by org.robolectric.internal.DefaultManifestFactory)
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$apppkg
PROPS
