// Stand-in for Fast Android Networking's AndroidNetworking (the library isn't served here):
// multipart uploads, handed on to okhttp3 (see ANRequest), and cancelling them by tag.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;
import com.androidnetworking.internal.ANRequestQueue;

public final class AndroidNetworking {

    private AndroidNetworking() {
    }

    public static ANRequest.MultiPartBuilder upload(String url) {
        return new ANRequest.MultiPartBuilder(url);
    }

    /** Cancels the running requests with this tag; each gets ANError "requestCancelledError". */
    public static void cancel(Object tag) {
        ANRequestQueue.cancel(tag);
    }
}
