/*
 * Collects first name, surname, email and password for a new account, checks them on the device
 * and passes a User to RegistrationPresenter for sign-up. onCreate wires up the fields, asks the
 * presenter for consent text and hides the form behind a progress view, which showGDPR later
 * removes once it has filled in the consent texts. At the same time, the device owner's profile
 * contact and account names are loaded through a CursorLoader to feed the autocomplete dropdowns.
 * onActivation validates the form and calls attemptRegistration. onSuccessfulRegistration takes
 * the registered User, sends the consent choice with its token and closes the screen.
 */
package com.taltenor.poslovi;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;

import com.lorlerex.domain.User;
import com.borjabravo.readmoretextview.ReadMoreTextView;
import com.solvidor.module.util.EventHelper;
import com.taltenor.poslovi.dialog.InformationDialog;
import com.taltenor.poslovi.domain.GDPR;
import com.taltenor.poslovi.domain.ProfileQuery;
import com.taltenor.poslovi.presenter.RegistrationPresenter;
import com.taltenor.poslovi.util.EmailValidator;
import com.taltenor.poslovi.util.EmailVerification;
import com.taltenor.poslovi.util.PasswordVerification;
import com.taltenor.poslovi.util.Util;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A registration screen that offers sign-up via name, email and password.
 */

public class RegistrationActivity extends RxAppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Request code that onRequestPermissionsResult compares against to recognise the reply to the
     * contacts permission request.
     */
    private static final int REQUEST_READ_CONTACTS = 13;
    private AutoCompleteTextView mPersonalFirstName;
    private AutoCompleteTextView mPersonalLastName;
    private AutoCompleteTextView mPersonalMail;

    private EditText mNewPassword;
    private EditText mRepeatPassword;
    private ReadMoreTextView txtGDPR;
    private CheckBox checkRegisterConsent;
    private ReadMoreTextView txtCheckRegisterConsent;

    /**
     * Created in onCreate and used for the consent fetch, registration and sending the consent
     * choice.
     */
    private RegistrationPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventHelper.Companion.getInstance().logCustomLog("a9", "registration_activity", "Registration Activity");
        setContentView(R.layout.activity_registration);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Works only after setSupportActionBar above; taps on the Up arrow this enables are
        // handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mNewPassword = findViewById(R.id.new_password);
        mRepeatPassword = findViewById(R.id.repeat_password);
        mPersonalFirstName = findViewById(R.id.person_name);
        mPersonalLastName = findViewById(R.id.person_surname);
        mPersonalMail = findViewById(R.id.person_mail);
        txtGDPR = findViewById(R.id.txtGDPR);
        checkRegisterConsent = findViewById(R.id.checkboxRegisterConsent);
        txtCheckRegisterConsent = findViewById(R.id.txtCheckRegisterConsent);
        // Makes the phrase "uslove korišćenja" inside the privacy text tappable; a tap opens an
        // InformationDialog rather than following a URL.
        Util.setClickableText(findViewById(R.id.txtPrivacyPolicy), getString(R.string.register_privacy_text), "uslove korišćenja", new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                new InformationDialog(RegistrationActivity.this).show();
            }
        });

        // Checks run when focus leaves a field and again in onActivation, which refuses to submit
        // while any password or email field still carries an error.
        mNewPassword.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                EditText editTextNewPassword = (EditText)v;
                // A fresh PasswordVerification is built and its afterTextChanged is called once by
                // hand, so it does not stay attached as a watcher; the repeat field is passed as
                // the value to compare against.
                new PasswordVerification(editTextNewPassword, mRepeatPassword).afterTextChanged(editTextNewPassword.getText());
            }
        });

        mRepeatPassword.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                EditText editTextRepeatPassword = (EditText)v;
                // Same check with the roles swapped, so leaving either password field compares it
                // with the other one.
                new PasswordVerification(editTextRepeatPassword, mNewPassword).afterTextChanged(editTextRepeatPassword.getText());
            }
        });

        mPersonalMail.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                EditText editTextUsername = (EditText)v;
                new EmailVerification(editTextUsername).afterTextChanged(editTextUsername.getText());
            }
        });

        presenter = new RegistrationPresenter(this);
        presenter.getConsent();

        populateAutoComplete();
        // The form stays hidden until showGDPR calls showProgress(false).
        showProgress(true);
    }


    /**
     * The toolbar Up arrow acts like Back; other items fall through to the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showGDPR(GDPR gdpr) {
        txtGDPR.setText(HtmlCompat.fromHtml(gdpr.getInfo().getTitle() + " " + gdpr.getInfo().getText(), HtmlCompat.FROM_HTML_MODE_LEGACY));
        // Trim length is the raw title length minus one, so the collapsed view shows roughly the
        // title and the body stays behind the expand control; for example, a 10-character title
        // trims at 9.
        txtGDPR.setTrimLength(gdpr.getInfo().getTitle().length() - 1);

        // Only the first consent entry is used, so the consents list must hold at least one item
        // or get(0) throws.
        setTextViewHTML(txtCheckRegisterConsent, gdpr.getConsents().get(0).getTitle() +" "+ gdpr.getConsents().get(0).getText());
        txtCheckRegisterConsent.setText(HtmlCompat.fromHtml(gdpr.getConsents().get(0).getTitle() +" "+ gdpr.getConsents().get(0).getText(), HtmlCompat.FROM_HTML_MODE_LEGACY));
        txtCheckRegisterConsent.setTrimLength(gdpr.getConsents().get(0).getTitle().length() - 1);
        // The tag stores the consent type so that onSuccessfulRegistration can send it when the
        // box is ticked.
        checkRegisterConsent.setTag(gdpr.getConsents().get(0).getType());
        showProgress(false);
    }

    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        // Start, end and flags are read before the span is removed, because after removeSpan the
        // getters return -1 and 0 for it.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        // This replacement span takes taps on the link text, so the URL itself is not opened.
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                Log.i("", "");
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Parses the HTML, replaces every URLSpan, then installs LinkMovementMethod; without the
     * movement method the spans would be drawn but taps would not reach them.
     */
    protected void setTextViewHTML(TextView text, String html)
    {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // getSpans over the full length returns an array snapshot of every link, so changing spans
        // inside the loop does not disturb the iteration.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for(URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Submits only when first name, email and both passwords are non-empty and none of the email
     * and password fields has an error; the surname may be empty. Otherwise an alert reports that
     * the data check failed.
     */
    public void onActivation(View view){
        // The field that still has focus has not been checked yet.
        new EmailVerification(mPersonalMail).afterTextChanged(mPersonalMail.getText());
        // Re-running the new-password check against the repeat field refreshes its error before
        // the getError tests below read it.
        new PasswordVerification(mNewPassword, mRepeatPassword).afterTextChanged(mNewPassword.getText());
        if(!TextUtils.isEmpty(mPersonalFirstName.getText().toString()) &&
                !TextUtils.isEmpty(mPersonalMail.getText().toString()) &&
                !TextUtils.isEmpty(mNewPassword.getText().toString()) &&
                !TextUtils.isEmpty(mRepeatPassword.getText().toString()) &&
                TextUtils.isEmpty(mPersonalMail.getError()) &&
                TextUtils.isEmpty(mNewPassword.getError()) &&
                TextUtils.isEmpty(mRepeatPassword.getError())) {
                attemptRegistration();
        } else {
            // The OK listener does nothing, so the dialog only closes and the form keeps what was
            // typed.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_dialog_verification_of_data_failed_title)
                    .setMessage(R.string.alert_dialog_verification_of_data_failed_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    /**
     * Names and email are trimmed, but passwords are sent as typed, so leading or trailing spaces
     * stay part of the password.
     */
    private void attemptRegistration()
    {
        User user = new User();
        user.setEmail(mPersonalMail.getText().toString().trim());
        user.setFirstName(mPersonalFirstName.getText().toString().trim());
        user.setLastName(mPersonalLastName.getText().toString().trim());
        user.setPassword(mNewPassword.getText().toString());
        user.setRepeatPassword(mRepeatPassword.getText().toString());

        // Hiding the form keeps the submit button from being pressed again while
        // presenter.register runs.
        showProgress(true);
        presenter.register(user);
    }

    /**
     * The consent list always holds exactly one entry: the consent type from the checkbox tag when
     * the box is ticked, otherwise an empty string. It is sent with the returned user's token, and
     * finish runs as soon as sendConsent returns.
     */
    public void onSuccessfulRegistration(User user) {

        ArrayList<String> consent = new ArrayList<>();
        if (checkRegisterConsent.isChecked()) {
            consent.add(checkRegisterConsent.getTag().toString());
        } else {
            consent.add("");
        }
        presenter.sendConsent(user.getToken(), consent);
        Toast.makeText(RegistrationActivity.this, "Poslat vam je aktivacioni email!", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Shows the progress UI and hides the Edit form.
     */
    public void showProgress(final boolean show)
    {
        if (show) {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            findViewById(R.id.content_registration).setVisibility(View.GONE);
        } else {
            findViewById(R.id.progress).setVisibility(View.GONE);
            findViewById(R.id.content_registration).setVisibility(View.VISIBLE);
        }
    }

    /**
     * On API 23 and above without READ_CONTACTS, a runtime request is made and the loader starts
     * later in onRequestPermissionsResult; otherwise loader 0 starts right away.
     */
    private void populateAutoComplete()
    {
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
        } else {
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Reads only the data rows of the device owner's own profile contact, not the whole
        // address book; the four MIMETYPE placeholders are bound in order to the four types
        // listed.
        return new CursorLoader(this,
                // Retrieve data rows for the device user's 'profile' contact.
                Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                        ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
                ProfileQuery.PROJECTION,

                // Select only email, name, identity and nickname rows.
                ContactsContract.Contacts.Data.MIMETYPE + " = ? OR " +
                        ContactsContract.Contacts.Data.MIMETYPE + " = ? OR " +
                        ContactsContract.Contacts.Data.MIMETYPE + " = ? OR " +
                        ContactsContract.Contacts.Data.MIMETYPE + " = ? ",
                new String[]{
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Identity.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE
                },
                // Show primary email addresses first. Note that there won't be
                // a primary email address if the user hasn't specified one.
                ContactsContract.Contacts.Data.IS_PRIMARY + " DESC");
    }

    /**
     * Builds three suggestion lists from the profile rows: unique emails that EmailValidator
     * accepts, plus every non-empty given and family name, which may repeat. Account names that
     * match the platform email pattern and pass the same validator are added to the emails. A null
     * cursor leaves all three fields without adapters.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor)
    {
        List<String> emails = new ArrayList<>();
        List<String> firstNames = new ArrayList<>();
        List<String> lastNames = new ArrayList<>();
        if(cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                String email = cursor.getString(ProfileQuery.ADDRESS).trim();
                // The contains check keeps one copy of each address; for example, an email found
                // both in the profile and as an account name is listed once.
                if(!TextUtils.isEmpty(email) && EmailValidator.getInstance().isValid(email) && !emails.contains(email)) {
                    emails.add(email);
                }

                String firstName = cursor.getString(ProfileQuery.GIVEN_NAME);
                if(!TextUtils.isEmpty(firstName))
                    if(!TextUtils.isEmpty(firstName)) {
                    firstNames.add(firstName);
                }

                String lastName = cursor.getString(ProfileQuery.FAMILY_NAME);
                if(!TextUtils.isEmpty(lastName))
                    if(!TextUtils.isEmpty(lastName)) {
                        lastNames.add(lastName);
                    }

                cursor.moveToNext();
            }


            final Pattern EMAIL_ADDRESS = Patterns.EMAIL_ADDRESS;
            // Account names that look like email addresses give extra email suggestions beyond the
            // profile rows.
            Account[] accounts = AccountManager.get(this.getApplicationContext()).getAccounts();
            for (Account account : accounts) {
                if (EMAIL_ADDRESS.matcher(account.name).matches()) {
                    String possibleEmail = account.name;
                    if(!TextUtils.isEmpty(possibleEmail) && EmailValidator.getInstance().isValid(possibleEmail) && !emails.contains(possibleEmail)) {
                        emails.add(possibleEmail);
                    }
                }
            }
            addAdapterToField(emails, mPersonalMail);
            addAdapterToField(firstNames, mPersonalFirstName);
            addAdapterToField(lastNames, mPersonalLastName);
        }
    }

    /**
     * Wraps the list in a single-line dropdown adapter; an empty list gives an adapter that offers
     * no suggestions.
     */
    private void addAdapterToField(List<String> entities, AutoCompleteTextView field) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, entities);
        field.setAdapter(adapter);
    }

    /**
     * The adapters hold their own lists built from the cursor, not the cursor itself, so nothing
     * needs releasing on reset.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The loader starts only when the first result is a grant; a denial or an empty result
        // array leaves the fields without suggestions.
        if (requestCode == REQUEST_READ_CONTACTS)
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                getLoaderManager().initLoader(0, null, this);
    }
}
