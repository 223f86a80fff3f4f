package com.taobao.downloader.impl;

import com.taobao.downloader.inner.IRetryPolicy;

/**
 * One more try after a failure, with 15 s to connect and 15 s between reads.
 */
public class DefaultRetryPolicy implements IRetryPolicy {
    @Override
    public int getRetryCount() {
        // One retry means at most two attempts for each request.
        return 1;
    }

    @Override
    public int getConnectTimeout() {
        return 15000;
    }

    @Override
    public int getReadTimeout() {
        return 15000;
    }
}
