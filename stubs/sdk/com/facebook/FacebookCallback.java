// Stand-in for the Facebook SDK's FacebookCallback (the Facebook sign-in service can't be
// reached here): how LoginManager reports the outcome of a sign-in.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
