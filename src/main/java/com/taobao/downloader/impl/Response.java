/*
 * Holds one request's result, which RequestQueue resets on each add() and marks with fromCache on
 * a cache hit.
 */
package com.taobao.downloader.impl;

/**
 * Loader.Response
 *
 */
public class Response {
    public int statusCode;
    public String message;
    public String md5;
    public long totalSize;
    public long finishingSize;
    public long downloadSize;
    // marks a result served from the file cache
    public boolean fromCache;

    /**
     * Zeroes the status code and sizes, empties message and clears md5, while fromCache is set to
     * true rather than false.
     */
    public void reset() {
        statusCode = 0;
        message = "";
        md5 = null;
        totalSize = 0;
        finishingSize = 0;
        downloadSize = 0;
        fromCache = true;
    }

    @Override
    public String toString() {
        // Leaves out statusCode and message.
        return "Response{" +
                "md5='" + md5 + '\'' +
                ", totalSize=" + totalSize +
                ", finishingSize=" + finishingSize +
                ", downloadSize=" + downloadSize +
                ", fromCache=" + fromCache +
                '}';
    }
}
