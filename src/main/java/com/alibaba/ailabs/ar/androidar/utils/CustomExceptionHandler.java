/*
 * Writes an uncaught exception's stack trace to crash.log under the app's external files "log"
 * directory, with the time, device model, Android release and SDK level. It then passes the
 * exception to the handler that was default when this one was built. A failure while writing is
 * only printed and does not stop that hand-over.
 */
package com.alibaba.ailabs.ar.androidar.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.text.SimpleDateFormat;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler{

    /**
     * Captured when the instance is built, so it is the handler that was default before this one
     * is installed; the finally block passes every crash to it.
     */
    private final Thread.UncaughtExceptionHandler DEFAULT_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

    private final String CRASH_DIR_NAME = "log";
    private final String CRASH_FILE_NAME = "crash.log";

    private Context context;


    public CustomExceptionHandler(Context context) {
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        String crash = null;
        // The stack trace is rendered into memory as text first, so it can be written once the
        // file is ready.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        e.printStackTrace(ps);
        byte[] btye = baos.toByteArray();
        crash = new String(btye);

        FileWriter fw = null;

        try {
            //go to <app external files dir>/log/crash.log
            String filePath = context.getExternalFilesDir(CRASH_DIR_NAME).getAbsolutePath() + File.separator + CRASH_FILE_NAME;
            File file = new File(filePath);
            if (file.exists()) {
                // A directory at that path ends the write, but the finally block still closes the
                // streams and hands the crash on.
                if(file.isDirectory()) return;
            } else {
                // The file is created before the empty check, so an empty trace still leaves an
                // empty crash.log behind.
                file.createNewFile();
            }
            if (TextUtils.isEmpty(crash)) {
                return;
            }

            // FileWriter without append truncates, so the file holds only the latest crash.
            fw = new FileWriter(file);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            fw.append("time=" + sdf.format(System.currentTimeMillis()) + "\n");
            fw.append("model=" + Build.MODEL + "\n");
            fw.append("release=" + Build.VERSION.RELEASE + "\n");
            fw.append("sdk=" + Build.VERSION.SDK_INT + "\n");

            fw.append("crash" + "\n" + crash + "\n\n\n\n\n\n");
            fw.flush();

        } catch (Exception ce) {
            ce.printStackTrace();
        } finally {
            try {
                baos.close();
                ps.close();
                if (fw != null) {
                    fw.close();
                }
            } catch(Exception fe) {
                fe.printStackTrace();
            }

            //hand over to the default uncaught exception handler
            DEFAULT_HANDLER.uncaughtException(t, e);
        }
    }
}
