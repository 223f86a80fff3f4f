/*
 * Checks that MediaAudioControl, asked to resume while it switches from one page's audio to the
 * next, leaves its player started once the main looper has run. Robolectric's shadow player is
 * given 2000 ms of media for both files, and the create listener captures each player that the
 * control makes.
 */
package com.alibaba.ailabs.ar.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaAudioControlTest {
    @Test
    public void aResumeWhileTheNextPageIsPreparingWaitsForIt() {
        List<MediaPlayer> players = new ArrayList<>();
        // The listener must be installed before MediaAudioControl is built, or the player it
        // creates would not be captured in players.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        for (String page : new String[]{"page1.wav", "page2.wav"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(page), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        MediaAudioControl audio = new MediaAudioControl();
        ShadowMediaPlayer player = shadowOf(players.get(0));
        // EMULATE reports calls made in the wrong state through the error path, as a device would,
        // instead of ignoring them or throwing.
        player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        audio.setAudio("page1.wav", false, null);
        // Runs everything the first setAudio posted to the main looper before the switch starts.
        shadowOf(Looper.getMainLooper()).idle();

        audio.switchTo("page2.wav");
        // resume is called before the looper runs, while page2 is still pending, and the final
        // STARTED state shows the request was not lost.
        audio.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }
}
