/*
 * Builds one line per call as "[module] msg seq=... k=v ..." and hands it to android.util.Log
 * under a single tag. The static printLevel, shared by all callers, decides which of the levels 0
 * to 3 reach the log.
 */
package com.taobao.downloader.util;

import android.util.Log;

/**
 * The loader's log: a module, a message, the request's sequence and key-value pairs, at levels
 * 0 (verbose) to 4 (error).
 */
public class DLog {
    private static final String TAG = "Downloader";
    /**
     * Levels below this value are dropped: the default 1 drops only verbose, and 4 or more leaves
     * only errors.
     */
    public static int printLevel = 1;

    public static boolean isPrintLog(int level) {
        return level >= printLevel;
    }

    public static void v(String module, String msg, String seq, Object... kvs) {
        if (isPrintLog(0)) {
            Log.v(TAG, format(module, msg, seq, kvs));
        }
    }

    public static void d(String module, String msg, String seq, Object... kvs) {
        if (isPrintLog(1)) {
            Log.d(TAG, format(module, msg, seq, kvs));
        }
    }

    public static void i(String module, String msg, String seq, Object... kvs) {
        if (isPrintLog(2)) {
            Log.i(TAG, format(module, msg, seq, kvs));
        }
    }

    public static void w(String module, String msg, String seq, Object... kvs) {
        if (isPrintLog(3)) {
            Log.w(TAG, format(module, msg, seq, kvs));
        }
    }

    /**
     * Errors skip the isPrintLog check, so they print whatever printLevel is.
     */
    public static void e(String module, String msg, String seq, Object... kvs) {
        Log.e(TAG, format(module, msg, seq, kvs));
    }

    private static String format(String module, String msg, String seq, Object... kvs) {
        StringBuilder sb = new StringBuilder("[").append(module).append("] ").append(msg);
        if (seq != null) {
            sb.append(" seq=").append(seq);
        }
        if (kvs != null) {
            // Entries are taken in pairs: kvs of ("a", 1, "b") gives " a=1 b", with a trailing key
            // of an odd count printed without a value.
            for (int i = 0; i < kvs.length; i += 2) {
                sb.append(' ').append(kvs[i]);
                if (i + 1 < kvs.length) {
                    sb.append('=').append(kvs[i + 1]);
                }
            }
        }
        return sb.toString();
    }
}
