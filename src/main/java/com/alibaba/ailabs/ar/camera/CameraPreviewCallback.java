/*
 * Receives each camera preview frame, hands the frame to Session unless stopped, and gives
 * CameraManager's shared buffer back to the camera. That way, with buffered callbacks, the next
 * frame has somewhere to go.
 */
package com.alibaba.ailabs.ar.camera;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;

import com.alibaba.ailabs.ar.activity.ArApplication;
import com.alibaba.ailabs.ar.core.Session;
import com.alibaba.ailabs.ar.service.ARServiceControl;
import com.alibaba.ailabs.ar.utils.FPSUtil;

import java.io.ByteArrayOutputStream;

public class CameraPreviewCallback implements Camera.PreviewCallback {
    private static final String TAG = CameraPreviewCallback.class.getSimpleName();
    /**
     * Set through setStopPreview; it blocks only the hand-off to Session, and the buffer is still
     * re-queued so frames keep arriving.
     */
    private boolean stopPreview;

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (ArApplication.fpsEnable) {
            // Counted before any other work, so every delivered frame is measured, stopped or not.
            FPSUtil.getInstance().cameraFpsProfile();
        }
        if(!stopPreview){
            Session.getInstance().prepare(data);
        }
        if(camera != null){
            // Re-queues the single shared buffer; without this the camera would have no buffer and
            // stop delivering frames.
            camera.addCallbackBuffer(CameraManager.getInstance().buffer);
        }
    }

    public void setStopPreview(boolean stop){
        stopPreview = stop;
    }
    
    private int count = 0;
    /**
     * Treats the data as an 800x480 NV21 frame, compresses it to JPEG at quality 75, and saves it
     * through the AR service as "1.jpg", "2.jpg" and so on from the running count.
     */
    private void testImage(byte[] data){
        count++;
        YuvImage image = null;
        if(data != null){
            image = new YuvImage(data, ImageFormat.NV21, 800, 480, null);
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if(image != null && image.getWidth()>0 && image.getHeight()>0){
            image.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), 75, stream);
        }

        // test
        ARServiceControl.getInstance().saveYuvImage(stream, count+".jpg");
    }
}
