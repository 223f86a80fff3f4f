/*
 * Wraps a native image-AR service and a native object detector behind one shared instance. The
 * native handle nativeService and the STATE value gate every service call, and serviceLock
 * serializes service creation, deletion, target loading, frame posting and detect-request
 * encoding. A caller stores the cache directory with init and starts both native engines with
 * createARService. It then supplies the camera size and a focus rectangle in view coordinates,
 * which recalculateFocusRegion turns into a camera-frame crop handed to Session. Frames go through
 * postTask for tracking, detectAirService for local detection, or onDetectRequest, which
 * JPEG-encodes the frame and sends it with DetectRequest.doPost; destroy tears the service down
 * and lets init run again.
 */
package com.alibaba.ailabs.ar.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Environment;
import android.util.Log;

import com.alibaba.ailabs.ar.core.Session;
import com.alibaba.ailabs.ar.request.DetectRequest;
import com.alibaba.ailabs.ar.result.track.TrackResult;
import com.alibaba.ailabs.ar.result.track3d.AIRRecognizeResult;
import com.alibaba.ailabs.ar.result.track3d.Track3DResult;
import com.alibaba.ailabs.ar.utils.ArLog;
import com.taobao.tbarmagic.nativeWrapper.AIRObjectDetector;
import com.taobao.tbarmagic.nativeWrapper.DetectedObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class ARServiceControl {

    /**
     * createARService moves UNINITIALIZED to RUNNING, and destroyARService goes through PAUSED
     * back to UNINITIALIZED. postTask and the result getters act only in RUNNING.
     */
    public enum STATE {
        SERVICE_UNINITIALIZED,
        SERVICE_RUNNING,
        SERVICE_PAUSED
    }

    private final static String TAG = ARServiceControl.class.getSimpleName();
    /**
     * Static, so it stays shared with any instance built after deleteInstance.
     */
    private static final Object serviceLock = new Object();
    private static ARServiceControl INSTANCE = null;
    private STATE state = STATE.SERVICE_UNINITIALIZED;
    /**
     * Passed unchanged to the native create call; nothing in this class assigns it.
     */
    private String mParContent = "";
    private String mExternDir = "";
    private boolean isInit = false;
    /**
     * The native wrappers check for zero here, or for the RUNNING state, before handing the handle
     * to native code.
     */
    private long nativeService = 0; // address of service pointer
    /**
     * Together with moveOnScreen, this gates onDetectRequest: a request runs only while enabled
     * and while the screen is not moving.
     */
    private boolean enableDetectRequest = false;
    private boolean moveOnScreen = false;

    /**
     * Set by setWidthHeight; recalculateFocusRegion waits for it.
     */
    private boolean isCameraReady = false;
    /**
     * True once the focus rectangle has been mapped into camera-frame coordinates;
     * setTrackFrameParam and onDetectRequest wait for it.
     */
    private boolean isFocusReady = false;
    /**
     * Hold view coordinates until recalculateFocusRegion runs, camera-frame coordinates
     * afterwards.
     */
    private int focusX = 0, focusY = 0, focusWidth = 0, focusHeight = 0;
    int cameraWidth, cameraHeight;
    private int viewWidth = 0, viewHeight = 0;
    /**
     * View pixels per camera pixel from the last mapping, 1.0 before any mapping.
     */
    private float scaleRatio = 1.0F;
    /**
     * Divides every crop size and offset sent to native code; nothing in this class sets it back
     * to 1 once it becomes 2.
     */
    private int deflateRatio = 1;

    private static boolean libraryReady = false;

    // load library
    static {
        // If either library fails, the Throwable is caught and logged and libraryReady stays
        // false, so the class still loads but its native methods cannot run.
        try {
            System.loadLibrary("ImageArSdk1.0");
            System.loadLibrary("AIRObjectDetection");
            libraryReady = true;
        } catch (Throwable e) {
            ArLog.d("jni_onload", "load library err:" + e.getMessage());
        }
    }

    public static boolean isLibraryReady() {

        return libraryReady;
    }

    /**
     * Lazily creates the single instance; synchronized so concurrent first calls share one object.
     */
    public static synchronized ARServiceControl getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ARServiceControl();
        }

        return INSTANCE;
    }

    // must call destroy
    public static synchronized void deleteInstance() {
        // Only drops the reference: native resources stay until destroy runs, and the next
        // getInstance builds a fresh object with default state.
        INSTANCE = null;
    }

    public synchronized void init(final String cacheDirPath) {
        // Only the first call after construction or destroy stores the path; later calls are
        // ignored.
        if (!isInit) {

            // cache dir path
            mExternDir = cacheDirPath;

            isInit = true;
        }
    }

    public boolean isARServiceReady() {

        return nativeService != 0;
    }

    /**
     * Acts only in UNINITIALIZED, so a second call while running does nothing. The native image
     * service is created only when no handle exists, and the detector is then started with
     * detection disabled. The detector reads a cascade config from the cache directory, so init
     * should run first.
     */
    public void createARService(float cameraFov) {
        synchronized (serviceLock) {

            if (state == STATE.SERVICE_UNINITIALIZED) {

                if (nativeService == 0) {
                    // create and start ar service
                    nativeService = createARService(0, cameraFov, mParContent, mExternDir);
                    startARService(nativeService);

                    ArLog.d(TAG, "start ImageAR SDK " + nativeService);
                }

                // just initialize air service here[will not enable detection]
                AIRObjectDetector.nativeDisableDetection();
                int result = AIRObjectDetector.nativeAIRStart(mExternDir + "/cascadeClassConfig.xml");
                // The start result is only logged; state becomes RUNNING whatever it returns.
                ArLog.d(TAG, "start AIR SDK " + result);

                state = STATE.SERVICE_RUNNING;
            }
        }
    }

    /**
     * Runs the native load on a new thread each call, under the lock that the service is deleted
     * under; a service destroyed meanwhile is not loaded.
     */
    public void loadLocalTargetAsync() {

        // This unlocked check only avoids starting a thread when no service exists; the thread
        // checks again under the lock.
        if (nativeService != 0) {
            Thread loadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (serviceLock) {
                        if (nativeService != 0) {
                            loadLocalTarget(nativeService);
                        }
                    }
                }
            });
            loadThread.start();
        }

    }

    // 调用该函数后native service正式逻辑变为无任何工作，直到调用初始化请求为止
    public void destroyARService() {

        // Setting PAUSED before taking the lock makes later postTask and getter calls skip the
        // service while it stops.
        if (nativeService != 0) {
            // stop ARService frame collection
            state = STATE.SERVICE_PAUSED;
            stopARService(nativeService);

            ArLog.d(TAG, "stop ImageAR SDK");
        }

        synchronized (serviceLock) {

            // Teardown happens only when the block above paused a service.
            if (state == STATE.SERVICE_PAUSED) {
                // set data pool state
                state = STATE.SERVICE_UNINITIALIZED;

                // disable detection
                AIRObjectDetector.nativeAIRStop();
                if (nativeService != 0) {
                    deleteARService(nativeService);
                    ArLog.d(TAG, "delete ImageAR SDK");
                    // Zeroing the handle makes pending load threads and the getters see that no
                    // service exists.
                    nativeService = 0;
                }
            }
        }
    }

    /**
     * Runs the detector with the crop size divided by deflateRatio. For example, a 640x480 crop
     * with deflateRatio 2 is passed as 320x240. Returns the first object found, or null when
     * nothing is found or the focus region has zero width or height.
     */
    public DetectedObject detectAirService(byte[] data) {
        DetectedObject object = null;
        if (focusWidth != 0 && focusHeight != 0) {
            ArrayList<DetectedObject> tmpOutput = new ArrayList<>();
            AIRObjectDetector.nativeAIRDetect(
                    data,
                    focusWidth / deflateRatio,
                    focusHeight / deflateRatio,
                    System.currentTimeMillis(),
                    tmpOutput);

            ArLog.d(TAG, "detectAirService: " + focusWidth + ", " + focusHeight);
            if (tmpOutput != null && tmpOutput.size() != 0) {
                object = tmpOutput.get(0);
            }
        }
        return object;
    }

    public void setAIRDetectObject(AIRRecognizeResult result, byte[] frame) {

        // A null result is ignored. Otherwise the result is wrapped with the scaled crop size and
        // passed with the frame to the detector, and the return code is only logged.
        if (result != null) {
            DetectedObject object = new DetectedObject(result,
                    focusWidth / deflateRatio,
                    focusHeight / deflateRatio);

            int i = AIRObjectDetector.nativeAIRSetDetectObjectPosition(object, frame, focusWidth / deflateRatio, focusHeight / deflateRatio);
            ArLog.d(TAG, "setAIRDetectObject: " + i + ", " + focusWidth + ", " + focusHeight);
        }
    }

    // 会将所有ar资源进行销毁
    public synchronized void destroy() {
        // Acts only after init. It clears isInit so that init can store a new path, and it turns
        // detect requests off.
        if (isInit) {
            enableDetectRequest = false;
            isInit = false;
            destroyARService();
        }
    }

    /**
     * Returns 0 without calling native code until the focus region is mapped and a service exists.
     * Camera size and crop origin are all divided by deflateRatio: a 1920x1080 camera, origin
     * (200,100) and deflateRatio 2 give 960, 540, 100, 50.
     */
    public int setTrackFrameParam() {
        int i = 0;
        if (isFocusReady && nativeService != 0) {
            i = setTrackFrameParam(nativeService, cameraWidth / deflateRatio, cameraHeight / deflateRatio, focusX / deflateRatio, focusY / deflateRatio);
        }
        return i;
    }

    public boolean setFocusRegion(int x, int y, int width, int height, int surfViewWidth, int surfViewHeight) {
        boolean result = true;
        // A negative origin or a non-positive size returns false and keeps the previous region.
        if (x < 0 || y < 0 || width <= 0 || height <= 0) {
            result = false;
        } else {
            ArLog.d(TAG, "setFocusRegion:" + "focusWidth=" + width + "," + "focusHeight=" + height);
            this.focusX = x;
            this.focusY = y;
            this.focusWidth = width;
            this.focusHeight = height;
            this.viewWidth = surfViewWidth;
            this.viewHeight = surfViewHeight;
            // A new region is mapped into the camera frame again.
            isFocusReady = false;
            // Maps now if the camera size is already known; otherwise setWidthHeight does it
            // later.
            recalculateFocusRegion();
        }

        return result;
    }


    /**
     * Maps the focus rectangle from view coordinates into camera-frame coordinates, then aligns
     * its size down to a multiple of 32. It runs once both camera size and focus region are
     * known, and once for each region, because only setFocusRegion resets isFocusReady; the
     * second of setWidthHeight or setFocusRegion triggers it.
     */
    private void recalculateFocusRegion() {
        if (isCameraReady && !isFocusReady) {
            if (focusHeight == 0 || focusWidth == 0) {
                Log.i(TAG, "recalculateFocusRegion: width = 0, height = 0" );
                return;
            }
            float w, h;
            // Orientation 0 pairs the view height with the camera width, so the view is matched
            // against the frame turned by a quarter turn.
            if (Session.getInstance().getOrientation() == 0) {
                w = viewHeight * 1.0F / cameraWidth;
                h = viewWidth * 1.0F / cameraHeight;
            } else {
                w = viewWidth * 1.0F / cameraWidth;
                h = viewHeight * 1.0F / cameraHeight;
            }
            // The larger ratio scales the camera frame until it covers the whole view. Example:
            // camera 1280x720, orientation 1, view 1080x1920 gives w 0.84375 and h 2.667, so ratio
            // is 2.667.
            float ratio = Math.max(w, h);

            int fitWidth = Math.round(cameraWidth * ratio);
            int fitHeight = Math.round(cameraHeight * ratio);
            float x , y;
            if (Session.getInstance().getOrientation() == 0) {
                // Exact float equality works because ratio is one of the two values Math.max
                // compared. The whole overflow of the scaled frame is added to the offset: in the
                // example, fitWidth 3413 puts focusX 100 at 100 + 3413 - 1080 = 2433.
                if (ratio == w) {
                    x = focusY;
                    y = focusX + fitHeight - viewWidth;
                } else {
                    x = focusY + fitWidth - viewHeight;
                    y = focusX;
                }
            } else {
                if (ratio == w) {
                    x = focusX;
                    y = focusY + fitHeight - viewHeight;
                } else {
                    x = focusX + fitWidth - viewWidth;
                    y = focusY;
                }
            }
            scaleRatio = ratio;
            focusX = Math.round(x);
            focusY = Math.round(y);
            ArLog.d(TAG, "recalculateFocusRegion0: " + focusX + ", " + focusY + ", " + focusWidth + ", " + focusHeight + ", " + ratio);
            // Dividing by ratio turns scaled coordinates into camera pixels, truncating: 2433 /
            // 2.667 gives 912, and focusY 400 gives 150.
            focusX = (int) (focusX / ratio);
            focusY = (int) (focusY / ratio);
            // Orientation 1 keeps width and height; the other case swaps them to match the turned
            // frame. Each side is rounded down to a multiple of 32: 880 / 2.667 = 330 becomes 320.
            // A side under 32 camera pixels becomes 0, which detectAirService then treats as
            // having no region.
            if (Session.getInstance().getOrientation() == 1) {
                focusWidth = ((int) (focusWidth / ratio) / 32) * 32;
                focusHeight = ((int) (focusHeight / ratio) / 32) * 32;
            } else {
                int temp = focusWidth;
                focusWidth = ((int) (focusHeight / ratio) / 32) * 32;
                focusHeight = ((int) (temp / ratio) / 32) * 32;
            }

            // A 640x480 crop sets deflateRatio to 2, so native code sees 320x240. A 320x320 crop
            // keeps 1.
            if (focusWidth > 600 || focusHeight > 600) {
                deflateRatio = 2;
            }
            ArLog.d(TAG, "recalculateFocusRegion1: " + focusX + ", " + focusY + ", " + focusWidth + ", " + focusHeight
                    + ", " + deflateRatio);
            // Session receives the final crop and deflateRatio.
            Session.getInstance().setCropData(focusX, focusY, focusWidth, focusHeight, deflateRatio);

            isFocusReady = true;
        }
    }

    public float getScaleRatio() {
        return scaleRatio;
    }

    /**
     * Returns the integer ratio widened to float.
     */
    public float getDeflateRatio() {
        return deflateRatio;
    }

    public native int initCameraBuffer(int cameraWidth, int cameraHeight);
    public native int setHasCameraData(boolean hasCameraData);
    /**
     * Stores the camera size and maps any pending focus region. It does not reset isFocusReady, so
     * a new camera size alone does not remap an already mapped region.
     */
    public void setWidthHeight(int width, int height) {
        cameraWidth = width;
        cameraHeight = height;
        isCameraReady = true;

        recalculateFocusRegion();
    }

    public int getCameraWidth() {
        return cameraWidth;
    }

    public int getCameraHeight() {
        return cameraHeight;
    }

    /**
     * Gives the camera-frame width once mapped, and the view width before that.
     */
    public int getFocusWidth() {
        return focusWidth;
    }

    public int getFocusHeight() {
        return focusHeight;
    }

    /**
     * This and the other result getters below return null unless a service exists and is RUNNING.
     */
    public TrackResult[] getTrackResult() {

        if (nativeService != 0 && state == STATE.SERVICE_RUNNING) {
            return getArTrackResult(nativeService);
        }

        return null;
    }

    public Track3DResult[] get3DTrackResult() {

        if (nativeService != 0 && state == STATE.SERVICE_RUNNING) {
            return get3DTrackResult(nativeService);
        }

        return null;
    }

    public AIRRecognizeResult[] getAIRRecognizeResult() {

        if (nativeService != 0 && state == STATE.SERVICE_RUNNING) {
            return getAIRRecognizeResult(nativeService);
        }

        return null;
    }

    public String getChladniResult() {

        if (nativeService != 0 && state == STATE.SERVICE_RUNNING) {
            return getChladniResult(nativeService);
        }

        return null;
    }

    public byte[] getAIRRecognizeFrame() {

        if (nativeService != 0 && state == STATE.SERVICE_RUNNING) {
            return getAIRRecognizeFrame(nativeService);
        }

        return null;
    }

    public int clearAIRRecognizeResults() {

        if (nativeService != 0 && state == STATE.SERVICE_RUNNING) {
            return clearAIRRecognizeResults(nativeService);
        }

        // Also returned when no running service exists, the same as in resetTrackResults.
        return 1;
    }

    public int resetTrackResults() {

        if (nativeService != 0 && state == STATE.SERVICE_RUNNING) {
            return resetTrackResults(nativeService);
        }

        return 1;
    }

    /**
     * addFrame and doTrackFrame run under the same lock as deletion, so the handle cannot be
     * deleted between the two calls; frames arriving in any other state are dropped.
     */
    public void postTask(byte[] data, boolean doTracking) {

        synchronized (serviceLock) {
            ArLog.d(TAG, "postTask: " + state.ordinal());
            if (state == STATE.SERVICE_RUNNING) {

                addFrame(data);
                long tm = System.currentTimeMillis();
                doTrackFrame(nativeService, tm, doTracking);
                ArLog.d(TAG, "TimoTracking postTask: " + doTracking);
            }
        }
    }

    public boolean enableDetectRequest(boolean enable) {
        enableDetectRequest = enable;
        return true;
    }

    public boolean isEnableDetectRequest() {
        // Reports false while the screen is moving, even if requests are enabled.
        return enableDetectRequest && !moveOnScreen;
    }

    public void notifyARServiceMoveOnScreen(boolean movingOnScreen) {

        moveOnScreen = movingOnScreen;
    }

    /**
     * Returns an empty string when the gates are closed or an exception is thrown. If the service
     * is not RUNNING, no stream is created and nothing is posted.
     */
    public String onDetectRequest(byte[] data, String cachedTargets, int length) {

        String result = "";
        try {

            ArLog.d(TAG, "onDetectRequest: " + !isFocusReady + "" + !enableDetectRequest + "" + moveOnScreen);
            if (isFocusReady && enableDetectRequest && !moveOnScreen) {
                ArLog.d(TAG, "onDetectRequest: run : " + !isFocusReady + ", " + !enableDetectRequest + ", " + moveOnScreen);

                ByteArrayOutputStream byteArrayOutputStream = null;

                synchronized (serviceLock) {

                    if (state == STATE.SERVICE_RUNNING) {

                        YuvImage yuvImage = null;
                        if (data != null) {
                            // The image is built with focusHeight as its width and focusWidth as
                            // its height, each divided by deflateRatio, so data must be an NV21
                            // frame of that size.
                            yuvImage = new YuvImage(data, ImageFormat.NV21, (focusHeight / deflateRatio), (focusWidth / deflateRatio), null);
                        }

                        byteArrayOutputStream = new ByteArrayOutputStream();
                        if (yuvImage != null && (yuvImage.getWidth() > 0 && yuvImage.getHeight() > 0)) {
                            yuvImage.compressToJpeg(
                                    new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()),
                                    75, byteArrayOutputStream);
                        } else {
                            Log.e(TAG, "onDetectRequest: compress to jpeg failed");
                        }
                    }
                }

                // Only the JPEG encoding holds serviceLock; the post runs after the lock is
                // released, so frame posting and teardown are not held up by the post.
                if (byteArrayOutputStream != null) {
                    DetectRequest request = new DetectRequest();
                    request.img_data = byteArrayOutputStream.toByteArray();
                    request.cached_targets = cachedTargets;
                    result = request.doPost();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    public void saveYuvImage(ByteArrayOutputStream yuvImage, String bitmapName) {
        // Decodes the encoded bytes back into a Bitmap and writes it through saveBitmap under the
        // given name.
        if (yuvImage != null) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            SoftReference<Bitmap> softRef = new SoftReference<Bitmap>(BitmapFactory.decodeByteArray(
                    yuvImage.toByteArray(), 0, yuvImage.toByteArray().length, options));

            Bitmap bitmap = softRef.get();

            saveBitmap(bitmap, bitmapName);
        }
    }

    /**
     * Returns a new bitmap rotated by the given degrees, with filtering; the original is left as
     * it is.
     */
    private Bitmap rotateBitmap(Bitmap originBitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(originBitmap, 0, 0, originBitmap.getWidth(), originBitmap.getHeight(), matrix, true);
    }

    /**
     * Replaces any existing file of that name in external storage with a JPEG at quality 90; I/O
     * errors are printed, not thrown.
     */
    public void saveBitmap(Bitmap bitmap, String bitName) {
        File f = new File(Environment.getExternalStorageDirectory(), bitName);
        if (f.exists()) {
            f.delete();
        }
        ArLog.d("ping", "saveBitmap:" + f.getAbsolutePath());
        try (FileOutputStream out = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    // native bridge
    private native long createARService(int env, float cameraFov, String parContent, String externDir);
    /**
     * Each of these takes the handle returned by createARService.
     */
    private native int deleteARService(long service);
    private native int startARService(long service);
    private native int stopARService(long service);
    private native int loadLocalTarget(long service);
    private native int pauseARService(long service);
    private native int doTrackFrame(long service, long timestamp, boolean doTracking);
    private native int setTrackFrameParam(long service, int cameraWidth, int cameraHeight, int left, int top);
    /**
     * Takes no service handle; postTask calls it just before doTrackFrame.
     */
    private native int addFrame(byte[] data);
    private native TrackResult[] getArTrackResult(long service);
    private native Track3DResult[] get3DTrackResult(long service);
    private native AIRRecognizeResult[] getAIRRecognizeResult(long service);
    private native String getChladniResult(long service);
    private native byte[] getAIRRecognizeFrame(long service);
    private native int clearAIRRecognizeResults(long service);
    private native int resetTrackResults(long service);

}
