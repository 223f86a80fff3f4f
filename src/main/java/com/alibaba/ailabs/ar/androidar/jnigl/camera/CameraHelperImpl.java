/*
 * Declares camera operations: counting cameras, checking for one, filling a CameraInfo2 by index,
 * and opening a Camera by default, facing or index.
 */
package com.alibaba.ailabs.ar.androidar.jnigl.camera;

import android.hardware.Camera;

public interface CameraHelperImpl {
	public int getNumberOfCameras();
	public boolean hasCamera(int camera);
	public void getCameraInfo(int idx, CameraInfo2 cameraInfo);
	public Camera openDefaultCamera();
	public Camera openCameraFacing(int facing);
	public Camera openCamera(int idx);
}
