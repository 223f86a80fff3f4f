/*
 * Plays audio from a source string through one Android MediaPlayer, using flags to apply pause,
 * stop and background requests that arrive while preparation is still running. setAudio resets the
 * player, sets source and looping, installs prepared and completion listeners, and starts
 * prepareAsync. The prepared listener then starts playback, pausing at once if a pause or
 * background request is pending, or stops the player if stop ran in the meantime. pause, resume,
 * stop and isPause touch the player only after readyToPlay is set.
 */
package com.alibaba.ailabs.ar.media;

import android.media.MediaPlayer;

import com.alibaba.ailabs.ar.utils.ArLog;

import java.io.IOException;

public class MediaAudioControl {
    private static final String TAG = MediaAudioControl.class.getSimpleName();

    private String audioSourceUrl = "";

    /**
     * Set by stop and cleared by setAudio; the prepared listener reads it so a stop during
     * preparation stops the player instead of starting it.
     */
    private boolean mediaExit = false;
    /**
     * Recorded even before preparation ends, so the prepared listener can honour a pause requested
     * early.
     */
    private boolean mediaPause = false;
    private boolean readyToPlay = false;
    private boolean enterBackground = false;

    private MediaPlayer mediaPlayer = new MediaPlayer();

    public MediaAudioControl() {
    }

    public void destroy() {
        // stop runs first so the flags are cleared, then reset and release free the player; with
        // the field null, pause, resume, stop and isPause do nothing.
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
        }
    }

    public void resume() {
        mediaPause = false;

        if (mediaPlayer != null && readyToPlay && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    public void stop() {
        if(mediaPlayer != null) {
            audioSourceUrl = "";
            mediaExit = true;

            // MediaPlayer.stop is called only once prepared; before that, mediaExit makes the
            // prepared listener stop it instead.
            if (readyToPlay) {
                readyToPlay = false;
                mediaPlayer.stop();
            }

            ArLog.d(TAG, "mediaPlayer stop");
        }
    }

    public void setAudio(String audioSourceUrl,  boolean looping, final CompletionListener completionListener) {

        // All three flags are cleared so state from the earlier source does not carry over;
        // enterBackground is kept.
        mediaExit = false;
        mediaPause = false;
        readyToPlay = false;

        ArLog.d(TAG, "real resetMediaPlayer : " + audioSourceUrl);

        this.audioSourceUrl = audioSourceUrl;

        // reset returns the player to the idle state, which setDataSource needs.
        mediaPlayer.reset();

        try {
            mediaPlayer.setDataSource(audioSourceUrl);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        mediaPlayer.setLooping(looping);

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {

                if (!mediaExit) {
                    mediaPlayer.start();

                    // Starting and then pausing applies a pause or background request made before
                    // preparation finished.
                    if (mediaPause || enterBackground) {
                        mediaPlayer.pause();
                    }

                    readyToPlay = true;
                }
                else {

                    readyToPlay = false;
                    mediaPlayer.stop();
                }
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (completionListener != null) {
                    completionListener.onCompletion();
                }

            }
        });

        mediaPlayer.prepareAsync();
    }

    public boolean isPause()
    {
        // True whenever sound is not playing: not yet prepared, released, or paused.
        return !(mediaPlayer != null && readyToPlay && mediaPlayer.isPlaying());
    }

    public void switchTo(String audioSourceUrl) {
        // readyToPlay is cleared until the new source is prepared; mediaExit is left as it was,
        // and the earlier prepared and completion listeners stay registered for the new source.
        readyToPlay = false;
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(audioSourceUrl);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        mediaPlayer.prepareAsync();
    }

    public String getAudioSourceUrl() {
        return audioSourceUrl;
    }

    public void setEnterBackground(boolean enterBackground) {
        // Read only when preparation finishes; it does not pause a player that is already playing.
        this.enterBackground = enterBackground;
    }

    public interface CompletionListener {
        public void onCompletion();
    }
}
