package com.alibaba.ailabs.ar.utils;

import android.util.Log;

/**
 * The app's log: every line goes to android.util.Log, under the given tag or the app's own.
 */
public class ArLog {
    private static final String TAG = "ArLog";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Uses the shared "ArLog" tag. There is no e variant without a tag.
     */
    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    /**
     * Errors are logged under the caller's tag.
     */
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
