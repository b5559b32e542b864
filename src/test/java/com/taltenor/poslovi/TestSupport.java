package com.taltenor.poslovi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlerex.domain.User;
import com.lorlerex.session.SessionManager;
import com.taltenor.poslovi.util.PreferencesManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import backend.Store;

/**
 * What every test of the app needs: the stand-in backend started in this process with the app's
 * BaseUrl pointing at it, a session manager made for this test's application, and a way to wait
 * for the app's background work.
 */
public final class TestSupport {

    /** The seed's demo account; its password is lozinka123. */
    public static final String DEMO_EMAIL = "marko.petrovic@example.com";

    private TestSupport() {
    }

    /** Starts the backend on a free port and points the app at it; stop it after the test. */
    public static BackendServer startBackend() throws Exception {
        Field instance = SessionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        BackendServer server = BackendServer.start(0);
        PreferencesManager.getInstance(context()).setStringValue("BaseUrl", server.baseUrl());
        // an account has been picked, so the account chooser does not open
        PreferencesManager.getInstance(context()).setStringValue("gmail", "tester@gmail.example");
        return server;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs in as the user the server holds, the way a finished login leaves the session. */
    public static User signIn(Store.User serverUser) {
        User user = new User();
        user.setToken(serverUser.token);
        user.setEmail(serverUser.email);
        user.setFirstName(serverUser.name);
        user.setLastName(serverUser.lastName);
        user.setHavePass(serverUser.havePass());
        user.setTos(serverUser.tosAccepted);
        return SessionManager.Companion.getInstance(context()).createLoginSession(user, null);
    }

    /** Starts the main screen with this intent, as the system does. */
    public static TaltenorMainActivity launch(Intent intent) {
        return Robolectric.buildActivity(TaltenorMainActivity.class, intent).setup().get();
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the drawer item with this title. */
    public static void clickMenu(TaltenorMainActivity activity, int title) {
        ListView menu = activity.findViewById(R.id.menu_list);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            View item = menu.getAdapter().getView(i, null, menu);
            if (visibleTexts(item).contains(activity.getString(title))) {
                menu.performItemClick(item, i, i);
                return;
            }
        }
        fail("no drawer item " + activity.getString(title));
    }

    /** Signs in as the demo user on the LoginActivity the caller started and hands its result back. */
    public static void logIn(Activity caller) {
        Intent login = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((EditText) loginActivity.findViewById(R.id.login_email)).setText(DEMO_EMAIL);
        ((EditText) loginActivity.findViewById(R.id.login_password)).setText("lozinka123");
        loginActivity.findViewById(R.id.login_button).performClick();
        waitUntil("the login", loginActivity::isFinishing);
        shadowOf(caller).receiveResult(login, shadowOf(loginActivity).getResultCode(), shadowOf(loginActivity).getResultIntent());
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context(), TaltenorMainActivity.class);
    }

    /** Runs the main looper until the condition holds, while requests and background work go on. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** A device's content provider that tests only read from: writes change nothing. */
    public abstract static class ReadOnlyProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
