// Stand-in for the Facebook SDK's CallbackManager (the Facebook sign-in service can't be reached
// here). The activity hands every activity result to onActivityResult; it returns true when the
// request code is one a callback was registered for, i.e. REQUEST_CODE_LOGIN once
// LoginManager.registerCallback was called (the code logInWithReadPermissions starts its sign-in
// intent with), and then reports the result to that FacebookCallback.
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    /** Request code of the sign-in activity started by LoginManager.logInWithReadPermissions. */
    int REQUEST_CODE_LOGIN = 4206;

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {

        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
