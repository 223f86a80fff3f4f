/*
 * Writes the stack trace of an uncaught exception to crash.log under the app's external files
 * directory, together with the time, device model, OS release and SDK level. It then passes the
 * exception to whichever handler was the default when this object was constructed. Each crash
 * replaces the file's contents instead of appending to them. Because the previous handler is
 * captured at construction, building the object before installing it keeps the chain to the
 * earlier handler.
 */
package com.alibaba.ailabs.ar.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Automatically save the log of crash
 */

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final String CRASH_DIR_NAME = "log";
    private final String CRASH_FILE_NAME = "crash.log";

    /**
     * 系统默认的UncaughtException处理类
     */
    private final Thread.UncaughtExceptionHandler DEFAULT_HANDLER = Thread.getDefaultUncaughtExceptionHandler();
    private Context context;

    public CustomExceptionHandler(Context context) {
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        //得到异常信息
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream printStream = new PrintStream(baos);
        // The trace is captured in memory first so the file can be written in one pass.
        e.printStackTrace(printStream);

        byte[] data = baos.toByteArray();
        String crashInfo = new String(data);

        FileWriter fileWriter = null;
        try {
            // getExternalFilesDir returns null when external storage is unavailable. The resulting
            // exception is caught below, no file is written, and the default handler still runs.
            String crashPath = context.getExternalFilesDir(CRASH_DIR_NAME).getAbsolutePath() + File.separator + CRASH_FILE_NAME;
            File crashFile = new File(crashPath);
            if (!crashFile.exists()) {
                crashFile.createNewFile();
            } else {
                if (crashFile.isDirectory()) {
                    // Returning here still runs the finally block, so the default handler is
                    // called even when the path is a directory.
                    return;
                }
            }

            if (!TextUtils.isEmpty(crashInfo)) {
                // FileWriter without the append flag truncates the file, so only the latest crash
                // is kept.
                fileWriter = new FileWriter(crashFile);
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                // format(Object) accepts the millisecond long as a Number.
                fileWriter.append("time=" + dateFormat.format(System.currentTimeMillis()) + "\n");
                fileWriter.append("model=" + Build.MODEL + "\n");
                fileWriter.append("release=" + Build.VERSION.RELEASE + "\n");
                fileWriter.append("sdk=" + String.valueOf(Build.VERSION.SDK_INT) + "\n");
                fileWriter.append("crash" + "\n");
                fileWriter.append(crashInfo + "\n\n\n\n\n\n");
                fileWriter.flush();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                baos.close();
                printStream.close();
                if (fileWriter != null) {
                    fileWriter.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            //交给系统默认的异常处理器结束程序
            DEFAULT_HANDLER.uncaughtException(t, e);
        }

    }

}
