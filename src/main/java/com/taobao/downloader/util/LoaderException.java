package com.taobao.downloader.util;

/**
 * A failed download, with its error code: an http status, or a negative code of the loader.
 */
public class LoaderException extends Exception {
    private final int errorCode;

    public LoaderException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public LoaderException(int errorCode, Throwable cause) {
        // The message is the cause's toString, or "null" when the cause is null.
        super(String.valueOf(cause), cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        // Shows the code next to the message, which getMessage alone lacks.
        return "LoaderException{errorCode=" + errorCode + ", message=" + getMessage() + '}';
    }
}
