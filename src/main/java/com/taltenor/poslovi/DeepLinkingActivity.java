/*
 * Each URI this activity receives, on creation or on a later intent, is passed to a fresh start of
 * LauncherActivity; intents without data are ignored.
 */
package com.taltenor.poslovi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class DeepLinkingActivity extends com.taltenor.poslovi.LauncherActivity {

    private void forwardDeepLink(Intent intent) {
        Uri data = intent.getData();
        if (data != null) {
            Intent forwardIntent = new Intent(this, LauncherActivity.class);
            // Only when this is not the task root, clear-top with single-top reuses an existing
            // LauncherActivity lower in the stack instead of adding another.
            if (!isTaskRoot()) {
                forwardIntent.setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            forwardIntent.setData(data);
            startActivity(forwardIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        forwardDeepLink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        forwardDeepLink(intent);
    }
}
