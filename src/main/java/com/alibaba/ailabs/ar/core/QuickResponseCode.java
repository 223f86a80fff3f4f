package com.alibaba.ailabs.ar.core;

/**
 * The QR code decoder's switch. Nothing turns decoding on or reads a decoded code, so frames
 * posted to it are dropped.
 */
public class QuickResponseCode {
    private static final QuickResponseCode INSTANCE = new QuickResponseCode();
    private boolean running;
    private boolean stopRecognize;

    public static QuickResponseCode getInstance() {
        return INSTANCE;
    }

    public void init() {
        running = true;
    }

    public void destroy() {
        running = false;
    }

    public void setStopRecognize(boolean stop) {
        stopRecognize = stop;
    }

    /** Dropped: nothing in the app turns decoding on or reads a decoded code. */
    public void postTask(byte[] frame) {
    }
}
