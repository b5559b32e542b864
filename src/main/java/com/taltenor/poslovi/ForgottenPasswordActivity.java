/*
 * Takes an email address and asks ForgottenPasswordPresenter to send a reset-password link to it.
 * populateAutoComplete, from the ContactLoaderActivity base, fills the email field's suggestions
 * through addEmailsToAutoComplete. The send button turns orange once text is typed.
 * showProgress(false) brings the form back with the field cleared and the button grey again.
 */
package com.taltenor.poslovi;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.solvidor.module.util.EventHelper;
import com.taltenor.poslovi.presenter.ForgottenPasswordPresenter;
import com.taltenor.poslovi.util.EmailValidator;

import java.util.List;

public class ForgottenPasswordActivity extends ContactLoaderActivity {

    private AutoCompleteTextView mEmail;
    private Button btnSend;
    private ForgottenPasswordPresenter forgottenPasswordPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgotten_password);
        EventHelper.Companion.getInstance().logCustomLog("a4","forgotten_password_activity","Forgotten Password Activity");
        forgottenPasswordPresenter = new ForgottenPasswordPresenter(this);
        mEmail = findViewById(R.id.forgotten_password_email);
        btnSend = findViewById(R.id.forgotten_password_send_button);
        mEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This listener only sets the orange colour; the disabled colour comes back in
                // showProgress(false), not when the text is deleted.
                if (s.length() > 0) {
                    btnSend.setBackgroundColor(getResources().getColor((R.color.taltenor_orange)));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        populateAutoComplete();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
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

    public void onSendClick(View view) {
        // An invalid address only sets an error on the field and sends nothing; a valid one clears
        // the error before the request is made.
        if (!EmailValidator.getInstance().isValid(mEmail.getText().toString())) {
            mEmail.setError("Email nije ispravan.");
        } else {
            mEmail.setError(null);
            String email = mEmail.getText().toString();
            showProgress(true);
            forgottenPasswordPresenter.sendResetPasswordLink(email);
        }
    }

    @Override
    public void addEmailsToAutoComplete(List<String> emailAddressCollection) {
        //Create adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, emailAddressCollection);

        mEmail.setAdapter(adapter);
    }

    public void showProgress(final boolean show) {
        if (show) {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            findViewById(R.id.content_forgotten_password).setVisibility(View.GONE);

        } else {
            findViewById(R.id.progress).setVisibility(View.GONE);
            findViewById(R.id.content_forgotten_password).setVisibility(View.VISIBLE);
            // Hiding progress also empties the field and greys the button, so the form is reset
            // each time the view comes back.
            mEmail.setText("");
            btnSend.setBackgroundColor(getResources().getColor(R.color.button_disabled));
        }
    }
}
