package com.alibaba.ailabs.ar.core;

/**
 * The Chladni code decoder's switch. Nothing reads a decoded code, so results posted to it are
 * dropped.
 */
public class ChladniCode {
    /**
     * Built with the class, so getInstance never returns null and needs no lock.
     */
    private static final ChladniCode INSTANCE = new ChladniCode();

    public static ChladniCode getInstance() {
        return INSTANCE;
    }

    /**
     * Init and destroy hold no state, so any order or repetition has no effect.
     */
    public void init() {
    }

    public void destroy() {
    }

    /**
     * Dropped. ArActivity.onResume turns decoding on (initChladniCode, then
     * Session.enableChladniCode(true)) and TrackRunnable posts here on each frame, but the native
     * service finds no Chladni code here and nothing in the app handles a decoded one.
     */
    public void postTask(String result) {
    }
}
