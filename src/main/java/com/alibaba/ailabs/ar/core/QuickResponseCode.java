package com.alibaba.ailabs.ar.core;

/**
 * The QR code decoder's switch. Nothing sets TrackRunnable.switchQRC, so no frame is posted here
 * and nothing reads a decoded code: the switch has nothing to hold.
 */
public class QuickResponseCode {
    /**
     * Built with the class, so getInstance never returns null.
     */
    private static final QuickResponseCode INSTANCE = new QuickResponseCode();

    public static QuickResponseCode getInstance() {
        return INSTANCE;
    }

    public void init() {
    }

    public void destroy() {
    }

    /**
     * Has no effect; recognition is neither stopped nor started here.
     */
    public void setStopRecognize(boolean stop) {
    }

    /** Dropped: nothing in the app turns decoding on or reads a decoded code. */
    public void postTask(byte[] frame) {
    }
}
