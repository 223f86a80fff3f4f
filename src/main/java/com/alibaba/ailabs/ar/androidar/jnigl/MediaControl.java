/*
 * Plays a looping video through Android MediaPlayer into an external OES OpenGL texture, so a GL
 * renderer can draw the video frames. On the GL thread, createTextureId runs first; setVideo or
 * resetMediaPlayer then wraps that texture in a SurfaceTexture, gives the player a Surface over it
 * and prepares asynchronously. onPrepared starts playback, records the duration and starts a
 * handler loop that samples the position every 300 ms. onFrameAvailable sets surfaceTextureReady,
 * which callers check before drawing. swipeVideo pauses and marks a switch, so the next setVideo
 * with the same url restarts playback; destroy releases the player and the SurfaceTexture.
 */
package com.alibaba.ailabs.ar.androidar.jnigl;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.widget.Toast;

import com.alibaba.ailabs.ar.activity.ArActivity;
import com.alibaba.ailabs.ar.utils.ArLog;

import java.io.IOException;

import javax.microedition.khronos.opengles.GL10;

/**
 * 播放视频
 */
public class MediaControl implements SurfaceTexture.OnFrameAvailableListener {

    private static final String TAG = "MediaControl";
    /**
     * Set to null by destroy; resetMediaPlayer creates a new one when it finds null.
     */
    private MediaPlayer mediaPlayer;


    /**
     * 用来显示到3D摄像机空间的OpenGL纹理ID
     */
    private int textureId = 0;

    private SurfaceTexture surfaceTexture;


    /**
     * 标识SurfaceTexture是否准备好，可以显示数据
     */
    private boolean surfaceTextureReady = false;
    /**
     * new Handler() binds to the looper of the constructing thread, so the position poller runs on
     * that thread.
     */
    private Handler handler;
    private Runnable runnable;

    /**
     * Url now loaded into the player; resetMediaPlayer skips reloading when the url matches, and
     * null forces a reload.
     */
    private String videoSourceUrl;
    /**
     * Set true only in onPrepared and cleared on every reload; it gates the position poller, the
     * stop in destroy and the restart after a switch.
     */
    private boolean readyToPlay = false;
    /**
     * Set only when the context is an ArActivity; the toast methods use it to reach the UI thread.
     */
    private ArActivity arActivity = null;
    private Toast mediaLoadingToast = null;
    /**
     * Set by swipeVideo and cleared by the next resetMediaPlayer call that keeps the same url.
     */
    private boolean switchVideo = false;

    /**
     * Playback position in milliseconds, refreshed by the poller; duration is taken once, in
     * onPrepared.
     */
    private int position = 0;
    private int duration = 0;

    /**
     * Holds the one generated texture name; destroyTextureId sets it to null, so a second delete
     * does nothing.
     */
    private int[] texNames;

    public MediaControl(Context context) {

        if (context instanceof ArActivity) {
            this.arActivity = (ArActivity) context;
        }

        mediaPlayer = new MediaPlayer();
        handler = new Handler();
        // Reschedules itself every 300 ms only while a prepared player exists; a reload clears
        // readyToPlay, so the next run stops the loop and onPrepared starts a new one.
        runnable = new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null && readyToPlay) {
                    position = mediaPlayer.getCurrentPosition();
                    handler.postDelayed(runnable, 300);
                }
            }
        };

    }

    /**
     * Stops the player only if it was prepared; the GL texture is left for destroyTextureId to
     * delete.
     */
    public void destroy() {
        if (mediaPlayer != null && readyToPlay)
            mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
        // The next setVideo loads its url again into the new player.
        videoSourceUrl = null;
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        ArLog.d(TAG, "destroy");
    }

    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            ArLog.d(TAG, "mediaPlayer pause");
        }
    }

    /**
     * Calls start whenever a player exists, without checking readyToPlay.
     */
    public void resume() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    public int getDuration() {
        return duration;
    }

    public int getPosition() {
        return position;
    }


    /**
     * 创建用于显示到视频的OpenGL纹理ID
     */
    public void createTextureId() {
        // Only one texture is generated; textureId keeps its old value after destroyTextureId, so
        // callers must recreate before reuse.
        texNames = new int[1];

        GLES20.glGenTextures(1, texNames, 0);

        textureId = texNames[0];

        Log.d(TAG, "textureId = " + textureId);

        // SurfaceTexture writes into external textures, so the name is bound to
        // GL_TEXTURE_EXTERNAL_OES, not GL_TEXTURE_2D.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

        checkGlError("glBindTexture mTextureID");

        // Can't do mipmapping with an external video source
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        // Clamp to edge is the only option
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        checkGlError("glTexParameter");
    }

    public void destroyTextureId() {
        if (texNames != null) {
            GLES20.glDeleteTextures(1, texNames, 0);
            texNames = null;
        }
    }


    /**
     * @return 返回用于显示到视频的OpenGL纹理ID
     */
    public int getTextureId() {
        return textureId;
    }

    public void checkGlError(String op) {
        // glGetError returns one pending error flag and clears it, so each call reports at most
        // one error.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            ArLog.e(TAG, op + ": glError " + error);

        }
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }


    /**
     * 设置视频的url
     *
     * @param sourceUrl 视频的路径
     * @param playAudio 是否要播放声音
     */
    public void setVideo(String sourceUrl, int playAudio) {
        // With isResume false, the player reloads only when the url differs from the loaded one.
        // Any exception from latching the newest frame is swallowed.
        resetMediaPlayer(sourceUrl, false, playAudio);
        try {
            if (surfaceTexture != null)
                surfaceTexture.updateTexImage();
        } catch (Exception e) {

        }
    }


    /**
     * 重置视频播放
     *
     * @param sourceUrl 视频的路径
     * @param isResume  为true时即使url相同也重新加载
     * @param playAudio 是否要播放声音
     */
    public void resetMediaPlayer(String sourceUrl, boolean isResume, int playAudio) {

        if (mediaPlayer == null) {
            readyToPlay = false;
            mediaPlayer = new MediaPlayer();
        }

        // For example, setVideo("a.mp4") after destroy compares against null and reloads; a second
        // setVideo("a.mp4") takes the else branch.
        if (isResume || !sourceUrl.equals(videoSourceUrl)) {
            ArLog.d(TAG, "real resetMediaPlayer : " + sourceUrl);
            readyToPlay = false;
            videoSourceUrl = sourceUrl;
            // reset returns the player to the idle state, which setDataSource requires.
            mediaPlayer.reset();

            surfaceTextureReady = false;
            // A fresh SurfaceTexture bound to textureId is made on each reload, so createTextureId
            // must run first on the GL thread. The previous one is released.
            if (surfaceTexture != null) {
                surfaceTexture.release();
            }
            surfaceTexture = new SurfaceTexture(textureId);
            surfaceTexture.setOnFrameAvailableListener(this);

            showMediaLoadingToast();

            try {
                mediaPlayer.setDataSource(sourceUrl);
            } catch (IOException e) {
                e.printStackTrace();
                // On a bad data source the player stays reset and unprepared; the loading toast
                // stays shown and readyToPlay stays false. The url is forgotten, so the next call
                // tries it again.
                videoSourceUrl = null;
                return;
            }

            mediaPlayer.setLooping(true);

            // playAudio为0时静音
            if (playAudio == 0) {

                // Any other playAudio value leaves the volume untouched by this call.
                mediaPlayer.setVolume(0, 0);
            }


            Surface surface = new Surface(surfaceTexture);

            mediaPlayer.setSurface(surface);

            // Only this local Surface handle is released; the SurfaceTexture it wraps stays in
            // surfaceTexture.
            surface.release();


            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (mp != null) {
                        // Marking readyToPlay before posting the runnable lets the poller's first
                        // run pass its check.
                        readyToPlay = true;

                        mp.start();
                        handler.post(runnable);
                        duration = mp.getDuration();
                        cancelMediaLoadingToast();
                    }
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Codes are matched on extra, not what; only an IO error triggers a reload,
                    // with the same audio setting.
                    switch (extra) {
                        case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                            ArLog.d(TAG, "onError: 0");
                            break;
                        case MediaPlayer.MEDIA_ERROR_IO:
                            ArLog.d(TAG, "onError: 1");
                            mediaPlayer.reset();
                            // Reloads with isResume true, so the same url is loaded again instead
                            // of being skipped.
                            resetMediaPlayer(videoSourceUrl, true, playAudio);
                            break;
                        case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                            ArLog.d(TAG, "onError: 2");
                            break;
                        default:
                            ArLog.d(TAG, "onError: 3");
                            break;
                    }
                    return true;
                }
            });
            // Returns at once; readyToPlay stays false until onPrepared runs.
            mediaPlayer.prepareAsync();
        } else {
            // Same url, no reload. A pending switch restarts playback only if the player is
            // prepared, and the flag is cleared either way.
            if (switchVideo) {
                if (readyToPlay)
                    mediaPlayer.start();
                switchVideo = false;
            }
        }
    }

    public void swipeVideo() {
        pause();
        switchVideo = true;
    }


    /**
     * 当视频有新的数据传输过来的时候调用此方法
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Set on the first frame after a reload and not cleared until the next reload.
        surfaceTextureReady = true;
        ArLog.d(TAG, "SurfaceTextureReady");
    }

    public void showMediaLoadingToast() {
        arActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // One toast instance is created and then reused for every later load.
                if (mediaLoadingToast == null) {
                    mediaLoadingToast = Toast.makeText(arActivity, "视频加载中", Toast.LENGTH_LONG);
                    mediaLoadingToast.setGravity(Gravity.CENTER, 0, 0);
                }
                mediaLoadingToast.show();
            }
        });
    }

    public void cancelMediaLoadingToast() {
        if (mediaLoadingToast != null) {
            arActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mediaLoadingToast.cancel();
                }
            });
        }
    }

    public boolean isSurfaceTextureReady() {
        return surfaceTextureReady;
    }
}
