package com.alibaba.ailabs.ar.core;

import com.alibaba.ailabs.ar.camera.CameraManager;
import com.alibaba.ailabs.ar.camera.CameraPreviewCallback;
import com.alibaba.ailabs.ar.utils.ArLog;

import java.io.IOException;

/**
 * The scan session of the process: joins the camera, whose preview frames it hands to the
 * tracking thread, the tracking thread, whose frames the renderer takes with update, and the
 * camera and crop parameters the renderer and the service share.
 */
public class Session {
    private static final String TAG = Session.class.getSimpleName();
    private static Session instance;

    private final CameraPreviewCallback previewCallback = new CameraPreviewCallback();
    private final TrackRunnable trackRunnable = new TrackRunnable();
    private final Thread trackThread;

    /**
     * Camera and crop fields are plain fields written and read without a lock.
     */
    private int cameraWidth;
    private int cameraHeight;
    private int orientation;
    private float fov;
    private int cropX, cropY, cropWidth, cropHeight;
    private int deflateRatio = 1;
    /**
     * Volatile, so a write on one thread is seen by readers on other threads without a lock.
     */
    private volatile boolean engineShouldBeInit;
    private volatile boolean engineReady;

    /**
     * Each Session starts its own tracking thread, so getInstance after deleteInstance starts a
     * second one.
     */
    private Session() {
        trackThread = new Thread(trackRunnable, "ar-tracking");
        trackThread.start();
    }

    public static synchronized Session getInstance() {
        if (instance == null) {
            instance = new Session();
        }
        return instance;
    }

    /** Ends the tracking thread; the next getInstance starts a new session. */
    public static synchronized void deleteInstance() {
        if (instance != null) {
            // The thread is interrupted but not joined, so it may still be running when the next
            // session starts.
            instance.trackThread.interrupt();
            instance = null;
        }
    }

    /** Opens the camera (one already open is kept), starts its preview and frames and the service. */
    public void connectCamera(int cameraId) {
        CameraManager cameraManager = CameraManager.getInstance();
        try {
            // A failure to open is only logged: preview, frame requests and detection are still
            // attempted below.
            cameraManager.openDriver(cameraId);
        } catch (IOException e) {
            ArLog.d(TAG, "connectCamera: " + e.getMessage());
        }
        cameraManager.startPreview();
        cameraManager.requestPreviewFrame(previewCallback);
        try {
            cameraManager.startDetect();
        } catch (IOException e) {
            ArLog.e(TAG, "connectCamera: " + e.getMessage());
        }
    }

    public void disconnectCamera() {
        // Stops in the reverse order of connectCamera: preview first, then the driver.
        CameraManager.getInstance().stopPreview();
        CameraManager.getInstance().closeDriver();
    }

    /** Hands a camera frame to the tracking thread. */
    public void prepare(byte[] frame) {
        trackRunnable.prepare(frame);
    }

    /** The newest tracked frame, or null when none is new. */
    public Frame update() {
        return trackRunnable.getFrame();
    }

    public void startTracking() {
        trackRunnable.resume();
    }

    public void stopTracking() {
        trackRunnable.pause();
    }

    /** While stopped, preview frames are dropped before they reach tracking. */
    public void stopPreview(boolean stop) {
        previewCallback.setStopPreview(stop);
    }

    public void enableChladniCode(boolean enable) {
        trackRunnable.switchChladniCode = enable;
    }

    public void setCameraParam(int width, int height) {
        cameraWidth = width;
        cameraHeight = height;
    }

    public int getCameraWidth() {
        return cameraWidth;
    }

    public int getCameraHeight() {
        return cameraHeight;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setFov(float fov) {
        this.fov = fov;
    }

    public float getFov() {
        return fov;
    }

    /** The focus region in camera pixels, and how much it is shrunk before tracking. */
    public void setCropData(int x, int y, int width, int height, int deflateRatio) {
        cropX = x;
        cropY = y;
        cropWidth = width;
        cropHeight = height;
        this.deflateRatio = deflateRatio;
        // setCameraParam must be called first: the crop is passed with the camera size current
        // now, and a later size change does not recompute it.
        trackRunnable.setCropParam(x, y, width, height, deflateRatio, cameraWidth, cameraHeight);
    }

    public int getCropWidth() {
        return cropWidth;
    }

    public int getCropHeight() {
        return cropHeight;
    }

    public int getDeflateRatio() {
        // A ratio of 0 or less reads back as 1, e.g. setCropData(..., 0) gives 1 here. The
        // tracking thread still got the raw value.
        return Math.max(1, deflateRatio);
    }

    public void setEngineShouldBeInit(boolean engineShouldBeInit) {
        this.engineShouldBeInit = engineShouldBeInit;
    }

    public boolean isEngineShouldBeInit() {
        return engineShouldBeInit;
    }

    public void setEngineReady(boolean engineReady) {
        this.engineReady = engineReady;
    }
}
