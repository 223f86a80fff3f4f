package com.alibaba.ailabs.ar.camera;

import android.hardware.Camera;

import com.alibaba.ailabs.ar.utils.ArLog;

public class OpenCameraInterface {
    private static final String TAG = OpenCameraInterface.class.getSimpleName();

    /** Opens the camera of that index, or returns null when it cannot be opened. */
    public static Camera open(int cameraId) {
        try {
            // Camera.open throws a RuntimeException when the camera is busy, missing or refused.
            return Camera.open(cameraId);
        } catch (RuntimeException e) {
            ArLog.e(TAG, "open camera " + cameraId + ": " + e);
            return null;
        }
    }
}
