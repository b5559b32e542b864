// Stand-in for Fast Android Networking's UploadProgressListener (the library isn't served here):
// told on the main thread how much of a request body has been sent.
package com.androidnetworking.interfaces;

public interface UploadProgressListener {

    void onProgress(long bytesUploaded, long totalBytes);
}
