/*
 * Plays a looping video into an OpenGL texture via a SurfaceTexture and reports loading, errors
 * and name changes as Messages to a weakly held Handler. The expected order is initStatusHandler,
 * then setShowObjectTexture with a nonzero texture id to build the SurfaceTexture and Surface,
 * then setVideo or resetMediaPlayer to prepare asynchronously. The prepared listener attaches the
 * surface, starts playback, records the duration, starts 300 ms position polling and notifies the
 * vfx listener. The render side calls updateTextureImage and checks isSurfaceTextureReady; stop
 * clears textureId and releases the Surface, so a new texture has to be set before the next video.
 */
package com.alibaba.ailabs.ar.media;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;

import com.alibaba.ailabs.ar.utils.ArLog;
import com.alibaba.ailabs.ar.utils.MessageCode;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class MediaControl implements SurfaceTexture.OnFrameAvailableListener{
    private static final String TAG = MediaControl.class.getSimpleName();

    private Surface surface;
    private SurfaceTexture surfaceTexture;

    private String videoSourceUrl;
    private String showObjectId;

    /**
     * Refreshed by the runnable every 300 ms while readyToPlay; duration is read once in the
     * prepared listener.
     */
    private int position = 0;
    private int duration = 0;
    /**
     * Zero means no texture is bound; setShowObjectTexture accepts a new id only while this is
     * zero, and stop sets it back to zero.
     */
    private int textureId = 0;

    /**
     * Set by onFrameAvailable and cleared whenever a new texture is installed, so it tells whether
     * the current texture has received a frame.
     */
    private boolean surfaceTextureReady = false;
    private boolean readyToPlay = false;
    private boolean mediaPause = false;
    private boolean enterBackground = false;

    private OnMediaLoadedVfxListener vfxListener = null;

    private MediaPlayer mediaPlayer = new MediaPlayer();

    private Handler progressHandler = new Handler();

    private String videoName;
    /**
     * Held weakly so this object does not keep the handler alive; every notifying method checks
     * get() for null and sends nothing then.
     */
    private WeakReference<Handler> statusHandler;

    public MediaControl() {
    }

    public void destroy() {
        stop();

        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        ArLog.d(TAG, "destroy");
    }

    public void pause() {
        mediaPause = true;

        if (mediaPlayer != null && readyToPlay && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            ArLog.d(TAG, "MediaPlayer pause");
        }
    }

    public void stop() {
        if(mediaPlayer != null) {
            videoSourceUrl = "";
            textureId = 0;

            if (readyToPlay) {
                readyToPlay = false;
                mediaPlayer.stop();
            }

            // The player is detached from the Surface before the Surface is released; the
            // SurfaceTexture is kept until setShowObjectTexture replaces it.
            if (surface != null) {
                mediaPlayer.setSurface(null);
                surface.release();
                surface = null;
            }

            // Ends the loading notice in case stop arrives while a source is still preparing.
            onMediaLoadingEnd();
            // Drops any pending poll; the runnable would also stop rescheduling itself once
            // readyToPlay is false.
            progressHandler.removeCallbacks(runnable);
            ArLog.d(TAG, "MediaPlayer stop");
        }
    }

    public void resume() {
        mediaPause = false;

        if (mediaPlayer != null && readyToPlay) {
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
        }
    }

    public int getDuration() {
        return duration;
    }

    public int getPosition() {
        return position;
    }

    public void setShowObjectTexture(String showObjectId, int textureId) {
        // Current 0 and new 5 installs texture 5; current 5 and new 7 is ignored until stop resets
        // the id to 0; a new id of 0 is always ignored.
        if (this.textureId == 0 && textureId != 0) {
            ArLog.d(TAG, "setShowObjectTextureTesting: " + this.textureId + ", " + textureId);
            this.textureId = textureId;
            this.showObjectId = showObjectId;
            surfaceTextureReady = false;
            // The texture of an earlier video is released as a new one replaces it.
            if (surfaceTexture != null) {
                surfaceTexture.release();
            }
            surfaceTexture = new SurfaceTexture(textureId);
            // This object receives frame callbacks, which set surfaceTextureReady.
            surfaceTexture.setOnFrameAvailableListener(this);
            surface = new Surface(surfaceTexture);
        }
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void setVideo(String videoSourceUrl, int playAudio) {
        // Passes isResume as false; playAudio 0 mutes the video.
        resetMediaPlayer(videoSourceUrl, false, playAudio);
    }

    public void setVideoName(String videoName) {
        // Without a live handler the name is not stored either.
        if (statusHandler == null || statusHandler.get() == null) {
            return;
        }
        this.videoName = videoName;
        // show video info
        Message msg = Message.obtain(statusHandler.get(), MessageCode.VIDEO_NAME_CHANGED);
        msg.obj = this.videoName;
        statusHandler.get().sendMessage(msg);
    }

    /**
     * Update picture information
     */
    public void updateTextureImage() {
        if (surfaceTexture != null) {
            // SurfaceTexture.updateTexImage must run on the thread that owns the GL context of the
            // texture, so this belongs in the render loop.
            surfaceTexture.updateTexImage();
        }
    }

    public void resetMediaPlayer(String videoSourceUrl,  boolean isResume, int playAudio) {

        // The player is recreated here if destroy() released it, so this method can be used again
        // after a destroy.
        if (mediaPlayer == null) {
            readyToPlay = false;
            mediaPlayer = new MediaPlayer();
        }

        mediaPause = false;
        readyToPlay = false;

        this.videoSourceUrl = videoSourceUrl;

        mediaPlayer.reset();

        // The loading notice goes out before the source is set; the prepared listener ends it, and
        // a bad source turns it into an error message.
        onMediaLoadingBegin();

        try {
            mediaPlayer.setDataSource(videoSourceUrl);
        } catch (IOException e) {
            e.printStackTrace();
            // The loading notice turns into the error, as for an error in playback.
            onMediaStateError("视频加载失败");
            return;
        }

        mediaPlayer.setLooping(true);

        // Zero mutes both channels; any other value leaves the player's volume unchanged.
        if (playAudio == 0) {
            mediaPlayer.setVolume(0, 0);
        }

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // The parameter shadows the field; if no texture is bound when preparation ends,
                // nothing starts and readyToPlay stays false, so pause and resume do nothing.
                if (mediaPlayer != null && textureId != 0) {
                    mediaPlayer.setSurface(surface);
                    mediaPlayer.start();

                    if (mediaPause || enterBackground) {
                        mediaPlayer.pause();
                    }

                    // Starts the position polling, which reschedules itself while the player stays
                    // ready.
                    progressHandler.post(runnable);
                    duration = mediaPlayer.getDuration();
                    onMediaLoadingEnd();

                    if (vfxListener != null) {
                        vfxListener.onMediaLoaded(showObjectId, true);
                    }

                    if (textureId == 0) {
                        mediaPlayer.stop();
                    }

                    readyToPlay = true;
                }

            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                String tips = "";
                // A time-out has its own message; any other error tells that the video failed to
                // load. Returning true means the completion listener is not called.
                switch (extra) {
                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                        tips = "视频响应超时";
                        break;
                    case MediaPlayer.MEDIA_ERROR_IO:
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    default:
                        tips = "视频加载失败";
                        break;
                }

                if (!tips.equalsIgnoreCase("")) {
                    onMediaStateError(tips);
                }
                return true;
            }
        });

        mediaPlayer.prepareAsync();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Marks that the texture has at least one frame, so the renderer can sample it.
        surfaceTextureReady = true;
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {

            // The poll ends on its own once the player is released or no longer ready; an
            // exception from getCurrentPosition is logged and the previous position kept.
            if (mediaPlayer != null && readyToPlay) {
                try {
                    position = mediaPlayer.getCurrentPosition();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                progressHandler.postDelayed(runnable, 300);
            }
        }
    };

    public void onMediaLoadingBegin() {

        if (statusHandler == null || statusHandler.get() == null) {
            return;
        }
        // show buffering
        Message msg = Message.obtain(statusHandler.get(), MessageCode.MEDIA_LOADING_BEGIN, "哦哦哦");
        statusHandler.get().sendMessage(msg);
    }

    public void onMediaLoadingEnd() {

        if (statusHandler == null || statusHandler.get() == null) {
            return;
        }
        // dismiss buffering
        Message msg = Message.obtain(statusHandler.get(), MessageCode.MEDIA_LOADING_END);
        statusHandler.get().sendMessage(msg);
    }

    public void onMediaStateError(String tips) {

        if (statusHandler == null || statusHandler.get() == null) {

            return;
        }
        // show player error
        Message msg = Message.obtain(statusHandler.get(), MessageCode.MEDIA_STATE_ERROR, tips);
        statusHandler.get().sendMessage(msg);
    }

    public boolean isSurfaceTextureReady()
    {
        return surfaceTextureReady;
    }

    public void setOnMediaLoadedVfxListener(OnMediaLoadedVfxListener listener)
    {
        this.vfxListener = listener;
    }

    public boolean isPause()
    {
        // True whenever video is not playing: not prepared, released, or paused.
        return !(mediaPlayer != null && readyToPlay && mediaPlayer.isPlaying());
    }

    public void initStatusHandler(Handler handler) {
        // Only the first handler is kept; later calls are ignored even if the first handler has
        // been collected.
        if (statusHandler == null) {
            statusHandler = new WeakReference<Handler>(handler);
        }
    }

    public void setEnterBackground(boolean enterBackground) {
        // Read only in the prepared listener; it does not pause a video that is already playing.
        this.enterBackground = enterBackground;
    }

    public interface OnMediaLoadedVfxListener
    {
        public void onMediaLoaded(String targetId, boolean isVideo);
    }
}
