package com.taobao.downloader.impl;

import android.content.Context;

/**
 * The application context that every queue of the process shares.
 */
public class GlobalLoader {
    public static Context context;

    public static void setContext(Context context) {
        // Null is ignored, keeping any earlier context.
        if (context != null) {
            Context app = context.getApplicationContext();
            // Falls back to the given context when it has no application context.
            GlobalLoader.context = app != null ? app : context;
        }
    }
}
