/*
 * Robolectric tests of SessionManager. Each test clears the singleton by reflection and obtains a
 * fresh manager with the application context. The first test checks that a stored login session
 * reads back with the same user fields. The second checks that logout drops the user and its id
 * key but leaves a separately stored account entry in the same preferences file.
 */
package com.lorlerex.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.lorlerex.domain.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    private Context context;
    private SessionManager session;

    @Before
    public void setUp() throws Exception {
        // the manager keeps the first context of the process: start each test with this one
        Field instance = SessionManager.class.getDeclaredField("instance");
        // The field is private and static; nulling it makes getInstance build a new manager for
        // this test.
        instance.setAccessible(true);
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
        session = SessionManager.Companion.getInstance(context);
    }

    private User user() {
        User user = new User();
        user.setToken("tok-1");
        user.setEmail("ana@example.rs");
        user.setFirstName("Ana");
        user.setLastName("Petrović");
        user.setHavePass(false);
        user.setTos(true);
        return user;
    }

    @Test
    public void loginSessionIsStoredAndReadBack() {
        session.createLoginSession(user(), null);

        assertTrue(session.isLoggedIn());
        User stored = session.getUser();
        assertEquals("tok-1", stored.getToken());
        assertEquals("ana@example.rs", stored.getEmail());
        // The full name is first and last name joined by one space.
        assertEquals("Ana Petrović", stored.getFullName());
        assertFalse(stored.getHavePass());
        assertTrue(stored.getTos());
    }

    @Test
    public void logoutKeepsTheStoredAccountEntryAndForgetsTheUser() {
        // Writes straight into the file whose keys are checked after logout, as if an account had
        // been picked earlier.
        SharedPreferences prefs = context.getSharedPreferences("taltenor_sessions.prefs", Context.MODE_PRIVATE);
        // commit writes synchronously, so the entry is already there before the login and logout
        // run.
        prefs.edit().putString(SessionManagerKt.getG_ACC(), "ana@gmail.example").commit();
        session.createLoginSession(user(), null);

        session.logoutUser();

        assertFalse(session.isLoggedIn());
        assertNull(session.getUser());
        assertEquals("ana@gmail.example", prefs.getString(SessionManagerKt.getG_ACC(), null));
        // The user id key is gone while the account entry stays, so logout removes session keys
        // one by one rather than clearing the file.
        assertNull(prefs.getString(SessionManager.KEY_USER_ID, null));
    }
}
