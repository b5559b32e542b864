/*
 * Static helpers for an Android job-listing client, with no shared state between calls. Lists of
 * domain objects are paired with boolean arrays of the same order, where index i marks whether
 * item i is selected; the selection helpers, selectedIds, getCheckedString and isAnyChecked all
 * read that pairing. Other helpers build request parameter maps from selected cities and
 * categories, join filter choices into one summary line, format timestamps in a fixed time zone,
 * hash text to hex, and show dialogs or clickable text. showErrorPopup turns a failed request, and
 * for HTTP failures the decoded server error, into a readable alert.
 */
package com.taltenor.poslovi.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solvidor.module.util.EventHelper;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.domain.Category;
import com.taltenor.poslovi.domain.City;
import com.taltenor.poslovi.domain.DomainObject;
import com.taltenor.poslovi.domain.Employer;
import com.taltenor.poslovi.domain.ParamError;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import retrofit2.adapter.rxjava.HttpException;

/**
 * Has only static methods and no fields, so callers never share state through this class.
 */
public class Util {

    /**
     * An interrupt ends the wait early and is caught here, so the caller cannot tell whether the
     * full time passed.
     */
    public static void sleepFor(int sleepMillis) {
        try {
            Thread.sleep(sleepMillis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Returns false for a null context or when there is no active network, and true only when the
     * active network reports itself connected.
     */
    public static boolean isOnline(Context context) {
        boolean online = false;
        if (context != null) {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                online = true;
            }
        }
        return online;
    }

    /**
     * Converts list into string with separator , in between.
     */
    public static String stringifyList(List<?> list) {
        // Returns null rather than an empty string for no input, and each element's toString is
        // used, e.g. [3, 7] gives "3,7".
        if (list == null || list.size() == 0) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            sb.append(list.get(i));
            if (i != list.size() - 1) {
                sb.append(',');
            }
        }
        return sb.toString();
    }

    /**
     * Converts String to list of Integers where , is separator
     */
    public static List<Integer> listifyString(String str) {
        // Never returns null; entries that fail to parse are dropped, e.g. "4,x,9" gives [4, 9],
        // and " 5" with a space is also dropped because parseInt does not trim.
        List<Integer> list = new ArrayList<>();
        if (str == null || str.length() == 0) return list;
        String[] arr = str.split(",");
        for (String s : arr) {
            try {
                list.add(Integer.parseInt(s));
            } catch (NumberFormatException nfe) {
                //Will not add that element in the list
            }
        }
        return list;
    }

    /**
     * Labels come from each object's toString, in list order; returns null for a null or empty
     * list.
     */
    public static CharSequence[] getStringArray(List<? extends DomainObject> list) {
        if (list == null || list.size() == 0) return null;
        String[] array = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            array[i] = list.get(i).toString();
        }
        return array;
    }

    /**
     * Keys use the city's position in the full list, not a running count, so selecting items 0 and
     * 2 gives city[0] and city[2]. With nothing selected, a single city[] entry with an empty
     * value is still sent.
     */
    public static Map<String, String> createCitiesIDs(List<City> cities) {
        Map<String, String> ids = new HashMap<>();
        for (int i = 0; i < cities.size(); i++) {
            if (cities.get(i).getIsSelected()) {
                ids.put("city[" + i + "]", cities.get(i).getId().toString());
            }
        }
        if (ids.size() == 0) {
            ids.put("city[]", "");
        }
        return ids;
    }

    /**
     * Same scheme as createCitiesIDs: category[i] uses the position in the full list, and an empty
     * category[] entry stands in when nothing is selected.
     */
    public static Map<String, String> createCategoriesIDs(List<Category> categories) {
        Map<String, String> ids = new HashMap<>();
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).getIsSelected()) {
                ids.put("category[" + i + "]", categories.get(i).getId().toString());
            }
        }
        if (ids.size() == 0) {
            ids.put("category[]", "");
        }
        return ids;
    }

    /**
     * This method fetches the actually selected categories from all categories
     * @param categories all categories
     * @param selectedCategories Boolean array determining which necessary row is selected
     * @return List of selected categories
     */
    public static List<Category> selectedCategories(
            List<Category> categories, boolean[] selectedCategories) {
        // The boolean array must be at least as long as the list, or indexing throws; the result
        // keeps the list's order.
        List<Category> cat = new ArrayList<>();
        for (int i = 0; i < categories.size(); i++) {
            if (selectedCategories[i]){
                cat.add(categories.get(i));
            }
        }
        return cat;
    }

    /**
     * Same pairing as selectedCategories: flag i picks city i, and a shorter array throws.
     */
    public static List<City> selectedCities(
            List<City> cities, boolean[] selectedCities) {
        List<City> cit = new ArrayList<>();
        for (int i = 0; i < cities.size(); i++) {
            if (selectedCities[i]) {
                cit.add(cities.get(i));
            }
        }
        return cit;
    }

    /**
     * Flag i picks employer i; a shorter flag array throws before the list is finished.
     */
    public static List<Employer> selectedEmployers(List<Employer> employers, boolean[] selectedEmployers) {
        List<Employer> emp = new ArrayList<>();
        for (int i = 0; i < employers.size(); i++) {
            if (selectedEmployers[i]) {
                emp.add(employers.get(i));
            }
        }
        return emp;
    }

    /**
     * Collects getId of each flagged object in list order, without removing duplicates.
     */
    public static List<Integer> selectedIds(List<? extends DomainObject> domainObjects,
                                             boolean[] selectedDomainObjects) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < domainObjects.size(); i++) {
            if (selectedDomainObjects[i]) {
                ids.add(domainObjects.get(i).getId());
            }
        }
        return ids;
    }

    /**
     * Non-empty parts are joined with " / " and items within a group with ", ". The separator is
     * added only when text already exists, so missing leading parts leave no leading slash; e.g.
     * positions "Java" and cities A, B give "Java / A, B". A non-null but empty publishDate still
     * appends " / ".
     */
    public static String createJobOfferFilterDescription(String positions,
                                                         List<Employer> employers,
                                                         List<City> cities,
                                                         List<Category> categories,
                                                         String publishDate) {
        StringBuilder sb = new StringBuilder();
        if (positions != null && positions.length() > 0) {
            sb.append(positions);
        }
        if (employers != null && employers.size() > 0) {
            if (sb.length() > 0) sb.append(" / ");
            for (int i = 0; i < employers.size(); i++) {
                sb.append(employers.get(i).getName());
                if (i != employers.size() - 1) sb.append(", ");
            }
        }
        if (cities != null && cities.size() > 0) {
            if (sb.length() > 0) sb.append(" / ");
            for (int i = 0; i < cities.size(); i++) {
                sb.append(cities.get(i).getName());
                if (i != cities.size() - 1) sb.append(", ");
            }
        }
        if (categories != null && categories.size() > 0) {
            if (sb.length() > 0) sb.append(" / ");
            for (int i = 0; i < categories.size(); i++) {
                sb.append(categories.get(i).getName());
                if (i != categories.size() - 1) sb.append(", ");
            }
        }
        if (publishDate != null) {
            if (sb.length() > 0) sb.append(" / ");
            sb.append(publishDate);
        }
        return sb.toString();
    }

    /**
     * Returns an empty string when no flag is set; labels come from toString and are joined with
     * ", ".
     */
    public static String getCheckedString(List<? extends DomainObject> items,  boolean[] checkedBoolean) {
        StringBuffer buff = new StringBuffer();
        List<String> checked = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (checkedBoolean[i]) {
                checked.add(items.get(i).toString());
            }
        }

        buff.append(TextUtils.join(", ", checked));

        return buff.toString();
    }

    /**
     * A null array counts as nothing checked; returns on the first true flag.
     */
    public static boolean isAnyChecked(boolean[] checkedArray) {
        if (checkedArray == null) {
            return false;
        }
        for (int i = 0; i < checkedArray.length; i++) {
            if (checkedArray[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a file from the app's assets and decodes the bytes as UTF-8; failures while opening or
     * reading reach the caller as IOException.
     */
    public static String readFileAsString(Context context, String fileName) throws IOException {
        StringBuffer buff = new StringBuffer(1000);
        InputStream in = context.getAssets().open(fileName);

        byte[] buffer = new byte[in.available()];
        while (in.read(buffer) > 0) {
            String block = new String(buffer, "UTF-8");
            buff.append(block);
        }
        in.close();

        return buff.toString();
    }

    /**
     * Removes single quotes, double quotes and pipes; a null input throws.
     */
    public static String removeServiceSpecialChars(String in) {
        String res = in;

        res = res.replace("'", "");
        res = res.replace("\"", "");
        res = res.replace("|", "");

        return res;
    }

    /**
     * Takes milliseconds since the epoch and formats day.month.year with a trailing dot in the
     * Europe/Berlin zone, whatever the device zone is.
     */
    public static String getDate(long milliSeconds) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy.", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
        formatter.format(milliSeconds);

        return formatter.format(milliSeconds);
    }

    /**
     * Unlike getDate, the input is in seconds and is scaled by 1000 before formatting, so passing
     * milliseconds here gives a far-future time.
     */
    public static String getDateTime(long seconds) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy. HH:mm:ss", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));

        Date date = new Date(seconds * 1000);
        return formatter.format(date);
    }


    /**
     * equalsIgnoreCase returns false for a null scheme, so a Uri without a scheme is neither
     * content nor file.
     */
    public static boolean isContent(Uri uri) {
        return ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme()) ;
    }

    public static boolean isFile(Uri uri) {
        return ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme());
    }


    /**
     * Buttons exist only once the dialog is shown, so the positive button colour is set in the
     * show listener rather than right after create.
     */
    public static void createAndShowOKDialog(AlertDialog.Builder builder, Context context) {
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(
                dialog1 -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(ContextCompat.getColor(context, R.color.taltenor_orange)));
        dialog.show();
    }


    /**
     * When logged in, the category gets a suffix, e.g. "search" becomes "search_logged_in", so
     * both groups are counted apart in the logged event.
     */
    public static void sendEvent(Context context, String category, String action, String label, boolean isLoggedIn) {
        Bundle bundle = new Bundle();
        bundle.putString("category",
                category + (isLoggedIn ? "_logged_in" : ""));
        bundle.putString("action", action);
        bundle.putString("label", label);
        EventHelper.Companion.log("select_content", bundle);
    }


    /**
     * Uppercases the first character and every character after a space, apostrophe, hyphen or
     * slash, and lowercases the rest; e.g. "o'NEIL-smith" becomes "O'Neil-Smith".
     */
    public static String toCamelCase(String s) {
        StringBuilder camelcased = new StringBuilder();
        boolean flag = true;
        for (char c : s.toCharArray()) {
            c = (flag) ? Character.toUpperCase(c) : Character.toLowerCase(c);
            camelcased.append(c);
            flag = " '-/".indexOf(c) >= 0;
        }
        return camelcased.toString();
    }

    /**
     * Returns null when SHA-256 is unavailable or encoding fails; otherwise 64 lowercase hex
     * characters from the UTF-8 bytes.
     */
    public static String computeSHA256Hash(String data) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {

        }

        if ( md != null ) {
            try {
                md.update(data.getBytes("utf-8"));
                return toHexadecimal(md.digest());
            }
            catch( Exception ex ) {
            }
        }

        return null;
    }

    /**
     * Masking with 0xff turns negative bytes into 0..255 (e.g. -1 gives ff), and single digits get
     * a leading zero so each byte yields two characters, e.g. 10 gives 0a.
     */
    private static String toHexadecimal(byte[] digest) {
        String hash = "";
        for(byte aux : digest) {
            int b = aux & 0xff;
            if (Integer.toHexString(b).length() == 1) hash += "0";
            hash += Integer.toHexString(b);
        }
        return hash;
    }

    /**
     * Flags 0 select Base64 DEFAULT, which wraps output with line breaks; removing "\n" returns
     * one continuous line.
     */
    private static String convertToBase64(final byte[] data) {
        StringBuffer buffer = new StringBuffer();
        buffer
                .append(
                        Base64.encodeToString(data, 0, data.length, 0)
                )
                .toString();

        return buffer.toString().replace("\n", "");
    }

    /**
     * Wraps the plain text in a builder and delegates, returning that builder so callers can add
     * further spans.
     */
    public static SpannableStringBuilder setClickableText(TextView textView, String fullText,
                                                          String clickableText,
                                                          ClickableSpan clickableSpan) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(fullText);
        return setClickableText(textView, spannableStringBuilder, clickableText, clickableSpan);
    }

    public static SpannableStringBuilder setClickableText(
            TextView textView, SpannableStringBuilder spannableStringBuilder, String clickableText,
            ClickableSpan clickableSpan) {
        // Only the first occurrence of clickableText is made clickable; the text must occur in the
        // builder, since a missing match gives start -1 and setSpan throws.
        spannableStringBuilder.setSpan(clickableSpan,
                spannableStringBuilder.toString().indexOf(clickableText),
                spannableStringBuilder.toString().indexOf(clickableText) + clickableText.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableStringBuilder);
        // Without LinkMovementMethod the TextView does not pass touches to the ClickableSpan, so
        // the link would not respond.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        return spannableStringBuilder;
    }

    /**
     * Delegates with no extra message, so only the URL and any HTTP error details appear.
     */
    public static void showErrorPopup(Activity activity, String url, Throwable throwable) {
        showErrorPopup(activity, url, null, throwable);
    }

    public static void showErrorPopup(
            Activity activity, String url, String message, Throwable throwable) {
        // The message lists the URL first, then the optional caller message, then server error
        // details, each block ending with a blank line or newline.
        StringBuffer errorMessageBuff = new StringBuffer();
        errorMessageBuff.append("Url: ");
        errorMessageBuff.append(url);
        errorMessageBuff.append("\n");
        errorMessageBuff.append("\n");

        if (message != null && !"".equalsIgnoreCase(message)) {
            errorMessageBuff.append("Message: ");
            errorMessageBuff.append(message);
            errorMessageBuff.append("\n");
            errorMessageBuff.append("\n");
        }

        // Only HTTP failures have a body to decode; for other throwables the popup shows just the
        // URL and message. Only the first parameter error is appended, and decoding failures add
        // their own message instead of stopping the popup.
        if (throwable != null && throwable instanceof HttpException) {
            HttpException he = (HttpException) throwable;

            try {
                com.taltenor.poslovi.domain.Error error = com.taltenor.poslovi.domain.Error.convertToError(he);

                if (error.getParamErrorList() != null && error.getParamErrorList().size() > 0) {
                    for (ParamError paramError : error.getParamErrorList()) {
                        errorMessageBuff.append("Parameter error: ");
                        errorMessageBuff.append(paramError.getMessage());
                        errorMessageBuff.append("\n");
                        break;
                    }
                } else {
                    errorMessageBuff.append("Error: ");
                    errorMessageBuff.append(error.getMessage());
                    errorMessageBuff.append("\n");
                }
            } catch (IOException e1) {
                errorMessageBuff.append("handleError(): ");
                errorMessageBuff.append(e1.getMessage());
                errorMessageBuff.append("\n");
            } catch (Throwable t1) {
                errorMessageBuff.append("handleError(): ");
                errorMessageBuff.append(t1.getMessage());
                errorMessageBuff.append("\n");
            }
        }

        AlertDialog.Builder builder;
        // Lollipop and later get the Material alert theme; older versions use the default builder
        // theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder =
                    new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder =
                    new AlertDialog.Builder(activity);
        }
        // Showing a dialog on a finishing activity can fail for lack of a valid window, so the
        // popup is skipped in that case.
        if (!activity.isFinishing()) {
            builder.setTitle("Greska")
                    .setMessage(errorMessageBuff.toString())
                    .setNeutralButton(
                            "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .show();
        }
    }

}
