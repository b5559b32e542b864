// Stand-in for Google Play services' GoogleSignInAccount (the Play services sign-in service can't
// be reached here): the signed-in account's ID token and e-mail.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {

    private final String idToken;
    private final String email;

    public GoogleSignInAccount(String idToken, String email) {
        this.idToken = idToken;
        this.email = email;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }
}
