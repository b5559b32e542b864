/*
 * Robolectric tests, run against the BackendTest server, of how the login, registration,
 * forgotten, renew and change password screens check typed input and show the server's refusals.
 * Each test builds an activity, types into fields, moves focus away or clicks send, then asserts
 * field errors, the latest alert dialog, the latest toast and the fake server's store. Helpers
 * from AccountsTest and TestSupport do the typing, button lookup and waiting. typeAndLeave is used
 * where a screen checks a field only when it loses focus; type alone changes text without any
 * focus change.
 */
package com.taltenor.poslovi;

import static com.taltenor.poslovi.TestSupport.DEMO_EMAIL;
import static com.taltenor.poslovi.AccountsTest.button;
import static com.taltenor.poslovi.AccountsTest.loginWithPassword;
import static com.taltenor.poslovi.AccountsTest.signedIn;
import static com.taltenor.poslovi.AccountsTest.toast;
import static com.taltenor.poslovi.AccountsTest.type;
import static com.taltenor.poslovi.TestSupport.signIn;
import static com.taltenor.poslovi.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.taltenor.poslovi.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Store;
import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.adapter.rxjava.HttpException;

/** The checks the account screens make on what the user typed, and the server's refusals they show. */
@RunWith(RobolectricTestRunner.class)
public class AccountChecksTest extends BackendTest {

    /**
     * These are the exact texts PasswordVerification sets, compared below with the errors on the
     * fields.
     */
    private static final String SHORT = "Lozinka mora biti minimum 6 karaktera.";
    private static final String UNEQUAL = "Morate uneti identične lozinke.";

    /** The user types into the field, then moves on to the next one. */
    private static EditText typeAndLeave(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        field.setText(text);
        // Calls the field's focus listener directly with hasFocus false, as when the user moves to
        // the next field. A field without a focus listener makes this throw a
        // NullPointerException.
        field.getOnFocusChangeListener().onFocusChange(field, false);
        return field;
    }

    private static String error(Activity activity, int id) {
        // Returns the field's error text, or null when no error is set.
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    private static String alertMessage() {
        // Reads only the most recent AlertDialog, so each check must follow the action that showed
        // it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void loginRefusesEmptyFieldsAndBadEmailAndShowsTheServersWrongPasswordMessage() {
        // Both fields are empty, so the screen refuses with an alert before sending anything.
        LoginActivity login = loginWithPassword("", "");
        assertEquals(login.getString(R.string.login_empty_fields), alertMessage());

        // Nothing follows the @, so the error lands on the e-mail field and the form stays
        // visible.
        login = loginWithPassword("marko.petrovic@", "lozinka123");
        assertEquals("Email nije ispravan.", error(login, R.id.login_email));
        assertEquals(View.VISIBLE, login.findViewById(R.id.content_login).getVisibility());

        // The form is valid but the password is wrong: the server's refusal arrives as a toast,
        // and the screen neither finishes nor signs in.
        LoginActivity wrong = loginWithPassword(DEMO_EMAIL, "pogresna");
        waitUntil("the server's answer", () -> "Pogrešna lozinka.".equals(toast()));
        assertEquals(View.VISIBLE, wrong.findViewById(R.id.content_login).getVisibility());
        assertFalse(wrong.isFinishing());
        assertFalse(signedIn());

        // the error popup shows the server's answer it was given
        Util.showErrorPopup(wrong, "POST v4/user/login", new HttpException(Response.error(401, ResponseBody.create(null,
                "{\"message\":\"Pogrešna lozinka.\",\"params\":[{\"param\":\"password\",\"message\":\"Pogrešna lozinka.\"}]}"))));
        // Traces the popup layout: the url line, a blank line, then "Parameter error:" with the
        // params entry's message. The reply's top-level message does not appear.
        assertEquals("Url: POST v4/user/login\n\nParameter error: Pogrešna lozinka.\n", alertMessage());
    }

    @Test
    public void registrationRefusesBadFieldsAndShowsTheServersRefusal() {
        // The wait is for the form to become visible, which happens once the consent texts have
        // loaded.
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        waitUntil("the consent texts", () -> registration.findViewById(R.id.content_registration).getVisibility() == View.VISIBLE);
        type(registration, R.id.person_name, "Milica");
        // An address without an @ gets the e-mail watcher's error.
        typeAndLeave(registration, R.id.person_mail, "milica.example.com");
        assertEquals("Unesite ispravnu e-mail adresu.", error(registration, R.id.person_mail));
        // Five characters, one under the minimum of six.
        typeAndLeave(registration, R.id.new_password, "abc12");
        assertEquals(SHORT, error(registration, R.id.new_password));
        // The new password is changed without leaving the field, then a repeat that differs only
        // in its last character triggers the mismatch error on the repeat field.
        type(registration, R.id.new_password, "tajna123");
        typeAndLeave(registration, R.id.repeat_password, "tajna124");
        assertEquals(UNEQUAL, error(registration, R.id.repeat_password));
        View send = button(registration.findViewById(R.id.content_registration));
        // With errors still on the fields, send shows the verification-failed alert instead of a
        // request.
        send.performClick();
        assertEquals(registration.getString(R.string.alert_dialog_verification_of_data_failed_message), alertMessage());

        // Each field is fixed in turn; a matching pair clears the errors of both fields, so the
        // repeat field ends with no error.
        typeAndLeave(registration, R.id.person_mail, DEMO_EMAIL);
        typeAndLeave(registration, R.id.repeat_password, "tajna123");
        typeAndLeave(registration, R.id.new_password, "tajna123");
        assertNull(error(registration, R.id.repeat_password));
        // The user count is taken before sending, so the refusal can be shown to add no user.
        int users = server.store().users().size();
        send.performClick();
        // DEMO_EMAIL already has an account on the test server, so the server refuses and its
        // message shows as a toast while the form stays.
        waitUntil("the server's answer", () -> "Nalog sa ovom adresom e-pošte već postoji.".equals(toast()));
        assertEquals(View.VISIBLE, registration.findViewById(R.id.content_registration).getVisibility());
        assertEquals(users, server.store().users().size());
        // The mismatch is made without leaving the field, so it is found only on send, and the
        // error goes on the new-password field.
        type(registration, R.id.repeat_password, "tajna124"); // still in the field
        send.performClick();
        assertEquals(UNEQUAL, error(registration, R.id.new_password));
    }

    @Test
    public void forgottenPasswordRefusesBadAndUnknownEmail() {
        ForgottenPasswordActivity forgotten = Robolectric.buildActivity(ForgottenPasswordActivity.class).setup().get();
        type(forgotten, R.id.forgotten_password_email, "marko@petrovic");
        forgotten.findViewById(R.id.forgotten_password_send_button).performClick();
        // A domain without a dot fails the check on send.
        assertEquals("Email nije ispravan.", error(forgotten, R.id.forgotten_password_email));

        // The address is well formed but unknown, so the server refuses and no mail is added to
        // the outbox.
        type(forgotten, R.id.forgotten_password_email, "niko.nepoznat@example.com");
        forgotten.findViewById(R.id.forgotten_password_send_button).performClick();
        waitUntil("the server's answer", () -> "Ne postoji nalog sa ovom adresom e-pošte.".equals(toast()));
        assertEquals(0, server.store().outbox().size());
    }

    @Test
    public void renewPasswordRefusesShortOrUnequalPasswordsAndAWrongKey() {
        // The stored key differs from the ActKey in the link below, so the renewal must be
        // refused.
        Store.User marko = server.store().userByEmail(DEMO_EMAIL);
        marko.resetKey = "a1b2c3";
        RenewPasswordActivity renew = Robolectric.buildActivity(RenewPasswordActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://jobs.example/nova-lozinka?user_id=" + marko.id + "&ActKey=d4e5f6"))).setup().get();
        View send = button(renew.findViewById(R.id.content_renew_password));
        type(renew, R.id.changed_new_password_email, "abc");
        // This screen shows the length error after a plain edit, without any focus change.
        assertEquals(SHORT, error(renew, R.id.changed_new_password_email));
        type(renew, R.id.changed_new_password_email, "novaLozinka1");
        type(renew, R.id.changed_new_password_repeated_email, "novaLozinka2");
        assertEquals(UNEQUAL, error(renew, R.id.changed_new_password_repeated_email));
        // With the mismatch still shown, send gives the verification-failed alert.
        send.performClick();
        assertEquals(renew.getString(R.string.alert_dialog_verification_of_data_failed_message), alertMessage());

        type(renew, R.id.changed_new_password_repeated_email, "novaLozinka1");
        send.performClick();
        waitUntil("the server's answer", () -> "Link za promenu lozinke nije ispravan ili je već iskorišćen.".equals(toast()));
        // After the refusal the password is unchanged and no one is signed in.
        assertEquals("lozinka123", marko.password);
        assertFalse(signedIn());
    }

    @Test
    public void changePasswordRefusesUnequalOrWrongOldPassword() {
        signIn(server.store().userByEmail(DEMO_EMAIL));
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        View send = button(change.findViewById(R.id.content_change_password));
        typeAndLeave(change, R.id.changed_old_password_email, "lozinka123");
        typeAndLeave(change, R.id.changed_new_password_email, "drugaLozinka");
        // Differs only in the case of the last letter, so the comparison is case sensitive.
        typeAndLeave(change, R.id.changed_new_password_repeated_email, "drugaLozinkA");
        assertEquals(UNEQUAL, error(change, R.id.changed_new_password_repeated_email));
        send.performClick();
        assertEquals(change.getString(R.string.alert_dialog_verification_empty_data_error), alertMessage());
        // Fixed on leaving, then broken again without leaving: send finds the mismatch, marks the
        // new-password field and keeps the form visible.
        typeAndLeave(change, R.id.changed_new_password_repeated_email, "drugaLozinka");
        type(change, R.id.changed_new_password_repeated_email, "drugaLozinkA"); // still in the field
        send.performClick();
        assertEquals(UNEQUAL, error(change, R.id.changed_new_password_email));
        assertEquals(View.VISIBLE, change.findViewById(R.id.content_change_password).getVisibility());

        // The new passwords are equal but the old one is wrong, so the server refuses and the
        // stored password stays.
        typeAndLeave(change, R.id.changed_old_password_email, "pogresna");
        typeAndLeave(change, R.id.changed_new_password_repeated_email, "drugaLozinka");
        send.performClick();
        waitUntil("the server's answer", () -> "Trenutna lozinka nije ispravna.".equals(toast()));
        assertEquals("lozinka123", server.store().userByEmail(DEMO_EMAIL).password);
    }

    @Test
    public void accountWithoutPasswordSetsOneWithoutTheOldOne() {
        // This seeded account has no password, so the screen hides the old-password field and
        // accepts just the new pair.
        Store.User ana = server.store().userByEmail("ana.jovanovic@example.com");
        assertNull(ana.password);
        signIn(ana);
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        assertEquals(View.GONE, change.findViewById(R.id.changed_old_password_email).getVisibility());
        typeAndLeave(change, R.id.changed_new_password_email, "prvaLozinka");
        typeAndLeave(change, R.id.changed_new_password_repeated_email, "prvaLozinka");
        button(change.findViewById(R.id.content_change_password)).performClick();
        // The screen finishing is the sign of success; the store then holds the new password.
        waitUntil("the new password", change::isFinishing);
        assertEquals("prvaLozinka", ana.password);
    }
}
