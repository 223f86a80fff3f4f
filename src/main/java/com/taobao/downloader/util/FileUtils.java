package com.taobao.downloader.util;

import android.os.StatFs;

public class FileUtils {
    /**
     * Bytes free for the app under the path; 0 when the file system cannot be asked.
     */
    public static long getFreeSpaceBytes(String path) {
        try {
            return new StatFs(path).getAvailableBytes();
        } catch (Throwable e) {
            DLog.w("FileUtils", "getFreeSpaceBytes", null, "path", path, "error", e);
            // 0 reads as no room at all, so a size check fails instead of the call throwing.
            return 0;
        }
    }
}
