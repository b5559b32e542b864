// Stand-in for Google Play services' GoogleSignInResult (the Play services sign-in service can't
// be reached here): the outcome of a sign-in; successful when it carries an account.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInResult {

    private final GoogleSignInAccount account;

    public GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
