/*
 * Drives a native AR engine through ArJniWrapper from three sources: camera preview frames,
 * gyroscope readings and the GL thread's draw loop. onSurfaceChanged creates and initializes the
 * engine. Each onDrawFrame then renders the camera image, runs tracking for the frame, hands the
 * results to a TrackLoop and draws the engine's scene. Touches arrive from the UI thread and are
 * stored under the object's lock until the next frame consumes them. mIsEnd and mEngineAddress
 * gate each frame, so nothing is drawn before initEngine or after closeEngine.
 */
package com.alibaba.ailabs.ar.androidar.jnigl;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import com.alibaba.ailabs.ar.androidar.ArActivity;
import com.alibaba.ailabs.ar.androidar.utils.ArLog;
import com.alibaba.dt.ar.core.ArJniWrapper;
import com.alibaba.dt.ar.core.dt.ar.core.android.ShowObjectAction;
import com.alibaba.dt.ar.core.dt.ar.core.android.TrackResult;

import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class JniGLRender implements Camera.PreviewCallback, SensorEventListener, GLSurfaceView.Renderer {

  private final static String TAG = JniGLRender.class.getSimpleName();
  /**
   * Native engine handle; 0 means no engine, and createEngine allocates one only when it is 0.
   */
  private long mEngineAddress = 0;
  private boolean mInit;
  /**
   * Starts true so no frame is drawn before initEngine; closeEngine and stopGLRender set it back
   * to true.
   */
  private boolean mIsEnd = true;
  private Camera mCamera = null;
  private Context mContent;
  private int mFrameWidth, mFrameHeight;
  private byte[] mBuffer;
  /**
   * Set when TrackLoop reports a lost target; while it is set, preview frames are not sent to the
   * engine. Only resumeCameraRendering clears it.
   */
  private boolean stopCameraRendering = false;
  private long lastTargetTime = System.currentTimeMillis();
  public final float[] mTargetProjectionMatrix = new float[16];

  private ArActivity arActivity;

  float[] mAdjustViewMatrix = new float[16];

  /**
   * Pending touch, written by onTouch and read by onDrawFrame under the same lock; -1 means no
   * touch is pending.
   */
  int mTouchX = -1;
  int mTouchY = -1;

  TrackLoop trackLoop;

  TrackResult[] currentTrackResults;

  MediaControl mediaControl;

  MediaAudioControl mediaAudioControl;

  private ArJniWrapper mJniWrapper;

  public JniGLRender(Context context, ArJniWrapper jniWrapper) {
    mContent = context;
    mJniWrapper = jniWrapper;
    if(context instanceof ArActivity) {
      arActivity = (ArActivity)context;
    }
    ArLog.d(TAG, "bobtest JniGLRender create");
    mediaControl = new MediaControl(context);
    mediaAudioControl = new MediaAudioControl();
  }

  public void initRender(Camera cam, Camera.Parameters params) {
    ArLog.d(TAG, "initRender");
    mCamera = cam;
    mFrameWidth = params.getPreviewSize().width;
    mFrameHeight = params.getPreviewSize().height;
    // Sized for one full preview frame. For example, 1280x720 NV21 at 12 bits per pixel gives
    // 1280*720*12/8 = 1382400 bytes.
    mBuffer = new byte[mFrameWidth * mFrameHeight * ImageFormat.getBitsPerPixel(params.getPreviewFormat()) / 8];
    mCamera.addCallbackBuffer(mBuffer);
    // With a callback buffer the camera delivers frames only while a buffer is queued, so
    // onPreviewFrame re-adds mBuffer after each frame.
    mCamera.setPreviewCallbackWithBuffer(this);
  }

  public void initListeners() {
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {

  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    switch (event.sensor.getType()) {
      case Sensor.TYPE_GYROSCOPE:
        // Sensor timestamps are in nanoseconds; dividing by 1000000 passes milliseconds.
        mJniWrapper.UpdateGyroData(event.values[0], event.values[1], event.values[2], event.timestamp / 1000000);
        break;
      default:
        break;
    }
  }


  public void setFov(float fov) {
    // The aspect ratio comes from the native frame size, not the view, with near and far planes of
    // 1 and 10000. The engine gets the same values with fov converted to radians, so 60 degrees
    // becomes about 1.047.
    Matrix.perspectiveM(mTargetProjectionMatrix, 0, fov, (1.0f * (float) mJniWrapper.GetFrameWidth() / (float) mJniWrapper.GetFrameHeight()), 1.0f, 10000.0f);
    Matrix.setLookAtM(mAdjustViewMatrix, 0, 0, 0, 0, 0, 0, -1, -1, 0, 0);
    mJniWrapper.SetViewAndProject(mEngineAddress, 0, 0, 1,
            0, 0, 0,
            0, 1, 0, (float) Math.PI * fov / 180.0f, (1.0f * (float) mJniWrapper.GetFrameWidth()/ (float) mJniWrapper.GetFrameHeight()), 1.0f, 10000.0f);
  }

  public void createEngine() {
    if (mEngineAddress == 0) {
      mEngineAddress = mJniWrapper.onNativeCreateEngine();
    }
  }

  public void initEngine(int width, int height) {
    // Runs on every surface change. createEngine keeps an existing handle, but each call replaces
    // the previous TrackLoop with a new one.
    createEngine();
    mJniWrapper.onNativeInitEngine(mEngineAddress, width, height);
    mIsEnd = false;
    ArLog.d(TAG, "initEngine: width = " + width + ", height = " + height + ",engine address = " + mEngineAddress);
    trackLoop = new TrackLoop(this, mJniWrapper);
    mediaControl.createTextureId();
  }

  public void setGlobalParam(int p3d, int pulsar, int w, int h) {
    // p3d and pulsar are not used, and the preview height is passed before the width.
    mJniWrapper.onNativeSetGlobalParam(mEngineAddress, mFrameHeight, mFrameWidth, w, h);
  }

  public Context getContext() {
    return mContent;
  }

  public void closeEngine() {
    ArLog.d(TAG, "closeEngine : " + mEngineAddress);
    // Set before the native close so that a concurrent onDrawFrame returns early instead of using
    // a handle that is being closed.
    mIsEnd = true;
    if (mEngineAddress != 0) {
      mJniWrapper.onNativeCloseEngine(mEngineAddress);
    }
    mEngineAddress = 0;

    mediaControl.destroyTextureId();

    mediaControl.pause();
    mediaAudioControl.pause();
    ArLog.d(TAG, "closeEngine ok");
  }

  public void destroyEngine() {
    Log.d(TAG, "destroyEngine");

    mediaControl.destroy();
    mediaAudioControl.destroy();
  }

  public void onTouch(int x, int y) {
    synchronized(this) {
      mTouchX = x;
      mTouchY = y;

      // trackLoop is created in initEngine, so a touch before the surface has been sized would
      // find it null.
      if(trackLoop.isCurrentShowObjsVideo()) {
        getArActivity().onClickMediaControlPad();
      }
    }
  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    Log.d(TAG, "jni onSurfaceCreated");
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    initEngine(width, height);
  }

  @Override
  public void onPreviewFrame(byte[] data, Camera camera) {
    // Reads stopCameraRendering without locking; while the flag is set, the engine is told it has
    // no camera data.
    if (!stopCameraRendering) {
      mJniWrapper.onCameraAddFrame(mEngineAddress, data);
    } else {
      mJniWrapper.Jni_SetHasCameraData(mEngineAddress, false);
    }

    if (mCamera != null) {
      mCamera.addCallbackBuffer(mBuffer);
    }
  }

  @Override
  public void onDrawFrame(GL10 gl) {

    if (mEngineAddress == 0) {
      return;
    }

    if (mIsEnd) {
      return;
    }

    // Map the on-screen scan area to frame rows; the scan window is 300 rows tall,
    // anchored at the bottom edge unless the area is flipped
    float window_top_px = arActivity.getScanAreaTop() * 1.0f /arActivity.getARServiceControl().getJniWrapper().GetPixelHeight() * arActivity.getARServiceControl().getJniWrapper().GetFrameHeight();
    float window_bottom_px = arActivity.getScanAreaBottom() * 1.0f /arActivity.getARServiceControl().getJniWrapper().GetPixelHeight() * arActivity.getARServiceControl().getJniWrapper().GetFrameHeight();
    boolean top_detect = true;
    float window_height_px = 300;
    if(window_top_px > window_bottom_px) {
      float tmp = window_top_px;
      window_top_px = window_bottom_px;
      window_bottom_px = tmp;
      top_detect = false;
    }

    // Example: a scan area from 400 to 1200 on a 1920-pixel-high screen with a 1080-row frame
    // gives rows 225 and 675. Not flipped, so the window becomes rows 375 to 675.
    if(top_detect) {
      window_top_px = window_bottom_px - window_height_px;
    } else {
      window_bottom_px = window_top_px + window_height_px;
    }

    ArLog.d(TAG, "onNativeRender " + mEngineAddress);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    // A pending touch is handled once, then cleared, under the lock that sets it.
    synchronized (this) {
      if (mTouchX >= 0) {
        ShowObjectAction action = mJniWrapper.onNativeOnTouch(mEngineAddress, mTouchX, mTouchY);
        trackLoop.updateTouchAction(action);
        mTouchX = -1;
        mTouchY = -1;
        mTouchY = -1;
      }
    }
    if(trackLoop.shouldScan) {
      mJniWrapper.onNativeCameraRender(mEngineAddress, (int)window_top_px, (int)window_bottom_px);
    } else {
      mJniWrapper.onNativeCameraRender(mEngineAddress, 0, 0);
    }

    synchronized(this) {
      // Checked again inside the lock because closeEngine can set it from another thread after the
      // check at the top.
      if(mIsEnd) {
        return;
      }
      TrackResult[] trackResults = mJniWrapper.Jni_AddFrame(mEngineAddress);
      // A true result means the target was lost, so preview upload stops until
      // resumeCameraRendering is called.
      if(trackLoop.updateTrackResult(trackResults)) {
        ArLog.d(TAG, "onDrawFrame: target missed");
        stopCameraRendering = true;
        mJniWrapper.Jni_SetHasCameraData(mEngineAddress, false);
      }

      trackLoop.doTrackResult(trackResults);
    }

    // Drawn last, after the camera image and the tracking update for this frame.
    mJniWrapper.onNativeDrawEngineRender(mEngineAddress);
  }

  public void stopGLRender() {
    mIsEnd = true;
  }

  public void resumeCameraRendering() {
    stopCameraRendering = false;
  }

  public boolean isStopCameraRendering() {
    return stopCameraRendering;
  }

  public void setRotationCamera(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
    // flipVertical and flipHorizontal are passed in swapped positions, so the vertical flag given
    // here becomes setRotation's horizontal flag.
    setRotation(rotation, flipVertical, flipHorizontal);
  }

  public void setRotation(final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
    ArLog.d(TAG, "setRotation rotation = " + rotation + ",flipHorizontal= " + flipHorizontal + ",flipVertical=" + flipVertical);
    mJniWrapper.onNativeSetRotate(mEngineAddress, rotation.asInt(), flipHorizontal, flipVertical);
  }

  /**
   * Runs each queued task in order while holding the queue's lock, so others that lock the queue
   * wait until it is empty.
   */
  private void runAll(Queue<Runnable> queue) {
    synchronized (queue) {
      while (!queue.isEmpty()) {
        queue.poll().run();
      }
    }

  }

  public ArActivity getArActivity() {
    return arActivity;
  }

  public long getEngineAddress() {
    return mEngineAddress;
  }

  public MediaControl getMediaControl() { return mediaControl; }

  public TrackLoop getTrackLoop() { return trackLoop; }

  public MediaAudioControl getMediaAudioControl() { return mediaAudioControl; }
}
