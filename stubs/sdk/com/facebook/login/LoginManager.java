// Stand-in for the Facebook SDK's LoginManager (the Facebook sign-in service can't be reached
// here). logInWithReadPermissions starts, for result, an intent with action ACTION_LOGIN (the
// asked permissions in the string-list extra EXTRA_PERMISSIONS) under request code
// CallbackManager.REQUEST_CODE_LOGIN. Whatever answers it returns the access token in the string
// extra EXTRA_ACCESS_TOKEN ("access_token"). The CallbackManager given to registerCallback then
// reports RESULT_OK with a token as onSuccess, RESULT_CANCELED as onCancel, anything else as
// onError. logOut forgets the current token.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager,
                                 final FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, use CallbackManager.Factory.create()");
        }
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManager.REQUEST_CODE_LOGIN,
                (resultCode, data) -> {
                    String token = data != null ? data.getStringExtra(EXTRA_ACCESS_TOKEN) : null;
                    if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(token)) {
                        AccessToken accessToken = new AccessToken(token);
                        AccessToken.setCurrentAccessToken(accessToken);
                        callback.onSuccess(new LoginResult(accessToken));
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        callback.onCancel();
                    } else {
                        callback.onError(new FacebookException("Sign-in failed: result " + resultCode
                                + (TextUtils.isEmpty(token) ? ", no access token" : "")));
                    }
                });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        if (permissions != null) {
            intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        }
        activity.startActivityForResult(intent, CallbackManager.REQUEST_CODE_LOGIN);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
