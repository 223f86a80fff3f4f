package com.alibaba.ailabs.ar.result.callback;

/**
 * Asked on every rendered frame to refresh the media control pad.
 */
public interface OnMediaCallback {
    /**
     * Called once per rendered frame, so it should return quickly.
     */
    void onUpdateMediaControlPad();
}
