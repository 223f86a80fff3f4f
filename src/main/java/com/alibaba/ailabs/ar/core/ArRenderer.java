/*
 * Drives every OpenGL frame of the AR view: it pulls the latest camera and tracking data from the
 * `Session` singleton and hands recognition results to `TrackLoop` and the `ArStateMachine`. It
 * then pushes camera pixels and engine updates to `MagicAR` and `Game`, and reports events to
 * weakly held listener callbacks. Surface callbacks only set the session's engine-init flag, and
 * the next `onDrawFrame` performs the actual setup through `initDrawEngine` once the field of view
 * and camera size are known. Within a frame, 2D (NFT) results are handled first, AIR results only
 * when no 2D target is active, and the no-result report only when neither applies.
 */
package com.alibaba.ailabs.ar.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.Log;

import com.alibaba.ailabs.ar.activity.ArApplication;
import com.alibaba.ailabs.ar.media.MediaAudioControl;
import com.alibaba.ailabs.ar.media.MediaControl;
import com.alibaba.ailabs.ar.result.callback.OnFpsCallback;
import com.alibaba.ailabs.ar.result.callback.OnMediaCallback;
import com.alibaba.ailabs.ar.result.callback.OnRecognizeCallback;
import com.alibaba.ailabs.ar.result.callback.OnWebViewCallback;
import com.alibaba.ailabs.ar.result.track.TrackResult;
import com.alibaba.ailabs.ar.service.ARServiceControl;
import com.alibaba.ailabs.ar.utils.ArLog;
import com.alibaba.ailabs.ar.utils.FPSUtil;
import com.alibaba.aivex.Game;
import com.alibaba.aivex.MagicAR;
import com.taobao.tbarmagic.nativeWrapper.AIRObjectDetector;
import com.taobao.tbarmagic.nativeWrapper.DetectedObject;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL rendering thread
 * <p>
 * draw every frame
 */

public class ArRenderer implements GLSurfaceView.Renderer {

    private static final String TAG = ArRenderer.class.getSimpleName();
    /**
     * When true, `onDrawFrame` stops uploading camera pixels to `MagicAR`; it is changed only
     * through `setStopCameraRendering` so that the session preview stays in step.
     */
    private boolean stopCameraRendering = false;
    private Session session = null;
    /**
     * Assigned from outside; while null, the surface callbacks and per-frame update skip all
     * `Game` work and never set the engine-init flag.
     */
    public Game game = null;
    /**
     * Listeners are held weakly so the renderer does not keep them alive; every use checks both
     * the reference and `get()` for null.
     */
    private WeakReference<OnRecognizeCallback> onRecognizeCallback = null;
    private WeakReference<OnMediaCallback> onMediaCallback = null;
    private WeakReference<OnWebViewCallback> onWebViewCallback = null;
    private WeakReference<OnFpsCallback> onFpsCallbackWeakReference = null;

    /**
     * Keeps the most recent non-null frame, so recognition handling still has data on frames where
     * `session.update()` returns nothing; new data is copied into this object rather than
     * replacing it.
     */
    private Frame lastFrame = new Frame();
    private MediaControl mediaControl = new MediaControl();
    private MediaAudioControl mediaAudioControl = new MediaAudioControl();

    private TrackLoop trackLoop;

    public ArRenderer(String cachePath) {
        session = Session.getInstance();
        // `trackLoop` is created only here, and the AR/AIR handlers below call it without a null
        // check.
        trackLoop = new TrackLoop(this, cachePath);
    }

    public void startSerialize() {
        if (trackLoop != null) {
            trackLoop.clearContent();
        }
    }

    /**
     * callback when surface view is created
     *
     * @param gl
     * @param config
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new GL context needs the game reinitialised, and the view and camera parameters are
        // re-sent on the next frame through the init flag.
        ArLog.d(TAG, "jni onSurfaceCreated");
        if (game != null) {
            game.init();
            session.setEngineShouldBeInit(true);
        }
    }

    /**
     * callback when surface view changed
     * device rotate or resumed
     *
     * @param gl
     * @param width
     * @param height
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (game != null) {
            game.resize(width, height);
            // While content is shown full screen, a resize does not re-run `initDrawEngine`, so
            // its view and camera parameters are not reset over the displayed image.
            if (!isCurrentShowObjsMoveOnScreen()) {
                session.setEngineShouldBeInit(true);
            }
        }
    }

    public void initDrawEngine() {
        // Leaves the init flag set, so the setup is retried every frame until the session reports
        // a non-zero field of view, width and height.
        if (session.getFov() == 0 || session.getCameraWidth() == 0 || session.getCameraHeight() == 0) {
            return;
        }
        resetViewParam();
        setFov(session.getFov());
        MagicAR.cameraParams(session.getOrientation(), session.getCameraWidth(), session.getCameraHeight(), false);
        // The flag is cleared only after the parameters have been sent, so an early return above
        // keeps the retry going.
        session.setEngineShouldBeInit(false);
        Log.i(TAG, "initDrawEngine: " + session.getFov() + ", " + session.getCameraWidth() + ", " + session.getCameraHeight());

    }

    /**
     * the core draw method
     *
     * @param gl
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        // Engine setup must happen on the GL thread before any draw, which is why it is deferred
        // from the surface callbacks to here.
        if (session.isEngineShouldBeInit()) {
            initDrawEngine();
        }
        if (trackLoop != null) {
            trackLoop.updateTouchAction();
        }
        onUpdateMediaControlPad();

        // A null frame keeps `lastFrame`'s previous results for recognition handling, but it
        // suppresses the camera upload below.
        Frame currentFrame = session.update();
        if (currentFrame != null) {
            lastFrame.setFrameData(currentFrame);
        }
        if (trackLoop != null) {
            trackLoop.handleRescan();
        }

        // Priority order: an active 2D target short-circuits AIR handling, and the no-result
        // callback fires only when neither recognizer reports a target.
        if (!handleARRecognizeResult(lastFrame.trackResults)) {
            if (!handleAIRRecognizeResult(lastFrame.detectedObject)) {
                handleNoResultFound();
            }
        }

        // Pixels are uploaded only for fresh frames and only while the preview is not replaced by
        // full-screen content.
        if (!stopCameraRendering && currentFrame != null) {
            MagicAR.cameraData(lastFrame.cameraData, lastFrame.width, lastFrame.height);
        }

        if (game != null) {
            game.update();
            if (ArApplication.fpsEnable) {
                FPSUtil.getInstance().renderFpsProfile();
            }
        }

        updateFPS();
    }

    /**
     * update and handle AIR recognize result
     *
     * @param detectedObject
     * @return
     */
    private boolean handleAIRRecognizeResult(DetectedObject detectedObject) {
        // Returns true only while `TrackLoop` reports 3D tracking; the disappear and first-track
        // events are also reported on frames that return false.
        boolean isTarget = false;

        // On disappearance, QR recognition is re-enabled and `setRescan` also clears
        // `lastFrame.trackResults`.
        if (trackLoop.updateAIRResult(detectedObject)) { //AIR disappeared
            QuickResponseCode.getInstance().setStopRecognize(false);
            setRescan();

            if (onRecognizeCallback != null && onRecognizeCallback.get() != null) {
                onRecognizeCallback.get().onDisappearAIR();
            }
        }

        if (trackLoop.is3DFirstTrackingSuccess()) {
            // QR recognition is paused once an AIR object is first tracked, and it is resumed only
            // by the disappearance branch above.
            QuickResponseCode.getInstance().setStopRecognize(true);
            if (onRecognizeCallback != null && onRecognizeCallback.get() != null) {
                onRecognizeCallback.get().onFirstTrackAIR(detectedObject);
            }
        }

        if (trackLoop.is3DStateTracking()) {
            if (onRecognizeCallback != null && onRecognizeCallback.get() != null) {
                onRecognizeCallback.get().onTrackingAIR(detectedObject);
            }
            isTarget = true;
        }
        return isTarget;
    }

    /**
     * The state machine is reset first, and the downloaded image is shown full screen in place of
     * the camera preview; a file that does not decode leaves the object without an image.
     */
    public void handleBookContentDownloadComplete(String targetName, String path) {
        ArStateMachine.getInstance().reset();
        //download book content complete, then show the downloaded image on screen
        setStopCameraRendering(true);
        // The image is drawn in place of the camera, so the watermark is hidden, camera rendering
        // is stopped and the service is told it has no camera data.
        MagicAR.showWaterMask(false);
        MagicAR.createObject(targetName, 2, 0f, 0f, 100.0f, 100.0f, "");
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            MagicAR.updateImage(targetName, bitmap, bitmap.getWidth(), bitmap.getHeight());
        }
        MagicAR.lostFocus(0);
        ARServiceControl.getInstance().setHasCameraData(false);
        if (trackLoop != null) {
            // Marks content as shown on screen, which also stops `onSurfaceChanged` from
            // re-initialising the engine.
            trackLoop.setCurrentShowObjsMoveOnScreen(true);
        }
    }

    /**
     * update and handle AR recognize result
     *
     * @param trackResults
     * @return
     */
    private boolean handleARRecognizeResult(TrackResult[] trackResults) {
        // A true result means the tracked target was lost. An always-shown, non-model target whose
        // state machine sits in "update" moves on screen; otherwise the matching miss event fires
        // and the machine is forced back to init.
        if (trackLoop.updateTrackResult(trackResults)) { //flag of state changed
            if (!isCurrentShowObjsModel() && isCurrentTargetAlwaysShow() && ArStateMachine.getInstance().isCurrentStateReadyToMoveOnScreen()) {
                ArStateMachine.getInstance().dispatch(ArStateMachine.EVENT_MOVE_ON_SCREEN);
            } else {
                ArStateMachine.getInstance().sendMissEvent();
                // `reset` runs after `sendMissEvent`, so the machine ends in init even from a
                // state that has no miss transition.
                ArStateMachine.getInstance().reset();
            }
            QuickResponseCode.getInstance().setStopRecognize(false);
            if (trackLoop.isCurrentTargetAlwaysShow() && !trackLoop.isCurrentShowObjsModel()) { //NFT tracking disappeared, keep showing the target without camera preview
                MagicAR.showWaterMask(false);
                setStopCameraRendering(true);
                ARServiceControl.getInstance().setHasCameraData(false);
                trackLoop.lostFocus(0);
            } else {
                trackLoop.handleModelMoveOnScreenAction();
            }

            if (onRecognizeCallback != null && onRecognizeCallback.get() != null) {
                onRecognizeCallback.get().onDisappearNFT();
            }
        }

        // On the first 2D match, the state machine advances from init, QR recognition pauses and
        // the native AIR detector is reset; `trackResults[0]` must exist here.
        if (trackLoop.is2DFirstTrackingSuccess()) { //match success
            ArStateMachine.getInstance().dispatch(ArStateMachine.EVENT_DETECT_SUCCESS);
            QuickResponseCode.getInstance().setStopRecognize(true);
            AIRObjectDetector.nativeAIRReset();
            if (onRecognizeCallback != null && onRecognizeCallback.get() != null) {
                onRecognizeCallback.get().onFirstTrackNFT(trackResults[0]);
            }
        }

        // Scale tips are reported every frame, even when there are no results.
        handleTipsForNearOrFar(trackResults);
        // The return value decides whether AIR handling runs in `onDrawFrame`.
        return trackLoop.doARTrackResult();
    }

    /**
     * Called on every frame with no active target: it reports 1 when `TrackLoop` flags no result,
     * otherwise 0.
     */
    private void handleNoResultFound() {
        int noResultFlag = 0;
        if (trackLoop.isNoResultFound()) {
            noResultFlag = 1;
        }
        if (onRecognizeCallback != null && onRecognizeCallback.get() != null) {
            onRecognizeCallback.get().onRecognizeNoResult(noResultFlag);
        }
    }

    //make tips for near and far
    private void handleTipsForNearOrFar(TrackResult[] trackResults) {
        // Only the first result's scale is read. For example, a scale of 2.5 gives 2 (too near),
        // 0.5 gives 1 (too far), and 1.0 or a null array gives 0.
        int scaleLabel = 0;
        if (trackResults != null) {
            if (trackResults[0].track_scale > 2.0f) {
                //too near
                scaleLabel = 2;
            } else if (trackResults[0].track_scale < 0.6f) {
                //too far
                scaleLabel = 1;
            } else {
                scaleLabel = 0;
            }
        }
        if (onRecognizeCallback != null && onRecognizeCallback.get() != null) {
            onRecognizeCallback.get().onRecognizeNearFarTips(scaleLabel);
        }
    }

    /**
     * set show or stop the video stream
     *
     * @param stopCameraRendering
     */
    public void setStopCameraRendering(boolean stopCameraRendering) {
        // The field and the session preview are always switched together; `onDrawFrame` reads the
        // field.
        this.stopCameraRendering = stopCameraRendering;
        session.stopPreview(stopCameraRendering);
    }

    public boolean isStopCameraRendering() {
        return stopCameraRendering;
    }

    public boolean isStateTracking() {
        // True while either 3D (AIR) or 2D (NFT) tracking is active; with no `trackLoop`, it is
        // false.
        return trackLoop != null && (trackLoop.is3DStateTracking() || trackLoop.is2DStateTracking());
    }

    public boolean isCurrentShowObjsVideo() {
        return trackLoop != null ? trackLoop.isCurrentShowObjsVideo() : false;
    }

    public boolean isCurrentShowObjsMoveOnScreen() {
        return trackLoop != null ? trackLoop.isCurrentShowObjsMoveOnScreen() : false;
    }

    public boolean isCurrentShowObjsModel() {
        return trackLoop != null ? trackLoop.isCurrentShowObjsModel() : false;
    }

    public boolean isCurrentTargetAlwaysShow() {
        return trackLoop != null ? trackLoop.isCurrentTargetAlwaysShow() : false;
    }


    public MediaControl getMediaControl() {
        return mediaControl;
    }

    public TrackLoop getTrackLoop() {
        return trackLoop;
    }

    public MediaAudioControl getMediaAudioControl() {
        return mediaAudioControl;
    }

    public void setDisplayModeFor2D(int displayMode) {
        if (trackLoop != null) {
            trackLoop.setDisplayModeFor2D(displayMode);
        }
    }

    public void pauseMediaPlay() {
        // The null checks cover calls made after `destroyMediaPlay` has cleared the controls.
        if (mediaControl != null)
            mediaControl.pause();
        if (mediaAudioControl != null)
            mediaAudioControl.pause();
    }

    public void setMediaPlayEnterBackground(boolean isEnterBackground) {
        if (mediaControl != null)
            mediaControl.setEnterBackground(isEnterBackground);
        if (mediaAudioControl != null)
            mediaAudioControl.setEnterBackground(isEnterBackground);
    }


    public void resumeMediaPlay() {

        // Only a paused player is resumed, and its background flag is cleared so it is no longer
        // treated as backgrounded.
        if (mediaControl.isPause()) {
            mediaControl.resume();
            mediaControl.setEnterBackground(false);
        }

        if (mediaAudioControl.isPause()) {
            mediaAudioControl.resume();
            mediaAudioControl.setEnterBackground(false);
        }
    }

    public void stopMediaPlay() {
        if (mediaControl != null)
            mediaControl.stop();
        if (mediaAudioControl != null)
            mediaAudioControl.stop();
    }

    public void destroyMediaPlay() {
        if (mediaControl != null) {
            mediaControl.destroy();
            // The fields are nulled after `destroy`, so the null-guarded pause, stop and
            // background calls become no-ops.
            mediaControl = null;
        }
        if (mediaAudioControl != null) {
            mediaAudioControl.destroy();
            mediaAudioControl = null;
        }
    }

    public void resetViewParam() {
        // The eye sits at the origin looking down negative z toward a point 1000 units away, with
        // negative x as the up vector.
        float[] eye = {0, 0, 0};
        float[] center = {0, 0, -1000};
        float[] up = {-1, 0, 0};
        Log.i(TAG, "resetViewParam: reset called");
        MagicAR.viewParams(eye, center, up);
    }

    public void setFov(float fov) {
        float near = 1.0f;
        float far = 10000.0f;
        // A zero field of view is ignored, so the previous projection stays; the clip range is
        // fixed at 1 to 10000.
        if (fov != 0) {
            MagicAR.setProjection(fov, near, far);
        }
    }

    /**
     * setting callback functions
     *
     * @param callback
     * @return
     */
    public boolean setOnRecognizeCallback(OnRecognizeCallback callback) {
        // Only the first call registers. Later calls return false and keep the earlier reference,
        // even if its listener has already been collected.
        if (onRecognizeCallback == null) {
            onRecognizeCallback = new WeakReference<>(callback);
            return true;
        }
        return false;
    }

    public boolean setOnMediaCallback(OnMediaCallback callback) {
        if (onMediaCallback == null) {
            onMediaCallback = new WeakReference<>(callback);
            return true;
        }
        return false;
    }

    public boolean setOnWebViewCallback(OnWebViewCallback callback) {
        if (onWebViewCallback == null) {
            onWebViewCallback = new WeakReference<>(callback);
            return true;
        }
        return false;
    }

    public void setOnFPSCallback(OnFpsCallback fpsCallback) {
        // Unlike the other setters, this one replaces any earlier FPS listener on every call.
        onFpsCallbackWeakReference = new WeakReference<>(fpsCallback);
    }


    /**
     * load target web view
     *
     * @param title
     * @param url
     */
    public void loadWebView(String title, String url) {
        // Has no effect when no web-view listener is registered or the listener has been
        // collected.
        if (onWebViewCallback != null && onWebViewCallback.get() != null) {
            onWebViewCallback.get().onWebViewLoad(title, url);
        }
    }

    /**
     * clear every changes from user action during tracking
     */
    public void setRescan() {
        if (trackLoop != null) {
            trackLoop.setRescan();
        }
        // Clearing the cached results stops stale 2D results from being handled again on frames
        // where the session returns no new frame.
        lastFrame.trackResults = null;
    }

    /**
     * set current handler needed for the updating from model to AR
     *
     * @param handler
     */
    public void initTrackHandler(Handler handler) {
        if (trackLoop != null) {
            // The same handler is shared by `trackLoop` and the video control; each is skipped
            // when null.
            trackLoop.initHandler(handler);
        }
        if (mediaControl != null) {
            mediaControl.initStatusHandler(handler);
        }
    }

    private void onUpdateMediaControlPad() {
        // Runs at the start of every frame, before new frame data is read.
        if (onMediaCallback != null && onMediaCallback.get() != null) {
            onMediaCallback.get().onUpdateMediaControlPad();
        }
    }

    /**
     * report real time FPS to the FPS callback
     */
    private void updateFPS() {

        // Reports nothing unless FPS profiling is enabled and the listener is still alive; the
        // three rates are then sent back to back.
        if (!ArApplication.fpsEnable || onFpsCallbackWeakReference == null
                || onFpsCallbackWeakReference.get() == null) {
            return;
        }

        onFpsCallbackWeakReference.get().onCameraFPS(FPSUtil.getInstance().getCameraFPS());
        onFpsCallbackWeakReference.get().onCameraWithAlgorithmFPS(FPSUtil.getInstance().getCameraWithAlgorithmFPS());
        onFpsCallbackWeakReference.get().onRenderFPS(FPSUtil.getInstance().getRenderFPS());
    }

}
