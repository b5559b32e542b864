/*
 * Builds Retrofit service proxies whose requests carry basic-auth and JSON accept headers plus
 * login state taken from the session. Each createService call refreshes the login flag, user token
 * and hashed e-mail in the singleton. It then builds a new OkHttp client with a header interceptor
 * and 15-second timeouts, and rebuilds Retrofit from the static builder at the stored base URL.
 * The interceptor reads those fields when a request runs, so services created earlier send what
 * the latest call stored.
 */
package com.taltenor.poslovi.services.retrofit;

import android.content.Context;
import android.net.Uri;

import com.lorlerex.domain.User;
import com.lorlerex.session.SessionManager;
import com.taltenor.poslovi.services.authentication.HttpBasicAuthentication;
import com.taltenor.poslovi.util.PreferencesManager;
import com.taltenor.poslovi.util.Util;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceGenerator {
    public static final String API_BASE_URL = "https://jobs.example/ws/";
    public static final String API_BASE_URL_1 = "http://jobs.example/ws/";

    /**
     * Computed once when the class loads and reused for every request.
     */
    private static final String basic = "Basic " + HttpBasicAuthentication.createBase64EncodedString();

    public static final String API_VERSION = "v5/";

    private static final ServiceGenerator mInstance = new ServiceGenerator();

    /**
     * Static and shared: createService overwrites its base URL and client on each call before
     * building.
     */
    private static Retrofit.Builder builder = new Retrofit.Builder().baseUrl(API_BASE_URL).addConverterFactory(GsonConverterFactory.create()).addCallAdapterFactory(RxJavaCallAdapterFactory.create());

    public Retrofit retrofit;

    /**
     * Written by createService and read inside the interceptor at request time; held as strings
     * because they go straight into headers.
     */
    private String isLogged = "false";
    private String gmail = "";
    private String id = "";

    private ServiceGenerator() {

    }

    public static ServiceGenerator getInstance() {
        return mInstance;
    }

    public <S> S createService(Class<S> serviceClass, Context context) {
        User user = SessionManager.Companion.getInstance(context).getUser();
        if (user != null) {
            isLogged = "true";
            id = user.getToken();
        } else {
            isLogged = "false";
            id = "";
        }

        // The stored account e-mail is sent only as a SHA-256 hash
        gmail = PreferencesManager.getInstance(context).getStringValue("gmail", "NO_EMAIL");
        // A missing preference yields NO_EMAIL, which is sent as is; a failed hash also falls back
        // to it.
        if (!"NO_EMAIL".equalsIgnoreCase(gmail)) {
            final String email = Util.computeSHA256Hash(gmail);
            if (email != null) {
                gmail = email;
            } else {
                gmail = "NO_EMAIL";
            }
        }

        HttpLoggingInterceptor log = new HttpLoggingInterceptor();
        log.setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient httpClient = new OkHttpClient.Builder().addInterceptor((Interceptor.Chain chain) -> {
            Request original = chain.request();
            // header() replaces any same-named header already on the request.
            Request.Builder requestBuilder = original.newBuilder().header("Authorization", basic).header("Accept", "application/json").header("LoggedIn", isLogged).header("X-Gacc-Hash", gmail).method(original.method(), original.body());
            // UserId is added only for a logged-in session, carrying the session token.
            if (isLogged.equalsIgnoreCase("true")) {
                requestBuilder.header("UserId", id);
            }
            Request request = requestBuilder.build();
            return chain.proceed(request);
        }).addInterceptor(log).connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).writeTimeout(15, TimeUnit.SECONDS).build();

        // Retrofit rejects a base URL that does not end in a slash, so a stored value without one
        // would throw here.
        builder.baseUrl(getBaseUrl(context));
        retrofit = builder.client(httpClient).build();
        return retrofit.create(serviceClass);
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }

    /**
     * Falls back to the built-in API URL until setBaseUrl stores another.
     */
    public String getBaseUrl(Context context) {
        return PreferencesManager.getInstance(context).getStringValue("BaseUrl", API_BASE_URL);
    }

    /**
     * True when the host is the app's own API host or the host it already talks to: test mode
     * switches only to such an endpoint, and only such a host gets the basic-auth credentials.
     */
    public boolean isOwnHost(String host, Context context) {
        return host != null && (host.equalsIgnoreCase(Uri.parse(API_BASE_URL).getHost())
                || host.equalsIgnoreCase(Uri.parse(getBaseUrl(context)).getHost()));
    }

    /**
     * Takes effect on the next createService call, since existing Retrofit instances keep the URL
     * they were built with.
     */
    public void setBaseUrl(String baseUrl, Context context) {
        PreferencesManager.getInstance(context).setStringValue("BaseUrl", baseUrl);
    }
}
