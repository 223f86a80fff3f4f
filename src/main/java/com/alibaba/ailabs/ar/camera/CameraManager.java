/*
 * Owns the single camera used for AR: it opens and configures it, runs the preview into an
 * offscreen SurfaceTexture, and delivers frames through one reusable byte buffer to a preview
 * callback. The call order is openDriver, startPreview, then requestPreviewFrame and startDetect,
 * and those last two act only while previewing. closeDriver releases the camera, texture and
 * buffer. openDriver gives the preview size to Session, and startDetect gives Session the facing
 * and field of view and, until the AR service reports ready, sets that service up. Every camera
 * access holds the instance lock.
 */
package com.alibaba.ailabs.ar.camera;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import com.alibaba.ailabs.ar.core.Session;
import com.alibaba.ailabs.ar.service.ARServiceControl;
import com.alibaba.ailabs.ar.utils.ArLog;

import java.io.IOException;
import java.util.List;

public class CameraManager {

    private static final String TAG = CameraManager.class.getSimpleName();

    private Camera camera;

    private boolean previewing;
    private SurfaceTexture surfaceTexture;
    /**
     * Public so that CameraPreviewCallback can hand this same array back to the camera after each
     * frame.
     */
    public byte[] buffer;
    private int facing;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private volatile static CameraManager mInstance;

    public static CameraManager getInstance(){
        if (mInstance == null) {
            synchronized (CameraManager.class) {
                if (mInstance == null) {
                    mInstance = new CameraManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * If the configuration doesn't support the specific requirement, then it just flow directly.
     */
    public void openDriver(int defaultFacing) throws IOException {
        synchronized (this){
            // A second open without closeDriver in between is refused, so callers must close
            // before reopening.
            if(camera != null){
                throw new IOException("camera already open");
            }
            facing = defaultFacing;
            camera = OpenCameraInterface.open(defaultFacing);
            if (camera == null) {
                throw  new IOException("camera open failed");
            }
            try {
                Camera.Parameters mParams = camera.getParameters();

                // NOTE: Note that NV21 is the default preview format and is always guaranteed to be supported.
                mParams.setPreviewFormat(ImageFormat.NV21);

                // Asks for a size no larger than 800 wide by 480 high; see getBestPreviewSize for
                // how ties and misfits are handled.
                Camera.Size size = getBestPreviewSize(mParams.getSupportedPreviewSizes(), 480, 800);
                mParams.setPreviewSize(size.width, size.height);
                ArLog.d(TAG, "Set preview size to " + size.width + "x" + size.height);

                List<String> focusModes = mParams.getSupportedFocusModes();
                if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    mParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }else{
                    ArLog.d("Camera.Parameters.FOCUS set failed");
                }
                camera.setParameters(mParams);

                // A texture left over from an earlier failed open, where only the camera was
                // released, is released here before a new one is made.
                if(surfaceTexture != null){
                    surfaceTexture.release();
                    surfaceTexture = null;
                }
                surfaceTexture = new SurfaceTexture(10);

                if(buffer != null){
                    buffer = null;
                }
                // NV21 uses 12 bits per pixel, so an 800x480 preview gets 800 * 480 * 12 / 8 =
                // 576000 bytes, one full frame.
                buffer = new byte[mParams.getPreviewSize().width * mParams.getPreviewSize().height * ImageFormat.getBitsPerPixel(mParams.getPreviewFormat()) / 8];
                Log.i(TAG, "openDriver: buffer init finish");

                camera.setPreviewTexture(surfaceTexture);

                // Session learns the chosen preview size here, before any frame arrives.
                Session.getInstance().setCameraParam(mParams.getPreviewSize().width, mParams.getPreviewSize().height);
            } catch (IOException | RuntimeException e) {
                // A camera that could not be set up is released, so a later openDriver opens it
                // again.
                camera.release();
                camera = null;
                throw e;
            }

        }
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            // previewing is reset so that a camera opened later can start its preview again.
            previewing = false;
            surfaceTexture.release();
            surfaceTexture = null;
            buffer = null;
        }
    }


    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * Only one buffer is queued; the callback re-queues it after each frame, so frames that arrive
     * while it is in use are dropped by the camera.
     */
    public void requestPreviewFrame(Camera.PreviewCallback previewCallback) {
        synchronized (this) {
            if (camera != null && previewing) {
                ArLog.i(TAG, "requestPreviewFrameBuffer: "+buffer);
                camera.addCallbackBuffer(buffer);
                camera.setPreviewCallbackWithBuffer(previewCallback);
            }
        }
    }

    public void startDetect() throws IOException {
        synchronized (this) {
            // Does nothing when the camera is closed or not previewing, so startPreview must come
            // first.
            if (camera != null && previewing) {
                Camera.Parameters params = camera.getParameters();
                if (params != null) {
                    int width = params.getPreviewSize().width;
                    int height = params.getPreviewSize().height;
                    float fov = params.getHorizontalViewAngle();
                    Session.getInstance().setOrientation(facing);
                    Session.getInstance().setFov(fov);
                    // The AR service is created, sized and loaded with local targets only while it
                    // is not ready, so repeated calls reuse it.
                    if(!ARServiceControl.getInstance().isARServiceReady()){
                        // derive the vertical field of view (degrees) from the horizontal one and the preview aspect ratio
                        float mFov = (float) (Math.atan(Math.tan((fov/2) * Math.PI/180) * height / width) * 180 / Math.PI * 2);
                        ARServiceControl.getInstance().createARService(mFov);

                        ARServiceControl.getInstance().setWidthHeight(width, height);
                        int cropWidth = Session.getInstance().getCropWidth();
                        int cropHeight = Session.getInstance().getCropHeight();
                        int deflate = Session.getInstance().getDeflateRatio();
                        ArLog.i(TAG, "startDetect: "+mFov+", "+cropWidth+", "+cropHeight+", "+deflate+", "+width+", "+height);
                        // The AR camera buffer uses Session's crop size divided by its deflate
                        // ratio, with integer division.
                        ARServiceControl.getInstance().initCameraBuffer(cropWidth/deflate, cropHeight/deflate);
                        ARServiceControl.getInstance().loadLocalTargetAsync();
                    }
                } else {
                    throw new IOException("camera get parameters null");
                }
            }
        }
    }

    /**
     * Keeps the last size that fits within height by width and is at least as large as the current
     * best on both sides. With [1280x720, 800x480, 640x480] and width 480, height 800, only
     * 800x480 qualifies. If no size fits, index 0, the first size, is returned.
     */
    private Camera.Size getBestPreviewSize(List<Camera.Size> sizes, int width, int height) {
        int maxLength = 0;
        int maxHeight = 0;
        int maxId = 0;
        ArLog.d(TAG, "adjust width = " + height + ", height = " + width);
        for (int i = 0; i < sizes.size(); i++) {
            Camera.Size val = sizes.get(i);
            ArLog.d(TAG, "camera support size width= " + val.width + ", height= " + val.height);
            if (val.width <= height && val.height <= width && val.width >= maxLength && val.height >= maxHeight) {
                maxLength = val.width;
                maxHeight = val.height;
                maxId = i;
            }
        }
        ArLog.i(TAG, "get Best preview size width= " + sizes.get(maxId).width + ", height= " + sizes.get(maxId).height + ", index= " + maxId);
        return sizes.get(maxId);
    }

    public boolean onFlashStatusChanged(boolean flashOn) {
        synchronized (this){
            if(camera != null){
                Camera.Parameters params = camera.getParameters();
                // Torch mode is used only when the device lists it; the result tells the caller
                // whether the flash change was applied.
                if(params != null && params.getSupportedFlashModes() != null && params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)){
                    if(flashOn){
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    }else{
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }
                    camera.setParameters(params);
                    return true;
                }else{
                    return false;
                }
            }
        }
        // Reached when no camera is open.
        return false;
    }
}
