/*
 * init and getRequestQueue share the instance lock, so even concurrent first calls build a single
 * queue.
 */
package com.taobao.downloader.api;

import android.content.Context;

/**
 * Holds the process's one request queue: init builds and starts it once.
 */
public class DLFactory {
    private static final DLFactory INSTANCE = new DLFactory();
    private RequestQueue requestQueue;

    public static DLFactory getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        if (requestQueue == null) {
            // Built with the default QueueConfig.
            requestQueue = new RequestQueue(context, new QueueConfig.Build().build());
            requestQueue.start();
        }
    }

    /**
     * null until init has run.
     */
    public synchronized RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
