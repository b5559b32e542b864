package com.taltenor.poslovi;

import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.solvidor.module.util.EventHelper;

/**
 * Starts analytics and the sign-in SDKs once per process, and owns the Google API client that
 * sign-in and logout use; super.onCreate() must still run first.
 */
public class TaltenorApplication extends android.app.Application {

    private GoogleApiClient googleApiClient;

    @Override
    public void onCreate() {
        super.onCreate();
        EventHelper.Companion.getInstance().init(this);
        FacebookSdk.sdkInitialize(this);

        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
                .build();
        googleApiClient.connect();
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }
}
