package com.alibaba.ailabs.ar.result.callback;

import com.alibaba.ailabs.ar.result.track.TrackResult;
import com.taobao.tbarmagic.nativeWrapper.DetectedObject;

/**
 * What the renderer tells the screen about recognition, from the GL thread.
 */
public interface OnRecognizeCallback {
    /**
     * Every method here is called on the GL thread. UI changes must be posted to the main thread.
     */
    void onFirstTrackNFT(TrackResult trackResult);

    void onDisappearNFT();

    void onFirstTrackAIR(DetectedObject result);

    void onTrackingAIR(DetectedObject result);

    void onDisappearAIR();

    void onRecognizeNoResult(int type);

    void onRecognizeNearFarTips(int type);
}
