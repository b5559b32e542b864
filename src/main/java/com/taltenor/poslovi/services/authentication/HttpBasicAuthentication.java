/*
 * Builds the value for an HTTP Basic Authorization header from two static, mutable credential
 * fields. The singleton instance holds no state, so callers can use the static method directly.
 */
package com.taltenor.poslovi.services.authentication;

import android.util.Base64;

/**
 * Provides a HTTP Basic Authentication facility class with static credentials
 *
 */
public class HttpBasicAuthentication {

    public static String username = "YOUR_API_USERNAME";
    public static String password = "YOUR_API_PASSWORD";

    private static final HttpBasicAuthentication INSTANCE = new HttpBasicAuthentication();


    private HttpBasicAuthentication(){

    }
    public static HttpBasicAuthentication getInstance() {
        return INSTANCE;
    }

    public static String createBase64EncodedString(){
        String basicAuthString = username + ":" + password;
        // NO_WRAP keeps the Base64 output on one line so it fits in a header; getBytes uses the
        // platform default charset.
        return Base64.encodeToString(basicAuthString.getBytes(), Base64.NO_WRAP);
    }
}
