/*
 * Turns per-frame tracking results into AR content on screen and into a small state machine of
 * download, parse and update steps. Callers feed 2D track results through updateTrackResult and 3D
 * detections through updateAIRResult, which move two IDLE/TRACKING/MISSED states and set one-shot
 * first-success and first-miss flags. doARTrackResult then dispatches events to the shared
 * ArStateMachine, which calls back into the ARTrackLoopAction instances registered in the
 * constructor. Those actions fetch target config, rebuild the Scene and refresh video, audio,
 * image and model nodes, while downloads and audio completions report back through weakly held
 * listeners. A pending rescan set by setRescan is only applied when handleRescan is called later.
 */
package com.alibaba.ailabs.ar.core;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Message;

import com.alibaba.ailabs.ar.download.DownloaderManager;
import com.alibaba.ailabs.ar.media.MediaAudioControl;
import com.alibaba.ailabs.ar.mtop.MtopCommonHelper;
import com.alibaba.ailabs.ar.result.track.TrackContentManager;
import com.alibaba.ailabs.ar.result.track.TrackResult;
import com.alibaba.ailabs.ar.scene.Scene;
import com.alibaba.ailabs.ar.scene.ShowObject;
import com.alibaba.dt.ar.core.dt.ar.core.android.ShowObjectAction;
import com.alibaba.ailabs.ar.service.ARServiceControl;
import com.alibaba.ailabs.ar.target.TargetManager;
import com.alibaba.ailabs.ar.target.TargetObject;
import com.alibaba.ailabs.ar.utils.AliFireeyeBookContent;
import com.alibaba.ailabs.ar.utils.ArLog;
import com.alibaba.ailabs.ar.utils.FiniteStateMachine;
import com.alibaba.ailabs.ar.utils.MessageCode;
import com.alibaba.aivex.MagicAR;
import com.taobao.tbarmagic.nativeWrapper.DetectedObject;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

/**
 * AR track loop: drives the tracking state, scene switching, content loading
 * and audio playback of the tracked targets.
 */

public class TrackLoop {

    private final static String TAG = TrackLoop.class.getSimpleName();
    public final static int TRACK_TYPE_AR = 1;
    public final static int TRACK_TYPE_3D = 2;

    /**
     * Set once by initHandler; toast and book messages are silently dropped until then or after
     * the handler is collected.
     */
    private WeakReference<Handler> handlerWeakReference = null;
    private WeakReference<ArRenderer> rendererWeakReference = null;

    private enum TrackState {IDLE, TRACKING, MISSED}

    /**
     * Pending-rescan flag raised by setRescan and consumed, then cleared, by handleRescan.
     */
    private boolean mReScan = false;
    /**
     * Latest array handed to updateTrackResult, kept even when empty; only its first entry ever
     * becomes mCurrentTrackResult.
     */
    private TrackResult[] mCurrentTrackResults = null;
    private TrackResult mCurrentTrackResult = null;
    /**
     * Recomputed from scratch on each updateContent pass that finds show objects, so they describe
     * the last refreshed content only.
     */
    private boolean isCurrentShowObjsVideo = false;
    private boolean isCurrentShowObjsModel = false;

    /**
     * Filled once in the constructor as a look-at view with the eye at the origin, looking down
     * negative z, with up along negative x.
     */
    private float[] mAdjustViewMatrix = new float[16];

    private TargetManager targetManager;
    private Scene scene;
    private String mCurrentTargetName = "";
    /**
     * Values from the previous updateContent call; a mismatch with the current target name or
     * scene ID is what triggers a content reload.
     */
    private String mLastTargetName = "";
    private String mLastSceneID = "";

    /**
     * Refreshed whenever updateContent finds show objects; isNoResultFound measures elapsed time
     * from here.
     */
    private long lastTargetTime = System.currentTimeMillis();
    /**
     * File name taken from the URL of the audio node being shown; a finished audio download only
     * plays when its name still equals this value, so downloads outliving a target change or
     * rescan are ignored.
     */
    private String mCurrentAudioUrl = "";

    /**
     * One-shot flags: the success flags are true only on the update that leaves IDLE, the failure
     * flags only on the update that enters MISSED.
     */
    private boolean is2DFirstTrackSuccess = false;
    private boolean is2DFirstTrackFailed = false;
    private boolean is3DFirstTrackSuccess = false;
    private boolean is3DFirstTrackFailed = false;

    /**
     * When true, content is shown detached from the target pose: updateModel gets false for its
     * last argument, the pose update is skipped and updateLostFocus is used instead.
     */
    private boolean isMoveOnScreen = false;

    private TrackState m2DTrackState;
    private TrackState m3DTrackState;

    private TrackContentManager contentManager;

    private AudioDownloadListener    audioListener;
    private BookDownloaderListener   bookDownloaderListener;
    private BookPageCompletionListener bookPageReadingCompletionListener;

    /**
     * Holds the TrackLoop weakly so a download still in flight does not keep it reachable;
     * completion is forwarded only while it is alive, other callbacks do nothing.
     */
    private static class AudioDownloadListener implements DownloaderManager.DownloadListener {

        public AudioDownloadListener(TrackLoop trackLoop) {
            trackLoopWeakReference = new WeakReference<>(trackLoop);
        }

        private WeakReference<TrackLoop> trackLoopWeakReference;

        @Override
        public void onStart() {
        }

        @Override
        public void onProgress(long finished, long total) {

        }

        @Override
        public void onCompleted(boolean fromCache, long elapsed, String bizId, String path) {
            if(trackLoopWeakReference != null && trackLoopWeakReference.get() != null) {
                trackLoopWeakReference.get().completeAudioDownloadListener(path);
            } else {
                ArLog.i(TAG, "onCompleted: AudioDownloadListener error");
            }
        }

        @Override
        public void onPaused(boolean isNetworkLimit) {
        }

        @Override
        public void onCanceled() {
        }

        @Override
        public void onError(int errorCode, String message) {
        }

    }

    /**
     * The file name of the finished path is compared with the name recorded in updateContent; on a
     * match the downloaded file is set on the audio control without a completion listener.
     */
    private void completeAudioDownloadListener(String path) {
        String bizId = DownloaderManager.getInstance().getLastNameFromUrl(path);
        ArLog.d(TAG, "completeAudioDownloadListener: " + bizId + ", " +  mCurrentAudioUrl);
        if(mCurrentAudioUrl.equals(bizId)) {
            if(rendererWeakReference != null && rendererWeakReference.get() != null) {
                rendererWeakReference.get().getMediaAudioControl().setAudio(path, false, null);
            }
        }
    }

    /**
     * Chains book pages: each time a page's audio finishes, the next page is requested and
     * started.
     */
    private static class BookPageCompletionListener implements MediaAudioControl.CompletionListener {

        public BookPageCompletionListener(TrackLoop trackLoop){
            this.trackLoopWeakReference = new WeakReference<>(trackLoop);
        }

        @Override
        public void onCompletion() {
            if(trackLoopWeakReference != null && trackLoopWeakReference.get() != null) {
                trackLoopWeakReference.get().handleBookPageReadingCompleted();
            }
        }

        private WeakReference<TrackLoop> trackLoopWeakReference;
    }

    /**
     * Stops the chain when switchNext returns null, so playback ends after the last page.
     */
    private void handleBookPageReadingCompleted() {
        String audio = AliFireeyeBookContent.getInstance().switchNext();
        if(audio != null && rendererWeakReference != null && rendererWeakReference.get() != null) {
            rendererWeakReference.get().getMediaAudioControl().switchTo(audio);
        }
    }


    /**
     * Same weak-reference pattern as AudioDownloadListener, but forwards the bizId as well as the
     * path so book downloads can be matched to the current target.
     */
    private static class BookDownloaderListener implements DownloaderManager.DownloadListener {

        public BookDownloaderListener(TrackLoop trackLoop) {
            trackLoopWeakReference = new WeakReference<>(trackLoop);
        }

        private WeakReference<TrackLoop> trackLoopWeakReference;

        @Override
        public void onStart() {
        }

        @Override
        public void onProgress(long finished, long total) {

        }

        @Override
        public void onCompleted(boolean fromCache, long elapsed, String bizId, String path) {
            if(trackLoopWeakReference != null && trackLoopWeakReference.get() != null) {
                trackLoopWeakReference.get().completeBookDownloaderListener(bizId, path);
            } else {
                ArLog.i(TAG, "onCompleted: AudioDownloadListener error");
            }
        }

        @Override
        public void onPaused(boolean isNetworkLimit) {
        }

        @Override
        public void onCanceled() {
        }

        @Override
        public void onError(int errorCode, String message) {
        }

    }

    private void completeBookDownloaderListener(String bizId, String path) {
        // The cover download is started in doParseConfigAction with the current target name as its
        // first argument; a completion whose bizId no longer matches that name, ignoring case, is
        // ignored.
        if(bizId.equalsIgnoreCase(mCurrentTargetName)) {
            if(handlerWeakReference != null && handlerWeakReference.get() != null) {
                Message message = Message.obtain(handlerWeakReference.get(), MessageCode.BOOK_DOWNLOAD_COMPLETED);
                // Packed as one semicolon-joined string of bizId, path and book name, which the
                // receiving handler has to split in that order.
                message.obj = bizId + ";" + path +";" + AliFireeyeBookContent.getInstance().getBookName();
                handlerWeakReference.get().sendMessage(message);
            }

            if(rendererWeakReference != null && rendererWeakReference.get() != null) {
                String audio = AliFireeyeBookContent.getInstance().getCurrentAudio();
                // Passing the page completion listener here starts the page-by-page chain handled
                // by handleBookPageReadingCompleted.
                rendererWeakReference.get().getMediaAudioControl().setAudio(audio, false, bookPageReadingCompletionListener);
            }

        }
    }

    /**
     * Both track states start IDLE, so the first detection counts as a first success.
     */
    public TrackLoop(ArRenderer renderer, String targetCache) {

        this.targetManager = new TargetManager();
        this.scene = new Scene();
        this.rendererWeakReference = new WeakReference<>(renderer);
        m2DTrackState = TrackState.IDLE;
        m3DTrackState = TrackState.IDLE;

        contentManager = new TrackContentManager(targetCache);

        Matrix.setLookAtM(mAdjustViewMatrix, 0, 0, 0, 0, 0.0f, 0f, -1.0f, -1.0f, 0.0f, 0.0f);

        // The listeners and actions are built only after every field they read is assigned, with
        // the state machine registration last.
        audioListener = new AudioDownloadListener(this);
        bookDownloaderListener = new BookDownloaderListener(this);
        bookPageReadingCompletionListener = new BookPageCompletionListener(this);
        initArStateMachine();
    }

    /**
     * Holds only for the single update that moved TRACKING to MISSED, since MISSED drops to IDLE
     * on the next update.
     */
    public boolean isStateMissedAfterTracking(TrackState state) {
        return state == TrackState.MISSED;
    }

    public void update2DTrackState(boolean tracked) {
        // MISSED lasts exactly one update and then falls to IDLE whatever tracked is, so a miss is
        // reported for a single call. A detection on the call right after a miss still lands in
        // IDLE and only reaches TRACKING on the next true update.
        switch (m2DTrackState) {
            case IDLE:
                m2DTrackState = tracked?TrackState.TRACKING:TrackState.IDLE;
                break;
            case TRACKING:
                m2DTrackState = tracked?TrackState.TRACKING:TrackState.MISSED;
                break;
            case MISSED:
                m2DTrackState = TrackState.IDLE;
                break;
        }
    }


    /**
     * Same transitions as update2DTrackState, kept on a separate state so 2D tracking and 3D
     * detection never affect each other.
     */
    public void update3DTrackState(boolean tracked) {
        switch (m3DTrackState) {
            case IDLE:
                m3DTrackState = tracked?TrackState.TRACKING:TrackState.IDLE;
                break;
            case TRACKING:
                m3DTrackState = tracked?TrackState.TRACKING:TrackState.MISSED;
                break;
            case MISSED:
                m3DTrackState = TrackState.IDLE;
                break;
        }
    }

    // handles the touch action picked up by the scene: 11 switches the scene, a url action opens a
    // web link
    public void updateTouchAction() {

        ShowObjectAction action = scene.getTouchAction();
        if(action != null && rendererWeakReference != null && rendererWeakReference.get() != null) {
            switch (action.type) {
                case 11:
                    // A scene switch stops both video and audio and drops focus with type 0 before
                    // the new scene's content is loaded by later updates.
                    targetManager.switchScene(action.to);
                    showSwitchSceneToast();
                    rendererWeakReference.get().getMediaControl().stop();
                    rendererWeakReference.get().getMediaAudioControl().stop();
                    scene.lostFocus(0);
                    break;
                case ShowObjectAction.SHOW_OBJECT_ACTION_TYPE_URL:
                    if (null != action.to && action.to.length() > 1) {
                        String title = "详情";
                        String url = action.to;
                        if (url.indexOf("http") == -1) {
                            url = "http://" + action.to;
                        }
                        rendererWeakReference.get().loadWebView(title, url );
                    }
                    break;
            }
        }

    }

    /**
     * Runs from doUpdateAction on each update; reloading show objects only when the target or
     * scene changed avoids re-fetching content for every frame.
     */
    void updateContent(){

        boolean isPlayingDiffItem = false;
        String currentSceneID = targetManager.getCurrentSceneID();

        //update resource of currentSceneID
        if (!mCurrentTargetName.equals(mLastTargetName) || !currentSceneID.equals(mLastSceneID)) {
            isPlayingDiffItem = true;
        }

        // Stored before the loop, so the next call with the same target and scene skips the reload
        // even if this pass finds nothing to show.
        mLastTargetName = mCurrentTargetName;
        mLastSceneID = currentSceneID;

        Map<String, ShowObject> showObjectMap = targetManager.getCurrentShowObjects();
        if(isPlayingDiffItem) {
            contentManager.updateShowObjects(mCurrentTargetName, showObjectMap);
        }
        // With no show objects or no renderer, lastTargetTime is not refreshed and the flags keep
        // their old values, but the move-on-screen state below is still reported.
        if(showObjectMap != null
                && rendererWeakReference != null && rendererWeakReference.get() != null) {
            lastTargetTime = System.currentTimeMillis();
            isCurrentShowObjsVideo = false;
            isCurrentShowObjsModel = false;
            for (ShowObject showObject : showObjectMap.values()) {
                switch(showObject.type) {
                    // video node
                    case ShowObject.TYPE_OBJECT_VIDEO:
                        isCurrentShowObjsVideo = true;
                        // Asks for a 100 by 100 external OES texture; a result of 0 means no
                        // texture was produced, so visibility and media setup are skipped on this
                        // pass.
                        int textureId = scene.updateVideoNodeTexture(showObject.getShowObjectID(), 100, 100, GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
                        if( textureId != 0 ) {
                            MagicAR.setObjectVisible(showObject.getShowObjectID(), true);
                            cancelSwitchSceneToast();

                            rendererWeakReference.get().getMediaControl().setShowObjectTexture(showObject.getShowObjectID(), textureId);
                            rendererWeakReference.get().getMediaControl().setVideo(showObject.sourceUrl, 1);
                            rendererWeakReference.get().getMediaControl().setVideoName("教学");
                        }
                        // Called on every pass, texture or not, so video frames keep being pulled
                        // while the node is shown.
                        rendererWeakReference.get().getMediaControl().updateTextureImage();
                        break;
                    // audio node
                    case ShowObject.TYPE_OBJECT_AUDIO:
                        // A download is started only when the node update returns nonzero, and the
                        // expected file name is stored first so the completion callback can match
                        // it.
                        if(scene.updateAudioNodeTexture(showObject.getShowObjectID()) != 0) {
                            mCurrentAudioUrl =  DownloaderManager.getInstance().getLastNameFromUrl(showObject.sourceUrl);
                            DownloaderManager.getInstance().startDownload(showObject.sourceUrl, audioListener);
                        }
                        break;
                    // nodes drawn from a bitmap
                    case ShowObject.TYPE_OBJECT_IMAGE:
                    case ShowObject.TYPE_OBJECT_TEXT:
                    case ShowObject.TYPE_OBJECT_BUTTON:
                        // A null bitmap means the content manager has nothing for this node yet;
                        // it is tried again on the next pass.
                        Bitmap bitmap = contentManager.getBitmap(showObject.getShowObjectID());
                        if(bitmap != null) {
                            if(scene.updateImageNodeTexture(showObject.getShowObjectID(), bitmap)) {
                                cancelSwitchSceneToast();
                            }
                        }
                        break;
                    // model node
                    case ShowObject.TYPE_OBJECT_3D:
                        isCurrentShowObjsModel = true;
                        String path = contentManager.getModelPath(showObject.getShowObjectID());
                        if (path != null && !"".equals(path)) {
                            // Return value 1 leads to no toast, 0 cancels the scene-switch toast,
                            // and any other value shows the load-failure toast.
                            int ret = scene.updateModel(showObject, path, !isMoveOnScreen);
                            if( ret != 1) {
                                if(ret == 0) {
                                    cancelSwitchSceneToast();
                                } else {
                                    showModelLoadingFailedToast();
                                }
                            }
                        }
                        break;
                }
            }
        }
        // Sent on every call, including those that found no show objects.
        ARServiceControl.getInstance().notifyARServiceMoveOnScreen(isMoveOnScreen);

    }

    /**
     * Video nodes always stay visible; every other node is visible only when type is 0, for
     * example type 1 hides images and models but keeps video.
     */
    public void setDisplayModeFor2D(int type) {

        Map<String, ShowObject> showObjectMap = targetManager.getCurrentShowObjects();

        if(showObjectMap != null) {
            for (ShowObject showObject : showObjectMap.values()) {
                if(showObject.type == ShowObject.TYPE_OBJECT_VIDEO) {
                    MagicAR.setObjectVisible(showObject.getShowObjectID(), true);
                } else {
                    MagicAR.setObjectVisible(showObject.getShowObjectID(), (type == 0));
                }
            }
            scene.lostFocus(type);
        }
    }

    /**
     * Only stops playback and flags the rescan; the reset itself happens on a later handleRescan
     * call.
     */
    public void handleModelMoveOnScreenAction() {

        if(rendererWeakReference != null && rendererWeakReference.get() != null) {
            rendererWeakReference.get().getMediaControl().stop();
            rendererWeakReference.get().getMediaAudioControl().stop();
        }
        setRescan();
    }

    public void lostFocus(int type) {
        if(scene != null) {
            scene.lostFocus(type);
        }
    }

    /**
     * update current track result: name + pose
     */
    public boolean updateTrackResult(TrackResult[] trackResults) {
        // A null array and an empty array both count as not tracked, but an empty array still
        // replaces mCurrentTrackResults while the previous result and target name are kept.
        if (trackResults != null ) {
            mCurrentTrackResults = trackResults;
            if(mCurrentTrackResults.length > 0) {
                mCurrentTrackResult = mCurrentTrackResults[0];
                ArLog.d(TAG, "updateTrackResult :" + mCurrentTrackResult.targetName);
                mCurrentTargetName = mCurrentTrackResult.targetName;
            }

            //tracking first after miss
            is2DFirstTrackSuccess = trackResults.length > 0 && (m2DTrackState == TrackState.IDLE);

            if (trackResults.length > 0) {
                update2DTrackState(true);
            } else {
                update2DTrackState(false);
            }

        } else {
            is2DFirstTrackSuccess = false;
            update2DTrackState(false);
        }

        //track miss after tracking...
        is2DFirstTrackFailed = isStateMissedAfterTracking(m2DTrackState);
        if(is2DFirstTrackFailed) {
            // On a miss, content of a target configured as always-show switches to the
            // move-on-screen mode instead of disappearing.
            isMoveOnScreen = isCurrentTargetAlwaysShow();
        }
        return is2DFirstTrackFailed;
    }

    /**
     * Only the presence of a detection matters; its contents are not read here.
     */
    public boolean updateAIRResult(DetectedObject detectedObject) {

        if (detectedObject != null ) {

            //tracking first after miss
            is3DFirstTrackSuccess = (m3DTrackState == TrackState.IDLE);
            update3DTrackState(true);

        } else {
            is3DFirstTrackSuccess = false;
            update3DTrackState(false);
        }

        //track miss after tracking...
        is3DFirstTrackFailed = isStateMissedAfterTracking(m3DTrackState);

        return is3DFirstTrackFailed;
    }

    public boolean is2DFirstTrackingSuccess() {

        return is2DFirstTrackSuccess;
    }

    public boolean is2DStateTracking() {
        return (m2DTrackState == TrackState.TRACKING);
    }

    public boolean is3DFirstTrackingSuccess() {

        return is3DFirstTrackSuccess;
    }

    public boolean is3DStateTracking() {
        return (m3DTrackState == TrackState.TRACKING);
    }

    /**
     * handle rescan scene
     *
     * @return true if a pending rescan was handled
     */
    public boolean handleRescan() {

        boolean ret = false;
        // Clears all target, scene and audio state so the next detection starts as a first success
        // and reloads its content from scratch.
        if(mReScan) {
            // handle re-scan action after miss event
            isMoveOnScreen = false;
            mCurrentTrackResults = null;
            mCurrentTrackResult = null;
            m2DTrackState = TrackState.IDLE;
            m3DTrackState = TrackState.IDLE;
            mCurrentAudioUrl = "";
            mCurrentTargetName = "";
            mLastSceneID = "";
            mLastTargetName = "";
            scene.clearNodes();
            targetManager.clear();
            contentManager.handleRescan();
            // Engine reset and camera rendering are skipped when the renderer is gone, but the
            // flag is still cleared below, so that reset is not retried.
            if(rendererWeakReference != null && rendererWeakReference.get() != null) {
                rendererWeakReference.get().setStopCameraRendering(false);
                MagicAR.resetScene();
                rendererWeakReference.get().initDrawEngine();
            }
            mReScan = false;
            ret = true;
        }

        return ret;
    }

    /**
     * Returns true when it dispatched anything: a current track result or move-on-screen mode.
     */
    public boolean doARTrackResult() {

        boolean handled = false;
        if (mCurrentTrackResult != null) {
            handled = true;
            FiniteStateMachine.State currentState = ArStateMachine.getInstance().getCurrentState();
            // When config download has finished, "parse" is dispatched before "update_self" so the
            // config is parsed before the update runs.
            if (currentState != null
                    && "download_config_finish".equalsIgnoreCase(currentState.key)) {
                ArStateMachine.getInstance().dispatch("parse");
            }
            ArStateMachine.getInstance().dispatch("update_self");
        }

        // Dispatched even without a track result, so detached content keeps updating after the
        // target is lost.
        if (isMoveOnScreen) {
            handled = true;
            ArStateMachine.getInstance().dispatch("update_move_on_screen");
        }

        return  handled;
    }

    /**
     * Times are in milliseconds from lastTargetTime. At 13000 it returns true and keeps the timer;
     * at 17000 it returns true and restarts the timer, so the next call returns false until 12000
     * more have passed.
     */
    public boolean isNoResultFound() {
         boolean needShowSwitchToast = false;
        if(System.currentTimeMillis() - lastTargetTime > 12000) {
            if(System.currentTimeMillis() - lastTargetTime > 16000) {
                lastTargetTime = System.currentTimeMillis();
            }
            needShowSwitchToast = true;
        }

        return needShowSwitchToast;
    }

    public void setCurrentShowObjsMoveOnScreen(boolean moveOnScreen) {
        isMoveOnScreen = moveOnScreen;
    }

    public boolean isCurrentShowObjsMoveOnScreen() {
        return isMoveOnScreen;
    }

    public boolean isCurrentShowObjsVideo() {
        return isCurrentShowObjsVideo;
    }

    public boolean isCurrentShowObjsModel() {
        return isCurrentShowObjsModel;
    }

    public boolean isCurrentTargetAlwaysShow() {
        // False when there is no target manager.
        return (targetManager != null)?targetManager.isCurrentTargetAlwaysShow():false;
    }

    public void setRescan() {
        mReScan = true;
    }

    /**
     * clears the tracked content
     */
    public void clearContent(){
        contentManager.clear();
    }

    public void showSwitchSceneToast(){
        if(handlerWeakReference != null && handlerWeakReference.get() != null) {
            Message message = Message.obtain(handlerWeakReference.get(), MessageCode.SWITCH_SCENE);
            handlerWeakReference.get().sendMessage(message);
        }
    }

    public void cancelSwitchSceneToast(){
        if(handlerWeakReference != null && handlerWeakReference.get() != null) {
            Message message = Message.obtain(handlerWeakReference.get(), MessageCode.CANCEL_SWITCH_SCENE);
            handlerWeakReference.get().sendMessage(message);
        }

    }

    private void showModelLoadingFailedToast() {
        if(handlerWeakReference != null && handlerWeakReference.get() != null) {
            Message message = Message.obtain(handlerWeakReference.get(), MessageCode.MODEL_LOAD_FAILED);
            handlerWeakReference.get().sendMessage(message);
        }
    }

    /**
     * Only the first handler is kept; later calls are ignored.
     */
    public void initHandler(Handler handler) {
        if(handlerWeakReference == null) {
            handlerWeakReference = new WeakReference<>(handler);
        }
    }

    /**
     * AR state machine actions
     */
    private static class ARTrackLoopAction implements ArStateMachine.CustomArAction {

        public ARTrackLoopAction(TrackLoop trackLoop, String actionType) {
            this.actionType = actionType;
            trackLoopWeakReference = new WeakReference<>(trackLoop);
        }

        private String actionType;
        private WeakReference<TrackLoop> trackLoopWeakReference;

        @Override
        public void action() {

            if(trackLoopWeakReference != null && trackLoopWeakReference.get() != null) {
                switch (actionType) {
                    case "detect_success":
                        trackLoopWeakReference.get().doDetectSuccessAction();
                        break;
                    case "download":
                        trackLoopWeakReference.get().doDownloadConfigAction();
                        break;
                    case "parse":
                        trackLoopWeakReference.get().doParseConfigAction();
                        break;
                    case "updating":
                        trackLoopWeakReference.get().doUpdateAction();
                        break;
                    case "miss_from_detect_success":
                        trackLoopWeakReference.get().doMissAction();
                        break;
                }
            }
        }
    }

    private void doDetectSuccessAction() {
        // Chains straight into the download step, so a detection success always starts a config
        // download.
        ArStateMachine.getInstance().dispatch("download");
    }

    private void doDownloadConfigAction() {
        // Returns without dispatching when there is no current track result, so the state machine
        // does not advance from here.
        if (null == contentManager
                || null == mCurrentTrackResult) {
            return;
        }

        // Targets named with the "SN_" prefix take the book path: a play list request whose
        // success fills the book content and dispatches "download_finish"; a failure does nothing.
        if (mCurrentTargetName != null && mCurrentTargetName.startsWith("SN_")) {
            MtopCommonHelper.getInstance().getPlayList(mCurrentTargetName, new MtopCommonHelper.OnComResponseListener() {
                @Override
                public void onSuccess(JSONObject data) {
                    AliFireeyeBookContent.getInstance().initBookContent(data);
                    ArStateMachine.getInstance().dispatch("download_finish");
                }

                @Override
                public void onFailure(String errorMessage) {

                }
            });

        } else {
            // Other targets ask the content manager for their config task, typed as an AR track.
            contentManager.updateConfigTask(mCurrentTrackResult.targetName, TRACK_TYPE_AR);
        }
    }

    private void doParseConfigAction() {
        if(contentManager == null || targetManager == null) {
            return ;
        }

        // Book targets start the cover download here, and completion continues in
        // completeBookDownloaderListener; they never dispatch "updating" from this method.
        if (mCurrentTargetName != null && mCurrentTargetName.startsWith("SN_")) {
            String bookCover = AliFireeyeBookContent.getInstance().getBookCover();
            DownloaderManager.getInstance().startDownload(mCurrentTargetName, bookCover,  bookDownloaderListener);
        } else {

            TargetObject targetObject = contentManager.getTargetConfig(mCurrentTrackResult.targetName);
            // A missing config or config JSON only logs, leaving the machine where it is until a
            // later parse.
            if (targetObject == null || targetObject.jsonObject == null) {
                ArLog.d(TAG, "doTrackResult: targetObject null return");
            } else {
                targetManager.setTargetConfig(targetObject);
                if (targetManager.getSceneDirty()) {
                    // The scale is the tracked width over the configured width, for example 300
                    // over 200 gives 1.5; the 1.0f factor makes the quotient a float. The dirty
                    // flag is cleared so the scene is rebuilt only once per config change.
                    scene.updateScene(targetManager.getCurrentShowObjects(), mCurrentTrackResult.width * 1.0f / targetObject.width);
                    targetManager.setSceneDirty(false);
                }
                ArStateMachine.getInstance().dispatch("updating");
            }
        }
    }

    /**
     * Runs on each update event: refreshes the config, rebuilds the scene if it is dirty, then
     * either follows the target pose or keeps content detached, and finally refreshes the node
     * contents.
     */
    private void doUpdateAction() {

        if(contentManager == null || targetManager == null) {
            return ;
        }

        TargetObject targetObject = contentManager.getTargetConfig(mCurrentTrackResult.targetName);
        if (targetObject == null || targetObject.jsonObject == null) {
            ArLog.i(TAG, "doTrackResult: targetObject null return");
        } else {
            targetManager.setTargetConfig(targetObject);
            if (targetManager.getSceneDirty()) {
                scene.updateScene(targetManager.getCurrentShowObjects(), mCurrentTrackResult.width * 1.0f / targetObject.width);
                targetManager.setSceneDirty(false);
            }
            // In move-on-screen mode the pose is not applied and updateLostFocus keeps content
            // detached from the target.
            if(mCurrentTrackResult != null && !isMoveOnScreen) {
                scene.updateTargetPose(mCurrentTrackResult.pose);
            }
            if(isMoveOnScreen) {
                scene.updateLostFocus();
            }

            updateContent();
        }
    }

    private void doMissAction() {
        // Reports that content is no longer shown on screen when the target is lost after a
        // detection success.
        ARServiceControl.getInstance().notifyARServiceMoveOnScreen(false);
    }

    /**
     * Each action string here must match a case in ARTrackLoopAction.action, or the registered
     * action does nothing.
     */
    private void initArStateMachine() {

        detectSuccessAction = new ARTrackLoopAction(this, "detect_success");
        ArStateMachine.getInstance().setDetectSuccessAction(detectSuccessAction);

        downloadConfigAction = new ARTrackLoopAction(this, "download");
        ArStateMachine.getInstance().setDownloadConfigAction(downloadConfigAction);

        parseConfigAction = new ARTrackLoopAction(this, "parse");
        ArStateMachine.getInstance().setParseConfigAction(parseConfigAction);

        targetUpdateAction = new ARTrackLoopAction(this, "updating");
        ArStateMachine.getInstance().setUpdateAction(targetUpdateAction);

        targetMissAction = new ARTrackLoopAction(this, "miss_from_detect_success");
        ArStateMachine.getInstance().setMissAction(targetMissAction);
    }

    /**
     * Kept as fields holding the registered actions, which themselves hold this TrackLoop only
     * weakly.
     */
    private ARTrackLoopAction detectSuccessAction;
    private ARTrackLoopAction downloadConfigAction;
    private ARTrackLoopAction parseConfigAction;
    private ARTrackLoopAction targetUpdateAction;
    private ARTrackLoopAction targetMissAction;

}
