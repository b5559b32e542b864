package com.taltenor.poslovi;

import static com.taltenor.poslovi.TestSupport.context;
import static com.taltenor.poslovi.TestSupport.launcherIntent;
import static com.taltenor.poslovi.TestSupport.visibleTexts;
import static com.taltenor.poslovi.TestSupport.waitUntil;

import android.widget.TextView;

import com.taltenor.poslovi.util.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host as its launcher does: Robolectric launches TaltenorMainActivity with
 * the MAIN/LAUNCHER intent, its BaseUrl preference set to the backend given by -Dserver, and prints
 * the texts of the first screen once it has loaded. Not part of the test suite (its name doesn't
 * end in Test); run it with
 *   mvn -B -q test -Dtest=AppStart -Dserver=http://127.0.0.1:8080/ws/
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        String server = System.getProperty("server", "http://127.0.0.1:8080/ws/");
        PreferencesManager.getInstance(context()).setStringValue("BaseUrl", server);
        TaltenorMainActivity activity = Robolectric.buildActivity(TaltenorMainActivity.class, launcherIntent()).setup().get();
        waitUntil("the first screen", () -> {
            TextView counter = activity.findViewById(R.id.item_counter);
            return counter != null && counter.isShown() && counter.getText().length() > 0;
        });
        System.out.println("== " + activity.getSupportActionBar().getTitle());
        for (String text : visibleTexts(activity.findViewById(R.id.main_content))) {
            System.out.println(text);
        }
    }
}
