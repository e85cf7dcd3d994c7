/*
 * Lazily builds one Volley RequestQueue that every caller in the process shares. getInstance is
 * synchronized, so concurrent first calls still make a single queue. Any context passed after the
 * first call is ignored.
 */
package com.zaldetro.dynamixmobile.util;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley queue of the process, made on the application context.
 */
public class SingletonRequestQueue {

    private static SingletonRequestQueue instance;

    /**
     * Built on the application context, so the queue does not keep the first caller's activity
     * alive.
     */
    private RequestQueue requestQueue;

    private SingletonRequestQueue(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized SingletonRequestQueue getInstance(Context context) {
        if (instance == null) {
            instance = new SingletonRequestQueue(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }

    /**
     * Cancels every request still queued or running.
     */
    public void cancelAllRequests() {
        // The filter accepts every request whatever its tag, so nothing is spared.
        requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

}
