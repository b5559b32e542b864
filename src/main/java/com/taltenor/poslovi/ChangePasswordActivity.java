/*
 * Lets the session user set a new password, first asking for the old one only when the user
 * already has a password. PasswordVerification checks each field when it loses focus and marks
 * problems as errors on the EditText. onNewPassword reads those errors: if the fields are filled
 * and error-free, it writes the passwords onto the session user, shows progress and calls
 * ChangePasswordPresenter. Otherwise it shows an alert dialog. navigateBack finishes the activity.
 */
package com.taltenor.poslovi;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.lorlerex.domain.User;
import com.lorlerex.session.SessionManager;
import com.solvidor.module.util.EventHelper;
import com.taltenor.poslovi.presenter.ChangePasswordPresenter;
import com.taltenor.poslovi.util.PasswordVerification;
import com.taltenor.poslovi.util.Util;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

public class ChangePasswordActivity extends RxAppCompatActivity{

    private ChangePasswordPresenter presenter;
    private EditText mOldPassword;
    private EditText mRepeatPassword;
    private EditText mNewPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventHelper.Companion.getInstance().logCustomLog("a3","change_password_activity","Change Password Activity");
        setContentView(R.layout.activity_change_password);
        presenter = new ChangePasswordPresenter(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // This assumes setSupportActionBar has just installed a toolbar, so the action bar is not
        // null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        User user = SessionManager.Companion.getInstance(this).getUser();

        mOldPassword = findViewById(R.id.changed_old_password_email);
        mRepeatPassword = findViewById(R.id.changed_new_password_repeated_email);
        mNewPassword = findViewById(R.id.changed_new_password_email);

        // Users who have no password keep the old password field hidden, and onNewPassword then
        // takes the second branch.
        if (user != null && user.getHavePass()) {
            mOldPassword.setOnFocusChangeListener((view, hasFocus) -> {
                if (!hasFocus) {
                    EditText editText = (EditText) view;
                    new PasswordVerification(editText).afterTextChanged(editText.getText());
                }
            });
        } else {
            mOldPassword.setVisibility(View.GONE);
        }

        // Each new-password field is checked against the other on focus loss, so errors appear
        // when leaving a field, not while typing; onNewPassword checks them once more.
        mNewPassword.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                EditText editText = (EditText) view;
                new PasswordVerification(editText, mRepeatPassword).afterTextChanged(editText.getText());
            }
        });
        mRepeatPassword.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                EditText editText = (EditText) view;
                new PasswordVerification(editText, mNewPassword).afterTextChanged(editText.getText());
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onNewPassword(View view){
        // The field that still has focus has not been checked yet.
        new PasswordVerification(mNewPassword, mRepeatPassword).afterTextChanged(mNewPassword.getText());
        // The new and repeated passwords must both be non-empty and carry no error set by
        // PasswordVerification.
        if (!TextUtils.isEmpty(mNewPassword.getText().toString()) &&
                !TextUtils.isEmpty(mRepeatPassword.getText().toString()) &&
                TextUtils.isEmpty(mRepeatPassword.getError()) &&
                TextUtils.isEmpty(mNewPassword.getError())) {
            User user = SessionManager.Companion.getInstance(this).getUser();
            // A user with a password must also give a non-empty old password with no error on it;
            // if not, the code falls through to the dialog.
            if (user != null && user.getHavePass() && !TextUtils.isEmpty(mOldPassword.getText().toString())
                    && TextUtils.isEmpty(mOldPassword.getError())) {
                // The old and new passwords are set on the session user object, which the
                // presenter then receives.
                user.setPassword(mOldPassword.getText().toString());
                user.setNewPassword(mNewPassword.getText().toString());
                showProgress(true);
                Util.sendEvent(this, "ekran_promena_sifre", "button_press", "promena_sifre", true);
                presenter.changePassword(user);
                return;
            }
            // Users without a password have no old password field
            if (user != null && !user.getHavePass()) {
                user.setNewPassword(mNewPassword.getText().toString());
                showProgress(true);
                Util.sendEvent(this, "ekran_promena_sifre", "button_press", "promena_sifre", true);
                presenter.changePassword(user);
                return;
            }
        }
        // Shown whenever a check fails, including when there is no session user or the old
        // password is missing.
        new AlertDialog.Builder(this)
                .setTitle(R.string.alert_dialog_verification_of_data_failed_title)
                .setMessage(R.string.alert_dialog_verification_empty_data_error)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
    /**
     * Hides the form while a request runs and brings it back when called with false.
     */
    public void showProgress(final boolean show) {
        if (show) {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            findViewById(R.id.content_change_password).setVisibility(View.GONE);
        } else {
            findViewById(R.id.progress).setVisibility(View.GONE);
            findViewById(R.id.content_change_password).setVisibility(View.VISIBLE);
        }
    }
    public void navigateBack() {
        finish();
    }
}
