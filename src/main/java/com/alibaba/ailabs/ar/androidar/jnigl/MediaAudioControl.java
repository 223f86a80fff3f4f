/*
 * Plays one looping audio source with a single MediaPlayer. setAudio restarts preparation only
 * when the URL changes. It starts playback on a later call, once the asynchronous prepare has set
 * readyToPlay, unless setTouched has toggled the pause flag. destroy releases the player and nulls
 * it, after which pause does nothing.
 */
package com.alibaba.ailabs.ar.androidar.jnigl;

import android.media.MediaPlayer;

import com.alibaba.ailabs.ar.utils.ArLog;

import java.io.IOException;

public class MediaAudioControl {
  private static final String TAG = "MediaAudioControl";

  private MediaPlayer mediaPlayer;
  private boolean switchVideo = false;

  private boolean isPause = false;
  private boolean readyToPlay= false;

  private String videoSourceUrl;

  public MediaAudioControl() {
    mediaPlayer = new MediaPlayer();
  }

  public void destroy() {
    // stop is valid only once the player is prepared, so it is skipped while preparation is still
    // pending.
    if(readyToPlay) {
      mediaPlayer.stop();
    }
    mediaPlayer.release();
    mediaPlayer = null;
    ArLog.d(TAG, "destroy");
  }

  public void pause() {
    if(mediaPlayer != null && mediaPlayer.isPlaying()) {
      mediaPlayer.pause();
      ArLog.d(TAG, "mediaPlayer pause");
    }
  }

  public MediaPlayer getMediaPlayer() {
    return mediaPlayer;
  }

  public void setAudio(String mediaUrl) {
    resetMediaPlayer(mediaUrl, false);

    // resetMediaPlayer may still be preparing asynchronously at this point, so start waits for a
    // later call once the player is prepared.
    if(!isPause && readyToPlay && !mediaPlayer.isPlaying()) {
      mediaPlayer.start();
      ArLog.d(TAG, "mediaPlayer start");
    } else if(isPause && mediaPlayer.isPlaying()) {
      pause();
    }
  }

  public void resetMediaPlayer(String sourceUrl, boolean isResume) {
    if(!isResume) {
      // The same URL keeps the current player state, while isResume forces a full reset; sourceUrl
      // must not be null here.
      if(sourceUrl.equals(videoSourceUrl)) {
        return;
      }
    }
    isPause = false;
    readyToPlay= false;
    ArLog.d(TAG, "real resetMediaPlayer : " + sourceUrl);

    videoSourceUrl = sourceUrl;
    // reset returns the player to the idle state that setDataSource requires.
    mediaPlayer.reset();
    try {
      mediaPlayer.setDataSource(sourceUrl);
    } catch (IOException e) {
      e.printStackTrace();
      return;
    }
    mediaPlayer.setLooping(true);

    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
        // Runs in a later callback, and setAudio reads this flag to decide when playback can
        // start.
        readyToPlay = true;
      }
    });
    mediaPlayer.prepareAsync();
  }

  public void swipeAudio() {
    pause();
    switchVideo = true;
  }

  public void setTouched() {
    ArLog.d(TAG, "setTouched");
    // Toggles the flag; setAudio applies the new state on its next call.
    if(!isPause) {
      isPause = true;
    } else {
      isPause = false;
    }
  }
}
