// Stand-in for Fast Android Networking's ANRequest (the library isn't served here). An upload is
// an okhttp3 multipart/form-data POST run off the main thread: each file part carries its file
// name and a content type guessed from the extension (application/octet-stream otherwise). The
// upload listener hears, on the main thread, how many bytes of the body were written. Every HTTP
// status goes to OkHttpResponseListener.onResponse with the body already read into memory, so it
// can be read on the main thread; when no response comes the listener gets an ANError
// "connectionError", or "requestCancelledError" after AndroidNetworking.cancel(tag).
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.androidnetworking.internal.ANRequestQueue;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Copies the builder's headers, files and tag. getAsOkHttpResponse registers the request in
 * ANRequestQueue so a tag can cancel it, then runs execute on a daemon thread. execute reads the
 * whole body into memory, and deliver posts the single outcome to the main thread, where the
 * request leaves the queue. Unlike the library's ANRequest, which also has GET, POST and download
 * builders, priorities and other response types such as JSON and strings, this stub offers only
 * the multipart builder and getAsOkHttpResponse.
 */
public class ANRequest {

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ANRequest");
        thread.setDaemon(true);
        return thread;
    });

    private final String url;
    private final Map<String, String> headers;
    private final Map<String, File> files;
    private final Object tag;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private UploadProgressListener uploadProgressListener;
    private OkHttpResponseListener responseListener;
    private volatile Call call;
    private volatile boolean cancelled;
    private boolean delivered;

    private ANRequest(MultiPartBuilder builder) {
        url = builder.url;
        headers = new LinkedHashMap<>(builder.headers);
        files = new LinkedHashMap<>(builder.files);
        tag = builder.tag;
    }

    public Object getTag() {
        return tag;
    }

    public ANRequest setUploadProgressListener(UploadProgressListener listener) {
        uploadProgressListener = listener;
        return this;
    }

    public void getAsOkHttpResponse(OkHttpResponseListener listener) {
        responseListener = listener;
        ANRequestQueue.add(this);
        executor.execute(this::execute);
    }

    /** Stops the request; its listener gets ANError "requestCancelledError" (unless it already had its answer). */
    public void cancel() {
        cancelled = true;
        Call running = call;
        if (running != null) {
            running.cancel();
        }
    }

    private void execute() {
        try {
            if (cancelled) {
                throw new IOException("Canceled");
            }
            call = client.newCall(buildRequest());
            if (cancelled) {
                call.cancel();
            }
            try (Response response = call.execute()) {
                ResponseBody body = response.body();
                byte[] bytes = body != null ? body.bytes() : new byte[0];
                Response buffered = response.newBuilder()
                        .body(ResponseBody.create(body != null ? body.contentType() : null, bytes))
                        .build();
                deliver(buffered, null);
            }
        } catch (IOException | RuntimeException e) {
            deliver(null, e);
        }
    }

    private Request buildRequest() {
        MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, File> part : files.entrySet()) {
            File file = part.getValue();
            String type = URLConnection.guessContentTypeFromName(file.getName());
            MediaType mediaType = MediaType.parse(type != null ? type : "application/octet-stream");
            multipart.addFormDataPart(part.getKey(), file.getName(), RequestBody.create(mediaType, file));
        }
        Request.Builder request = new Request.Builder().url(url).post(new CountingBody(multipart.build()));
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getKey() != null && header.getValue() != null) {
                request.header(header.getKey(), header.getValue());
            }
        }
        return request.build();
    }

    /** Hands the outcome to the listener on the main thread, once. */
    private void deliver(Response response, Exception error) {
        mainHandler.post(() -> {
            if (delivered) {
                return;
            }
            delivered = true;
            ANRequestQueue.remove(this);
            if (cancelled) {
                responseListener.onError(new ANError(ANError.REQUEST_CANCELLED_ERROR, error));
            } else if (error != null) {
                responseListener.onError(new ANError(ANError.CONNECTION_ERROR, error));
            } else {
                responseListener.onResponse(response);
            }
        });
    }

    private void reportProgress(long written, long total) {
        UploadProgressListener listener = uploadProgressListener;
        if (listener != null) {
            mainHandler.post(() -> {
                if (!cancelled && !delivered) {
                    listener.onProgress(written, total);
                }
            });
        }
    }

    /** The request body, counting the bytes written to the connection. */
    private final class CountingBody extends RequestBody {

        private final RequestBody body;

        CountingBody(RequestBody body) {
            this.body = body;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return body.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                private long written;
                private long lastPercent = -1;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    long percent = total > 0 ? written * 100 / total : -1;
                    if (percent != lastPercent || total <= 0) {
                        lastPercent = percent;
                        reportProgress(written, total);
                    }
                }
            });
            body.writeTo(counting);
            counting.flush();
        }
    }

    public static class MultiPartBuilder {

        private final String url;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private final Map<String, File> files = new LinkedHashMap<>();
        private Object tag;

        public MultiPartBuilder(String url) {
            this.url = url;
        }

        /**
         * The library's builder also takes a single header key and value here; this stub accepts
         * only a map.
         */
        public MultiPartBuilder addHeaders(Map<String, String> headerMap) {
            if (headerMap != null) {
                headers.putAll(headerMap);
            }
            return this;
        }

        public MultiPartBuilder addMultipartFile(String key, File file) {
            files.put(key, file);
            return this;
        }

        public MultiPartBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
