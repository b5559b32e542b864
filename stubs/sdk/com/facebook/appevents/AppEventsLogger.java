// Stand-in for the Facebook SDK's AppEventsLogger (the Facebook app-events service can't be
// reached here): the app activation goes to the device log.
package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";

    public static void activateApp(Application application) {
        Log.d(TAG, "activateApp " + application.getPackageName());
    }
}
