/*
 * Java side of a native AR library: it loads the library once, holds the native service handle,
 * and maps a focus rectangle given in camera-view pixels onto a shrunken, rotated copy of the
 * camera frame. SetWidthHeight records frame and pixel sizes and derives scale factors.
 * setFocusRegion stores the view rectangle, and whichever of the two runs last lets
 * recalculateFocusRegion convert it to bitmap pixels and size the RGB_565 detection bitmap. Frames
 * then go to native code with that region, and onDetectRequest JPEG-encodes the region's pixels
 * for a DetectRequest post.
 */
package com.alibaba.dt.ar.core;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.alibaba.ailabs.ar.utils.ArLog;
import com.alibaba.dt.ar.core.dt.ar.core.android.ShowObject;
import com.alibaba.dt.ar.core.dt.ar.core.android.ShowObjectAction;
import com.alibaba.dt.ar.core.dt.ar.core.android.TrackResult;
import com.alibaba.ailabs.ar.request.DetectRequest;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ArJniWrapper {
    public static final String TAG = "ArJniWrapper";
    /**
     * Set only after a successful load; a failed load leaves it false, so the next constructor or
     * InitLibrary call tries again.
     */
    public static boolean isInit = false;

    /**
     * Frame sizes as handed to SetWidthHeight; the mPixel pair holds the pixel sizes the frame is
     * scaled against.
     */
    int mFrameWidth;//source frame's width
    int mFrameHeight;

    int mPixelWidth;
    int mPixelHeight;

    private float mFrameResizeToScreenScale = 1.0f;
    private float mFrameShrinkScale = 1.0f;
    private float mScreenEdgeInflateScale = 1.0f;
    private boolean isScreenXInflated = false;

    /**
     * Handle from Jni_CreateService, passed to each service call; 0 before creation and -1 after
     * DeleteService.
     */
    private long nativeService = 0;

    /**
     * Set by SetWidthHeight; until then recalculateFocusRegion does nothing.
     */
    private boolean isFrameReady = false;

    /**
     * True once the focus fields below hold bitmap coordinates; Jni_SetTrackFrameParam and
     * StartService check it.
     */
    private boolean isFocusReady = false;
    /**
     * Frame size after shrinking, with width and height swapped: a 1280x720 frame with shrink 2
     * gives 360x640.
     */
    private int bitmapWidth;
    private int bitmapHeight;
    /**
     * Hold view pixels after setFocusRegion and bitmap pixels once recalculateFocusRegion has run;
     * Jni_AddFrame sends whichever is current.
     */
    private int focusX;
    private int focusY;
    private int focusWidth;
    private int focusHeight;
    /**
     * Factor from bitmap pixels to view pixels, chosen by recalculateFocusRegion.
     */
    private float scaleRatio = 1.0f;
    private int cameraViewWidth;
    private int cameraViewHeight;


    /**
     * Each instance asks for the library load, but InitLibrary loads it only the first time.
     */
    public ArJniWrapper() {
        InitLibrary();
    }

    /**
     * Catching Throwable keeps a missing or broken library from failing construction; the error is
     * only logged.
     */
    public static synchronized void InitLibrary() {
        if (!isInit) {
            try {
                System.loadLibrary("imageArSdk1.0");
                System.out.println("load imageArSdk1.0 ok.");
                ArLog.d(TAG, "load imageArSdk1.0 ok.");
                isInit = true;
            } catch (Throwable e) {
                System.out.println("load imageArSdk1.0 err:");
                ArLog.d(TAG, "load imageArSdk1.0 err:" + e.getMessage());
            }
        }
    }

    /**
     * All four region values must be above zero, so a region starting at x or y 0 is refused with
     * false and the old region kept; the view sizes are not checked.
     */
    public boolean setFocusRegion(int focusX, int focusY, int focusWidth, int focusHeight, int cameraViewWidth, int cameraViewHeight){
        if (focusX > 0 && focusY > 0 && focusWidth > 0 && focusHeight > 0){
            this.focusX = focusX;
            this.focusY = focusY;
            this.focusWidth = focusWidth;
            this.focusHeight = focusHeight;
            this.cameraViewWidth = cameraViewWidth;
            this.cameraViewHeight = cameraViewHeight;

            // Takes effect once SetWidthHeight has run; a new region is mapped again, with a
            // bitmap of its own size.
            isFocusReady = false;
            // Released here so recalculateFocusRegion builds a bitmap of the new region's size.
            releaseNetworkBitmap();
            recalculateFocusRegion();
            return true;
        }
        return false;
    }

    private void recalculateFocusRegion(){
        // Runs once per focus region: only setFocusRegion resets isFocusReady, so a later size
        // change does not remap the region.
        if (isFrameReady && !isFocusReady){
            // Frame height becomes bitmap width and frame width becomes bitmap height, each
            // divided by the shrink factor.
            bitmapWidth = (int)(mFrameHeight / mFrameShrinkScale);
            bitmapHeight = (int)(mFrameWidth / mFrameShrinkScale);
            float scaleW = cameraViewHeight * 1.0f / bitmapWidth;//屏幕宽度大于图片宽度 缩放比例
            float scaleH = cameraViewWidth * 1.0f / bitmapHeight;
            float scaleMax = Math.max(scaleW, scaleH);//等比缩放后，保持有一个边与屏幕短边相等 的缩放比例
            int scaledBitmapWidth = Math.round(bitmapWidth * scaleMax);
            int scaledBitmapHeight = Math.round(bitmapHeight * scaleMax);
            float x = focusX, y = focusY;
            // scaleMax is one of the two values, so the exact comparison picks the side that won.
            // Example: bitmap 360x640 and view 720x1440 give scaleW 1440/360 = 4 and scaleH
            // 720/640 = 1.125, so the scaled bitmap is 1440x2560 and focus (100, 200) becomes x
            // 200, y 100 + 2560 - 720 = 1940.
            if (scaleMax == scaleW) {
                //上下有边沿出去
                x = focusY;
                y = focusX + scaledBitmapHeight - cameraViewWidth;
            } else {
                //左右有边沿出去
                x = focusY + scaledBitmapWidth - cameraViewHeight;
                y = focusX;
            }
            this.scaleRatio = scaleMax;
            // From here the focus fields are in bitmap space and the view values are gone, so only
            // a new setFocusRegion call may restart the mapping.
            focusX = Math.round(x);
            focusY = Math.round(y);
            // The region is scaled back to bitmap pixels; at a scale of 1 it is already in them.
            if (scaleRatio != 1.0){
                // Continuing the example, dividing by 4 gives focus (50, 485), and a 400x400
                // region becomes 100x100.
                focusX = Math.round(focusX / scaleRatio);
                focusY = Math.round(focusY / scaleRatio);
                focusWidth = Math.round(focusWidth / scaleRatio);
                focusHeight = Math.round(focusHeight / scaleRatio);
            }

            // Created at each region's focus size; onDetectRequest copies raw RGB_565 pixels into
            // it, so the data passed there must be focusWidth*focusHeight*2 bytes.
            if (netWorkBitmap == null) {
                netWorkBitmap = Bitmap.createBitmap(focusWidth, focusHeight, Bitmap.Config.RGB_565);
            }

            this.isFocusReady = true;
        }
    }


    /**
     * Example: frame 1280x720 and pixels 1920x1440 give shrink 2, compressScale max(1.5, 2.0) = 2,
     * size 2560x1440, inflate scale max(1.333, 1) = 1.333 with X inflated, and resize-to-screen
     * scale 2, so GetResizeScale returns 4.
     */
    public void SetWidthHeight(int frameW, int frameH, int pixW, int pixH) {
        mFrameWidth = frameW;
        mFrameHeight = frameH;

        mPixelWidth = pixW;
        mPixelHeight = pixH;

        // Reset on each call so repeated calls do not compound the halving.
        mFrameShrinkScale = 1.0f;

        // Frames over 1000 px on either side are treated as shrunk by half.
        if (mFrameWidth > 1000 || mFrameHeight > 1000) {
            //再缩小一倍图片?
            mFrameShrinkScale *= 2.00f;
        }


        //按短边
        double compressScale = Math.max(1.0f * mPixelWidth / mFrameWidth,
                1.0f * mPixelHeight / mFrameHeight);

        int maxWidth = (int) (mFrameWidth * (compressScale));
        int maxHeight = (int) (mFrameHeight * (compressScale));

        mScreenEdgeInflateScale = Math.max(1.0f * maxWidth / mPixelWidth,
                1.0f * maxHeight / mPixelHeight);

        // The small tolerance keeps float rounding from marking an exact fit as inflated.
        if (1.0f * maxWidth / mPixelWidth - 1.0f > 0.000001) {
            //宽度被放大了
            isScreenXInflated = true;
        } else {
            isScreenXInflated = false;
        }

        // Same value as compressScale, kept as a float for the getters.
        mFrameResizeToScreenScale = Math.max(1.0f * mPixelWidth / mFrameWidth,
                1.0f * mPixelHeight / mFrameHeight);

        // Marked ready before the call so a focus region set earlier is mapped now.
        this.isFrameReady = true;
        recalculateFocusRegion();
    }

    /**
     * Recycles the pixel memory at once and nulls the field, which onDetectRequest checks before
     * it uses the bitmap.
     */
    private void releaseNetworkBitmap(){
        if (netWorkBitmap != null){
            netWorkBitmap.recycle();
            netWorkBitmap = null;
        }
    }



    //for user to dedect request
    private Bitmap netWorkBitmap = null;

    public float GetFrameResizeToScreenScale() {
        return mFrameResizeToScreenScale;
    }

    public float GetFrameShrinkScale() {
        return mFrameShrinkScale;
    }

    /**
     * Product of the two scales; 4 in the SetWidthHeight example.
     */
    public float GetResizeScale() {
        return mFrameResizeToScreenScale * mFrameShrinkScale;
    }

    public float GetScreenInflateScale() {
        return mScreenEdgeInflateScale;
    }

    public boolean isScreenXInflated() {
        return isScreenXInflated;
    }

    public int GetFrameWidth() {
        return mFrameWidth;
    }

    public int GetFrameHeight() {
        return mFrameHeight;
    }

    public int GetPixelWidth() {
        return mPixelWidth;
    }

    public int GetPixelHeight() {
        return mPixelHeight;
    }

    /**
     * Returns 1 whatever the native call gives; the handle itself is kept in nativeService and
     * logged.
     */
    public int CreateService(int width, float focusLength, String modelData, String algorithmData) {
        nativeService = Jni_CreateService(width, focusLength, modelData, algorithmData);
        ArLog.d("bobtest", "createService : " + nativeService);
        return 1;
    }

    public int StartService() {
        // A service started again after StopService gets the detection bitmap back.
        if (isFocusReady && netWorkBitmap == null) {
            netWorkBitmap = Bitmap.createBitmap(focusWidth, focusHeight, Bitmap.Config.RGB_565);
        }
        return Jni_StartService(nativeService);
    }

    public int StopService() {
        // Dropping the bitmap makes later onDetectRequest calls return an empty string until the
        // service starts again or a new focus region is set.
        releaseNetworkBitmap();
        return Jni_StopService(nativeService);
    }

    /**
     * The handle becomes -1 after the native delete, so any later service call passes -1.
     */
    public int DeleteService() {
        int result = Jni_DeleteService(nativeService);
        nativeService = -1;
        return result;
    }

    /**
     * Sends the focus region in its current coordinates, bitmap pixels once mapped, with the
     * wall-clock time as timestamp.
     */
    public TrackResult[] Jni_AddFrame(long addrBgr) {
        return Jni_AddFrame(nativeService, addrBgr, focusX, focusY, focusWidth, focusHeight, System.currentTimeMillis());
    }

    /**
     * Returns 0 without a native call until the region is mapped; the native call then gets the
     * rotated bitmap size followed by the mapped focus origin.
     */
    public int Jni_SetTrackFrameParam(long addrBgr) {
        if (isFocusReady){
            return Jni_SetTrackFrameParam(nativeService, addrBgr, bitmapWidth, bitmapHeight, focusX, focusY);
        }
        return 0;
    }


    /**
     * Forwards the gyro sample unchanged with the current service handle.
     */
    public int UpdateGyroData(float vecX, float vecY, float vecZ, long timestamp) {
        return Jni_UpdateGyroData(nativeService, vecX, vecY, vecZ, timestamp);
    }

    /**
     * Overwrites the file with content; an IOException is only printed.
     */
    public static void writeMethod(String file, String content) {
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(file));
            out.write(content);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both gate onDetectRequest: it posts only while detection is enabled and not stopped.
     */
    private boolean enableDetectRequest = false;
    private boolean stopDetectRequest = false;

    /**
     * Always returns true; the flag is just stored.
     */
    public boolean enableDetectRequest(boolean enable) {
        ArLog.d("enableDetectRequest", "set enable : " + enable);
        enableDetectRequest = enable;
        return true;
    }

    public boolean getEnableDetectRequest() {
        return enableDetectRequest;
    }

    public void setStopDetectRequest(boolean stop) {
        stopDetectRequest = stop;
    }

    /**
     * Returns an empty string when no detection bitmap exists, when detection is disabled or
     * stopped, or when any step before the post throws.
     */
    public String onDetectRequest(byte[] data, String targetIds, int thumbnailLength) {
        String res = "";

        try {
            if (netWorkBitmap == null) {
                return res;
            }
            if (!enableDetectRequest) {
                return res;
            }

            if (stopDetectRequest) {
                return res;
            }

            DetectRequest detectRequest = new DetectRequest();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ArLog.d("AndroidServiceDetector", "data: " + data.length + ", " + netWorkBitmap.getWidth() * netWorkBitmap.getHeight());
            ArLog.d("AndroidServiceDetector", "targetIDs: " + targetIds);
            ByteBuffer buffer = ByteBuffer.wrap(data);
            // data must hold focusWidth*focusHeight*2 bytes for RGB_565; a shorter array makes
            // copyPixelsFromBuffer throw, which the outer catch turns into an empty result.
            netWorkBitmap.copyPixelsFromBuffer(buffer);
            // Zero or less sends the whole region; otherwise it is scaled so its width equals
            // thumbnailLength, e.g. 100x100 with 50 gives scale 0.5 and 50x50.
            if (thumbnailLength <= 0) {
                netWorkBitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
            } else {

                int width = netWorkBitmap.getWidth();
                int height = netWorkBitmap.getHeight();
                // 计算缩放比例
                float scaleRatio = thumbnailLength * 1.0f / width;
                int scaledWidth = (int)(width * scaleRatio);
                int scaledHeight = (int)(height * scaleRatio);
                // 创建操作图片用的matrix对象
                Matrix matrix = new Matrix();
                // 缩放图片动作
                matrix.postScale(scaleRatio, scaleRatio);
                ArLog.d("AndroidServiceDetector","width: "+width + ",height= "+height);
                Bitmap bm = Bitmap.createBitmap(netWorkBitmap, 0, 0, width, height, matrix, true);
                ArLog.d("AndroidServiceDetector","newbm width: "+bm.getWidth() + ",height= "+bm.getHeight());

                bm.compress(Bitmap.CompressFormat.JPEG, 75, baos);
                // The scaled copy is recycled after encoding; netWorkBitmap is kept for the next
                // request.
                bm.recycle();
            }

            byte[] byteArray = baos.toByteArray();
            ArLog.d("AndroidServiceDetector", "byteArray: " + byteArray.length);
            detectRequest.img_data = byteArray;
            detectRequest.cached_targets = targetIds;
            // A failed post is only printed, and res stays empty.
            try {
                long startT = System.currentTimeMillis();
                res = detectRequest.doPost();
                long endT = System.currentTimeMillis();
                ArLog.d("Android11", "use time = " + (endT - startT));
                ArLog.d("Android11", "res = " + res);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return res;
    }

    /**
     * Replaces any file of that name in the external storage root with a PNG; PNG is lossless, so
     * the quality argument has no effect.
     */
    public void saveBitmap(Bitmap bitmap, String fileName) {
        File f = new File(android.os.Environment.getExternalStorageDirectory(),
                fileName);
        if (f.exists()) {
            f.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the track-frame parameters through the one-argument Jni_SetTrackFrameParam,
     * passing the engine address as its frame address, then gives the frame bytes and current time
     * to the engine.
     */
    public long onCameraAddFrame(long engineAddress, byte[] data) {
        Jni_SetTrackFrameParam(engineAddress);
        return onNativeCameraAddFrame(engineAddress, data, System.currentTimeMillis());
    }

    //matrix layout: [ eyex eyey eyez centerx centery centerz upx upy upz fovy aspect znear zfar]
    public int SetViewAndProject(long engineAddress, float eyex, float eyey, float eyez,
                                 float centerx, float centery, float centerz,
                                 float upx, float upy, float upz,
                                 float fovy, float aspect, float znear, float zfar) {

        float[] matrix = {
                eyex, eyey, eyez,
                centerx, centery, centerz,
                upx, upy, upz,
                fovy, aspect, znear, zfar
        };
        // Native code receives the values as one 13-element array in the order built here.
        return onNativeSetViewAndProject(engineAddress, matrix);
    }

    /*
	native interface
	*/
    private native long Jni_CreateService(int modelLevel, float focusLength, String modelData, String algorithmData);

    /**
     * Native methods bind to the library loaded by InitLibrary; if that load failed, any call
     * throws UnsatisfiedLinkError.
     */
    private native int Jni_StartService(long nativeService);

    private native int Jni_StopService(long nativeService);

    private native int Jni_DeleteService(long nativeService);

    public native boolean Jni_GetHasCameraData(long nativeService);

    public native TrackResult[] Jni_AddFrame(long nativeService, long addrBgr, int trackFrameX, int trackFrameY,
                                              int trackFrameWidth, int trackFrameHeight, long timestamp);

    public native int Jni_SetTrackFrameParam(long nativeService, long addrBgr, int trackFrameX, int trackFrameY,
                                              int trackFrameWidth, int trackFrameHeight);

    public native int Jni_SetLandscapeMode(long nativeService);

    public native int Jni_SetPortraitMode(long nativeService);

    private native int Jni_UpdateGyroData(long nativeService, float vecX, float vecY, float vecZ, long timestamp);

    private native int Jni_AddTargetBitmap(long nativeService, String target_name, Bitmap bitmap);

    private native int Jni_AddTarget(long nativeService, String target_name, long frameAddress);

    private native int Jni_MatToBitmap2(long nativeService, Bitmap bitmap, boolean isBgr);

    public native int Jni_RemoveTarget(long nativeService, String target_name);

    public native int Jni_GetShowVideoNodesNum(long nativeService);

    public native int Jni_SetHasCameraData(long nativeService, boolean bHasCamera);

    //=====ARsdk demo interface/////
    public native long onNativeCreateEngine();

    /**
     * Engine calls take an engineAddress instead of nativeService; the wrapper stores no engine
     * handle, so the caller must keep it.
     */
    public native int onNativeCloseEngine(long engineAddress);

    public native int onNativeCameraRender(long engineAddress, int width, int height);

    public native int onNativeDrawEngineRender(long engineAddress);

    public native int onNativeUpdateImage(long engineAddress, String name, String file, Bitmap targetBitmap, float realWidth, float realHeight);

    public native int onNativeUpdateVideoTexture(long engineAddress, String name, String videoPath, int videoTextureId, float realWidth, float realHeight);

    public native int onNativeGetImageTexture(long engineAddress, String name, String saveTextureFile);

    public native int onNativeHasTarget(long engineAddress, String targetName);

    public native int onNativeInitEngine(long engineAddress, int pixelWidth, int pixelHeight);

    public native int onNativeGetCurrentSceneID(long engineAddress);

    public native ShowObject[] onNativeGetCurrentAllObj(long engineAddress);

    public native ShowObject[] onNativeGetCurrentShowObj(long engineAddress, int sceneID);

    public native ShowObjectAction onNativeOnTouch(long engineAddress, int eventX, int eventY);

    public native long onNativeCameraAddFrame(long engineAddress, byte[] data, long time);

    public native int onNativeUpdatePixelWidthAndHeight(long engineAddress, int pixelWidth, int pixelHeight);

    private native int onNativeSetViewAndProject(long engineAddress, float[] matrix);

    public native int onNativeSetGlobalParam(long engineAddress, int actionId, int value0, int value1, int value2);

    public native int onNativeSetAllUnVisible(long engineAddress);

    public native int onNativeSetRotate(long engineAddress, int degree, boolean mirrorX, boolean mirrorY);

    public native int onNativeSetRescan(long engineAddress);

    public native int onNativeSetTargetConfig(long engineAddress, String targetJson, String fullPicPath, float confidence);

    public native int onNativeUpdateTrackResult(long engineAddress, String target, float[] rotation, float[] translate);

}
