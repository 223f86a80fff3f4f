/*
 * Turns per-frame tracker results into AR engine and UI updates. updateTrackResult keeps the first
 * result and steps an IDLE, TRACKING, MISSED state machine. doTrackResult then sends the target's
 * config and adjusted pose to the native engine and calls updateContent. updateContent fetches the
 * engine's current show objects and passes video and audio urls to the renderer's media controls.
 * It uploads bitmaps, toggles scanning and stop-detect requests, and opens a no-result view after
 * 15 s without content. setRescan clears the current target so the next updateContent makes the
 * engine rescan and clears cached content; UI work is posted to the activity's UI thread.
 */
package com.alibaba.ailabs.ar.androidar.jnigl;

import android.graphics.Bitmap;
import android.opengl.Matrix;
import android.view.View;

import com.alibaba.ailabs.ar.androidar.utils.ArLog;
import com.alibaba.dt.ar.core.ArJniWrapper;
import com.alibaba.dt.ar.core.dt.ar.core.android.ShowObject;
import com.alibaba.dt.ar.core.dt.ar.core.android.ShowObjectAction;
import com.alibaba.dt.ar.core.dt.ar.core.android.TargetObject;
import com.alibaba.dt.ar.core.dt.ar.core.android.TrackContentManager;
import com.alibaba.dt.ar.core.dt.ar.core.android.TrackResult;

/**
 * 用来根据渲染数据更新渲染状态
 */
public class TrackLoop {
    private static final String TAG = TrackLoop.class.getSimpleName();

    /**
     * 算法检测的状态
     */
    private enum TrackState {
        IDLE, TRACKING, MISSED
    }


    private TrackState mState;
    private JniGLRender mRender;

    /**
     * Set by setRescan and consumed once by the next updateContent.
     */
    private boolean mReScan = false;

    /**
     * Latest non-empty results; only element 0 is used. An empty frame leaves the previous values
     * in place.
     */
    TrackResult[] mCurrentTrackResults = null;
    TrackResult mCurrentTrackResult = null;
    TrackContentManager contentManager;

    private boolean isCurrentShowObjsVideo = false;
    /**
     * Built in the constructor as a view from the origin looking down -Z with up along -X. It is a
     * quarter turn about Z that maps (x, y, z) to (y, -x, z), applied before every pose.
     */
    float[] mAdjustViewMatrix = new float[16];

    /**
     * Compared each frame with the current name and scene id to detect a change of target or
     * scene.
     */
    String mCurrentTargetName = "";
    String mLastTargetName = "";
    int mLastSceneID = 0;

    /**
     * When false, a scan restart waits until more than 1000 ms have passed since lastTargetTime.
     */
    public boolean shouldScan = true;
    private long lastTargetTime = System.currentTimeMillis();

    private ArJniWrapper mJniWrapper;

    /**
     * Set when the last target config had no JSON; while set, a stopped camera does not hide all
     * objects.
     */
    private boolean lastJsonObjectNull = false;

    public TrackLoop(JniGLRender render, ArJniWrapper jniWrapper) {
        mRender = render;
        mJniWrapper = jniWrapper;

        mState = TrackState.IDLE;
        contentManager = new TrackContentManager(mRender.getArActivity().imageFetcher);
        Matrix.setLookAtM(mAdjustViewMatrix, 0, 0.0f, 0.0f, 0.0f,  0.0f,
                0.f, -1.0f, -1.0f, 0.0f,  0.0f);
    }

    public boolean isStateMissedAfterTracking() {
        return mState == TrackState.MISSED;
    }

    /**
     * MISSED lasts exactly one update and then becomes IDLE whatever the result; for example,
     * true, false, true gives TRACKING, MISSED, IDLE.
     */
    public void updateTrackState(boolean result) {

        switch (mState) {
            case IDLE:
                mState = result ? TrackState.TRACKING : TrackState.IDLE;
                break;
            case TRACKING:
                mState = result ? TrackState.TRACKING : TrackState.MISSED;
                break;
            case MISSED:
                mState = TrackState.IDLE;
                break;
            default:
                break;
        }
    }

    public void updateTouchAction(ShowObjectAction action) {

        if (action != null) {
            // An audio action forwards a touch to audio; a url action opens a web page when the
            // target has more than one character.
            if (action.type == ShowObjectAction.SHOW_OBJECT_ACTION_TYPE_AUDIO) {
                mRender.getMediaAudioControl().setTouched();
            } else if (action.type == ShowObjectAction.SHOW_OBJECT_ACTION_TYPE_URL && action.to != null && action.to.length() > 1) {
                String title = "详情";
                String url = action.to;
                if (url.indexOf("http") == -1) {
                    url = "http://" + action.to;
                }

                mRender.getArActivity().jumpToWebView(title, url);
            }
        }
    }

    public void updateScan(int trackNum) {
        // Once camera rendering stops, even zero tracks take the else branch, which stops the scan
        // and refreshes lastTargetTime.
        if (trackNum <= 0 && !mRender.isStopCameraRendering()) {
            // The shouldScan guard makes the restart fire once per lost period, not every frame.
            if (!shouldScan && System.currentTimeMillis() - lastTargetTime > 1000) {
                shouldScan = true;
                mRender.getArActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mRender.getArActivity().startScan();
                    }
                });
            }
        } else {
            shouldScan = false;
            mRender.getArActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRender.getArActivity().stopScan();
                }
            });
            lastTargetTime = System.currentTimeMillis();
        }
    }

    void updateContent(TrackResult[] results) {
        int trackNum = 0;
        if (results == null) {
            trackNum = 0;
        } else {
            trackNum = results.length;
        }
        int sceneID = mJniWrapper.onNativeGetCurrentSceneID(mRender.getEngineAddress());
        boolean isTargetNameChange = !mCurrentTargetName.equals(mLastTargetName) || sceneID != mLastSceneID;
        mLastTargetName = mCurrentTargetName;
        mLastSceneID = sceneID;
        boolean hasVideo = false;
        boolean hasAudio = false;
        ShowObject[] showObj = mJniWrapper.onNativeGetCurrentShowObj(mRender.getEngineAddress(), trackNum);
        // Cached show objects are refreshed only when the target name or the scene id changed
        // since the last call.
        if (isTargetNameChange) {
            contentManager.updateShowObjects(mCurrentTargetName, showObj);
        }

        // The rescan runs after this frame's show objects were fetched, so they are still
        // processed below.
        if (mReScan) {
            mJniWrapper.onNativeSetRescan(mRender.getEngineAddress());
            contentManager.clearAll();
            mCurrentTargetName = "";

            mReScan = false;
        }

        int showObjNum = 0;
        if (showObj != null) {
            showObjNum = showObj.length;
            // Any non-null show object list holds off both the scan restart and the 15 s timeout.
            lastTargetTime = System.currentTimeMillis();
        } else {
            showObjNum = 0;
        }

        if (showObj != null) {
            isCurrentShowObjsVideo = false;
            ArLog.d(TAG, "showObj size = " + showObj.length);
            for (int i = 0; i < showObj.length; i++) {

                // 1: 视频
                if (showObj[i].mType == 1) {
                    isCurrentShowObjsVideo = true;
                    hasVideo = true;
                    // setVideo reloads only when the url changes, so calling it each frame keeps
                    // the current playback.
                    mRender.getMediaControl().setVideo(showObj[i].mUrl, showObj[i].mPlayAudio);
                    updateMediaControlPad();

                    // The texture goes to the engine only after the SurfaceTexture has produced a
                    // frame.
                    if (mRender.getMediaControl().isSurfaceTextureReady()) {
                        mJniWrapper.onNativeUpdateVideoTexture(mRender.getEngineAddress(), mCurrentTargetName, showObj[i].mName, mRender.getMediaControl().getTextureId(), 100f, 100f);
                    }
                } else if (showObj[i].mType == 0 || showObj[i].mType == 3 || showObj[i].mType == 4 || showObj[i].mType == 2) {

                    // 2: 音频
                    if (showObj[i].mType == 2) {
                        hasAudio = true;
                        mRender.getMediaAudioControl().setAudio(showObj[i].mUrl);
                    }

                    Bitmap bitmap = contentManager.getBitmap(showObj[i].mName);
                    if (bitmap != null) {
                        // A bitmap is uploaded only when the engine reports no texture (0) for
                        // that object name.
                        if (mJniWrapper.onNativeGetImageTexture(mRender.getEngineAddress(), mCurrentTargetName, showObj[i].mName) == 0) {
                            mJniWrapper.onNativeUpdateImage(mRender.getEngineAddress(), mCurrentTargetName, showObj[i].mName, bitmap, bitmap.getWidth(), bitmap.getHeight());
                        }
                    }
                }
            }
        }

        if (mRender.isStopCameraRendering()) {
            mRender.getArActivity().setRescanState(true);
        } else {
            mRender.getArActivity().setRescanState(false);
        }

        updateScan(trackNum);

        boolean isSetStopTop = false;

        // Detection stops while show objects exist but this frame has no track results.
        if (showObj != null) {
            if (results == null) {
                isSetStopTop = true;
            } else if (results.length == 0) {
                isSetStopTop = true;
            }
        }

        if (isSetStopTop) {
            mJniWrapper.setStopDetectRequest(true);
        } else {
            mJniWrapper.setStopDetectRequest(false);
        }

        // With no video object this frame, playback is paused and marked for restart when the same
        // url returns.
        if (!hasVideo)
            mRender.getMediaControl().swipeVideo();

        if (!hasAudio)
            mRender.getMediaAudioControl().swipeAudio();

        if (!isCurrentShowObjsVideo)
            mRender.getArActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRender.getArActivity().setMediaControlPadVisibility(View.GONE);
                }
            });

        // Fires when no show objects are present and more than 15000 ms have passed since
        // lastTargetTime was last refreshed.
        if (showObjNum == 0 && (System.currentTimeMillis() - lastTargetTime > 15000)) {
            ArLog.d(TAG, "15s没扫到结果，弹出无结果页");
            mRender.stopGLRender();
            mRender.getArActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRender.getArActivity().showNoResultView();
                }
            });

        }

    }

    private void updateMediaControlPad() {
        mRender.getArActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRender.getArActivity().updateDuration(mRender.getMediaControl().getDuration());
                mRender.getArActivity().updateProgressText(mRender.getMediaControl().getPosition());
                mRender.getArActivity().updateSeekBar(mRender.getMediaControl().getPosition());

            }
        });
    }


    /**
     * Returns true only on the update that moves TRACKING to MISSED.
     */
    public boolean updateTrackResult(TrackResult[] targetRes) {
        if (targetRes != null && targetRes.length > 0) {
            mCurrentTrackResults = targetRes;

            mCurrentTrackResult = mCurrentTrackResults[0];

            ArLog.d(TAG, "target :" + mCurrentTrackResult.toString());

            mCurrentTargetName = mCurrentTrackResult.targetName;

            updateTrackState(true);

        } else {
            updateTrackState(false);
        }

        return isStateMissedAfterTracking();
    }

    public void doTrackResult(TrackResult[] targetRes) {
        // All objects are hidden when no result has been seen or when camera rendering stopped,
        // unless the last config had no JSON.
        if (mCurrentTrackResult == null || (mRender.isStopCameraRendering() && !lastJsonObjectNull)) {
            mJniWrapper.onNativeSetAllUnVisible(mRender.getEngineAddress());
            ArLog.d(TAG, "doTrackResult: UnVisible " + lastJsonObjectNull + " " + targetRes + " " + mCurrentTrackResult);

        } else {

            ArLog.d(TAG, "target :" + mCurrentTrackResult.toString());
            contentManager.updateConfigTask(mCurrentTrackResult.targetName);

            TargetObject target = contentManager.getTargetConfig(mCurrentTrackResult.targetName);

            // Both early returns skip updateContent for this frame.
            if (target == null) {
                ArLog.d(TAG, "doTrackResult: targetBean null return");
                return;
            }

            if (target.jsonObject == null) {
                lastJsonObjectNull = true;
                ArLog.d(TAG, "doTrackResult: targetBean.jsonObject null return");
                return;
            }

            lastJsonObjectNull = false;
            ArLog.d(TAG, "doTrackResult: targetBean.jsonObject not null");

            // The config is sent only when the engine does not yet hold this target.
            if (mJniWrapper.onNativeHasTarget(mRender.getEngineAddress(), mCurrentTrackResult.targetName) == 0) {
                mJniWrapper.onNativeSetTargetConfig(mRender.getEngineAddress(),
                        mCurrentTrackResult.targetName,
                        target.jsonObject.toString(),
                        mCurrentTrackResult.width);

                ArLog.d(TAG, "set target: " + target.jsonObject.toString());
            }

            float[] viewMatrix = new float[16];
            // viewMatrix = mAdjustViewMatrix × pose in column-major order, so the quarter turn is
            // applied after the pose.
            Matrix.multiplyMM(viewMatrix, 0, mAdjustViewMatrix, 0, mCurrentTrackResult.pose, 0);

            mJniWrapper.onNativeUpdateTrackResult(mRender.getEngineAddress(),
                    mCurrentTrackResult.targetName,
                    mCurrentTrackResult.H,
                    viewMatrix);

            ArLog.d(TAG, "doTrackResult: Visible " + lastJsonObjectNull + " " + targetRes + " " + mCurrentTrackResult);
        }

        updateContent(targetRes);
    }

    public boolean isCurrentShowObjsVideo() {
        return isCurrentShowObjsVideo;
    }

    /**
     * Clearing the result makes the next doTrackResult hide all objects until a new target is
     * tracked.
     */
    public void setRescan() {
        mReScan = true;
        mCurrentTrackResults = null;
        mCurrentTrackResult = null;
        mCurrentTargetName = "";
        mRender.resumeCameraRendering();
    }
}
