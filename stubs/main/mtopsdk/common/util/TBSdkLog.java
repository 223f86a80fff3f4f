/*
 * Stand-in for the MTOP client SDK (mtopsdk, not served here): a small working client that posts a
 * request object to an MTOP gateway whose address is a setting (Mtop.gateway).
 */
package mtopsdk.common.util;

import android.util.Log;

public class TBSdkLog {
    public enum LogEnable {DebugEnable}

    private static boolean tlogEnabled;
    private static boolean printLog;
    private static LogEnable logEnable;

    public static void setTLogEnabled(boolean enabled) {
        tlogEnabled = enabled;
    }

    public static void setPrintLog(boolean enabled) {
        printLog = enabled;
    }

    public static void setLogEnable(LogEnable enable) {
        logEnable = enable;
    }

    /** Logs a line of the client when printing is on. */
    public static void d(String tag, String msg) {
        if (printLog && logEnable != null) {
            Log.d(tag, msg);
        }
    }
}
