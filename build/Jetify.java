import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

/** java -cp <jetifier-processor + deps> Jetify.java IN.aar OUT.aar [IN2 OUT2 ...]: android.support.* -> androidx.* */
public class Jetify {
    public static void main(String[] args) {
        // Kotlin defaults of createProcessor3, spelled out (Java can't call the synthetic $default bridge):
        // reversedMode=false, rewritingSupportLib=false, useFallbackIfTypeIsMissing=true,
        // allowAmbiguousPackages=false, stripSignatures=false, dataBindingVersion=null
        Processor p = Processor.Companion.createProcessor3(
                ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null);
        Set<FileMapping> files = new LinkedHashSet<>();
        for (int i = 0; i + 1 < args.length; i += 2) files.add(new FileMapping(new File(args[i]), new File(args[i + 1])));
        // copyUnmodifiedLibsAlso=true, skipLibsWithAndroidXReferences=false
        p.transform2(files, true, false);
    }
}
