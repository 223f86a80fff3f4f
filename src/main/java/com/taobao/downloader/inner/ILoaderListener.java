package com.taobao.downloader.inner;

/**
 * Told of each stage of one request, on the queue's worker threads.
 */
public interface ILoaderListener {
    /**
     * All of these run on the queue's worker threads, not the main thread, so UI work has to be
     * posted.
     */
    void onStart();

    void onProgress(long finishSize, long totalSize);

    void onCompleted(boolean fromCache, long elapsed);

    void onPaused(boolean isNetworkLimit);

    void onCanceled();

    void onError(int code, String msg);
}
