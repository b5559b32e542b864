// Stand-in for Google Play services' GoogleSignInApi (the Play services sign-in service can't be
// reached here). getSignInIntent gives an intent with action ACTION_SIGN_IN
// ("com.google.android.gms.auth.GOOGLE_SIGN_IN") for the app to start for result. Whatever answers
// it returns the account in the string extras EXTRA_ID_TOKEN ("id_token") and EXTRA_EMAIL
// ("email"). The ID token has the form of Google's: a JWT header.payload.signature whose payload
// is base64url JSON with the person's "sub", "email", "given_name" and "family_name", which the
// backend reads. getSignInResultFromIntent reads the extras, and the sign-in succeeds when a
// non-empty ID token is present. The signed-in account is kept until signOut.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;

public final class GoogleSignInApi {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ID_TOKEN = "id_token";
    public static final String EXTRA_EMAIL = "email";

    private volatile GoogleSignInAccount signedInAccount;

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String idToken = data != null ? data.getStringExtra(EXTRA_ID_TOKEN) : null;
        if (TextUtils.isEmpty(idToken)) {
            return new GoogleSignInResult(null);
        }
        GoogleSignInAccount account = new GoogleSignInAccount(idToken, data.getStringExtra(EXTRA_EMAIL));
        signedInAccount = account;
        return new GoogleSignInResult(account);
    }

    public void signOut(GoogleApiClient client) {
        signedInAccount = null;
    }
}
