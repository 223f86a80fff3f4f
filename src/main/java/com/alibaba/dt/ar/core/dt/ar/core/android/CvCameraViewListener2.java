package com.alibaba.dt.ar.core.dt.ar.core.android;

/**
 * This class is an interface for receiving information about camera frames
 */
public interface CvCameraViewListener2 {

    /**
     * This method is invoked when camera preview has started.
     * @param width -  the width of the frames that will be delivered
     * @param height - the height of the frames that will be delivered
     */
    public void onCameraViewStarted(int width, int height);

    /**
     * This method is invoked when camera preview has been stopped for some reason.
     */
    public void onCameraViewStopped();

}
