package com.alibaba.ailabs.ar.result.callback;

/**
 * Frame rates measured while ArApplication.fpsEnable is set.
 */
public interface OnFpsCallback {
    /**
     * Rates are whole numbers; fractions of a frame are dropped.
     */
    void onCameraFPS(int fps);

    void onCameraWithAlgorithmFPS(int fps);

    void onRenderFPS(int fps);
}
