/*
 * Logs each loader callback through DLog and does nothing else; RequestQueue.add() installs it
 * when a request has no listener. Most callbacks log only when DLog.isPrintLog allows their level
 * (0 for progress, 1 for start, 2 for the rest), while onError always logs.
 */
package com.taobao.downloader.impl;

import com.taobao.downloader.inner.ILoaderListener;
import com.taobao.downloader.util.DLog;

/**
 * if not use ILoaderListener, system will new for NO null pointer exception.
 *
 */
public class DefaultLoaderListener implements ILoaderListener {

    @Override
    public void onStart() {
        if (DLog.isPrintLog(1)) {
            DLog.d("DefaultListener", "onStart", null);
        }
    }

    @Override
    public void onProgress(long finishSize, long totalSize) {
        // Multiplied in long arithmetic before the int cast, so 50 of 200 gives 25; totalSize must
        // be non-zero.
        int percentage = (int) (100 * finishSize / totalSize);
        if (DLog.isPrintLog(0)) {
            DLog.v("DefaultListener", "onProgress", null, "progress",
                    percentage);
        }
    }

    @Override
    public void onCompleted(boolean fromCache, long elapsed) {
        if (DLog.isPrintLog(2)) {
            DLog.i("DefaultListener", "onCompleted", null, "fromCache",
                    fromCache,
                    "elapsed", elapsed);
        }
    }

    @Override
    public void onPaused(boolean isNetworkLimit) {
        if (DLog.isPrintLog(2)) {
            DLog.i("DefaultListener", "onPaused", null, "isNetworkLimit",
                    isNetworkLimit);
        }
    }

    @Override
    public void onCanceled() {
        if (DLog.isPrintLog(2)) {
            DLog.i("DefaultListener", "onCanceled", null);
        }
    }

    @Override
    public void onError(int code, String msg) {
        DLog.e("DefaultListener", "onError", null, "code",
            code, "msg", msg);
    }
}
