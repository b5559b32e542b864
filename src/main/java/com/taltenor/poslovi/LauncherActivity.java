/*
 * Extends the library launcher activity, keeping its launching URL unchanged and, after the
 * parent's creation steps, setting the requested orientation by platform version.
 */
package com.taltenor.poslovi;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

public class LauncherActivity extends com.google.androidbrowserhelper.trusted.LauncherActivity {

    @Override
    protected Uri getLaunchingUrl() {
        return super.getLaunchingUrl();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Parent setup runs first; the test is strictly greater, so on O itself orientation stays
        // unspecified.
        super.onCreate(savedInstanceState);
        // Portrait is only locked on versions above Android O.
        setRequestedOrientation(
                Build.VERSION.SDK_INT > Build.VERSION_CODES.O ?
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
                        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
