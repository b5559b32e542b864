// Stand-in for Fast Android Networking's request queue (the library isn't served here): the
// requests that are running, so they can be cancelled by tag.
package com.androidnetworking.internal;

import com.androidnetworking.common.ANRequest;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ANRequestQueue {

    private static final Set<ANRequest> running = new LinkedHashSet<>();

    private ANRequestQueue() {
    }

    public static synchronized void add(ANRequest request) {
        running.add(request);
    }

    public static synchronized void remove(ANRequest request) {
        running.remove(request);
    }

    /** Cancels every running request with this tag. */
    public static void cancel(Object tag) {
        List<ANRequest> toCancel = new ArrayList<>();
        synchronized (ANRequestQueue.class) {
            for (ANRequest request : running) {
                if (tag != null && tag.equals(request.getTag())) {
                    toCancel.add(request);
                }
            }
        }
        for (ANRequest request : toCancel) {
            request.cancel();
        }
    }
}
