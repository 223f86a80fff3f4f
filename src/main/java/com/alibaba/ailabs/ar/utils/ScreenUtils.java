package com.alibaba.ailabs.ar.utils;

import android.content.Context;

import java.io.File;

public class ScreenUtils {
    /**
     * The folder downloads are saved in, under the app's cache; made when missing.
     */
    public static String getCachePath(Context context) {
        File dir = new File(context.getCacheDir(), "download");
        // A failure is only logged and the path is still returned, so writers must handle a
        // missing folder.
        if (!dir.exists() && !dir.mkdirs()) {
            ArLog.e("ScreenUtils", "getCachePath: cannot make " + dir);
        }
        return dir.getPath();
    }

    /**
     * The system status bar's height in pixels, 0 when the system gives none.
     */
    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 for a missing resource; real ids are positive.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int getScreenHeight(Context context) {
        // Follows the current orientation, since display metrics change on rotation.
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
