/*
 * Lets the user set a new password using the user id and key carried in the data link that started
 * this activity. Two text watchers keep the error messages on the new and repeat fields up to date
 * while the user types. onRenewPassword refuses to submit while either field is empty or shows an
 * error. Otherwise it reads user_id and ActKey from the link's query string and passes them, with
 * the new password, to RenewPasswordPresenter, then hides the form behind a progress view. Up and
 * navigateBack both open TaltenorMainActivity with CLEAR_TOP.
 */
package com.taltenor.poslovi;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.solvidor.module.util.EventHelper;
import com.taltenor.poslovi.presenter.RenewPasswordPresenter;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

public class RenewPasswordActivity extends RxAppCompatActivity {

    private EditText mNewPassword;
    private EditText mRepeatPassword;
    private RenewPasswordPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_renew_password);
        EventHelper.Companion.getInstance().logCustomLog("a10", "renew_password_activity", "Renew Password Activity");
        presenter = new RenewPasswordPresenter(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mRepeatPassword = findViewById(R.id.changed_new_password_repeated_email);
        mNewPassword = findViewById(R.id.changed_new_password_email);
        // Runs after every edit. Under six characters the length error wins and the match test is
        // skipped; for example, "abc" gets the length error even if the repeat field also holds
        // "abc". When the two values match, both fields are cleared, so fixing one side also
        // removes a stale mismatch error on the other.
        mNewPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence data, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence data, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable data) {
                //update Err. check
                if(data.length() < 6){
                    mNewPassword.setError("Lozinka mora biti minimum 6 karaktera.");
                    return;
                }
                if (!mNewPassword.getText().toString().equals(mRepeatPassword.getText().toString())) {
                    mNewPassword.setError("Morate uneti identične lozinke.");
                } else {
                    mNewPassword.setError(null);
                    if (mNewPassword.getText().toString().equals(mRepeatPassword.getText().toString())) {
                        mRepeatPassword.setError(null);
                    }
                }
            }
        });
        // Mirror of the watcher above for the repeat field. A mismatch error is set only on the
        // field being edited, so the other field keeps any older error until it is edited or the
        // two values match.
        mRepeatPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence data, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence data, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable data) {
                //update Err. check
                if(data.length() < 6){
                    mRepeatPassword.setError("Lozinka mora biti minimum 6 karaktera.");
                    return;
                }
                if (!mNewPassword.getText().toString().equals(mRepeatPassword.getText().toString())) {
                    mRepeatPassword.setError("Morate uneti identične lozinke.");
                } else {
                    mRepeatPassword.setError(null);
                    if (mNewPassword.getText().toString().equals(mRepeatPassword.getText().toString())) {
                        mNewPassword.setError(null);
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up opens TaltenorMainActivity with CLEAR_TOP instead of going back, so activities above
        // the main one are removed.
        if(item.getItemId() == android.R.id.home) {
            startMainActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onRenewPassword(View view)
    {
        if(!TextUtils.isEmpty(mNewPassword.getText().toString()) &&
                !TextUtils.isEmpty(mRepeatPassword.getText().toString()) &&
                TextUtils.isEmpty(mNewPassword.getError()) &&
                TextUtils.isEmpty(mRepeatPassword.getError())) {
            // Splitting on "?" separates the query string; when the data string has no "?",
            // nothing is sent and no message is shown.
            String[] segments = getResetForgotPasswordURL().split("\\?");
            if (segments.length > 1) {
                String[] queryParams = segments[1].split("&");
                String user_id = null;
                String actKey = null;
                String newPassword = mNewPassword.getText().toString();

                // Each pair is matched by prefix, and its value is the rest of the pair:
                // "user_id=42" gives "42" after skipping 8 characters, and "ActKey=ab" gives "ab"
                // after skipping 7. Values are not URL-decoded, a later duplicate overwrites an
                // earlier one, and a missing parameter is passed on as null.
                for (int i = 0; i < queryParams.length; i++) {
                    if (queryParams[i].startsWith("user_id=")) {
                        user_id = queryParams[i].substring(8);
                    }
                    if (queryParams[i].startsWith("ActKey=")) {
                        actKey = queryParams[i].substring(7);
                    }
                }
                presenter.resetForgotPassword(user_id, actKey, newPassword);
                showProgress(true);
            }
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_dialog_verification_of_data_failed_title)
                    .setMessage( R.string.alert_dialog_verification_of_data_failed_message)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {})
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }
    /**
     * Shows the progress UI and hides the Edit form.
     */
    public void showProgress(final boolean show)
    {
        if (show) {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            findViewById(R.id.content_renew_password).setVisibility(View.GONE);
        } else {
            findViewById(R.id.progress).setVisibility(View.GONE);
            findViewById(R.id.content_renew_password).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike the Up arrow, this also finishes the activity after starting the main one.
     */
    public void navigateBack() {
        startMainActivity();
        finish();
    }

    private void startMainActivity() {
        Intent homeIntent = new Intent(this, TaltenorMainActivity.class);
        // With CLEAR_TOP, if TaltenorMainActivity is already in the task, the activities above it,
        // including this one, are finished and it comes to the front.
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(homeIntent);
    }

    /**
     * Returns the launching intent's data URI as a string, or null when the intent has no data.
     */
    private String getResetForgotPasswordURL() {
        return getIntent().getDataString();
    }
}
