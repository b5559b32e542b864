// Stand-in for Fast Android Networking's OkHttpResponseListener (the library isn't served here):
// gets, on the main thread, the okhttp3 response of any HTTP status, or the error when no
// response came.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import okhttp3.Response;

public interface OkHttpResponseListener {

    void onResponse(Response response);

    void onError(ANError anError);
}
