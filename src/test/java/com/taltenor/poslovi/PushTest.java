/*
 * Tests the app's push handling against the backend test server. Each test hands an intent to
 * NotificationService the way Firebase messaging would, then checks the posted notification, the
 * shared preferences or the server's store. The helpers fit together: data builds the string
 * extras, push delivers them to a new service instance, and notification waits for the first
 * notification in Robolectric's shadow manager. The tests cover token upload, plain messages,
 * messages with search settings that open a filtered job list, test-mode switching of the base
 * URL, and payloads nested in JSON or in a message map.
 */
package com.taltenor.poslovi;

import static com.taltenor.poslovi.TestSupport.DEMO_EMAIL;
import static com.taltenor.poslovi.TestSupport.context;
import static com.taltenor.poslovi.TestSupport.launcherIntent;
import static com.taltenor.poslovi.TestSupport.signIn;
import static com.taltenor.poslovi.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.taltenor.poslovi.services.notifications.NotificationService;
import com.taltenor.poslovi.util.PreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends BackendTest {

    /**
     * The demo user, looked up again before each test in the store of the inherited server, so ids
     * match what the server records.
     */
    private Store.User marko;

    @Before
    public void setUp() throws Exception {
        marko = server.store().userByEmail(DEMO_EMAIL);
    }

    /** Hands a message to the app's push service as the push service does. */
    private static void push(String action, Bundle extras) {
        Intent intent = new Intent(action).setClass(context(), NotificationService.class).putExtras(extras);
        // A new service is built, created and started for every push, with flags 0 and start id 1,
        // so nothing carries over between pushes except preferences and server state.
        Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Reads the arguments in pairs, a key and then its value; for example data("token",
     * "new-token") gives a bundle with a single entry, token = new-token.
     */
    private static Bundle data(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return bundle;
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The service may post after startCommand returns, so this polls; get(0) returns the
        // earliest notification, which is the one the latest push made only while it is the sole
        // one posted in the test.
        waitUntil("a notification", () -> shadowOf(manager).getAllNotifications().size() > 0);
        return shadowOf(manager).getAllNotifications().get(0);
    }

    private static boolean tokenSent() {
        // An unset flag counts as not sent because of the false default.
        return PreferencesManager.getInstance(context()).getBooleanValue("TokenSentToServer", false);
    }

    @Test
    public void theTokenGoesToTheServerOnLaunchWhileSignedInAndWhenANewOneComes() {
        signIn(marko);
        // A launch while signed in starts the token upload, and the test waits on the preference
        // flag the app sets once the upload is done.
        Robolectric.buildActivity(TaltenorMainActivity.class, launcherIntent()).setup();
        waitUntil("the token sent", PushTest::tokenSent);
        // Exactly one token is registered after launch, and it maps to Marko's id.
        assertEquals(1, server.store().firebaseTokens().size());
        assertEquals((Long) marko.id, server.store().firebaseTokens().values().iterator().next());

        // A NEW_TOKEN push carries the token under the key "token"; the server must map it to the
        // user who is already signed in.
        push("com.google.firebase.messaging.NEW_TOKEN", data("token", "new-token"));
        waitUntil("the new token", () -> server.store().firebaseTokens().containsKey("new-token"));
        assertEquals((Long) marko.id, server.store().firebaseTokens().get("new-token"));
    }

    @Test
    public void aMessageShowsANotification() {
        push("com.google.firebase.MESSAGING_EVENT", data("title", "Novi oglasi", "message", "Pogledajte nove oglase"));

        assertEquals("Pogledajte nove oglase", notification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aMessageWithSettingsOpensTheMatchingJobs() {
        push("com.google.firebase.MESSAGING_EVENT", data("title", "Za vas", "message", "Novi oglasi u Nišu",
                "settings", "{\"cities\":[3],\"categories\":[],\"companies\":[],\"notifications\":0}",
                "search_title", "Niš"));

        // The intent saved in the notification's PendingIntent is used to launch the activity,
        // which acts as a tap on the notification.
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        TaltenorMainActivity activity = Robolectric.buildActivity(TaltenorMainActivity.class, tap).setup().get();
        // Both a missing counter view and a blank one mean the jobs have not loaded yet.
        waitUntil("the jobs", () -> activity.findViewById(R.id.item_counter) != null
                && ((TextView) activity.findViewById(R.id.item_counter)).getText().length() > 0);
        // The expected count comes from the store: jobs in city 3, which matches cities [3] in the
        // settings, that are valid at the current time in seconds.
        long now = System.currentTimeMillis() / 1000;
        long inNis = server.store().jobs().stream().filter(job -> job.cityId == 3 && job.isValid(now)).count();
        assertEquals(String.valueOf(inNis), ((TextView) activity.findViewById(R.id.item_counter)).getText().toString());
        // The search_title extra becomes the screen title.
        assertEquals("Niš", ((TextView) activity.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aTestModeMessageSwitchesTheServerAndSaysSo() {
        // A test-mode message with status "true" stores the endpoint as BaseUrl and posts a
        // confirmation.
        push("com.google.firebase.MESSAGING_EVENT", data("type", "test", "status", "true", "endpoint", "http://127.0.0.1:9/ws/"));

        assertEquals("Uspesno ste ukljucili test mod!", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("http://127.0.0.1:9/ws/", PreferencesManager.getInstance(context()).getStringValue("BaseUrl", null));

        // A second test-mode message with another endpoint must leave the first BaseUrl in place.
        push("com.google.firebase.MESSAGING_EVENT", data("type", "test", "status", "true", "endpoint", "https://elsewhere.example/ws/"));
        assertEquals("http://127.0.0.1:9/ws/", PreferencesManager.getInstance(context()).getStringValue("BaseUrl", null));
    }

    @Test
    public void valuesInAJsonPayloadOrAMessageMapAreRead() {
        // The fields may also arrive as a JSON string under "data" and not as separate extras.
        push("com.google.firebase.MESSAGING_EVENT", data("data", "{\"title\":\"Naslov\",\"message\":\"Iz JSON-a\"}"));
        assertEquals("Iz JSON-a", notification().extras.getString(Notification.EXTRA_TEXT));

        HashMap<String, String> message = new HashMap<>();
        message.put("data", "{\"type\":\"test\",\"status\":\"true\",\"endpoint\":\"http://127.0.0.1:9/map/\"}");
        Bundle bundle = new Bundle();
        bundle.putSerializable("message", message);
        // onCustomMessageReceived is called directly with a serializable map under "message"; the
        // "data" JSON inside it holds test-mode fields, and these must update BaseUrl too.
        Robolectric.buildService(NotificationService.class).create().get().onCustomMessageReceived(bundle);
        assertEquals("http://127.0.0.1:9/map/", PreferencesManager.getInstance(context()).getStringValue("BaseUrl", null));
    }
}
