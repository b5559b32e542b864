/*
 * An e-mail and password pass empty and format checks, then go as a fresh User to LoginPresenter
 * while the form is swapped for a progress view. Google sign-in returns through onActivityResult,
 * and Facebook through the CallbackManager registered in onCreate. Both yield a provider token
 * that socialLogin wraps with its provider name. The presenter is given this activity, and
 * showProgress, navigateBack and logOut are the public ways to show the form again, return
 * RESULT_OK or undo the sign-in.
 */
package com.taltenor.poslovi;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.lorlerex.domain.User;
import com.lorlerex.interfaces.ITokenListener;
import com.lorlerex.session.SessionManager;
import com.solvidor.module.token.TokenHelper;
import com.solvidor.module.util.EventHelper;
import com.taltenor.poslovi.domain.SocialLoginData;
import com.taltenor.poslovi.presenter.LoginPresenter;
import com.taltenor.poslovi.services.notifications.NotificationHelper;
import com.taltenor.poslovi.util.EmailValidator;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.util.Arrays;

/**
 * Sign-in with e-mail and password, or with a Google or Facebook account. Callers start it for a
 * result: RESULT_OK once the user is signed in.
 */
public class LoginActivity extends RxAppCompatActivity {

    /**
     * Marks the Google sign-in answer: only a result with this code and RESULT_OK is read as a
     * Google sign-in.
     */
    private static final int REQUEST_GOOGLE_SIGN_IN = 9001;

    private EditText mEmail;
    private EditText mPassword;
    private LoginPresenter presenter;
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        EventHelper.Companion.getInstance().logCustomLog("a7", "login_activity", "Login Activity");
        // The presenter holds this activity so it can call back into it when a request ends.
        presenter = new LoginPresenter(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.sign_in);

        mEmail = findViewById(R.id.login_email);
        mPassword = findViewById(R.id.login_password);

        findViewById(R.id.login_button).setOnClickListener(v -> attemptLogin());
        findViewById(R.id.forgotten_password_button).setOnClickListener(
                v -> startActivity(new Intent(this, ForgottenPasswordActivity.class)));
        findViewById(R.id.register_button).setOnClickListener(
                v -> startActivity(new Intent(this, RegistrationActivity.class)));

        // Casting to TaltenorApplication needs that class to be the app's Application; its client
        // was built and connected in its own onCreate.
        findViewById(R.id.google_sign_in_button).setOnClickListener(v -> startActivityForResult(
                Auth.GoogleSignInApi.getSignInIntent(((TaltenorApplication) getApplication()).getGoogleApiClient()),
                REQUEST_GOOGLE_SIGN_IN));

        // Must exist before any activity result arrives, since onActivityResult hands every result
        // to it first.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The Facebook access token string is the token sent; the second SocialLoginData
                // value stays null for both providers.
                socialLogin(loginResult.getAccessToken().getToken(), SocialLoginData.ProviderName.Facebook);
            }

            // A cancelled Facebook login needs no clean-up: progress is only shown once
            // socialLogin runs.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(LoginActivity.this, R.string.social_login_failed, Toast.LENGTH_SHORT).show();
            }
        });
        // The permissions asked for are e-mail and public profile; the answer comes back through
        // onActivityResult into callbackManager.
        findViewById(R.id.facebook_login_button).setOnClickListener(v -> LoginManager.getInstance()
                .logInWithReadPermissions(this, Arrays.asList("email", "public_profile")));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void attemptLogin() {
        // The e-mail is trimmed but the password is not, so spaces inside a password are kept.
        String email = mEmail.getText().toString().trim();
        String password = mPassword.getText().toString();
        // One dialog covers both empty fields; nothing is sent.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_dialog_verification_of_data_failed_title)
                    .setMessage(R.string.login_empty_fields)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {})
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            return;
        }
        // A bad address marks the field instead of showing a dialog; a valid one clears any
        // earlier mark.
        if (!EmailValidator.getInstance().isValid(email)) {
            mEmail.setError("Email nije ispravan.");
            return;
        }
        mEmail.setError(null);

        // Only e-mail and password are set on the new User; its other fields stay null.
        User user = new User();
        user.setEmail(email);
        user.setPassword(password);
        // The form stays hidden behind the progress view until something calls showProgress(false)
        // or the activity finishes.
        showProgress(true);
        presenter.login(user);
    }

    private void socialLogin(String token, SocialLoginData.ProviderName providerName) {
        showProgress(true);
        presenter.socialLogin(new SocialLoginData(token, null, providerName));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook manager returns true for results it consumed, so the Google check only sees
        // results it left alone.
        if (callbackManager.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        // A cancelled Google flow returns something other than RESULT_OK and ends silently, with
        // no toast.
        if (requestCode == REQUEST_GOOGLE_SIGN_IN && resultCode == RESULT_OK) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result != null && result.isSuccess()) {
                socialLogin(result.getSignInAccount().getIdToken(), SocialLoginData.ProviderName.Google);
            } else {
                Toast.makeText(this, R.string.social_login_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void showProgress(final boolean show) {
        // Progress view and form are swapped, so exactly one of them is visible.
        findViewById(R.id.progress).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.content_login).setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Signed in: back to the caller with RESULT_OK.
     */
    public void navigateBack() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The terms were declined: the session just made ends, and the push token the sign-in
     * registered for it is deleted at the server.
     */
    public void logOut() {
        // The token is fetched asynchronously, so the server-side deletion may happen after the
        // session below is already cleared; on a token error the registration stays.
        TokenHelper.INSTANCE.requestToken(new ITokenListener() {
            @Override
            public void onTokenReady(String token) {
                NotificationHelper.deleteRegistrationFromServer(token, LoginActivity.this);
            }

            @Override
            public void onTokenError() {
            }
        });
        // The local session ends at once, without waiting for the token.
        SessionManager.Companion.getInstance(this).logoutUser();
        presenter.huaweiLogOut();
        // The form shows again so the user can sign in once more.
        showProgress(false);
    }
}
