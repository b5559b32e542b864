// Stand-in for Fast Android Networking's ANError (the library isn't served here): why a request
// got no response. Its error detail is "connectionError" when the request failed (no
// connection, bad address, I/O error) and "requestCancelledError" when it was cancelled.
package com.androidnetworking.error;

public class ANError extends Exception {

    public static final String CONNECTION_ERROR = "connectionError";
    public static final String REQUEST_CANCELLED_ERROR = "requestCancelledError";

    private final String errorDetail;

    public ANError(String errorDetail, Throwable cause) {
        super(errorDetail, cause);
        this.errorDetail = errorDetail;
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}
