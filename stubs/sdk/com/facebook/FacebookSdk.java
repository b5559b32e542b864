// Stand-in for the Facebook SDK's FacebookSdk (the Facebook sign-in service can't be reached
// here): it only remembers that the app initialised it.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static volatile boolean initialized;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
