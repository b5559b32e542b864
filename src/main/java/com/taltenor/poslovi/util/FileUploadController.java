package com.taltenor.poslovi.util;

import android.content.Context;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.interfaces.OkHttpResponseListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.lorlerex.domain.User;
import com.lorlerex.session.SessionManager;
import com.taltenor.poslovi.services.authentication.HttpBasicAuthentication;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Uploads documents as multipart requests with the same headers ServiceGenerator puts on the
 * Retrofit calls. Every upload carries one tag, so cancelAll stops whatever is still running.
 */
public class FileUploadController {

    /** Multipart part name of the uploaded file. */
    public static final String FILE_PART = "file";

    /** Tag of every upload started here. */
    public static final String UPLOAD_TAG = "FileUploadController.upload";

    private static final FileUploadController mInstance = new FileUploadController();

    private Map<String, String> headerMap = new HashMap<>();

    private FileUploadController() {

    }

    public static FileUploadController getInstance() {
        return mInstance;
    }

    /**
     * Rebuilds the headers from the current session and the stored account e-mail, the way
     * ServiceGenerator does: Basic credentials, JSON accept, LoggedIn, the e-mail's SHA-256 hash
     * (or NO_EMAIL) and, only for a logged-in user, the UserId token.
     */
    public synchronized void resetHeaderMap(Context context) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Basic " + HttpBasicAuthentication.createBase64EncodedString());
        headers.put("Accept", "application/json");

        User user = SessionManager.Companion.getInstance(context).getUser();
        headers.put("LoggedIn", user != null ? "true" : "false");
        if (user != null) {
            headers.put("UserId", user.getToken());
        }

        String gmail = PreferencesManager.getInstance(context).getStringValue("gmail", "NO_EMAIL");
        if (!"NO_EMAIL".equalsIgnoreCase(gmail)) {
            final String hash = Util.computeSHA256Hash(gmail);
            gmail = hash != null ? hash : "NO_EMAIL";
        }
        headers.put("X-Gacc-Hash", gmail);

        headerMap = headers;
    }

    /**
     * Posts the file as the multipart part "file" to url with the headers of the last
     * resetHeaderMap. Progress and the response (of any HTTP status) arrive on the main thread.
     */
    public void uploadFile(File file, String url, UploadProgressListener progressListener,
                           OkHttpResponseListener responseListener) {
        Map<String, String> headers;
        synchronized (this) {
            headers = new HashMap<>(headerMap);
        }
        AndroidNetworking.upload(url)
                .addHeaders(headers)
                .addMultipartFile(FILE_PART, file)
                .setTag(UPLOAD_TAG)
                .build()
                .setUploadProgressListener(progressListener)
                .getAsOkHttpResponse(responseListener);
    }

    /**
     * Cancels every upload still running; each one reports ANError "requestCancelledError".
     */
    public void cancelAll(Context context) {
        AndroidNetworking.cancel(UPLOAD_TAG);
    }
}
