/*
 * End-to-end Robolectric tests of accounts against the BackendTest server. They cover password,
 * Google and Facebook sign-in, registration and the activation link, forgotten, renewed and
 * changed passwords, profile edits, accepting or declining the terms, sign-out with the push
 * token, and the hashed account header. Static helpers at the top build activities, type text,
 * find buttons, read menu texts, resolve links and read the session, and AccountChecksTest imports
 * them too. Most tests drive a screen, wait with waitUntil for the asynchronous answer, then check
 * both the UI and the fake server's store of users, mails, push tokens and request headers.
 */
package com.taltenor.poslovi;

import static com.taltenor.poslovi.TestSupport.clickMenu;
import static com.taltenor.poslovi.TestSupport.DEMO_EMAIL;
import static com.taltenor.poslovi.TestSupport.context;
import static com.taltenor.poslovi.TestSupport.launcherIntent;
import static com.taltenor.poslovi.TestSupport.signIn;
import static com.taltenor.poslovi.TestSupport.visibleTexts;
import static com.taltenor.poslovi.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.lorlerex.session.SessionManager;
import com.taltenor.poslovi.dialog.InformationDialog;
import com.taltenor.poslovi.dialog.WebViewDialog;
import com.taltenor.poslovi.fragment.job.JobsFragment;
import com.taltenor.poslovi.util.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends BackendTest {

    // ------------------------------------------------------------------ helpers shared with AccountChecksTest

    static ActivityController<TaltenorMainActivity> start(Intent intent) {
        // setup runs create, start and resume. The wait returns once the first fragment is shown,
        // so callers can inspect it right away.
        ActivityController<TaltenorMainActivity> main = Robolectric.buildActivity(TaltenorMainActivity.class, intent).setup();
        waitUntil("the first screen", () -> main.get().getCurrentFragment() != null);
        return main;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The activity a click started, built as the system builds it. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Takes the intent the click queued, checks its target class, and builds the activity with
        // it, so extras and data reach the new screen as in real navigation.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The form's only Button (the one with android:onClick). */
    static Button button(View view) {
        // CompoundButton subclasses such as CheckBox also extend Button, so they are skipped. The
        // search goes depth first and returns the first plain Button it finds, or null if there is
        // none.
        if (view instanceof Button && !(view instanceof CompoundButton)) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static List<String> menu(TaltenorMainActivity activity) {
        ListView list = activity.findViewById(R.id.menu_list);
        List<String> texts = new ArrayList<>();
        // Builds each row afresh and adds every text visibleTexts returns for it, so the list
        // length counts texts, not rows.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.addAll(visibleTexts(list.getAdapter().getView(i, null, list)));
        }
        return texts;
    }

    /** The activity the system opens for a link, by the manifest's intent filters. */
    static String opens(String link) {
        // Resolves the link with CATEGORY_BROWSABLE, as a browser would. If nothing matches,
        // resolveActivity returns null and this throws.
        return context().getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .addCategory(Intent.CATEGORY_BROWSABLE), 0).activityInfo.name;
    }

    static String toast() {
        // Returns the text of the latest toast shown in this test, or null if none has been shown.
        return ShadowToast.getTextOfLatestToast();
    }

    static boolean signedIn() {
        return SessionManager.Companion.getInstance(context()).isLoggedIn();
    }

    static String sessionToken() {
        // Only valid while signed in: after logout getUser is null and this throws.
        return SessionManager.Companion.getInstance(context()).getUser().getToken();
    }

    static LoginActivity loginWithPassword(String email, String password) {
        // The click is made right after setup; the answer comes asynchronously, so callers wait
        // for a toast, a dialog or the screen finishing.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_email, email);
        type(login, R.id.login_password, password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    /** Registers through LoginActivity → RegistrationActivity, consent box ticked. */
    static RegistrationActivity register(String email, String password) {
        // Goes through the real register button, so RegistrationActivity gets the intent
        // LoginActivity sends. The consent box is ticked directly before the send.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.register_button).performClick();
        RegistrationActivity registration = next(login, RegistrationActivity.class);
        waitUntil("the consent texts", () -> registration.findViewById(R.id.content_registration).getVisibility() == View.VISIBLE);
        type(registration, R.id.person_name, "Milica");
        type(registration, R.id.person_surname, "Stojanović");
        type(registration, R.id.person_mail, email);
        type(registration, R.id.new_password, password);
        type(registration, R.id.repeat_password, password);
        ((CheckBox) registration.findViewById(R.id.checkboxRegisterConsent)).setChecked(true);
        button(registration.findViewById(R.id.content_registration)).performClick();
        return registration;
    }

    private LoginActivity socialResult(int buttonId, String extra, String token) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Clicks the provider button and checks the request code of the sign-in screen it starts.
        // It then returns RESULT_OK with the token under the given extra key and a fixed e-mail,
        // as the provider screen would.
        login.findViewById(buttonId).performClick();
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        // Google's button must start with request code 9001, and Facebook's with the login code of
        // the SDK's CallbackManager.
        assertEquals(buttonId == R.id.google_sign_in_button ? 9001 : CallbackManager.REQUEST_CODE_LOGIN, started.requestCode);
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(extra, token).putExtra("email", "drustveni@gmail.example"));
        return login;
    }

    private Store.User socialUser(String provider, String id) {
        // Returns the first stored user with this provider and provider id, or null if that
        // provider never created one.
        return server.store().users().stream().filter(u -> provider.equals(u.provider) && id.equals(u.providerId)).findFirst().orElse(null);
    }

    // ------------------------------------------------------------------ the jobs

    @Test
    public void signInFromTheDrawerPanel() {
        ActivityController<TaltenorMainActivity> main = start(launcherIntent());
        TaltenorMainActivity activity = main.get();
        // Kept to prove that sign-in replaces it with a fresh JobsFragment.
        Object jobsBefore = activity.getCurrentFragment();
        activity.findViewById(R.id.sign_in_panel).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The drawer's sign-in panel starts the login for result with request code 17.
        assertEquals(17, started.requestCode);
        // The main activity is paused and stopped, as when the login screen covers it.
        main.pause().stop();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        type(login, R.id.login_email, DEMO_EMAIL);
        type(login, R.id.login_password, "lozinka123");
        login.findViewById(R.id.login_button).performClick();
        waitUntil("the sign-in", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The seeded demo user's session token shows that the password sign-in used that account.
        assertEquals("demo-token-marko", sessionToken());

        // The result is delivered before the restart, as the system does on return.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        main.restart().start().resume();
        waitUntil("the latest jobs again", () -> activity.getCurrentFragment() instanceof JobsFragment && activity.getCurrentFragment() != jobsBefore);
        assertEquals("Marko Petrović", ((TextView) activity.findViewById(R.id.profile_name)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.sign_in_panel).getVisibility());
        List<String> menu = menu(activity);
        // When signed in the drawer shows eight texts, with sign-out last; signed out it shows
        // three.
        assertEquals(8, menu.size());
        assertEquals(activity.getString(R.string.sign_out), menu.get(7));
    }

    @Test
    public void signInWithGoogleAndFacebookFindsOrMakesTheUserTheProviderNames() {
        int users = server.store().users().size();
        // The header and third part are constants. The subject and name claims in the payload
        // decide which user is found or created.
        String idToken = googleIdToken("{\"sub\":\"110248495921238986420\",\"email\":\"milan.todorovic@gmail.example\","
                + "\"given_name\":\"Milan\",\"family_name\":\"Todorović\"}");
        LoginActivity google = socialResult(R.id.google_sign_in_button, "id_token", idToken);
        // The first Google sign-in creates a user keyed by provider and subject, named from the
        // token's claims.
        waitUntil("the Google user", () -> signedIn() && socialUser("Google", "110248495921238986420") != null);
        String googleToken = socialUser("Google", "110248495921238986420").token;
        assertEquals(googleToken, sessionToken());
        assertShownPerson("Milan Todorović", "milan.todorovic@gmail.example");

        // The test server knows this Facebook token. The e-mail shown later comes from that
        // account, not from the result's e-mail extra.
        socialResult(R.id.facebook_login_button, "access_token", "EAAfb-jovana-maric-7f3k2");
        waitUntil("the Facebook user", () -> socialUser("Facebook", "10158842190001") != null
                && socialUser("Facebook", "10158842190001").token.equals(sessionToken()));
        // Each of the two providers has created one new user.
        assertEquals(users + 2, server.store().users().size());
        assertShownPerson("Jovana Marić", "jovana.maric@example.com");

        // The same id token finds the existing user: the count stays and the first session token
        // returns.
        socialResult(R.id.google_sign_in_button, "id_token", idToken);
        waitUntil("the same Google user", () -> googleToken.equals(sessionToken()));
        assertEquals(users + 2, server.store().users().size());
        assertFalse(google.isFinishing()); // a new account has not accepted the terms yet: the dialog is up

        // a token the provider doesn't know signs no one in
        SessionManager.Companion.getInstance(context()).logoutUser();
        // An unknown token gives a refusal toast, no session and no new user.
        socialResult(R.id.facebook_login_button, "access_token", "EAAfb-nepoznat");
        waitUntil("the refusal", () -> "Prijava preko naloga Facebook nije uspela.".equals(toast()));
        assertFalse(signedIn());
        assertEquals(users + 2, server.store().users().size());
    }

    private static String googleIdToken(String payload) {
        // Encodes header and payload as base64url without padding and joins them with dots to a
        // fixed third part.
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        return base64.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".c2lnbmF0dXJl";
    }

    /** The signed-in person's name in the drawer's header and e-mail on the profile screen. */
    private static void assertShownPerson(String name, String email) {
        // A fresh main activity reloads the drawer header from the session. The profile's e-mail
        // loads asynchronously, so it is waited for.
        TaltenorMainActivity main = start(launcherIntent()).get();
        assertEquals(name, ((TextView) main.findViewById(R.id.profile_name)).getText().toString());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        waitUntil("the profile", () -> email.equals(((TextView) profile.findViewById(R.id.profile_email)).getText().toString()));
    }

    @Test
    public void registrationCreatesAnInactiveUserSendsTheConsentAndMailsTheLink() {
        RegistrationActivity registration = register("milica@example.com", "tajna123");
        assertEquals("Registracija", registration.getSupportActionBar().getTitle().toString());
        // The user and its consent record may appear at different times, so both are waited for.
        waitUntil("the consent", () -> server.store().userByEmail("milica@example.com") != null
                && !server.store().userByEmail("milica@example.com").registrationConsents.isEmpty());
        assertTrue(registration.isFinishing());
        assertEquals("Poslat vam je aktivacioni email!", toast());
        Store.User user = server.store().userByEmail("milica@example.com");
        assertEquals("Milica Stojanović", user.fullName());
        // Registration leaves the account inactive and signed out; only the mailed link activates
        // it.
        assertFalse(user.active);
        assertEquals(List.of("registration_terms"), user.registrationConsents);
        Store.Mail mail = server.store().outbox().get(server.store().outbox().size() - 1);
        assertEquals("milica@example.com", mail.to());
        // The link appends the user id and activation uid to the activation path that
        // UrlHelper.shouldConfirmEmail looks for.
        assertEquals("https://app.example/activation/activate_login_redirect/" + user.id + "/" + user.activationUid, mail.link());
        assertFalse(signedIn());
    }

    @Test
    public void activationLinkActivatesAndSignsIn() {
        register("milica@example.com", "tajna123");
        waitUntil("the mail", () -> !server.store().outbox().isEmpty());
        String link = server.store().outbox().get(server.store().outbox().size() - 1).link();
        // The manifest routes the activation link to the main activity.
        assertEquals(TaltenorMainActivity.class.getName(), opens(link));

        // Starting the main activity with the link as data activates the account and signs the
        // user in.
        TaltenorMainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse(link))).get();
        waitUntil("the activation", AccountsTest::signedIn);
        assertEquals("Nalog je aktiviran", toast());
        Store.User user = server.store().userByEmail("milica@example.com");
        assertTrue(user.active);
        assertEquals(user.token, sessionToken());
        // Analytics must get a user id, but never the session token.
        assertAnalyticsUserIdIsNot(user.token);
        waitUntil("the latest jobs", () -> activity.getCurrentFragment() instanceof JobsFragment);
    }

    /** The session token is a credential: analytics gets a user id, but not the token itself. */
    static void assertAnalyticsUserIdIsNot(String token) {
        List<String> analytics = new ArrayList<>();
        // Collects every message logged under the analytics tag during the test.
        ShadowLog.getLogsForTag("FirebaseAnalytics").forEach(log -> analytics.add(log.msg));
        // At least one "user id" line must carry a non-null value, and no message may contain the
        // token.
        assertTrue(analytics.stream().anyMatch(message -> message.startsWith("user id ") && !message.endsWith(" null")));
        assertFalse(analytics.toString().contains(token));
    }

    @Test
    public void forgottenPasswordMailsTheLinkAndTheLinkSetsTheNewPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgotten_password_button).performClick();
        ForgottenPasswordActivity forgotten = next(login, ForgottenPasswordActivity.class);
        assertEquals("Zaboravljena lozinka", forgotten.getSupportActionBar().getTitle().toString());
        type(forgotten, R.id.forgotten_password_email, DEMO_EMAIL);
        forgotten.findViewById(R.id.forgotten_password_send_button).performClick();
        waitUntil("the mail", () -> !server.store().outbox().isEmpty());
        waitUntil("the toast", () -> forgotten.getString(R.string.forgotten_password_email_send).equals(toast()));
        Store.User marko = server.store().userByEmail(DEMO_EMAIL);
        Store.Mail mail = server.store().outbox().get(0);
        assertEquals(DEMO_EMAIL, mail.to());
        // The reset link carries the user id and the reset key stored on the server. The renew
        // screen's request is refused when these two do not match.
        assertEquals("https://jobs.example/nova-lozinka?user_id=" + marko.id + "&ActKey=" + marko.resetKey, mail.link());

        assertEquals(RenewPasswordActivity.class.getName(), opens(mail.link()));
        RenewPasswordActivity renew = Robolectric.buildActivity(RenewPasswordActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(mail.link()))).setup().get();
        assertEquals("Nova lozinka", renew.getSupportActionBar().getTitle().toString());
        type(renew, R.id.changed_new_password_email, "novaLozinka1");
        type(renew, R.id.changed_new_password_repeated_email, "novaLozinka1");
        button(renew.findViewById(R.id.content_renew_password)).performClick();
        waitUntil("the new password", renew::isFinishing);
        assertEquals("novaLozinka1", marko.password);
        // A successful renewal signs the demo user in and starts the main screen.
        assertEquals("demo-token-marko", sessionToken());
        assertAnalyticsUserIdIsNot("demo-token-marko");
        Intent home = shadowOf(renew).getNextStartedActivity();
        assertEquals(TaltenorMainActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void profileEditedFromTheDrawerShowsTheNewName() {
        signIn(server.store().userByEmail(DEMO_EMAIL));
        ActivityController<TaltenorMainActivity> main = start(launcherIntent());
        TaltenorMainActivity activity = main.get();
        activity.findViewById(R.id.profile_panel).performClick();
        // Stopped while the profile is in front, then restarted below to show that the drawer
        // header refreshes.
        main.pause().stop();
        ProfileActivity profile = next(activity, ProfileActivity.class);
        // A filled phone field means the server's profile has loaded into the form.
        waitUntil("the profile", () -> ((EditText) profile.findViewById(R.id.profile_phone)).getText().length() > 0);
        assertEquals(DEMO_EMAIL, ((TextView) profile.findViewById(R.id.profile_email)).getText().toString());
        assertEquals("Marko", ((EditText) profile.findViewById(R.id.profile_name)).getText().toString());
        type(profile, R.id.profile_name, "Marko Đorđe");
        type(profile, R.id.profile_surname, "Petrović Ilić");
        type(profile, R.id.profile_phone, "+381 63 555 777");
        profile.findViewById(R.id.profile_save_button).performClick();
        waitUntil("the saved profile", () -> profile.getString(R.string.profile_saved_successful).equals(toast()));
        Store.User marko = server.store().userByEmail(DEMO_EMAIL);
        // Multi-word names are kept whole, and fullName joins first and last name with one space.
        assertEquals("Marko Đorđe Petrović Ilić", marko.fullName());
        assertEquals("+381 63 555 777", marko.phone);

        main.restart().start().resume();
        assertEquals("Marko Đorđe Petrović Ilić", ((TextView) activity.findViewById(R.id.profile_name)).getText().toString());
    }

    @Test
    public void passwordChangedFromTheProfile() {
        signIn(server.store().userByEmail(DEMO_EMAIL));
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.change_password_button).performClick();
        ChangePasswordActivity change = next(profile, ChangePasswordActivity.class);
        assertEquals("Promena lozinke", change.getSupportActionBar().getTitle().toString());
        // A user who has a password sees the old-password field.
        assertEquals(View.VISIBLE, change.findViewById(R.id.changed_old_password_email).getVisibility());
        type(change, R.id.changed_old_password_email, "lozinka123");
        type(change, R.id.changed_new_password_email, "drugaLozinka");
        type(change, R.id.changed_new_password_repeated_email, "drugaLozinka");
        button(change.findViewById(R.id.content_change_password)).performClick();
        waitUntil("the change", change::isFinishing);
        assertEquals(change.getString(R.string.succesfull_password_change), toast());
        assertEquals("drugaLozinka", server.store().userByEmail(DEMO_EMAIL).password);
    }

    @Test
    public void termsAfterSignInShowTheirLinksAndAcceptingStoresIt() {
        Store.User marko = server.store().userByEmail(DEMO_EMAIL);
        // Clearing the flag makes a password sign-in show the terms dialog.
        marko.tosAccepted = false;
        LoginActivity login = loginWithPassword(DEMO_EMAIL, "lozinka123");
        waitUntil("the terms dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.gdpr_dialog_title), shadowOf(terms).getTitle().toString());

        TextView text = (TextView) shadowOf(terms).getView();
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        // The terms text holds two clickable links; the first opens the terms page in a
        // WebViewDialog.
        assertEquals(2, links.length);
        links[0].onClick(text);
        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(page instanceof WebViewDialog && page.isShowing());
        assertEquals("https://jobs.example/privatnost-uslovi#uslovi-koriscenja",
                shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        page.dismiss();

        // Accepting stores the flag on the server and finishes the login with RESULT_OK.
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the accepted terms", login::isFinishing);
        assertTrue(marko.tosAccepted);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void termsDeclinedOnLaunchSignOut() {
        Store.User marko = server.store().userByEmail(DEMO_EMAIL);
        marko.tosAccepted = false;
        signIn(marko);
        TaltenorMainActivity activity = start(launcherIntent()).get();
        waitUntil("the terms dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Declining on launch signs the user out, leaves the flag false and shrinks the drawer to
        // its three signed-out texts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitUntil("the sign-out", () -> !signedIn());
        assertFalse(marko.tosAccepted);
        assertEquals(3, menu(activity).size());
    }

    @Test
    public void termsDeclinedAfterSignInSignOutAndDeleteThePushToken() {
        Store.User marko = server.store().userByEmail(DEMO_EMAIL);
        marko.tosAccepted = false;
        LoginActivity login = loginWithPassword(DEMO_EMAIL, "lozinka123");
        // Waits until the push token is registered and the TokenSentToServer flag is set, so the
        // decline has a token to delete.
        waitUntil("the terms dialog and the push token on the server", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && PreferencesManager.getInstance(context()).getBooleanValue("TokenSentToServer", false));
        String pushToken = server.store().firebaseTokens().keySet().iterator().next();
        assertEquals(marko.id, (long) server.store().firebaseTokens().get(pushToken));

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The default true makes a missing key fail the wait, so the flag must be stored as false.
        waitUntil("the push token deleted", () -> !server.store().firebaseTokens().containsKey(pushToken)
                && !PreferencesManager.getInstance(context()).getBooleanValue("TokenSentToServer", true));
        assertFalse(signedIn());
        assertFalse(marko.tosAccepted);
        // After a decline the login screen stays open.
        assertFalse(login.isFinishing());
    }

    @Test
    public void signOutFromTheDrawerDeletesThePushToken() {
        signIn(server.store().userByEmail(DEMO_EMAIL));
        TaltenorMainActivity activity = start(launcherIntent()).get();
        // Sign-out must delete the token the server recorded for this user.
        waitUntil("the push token on the server", () -> !server.store().firebaseTokens().isEmpty());
        String pushToken = server.store().firebaseTokens().keySet().iterator().next();
        assertEquals(server.store().userByEmail(DEMO_EMAIL).id, (long) server.store().firebaseTokens().get(pushToken));
        Object jobsBefore = activity.getCurrentFragment();

        clickMenu(activity, R.string.sign_out);
        waitUntil("the sign-out", () -> activity.getString(R.string.sign_out_successful).equals(toast()));
        assertFalse(server.store().firebaseTokens().containsKey(pushToken));
        assertFalse(signedIn());
        // Signed out, the menu shows job offers, companies and information, in that order.
        assertEquals(List.of(activity.getString(R.string.job_offers), activity.getString(R.string.companies),
                activity.getString(R.string.information)), menu(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_panel).getVisibility());
        waitUntil("the latest jobs", () -> activity.getCurrentFragment() instanceof JobsFragment && activity.getCurrentFragment() != jobsBefore);
    }

    @Test
    public void signOutThatFailsKeepsTheUserAndShowsTheScreenAgain() {
        signIn(server.store().userByEmail(DEMO_EMAIL));
        TaltenorMainActivity activity = start(launcherIntent()).get();
        waitUntil("the push token on the server", () -> !server.store().firebaseTokens().isEmpty());
        // With the server stopped, the sign-out request fails.
        server.stop();

        clickMenu(activity, R.string.sign_out);
        waitUntil("the failure", () -> activity.getString(R.string.server_error).equals(toast()));
        // On failure the content comes back, the progress bar hides and the session is kept.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_content).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertTrue(signedIn());
    }

    @Test
    public void informationItemOpensTheInformationDialog() {
        TaltenorMainActivity activity = start(launcherIntent()).get();
        clickMenu(activity, R.string.information);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof InformationDialog && dialog.isShowing());
        assertFalse(((TextView) dialog.findViewById(R.id.information_text)).getText().toString().isEmpty());
    }

    @Test
    public void pickedGoogleAccountIsSentHashedWithEveryRequest() throws Exception {
        // An empty stored account makes the main activity open the account picker with request
        // code 18.
        PreferencesManager.getInstance(context()).setStringValue("gmail", "");
        TaltenorMainActivity activity = start(launcherIntent()).get();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(18, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ana.korisnik@gmail.example"));
        assertEquals("ana.korisnik@gmail.example", PreferencesManager.getInstance(context()).getStringValue("gmail", ""));

        // The expected header is computed independently as lowercase hex of SHA-256 over the UTF-8
        // address.
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest("ana.korisnik@gmail.example".getBytes(StandardCharsets.UTF_8)));
        clickMenu(activity, R.string.job_offers);
        // gaccHash returns the account-hash header the store recorded for that path. Both list
        // requests must carry the same hash.
        waitUntil("a request with the hash", () -> hash.equals(server.store().gaccHash("v5/latest_job_offers")));
        clickMenu(activity, R.string.companies);
        waitUntil("a request with the hash", () -> hash.equals(server.store().gaccHash("v5/employers")));
    }
}
