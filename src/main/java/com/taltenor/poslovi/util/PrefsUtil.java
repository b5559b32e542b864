package com.taltenor.poslovi.util;

import android.content.Context;

/**
 * Whether the first list of a launch still shows behind the splash screen.
 */
public class PrefsUtil {

    private static final String SHOW_SPLASH_SCREEN = "ShowSplashScreen";

    public static boolean shouldShowSplashScreen(Context context) {
        return PreferencesManager.getInstance(context).getBooleanValue(SHOW_SPLASH_SCREEN, false);
    }

    public static void setShouldShowSplashScreen(boolean show, Context context) {
        PreferencesManager.getInstance(context).setBooleanValue(SHOW_SPLASH_SCREEN, show);
    }
}
