package com.alibaba.ailabs.ar.core;

/**
 * The Chladni code decoder's switch. Nothing reads a decoded code, so results posted to it are
 * dropped.
 */
public class ChladniCode {
    private static final ChladniCode INSTANCE = new ChladniCode();
    private boolean running;

    public static ChladniCode getInstance() {
        return INSTANCE;
    }

    public void init() {
        running = true;
    }

    public void destroy() {
        running = false;
    }

    /** Dropped: nothing in the app turns decoding on or reads a decoded code. */
    public void postTask(String result) {
    }
}
