/*
 * Reports download events as debug log lines through DLog.d, tagged by module and point, with each
 * value as a key-value pair. They print only while DLog.printLevel is 1 or lower, so raising it
 * hides every report.
 */
package com.taobao.downloader.util;

/**
 * The loader's success, failure and speed counts, written to its log.
 */
public class AppMonitor {
    public static class DownloadStat {
        public String url;
        public String biz;
        public long flow;
        public long totalTime;
        public long speed;
    }

    public static void commitSuccess(String module, String point, String arg) {
        DLog.d("AppMonitor", "success", null, "module", module, "point", point, "arg", arg);
    }

    public static void commitFail(String module, String point, String arg, String errorCode, String errorMsg) {
        DLog.d("AppMonitor", "fail", null, "module", module, "point", point, "arg", arg,
                "errorCode", errorCode, "errorMsg", errorMsg);
    }

    /**
     * The stat must not be null, since its fields are read directly; their values are logged as
     * given, with no check of units or of speed against flow and time.
     */
    public static void commitStat(String module, String point, DownloadStat stat) {
        DLog.d("AppMonitor", "stat", null, "module", module, "point", point, "url", stat.url,
                "biz", stat.biz, "flow", stat.flow, "totalTime", stat.totalTime, "speed", stat.speed);
    }
}
