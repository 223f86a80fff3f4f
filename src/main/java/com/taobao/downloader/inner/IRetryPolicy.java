package com.taobao.downloader.inner;

/**
 * How often a failed request is tried again, and its timeouts in milliseconds.
 */
public interface IRetryPolicy {
    /**
     * Counts the repeated tries after a failure, not the tries in all.
     */
    int getRetryCount();

    int getConnectTimeout();

    int getReadTimeout();
}
