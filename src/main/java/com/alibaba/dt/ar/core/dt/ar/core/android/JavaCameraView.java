/*
 * Opens an android.hardware.Camera for the view, configures an NV21 preview with
 * continuous-picture focus when supported, hands frame and view sizes to the JNI wrapper and the
 * renderer, and starts the preview. connectCamera creates the render engine first;
 * initializeCamera then opens and configures the camera and computes a field of view published
 * under MESSAGE_CODE_CAMERA_FOV for ARServiceControl. Only on success is the horizontal angle
 * passed to the renderer. releaseCamera stops and frees the camera under the same lock that
 * initializeCamera holds.
 */
package com.alibaba.dt.ar.core.dt.ar.core.android;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.alibaba.ailabs.ar.androidar.jnigl.Rotation;
import com.alibaba.ailabs.ar.androidar.utils.ArLog;

import java.util.List;

/**
 * Camera view backed by the android.hardware.Camera API. connectCamera opens
 * the camera and starts the preview; disconnectCamera stops the preview and
 * releases the camera.
 */
public class JavaCameraView extends CameraBridgeViewBase implements CvCameraViewListener2{

    /**
     * Texture name given to the SurfaceTexture that receives the preview on API 11 and later.
     */
    private static final int MAGIC_TEXTURE_ID = 10;
    private static final String TAG = "JavaCameraView";

    protected Camera mCamera;
    /**
     * Default 60 degrees until initializeCamera replaces it with the camera's horizontal view
     * angle; connectCamera then hands it to the renderer.
     */
    protected float mFov = 60;
    private SurfaceTexture mSurfaceTexture;
    private boolean shouldScan = true;
    private long lastTargetTime = System.currentTimeMillis();
    private boolean useMobileNetwork = false;

    public JavaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registers itself as listener; both callbacks below are empty, so start and stop
        // notifications are ignored.
        setCvCameraViewListener(this);
    }

    /**
     * Holds the view's lock while opening and configuring. Returns false when no camera opens,
     * when no preview sizes are listed or when configuration throws. After the lock, whenever a
     * camera was opened, it computes and publishes the field of view.
     */
    protected boolean initializeCamera(int width, int height) {
        ArLog.d(TAG, "Initialize java camera");
        boolean result = true;
        synchronized (this) {
            mCamera = null;

            // An index of -1 means any camera: the legacy open() is tried first, then each index
            // in turn until one opens.
            if (mCameraIndex == -1) {
                ArLog.d(TAG, "Trying to open camera with old open()");
                try {
                    mCamera = Camera.open();
                } catch (Exception e) {
                    ArLog.e(TAG, "Camera is not available (in use or does not exist): " + e.getLocalizedMessage());
                }

                // Indexed open() and getNumberOfCameras need API 9; connected ends the loop at the
                // first camera that opens.
                if (mCamera == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    boolean connected = false;
                    for (int camIdx = 0; camIdx < Camera.getNumberOfCameras(); ++camIdx) {
                        ArLog.d(TAG, "Trying to open camera with new open(" + Integer.valueOf(camIdx) + ")");
                        try {
                            mCamera = Camera.open(camIdx);
                            connected = true;
                        } catch (RuntimeException e) {
                            ArLog.e(TAG, "Camera #" + camIdx + "failed to open: " + e.getLocalizedMessage());
                        }
                        if (connected) break;
                    }
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    // Starts as the requested index; for 99 or 98 the loops replace it with the
                    // first camera facing that way, and any other value is opened as given.
                    int localCameraIndex = mCameraIndex;
                    // 99 requests the back camera, 98 the front camera
                    if (mCameraIndex == 99) {
                        ArLog.i(TAG, "Trying to open back camera");
                        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                        for (int camIdx = 0; camIdx < Camera.getNumberOfCameras(); ++camIdx) {
                            Camera.getCameraInfo(camIdx, cameraInfo);
                            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                                localCameraIndex = camIdx;
                                break;
                            }
                        }
                    } else if (mCameraIndex == 98) {
                        ArLog.i(TAG, "Trying to open front camera");
                        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                        for (int camIdx = 0; camIdx < Camera.getNumberOfCameras(); ++camIdx) {
                            Camera.getCameraInfo(camIdx, cameraInfo);
                            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                                localCameraIndex = camIdx;
                                break;
                            }
                        }
                    }
                    // Still 99 or 98 means no camera had the wanted facing, so mCamera stays null
                    // and the method returns false.
                    if (localCameraIndex == 99) {
                        ArLog.e(TAG, "Back camera not found!");
                    } else if (localCameraIndex == 98) {
                        ArLog.e(TAG, "Front camera not found!");
                    } else {
                        ArLog.d(TAG, "Trying to open camera with new open(" + Integer.valueOf(localCameraIndex) + ")");
                        try {
                            mCamera = Camera.open(localCameraIndex);
                        } catch (RuntimeException e) {
                            ArLog.e(TAG, "Camera #" + localCameraIndex + "failed to open: " + e.getLocalizedMessage());
                        }
                    }
                }
            }

            if (mCamera == null)
                return false;

            try {
                /* Now set camera parameters */
                Camera.Parameters params = mCamera.getParameters();

                ArLog.d(TAG, "getSupportedPreviewSizes()");
                List<Camera.Size> sizes = params.getSupportedPreviewSizes();

                // A null list of supported sizes skips all configuration and makes the result
                // false.
                if (sizes != null) {
                    /* Select the size that fits surface considering maximum size allowed */
                    Size frameSize = calculateCameraFrameSize(sizes, new JavaCameraSizeAccessor(), width, height);
                    // NV21 is requested explicitly; the chosen size is cast to int because Size
                    // holds doubles.
                    params.setPreviewFormat(ImageFormat.NV21);
                    ArLog.d(TAG, "Set preview size to " + Integer.valueOf((int) frameSize.width) + "x" + Integer.valueOf((int) frameSize.height));
                    params.setPreviewSize((int) frameSize.width, (int) frameSize.height);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !Build.MODEL.equals("GT-I9100"))
                        params.setRecordingHint(false);

                    int[] range = new int[2];
                    params.getPreviewFpsRange(range);
                    params.getPreviewFrameRate();

                    List<java.lang.String> FocusModes = params.getSupportedFocusModes();
                    // Continuous-picture focus is used only when listed; otherwise the camera
                    // keeps its default mode.
                    if (FocusModes != null && FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    }

                    mCamera.setParameters(params);
                    // Parameters are read back after setParameters so mFrameWidth and mFrameHeight
                    // hold the preview size the camera applied, not just the one requested.
                    params = mCamera.getParameters();

                    mFrameWidth = params.getPreviewSize().width;
                    mFrameHeight = params.getPreviewSize().height;

                    // The wrapper receives the frame height before the frame width, followed by
                    // the view width and height.
                    arActivity.getARServiceControl().getJniWrapper().SetWidthHeight(mFrameHeight, mFrameWidth, width, height);

                    getRenderer().initRender(mCamera, params);
                    ArLog.d(TAG, "initializeCamera: before");
                    getRenderer().setGlobalParam(mFrameWidth, mFrameHeight, width, height);
                    ArLog.d(TAG, "initializeCamera: ok");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // From API 11 the preview goes to a SurfaceTexture; older devices pass a
                        // null display.
                        mSurfaceTexture = new SurfaceTexture(MAGIC_TEXTURE_ID);
                        mCamera.setPreviewTexture(mSurfaceTexture);
                    } else
                        mCamera.setPreviewDisplay(null);

                    /* Finally we are ready to start the preview */
                    ArLog.d(TAG, "startPreview");
                    mCamera.startPreview();
                } else
                    result = false;
            } catch (Exception e) {
                result = false;
                e.printStackTrace();
            }
        }
            /* Now set camera parameters */
            Camera.Parameters params = mCamera.getParameters();
            // Runs outside the lock and even when configuration failed, as long as a camera was
            // opened; setUpCamera sets the render mode and a 90-degree camera rotation.
            setUpCamera(params);
            mFov = params.getHorizontalViewAngle();
            // Converts the horizontal angle a using the wrapper's frame width W over height H:
            // result = 2 * atan(tan(a/2) * W/H) in degrees. With a = 60 and W/H = 480/640, tan 30°
            // ≈ 0.577, times 0.75 ≈ 0.433, atan ≈ 23.4°, so about 46.8°.
            float mVerticalFov = (float) (Math.atan(Math.tan(mFov / 2 * Math.PI / 180) * arActivity.getARServiceControl().getJniWrapper().GetFrameWidth()
                    / arActivity.getARServiceControl().getJniWrapper().GetFrameHeight()) * 180 / Math.PI * 2);

            // Published under the code that ARServiceControl's handler stores as its fov.
            MessageHelper.publishMessage(mHandlers, MessageCode.MESSAGE_CODE_CAMERA_FOV, mVerticalFov);

        return result;
    }

    private void setUpCamera(Camera.Parameters parameters) {
        // render only when requested
        setRenderMode(1);
        mRenderer.setRotationCamera(Rotation.ROTATION_90, false, false);
    }


    /**
     * Creates the render engine before initializeCamera, which calls initRender and setGlobalParam
     * on the renderer; the fov is passed on only when initialization succeeds.
     */
    @Override
    protected boolean connectCamera(int width, int height) {
        /* Initialize camera connection */
        ArLog.d(TAG, "Connecting to camera");
        mRenderer.createEngine();
        boolean connected;
        if (!initializeCamera(width, height)) {
            connected = false;
        } else {
            ArLog.d(TAG, "Starting processing thread");
            getRenderer().setFov(mFov);
            connected = true;
        }
        return connected;
    }

    @Override
    protected void disconnectCamera() {
        /* Stop camera and release it */
        ArLog.d(TAG, "Disconnecting from camera");
        releaseCamera();
    }

    /**
     * Synchronized with initializeCamera; stops the preview and clears the callback before
     * release, and leaves mCamera null so a second call does nothing.
     */
    protected void releaseCamera() {
        synchronized (this) {
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.setPreviewCallback(null);
                mCamera.release();
            }
            mCamera = null;
            ArLog.d(TAG, "start release Camera");
            ArLog.d(TAG, "end release Camera");
        }
    }

    @Override
    public void onCameraViewStarted(int width, int height) {
    }

    @Override
    public void onCameraViewStopped() {
    }


    /**
     * Lets the base class read widths and heights from Camera.Size items; any other object fails
     * the cast.
     */
    public static class JavaCameraSizeAccessor implements ListItemAccessor {
        @Override
        public int getWidth(Object obj) {
            Camera.Size size = (Camera.Size) obj;
            return size.width;
        }

        @Override
        public int getHeight(Object obj) {
            Camera.Size size = (Camera.Size) obj;
            return size.height;
        }
    }

    /**
     * Sets the torch only when the camera lists FLASH_MODE_TORCH; a camera that reports no flash
     * modes has no flash. Does nothing when no camera is open.
     */
    public void onFlashStatusChanged(boolean isOn) {
        if (mCamera != null) {
            Camera.Parameters parameter = mCamera.getParameters();

            if (parameter.getSupportedFlashModes() != null && parameter.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                if (isOn) {
                    parameter.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);// 打开闪光灯
                } else {
                    parameter.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }
                mCamera.setParameters(parameter);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ArLog.d(TAG, "onTouchEvent");
        boolean cal;
        int x = (int) event.getX();
        int y = (int) event.getY();
        int action = event.getAction();
        // Only ACTION_DOWN is handed to the renderer and reported as consumed; every other action
        // goes to the default view handling.
        if (action == MotionEvent.ACTION_DOWN) {
            getRenderer().onTouch(x, y);
            cal = true;
        } else {
            cal = super.onTouchEvent(event);
        }
        return cal;
    }


    /**
     * Returns the time at which a target was last scanned.
     * @return
     */
    public long getLastTargetTime() {
        return lastTargetTime;
    }


    public void setLastTargetTime(long lastTargetTime) {
        this.lastTargetTime = lastTargetTime;
    }

    public boolean isUseMobileNetwork() {
        return useMobileNetwork;
    }

    public void setUseMobileNetwork(boolean useMobileNetwork) {
        this.useMobileNetwork = useMobileNetwork;
    }
}
