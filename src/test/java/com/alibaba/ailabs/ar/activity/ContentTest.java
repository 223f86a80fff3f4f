/*
 * Checks what a recognised target shows and how each kind of content behaves: scaled images, a
 * video with its control pad, a downloaded model, and audio that a newer scene replaces. Each test
 * reaches its content by feeding two frames of a stub card and polling with until, because the
 * content arrives in the background. Players are found with player, which returns the newest
 * MediaPlayer whose data source names the file. Failure cases inject errors through
 * ShadowMediaPlayer and check the toast text.
 */
package com.alibaba.ailabs.ar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.ailabs.ar.R;
import com.alibaba.aivex.MagicAR;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

/** What a recognised target shows: images, text and buttons, video, audio and models. */
public class ContentTest extends ScanScreen {
    @Test
    public void showsImagesTextAndButtonsAtTheirScenePositions() throws Exception {
        look("card_a");
        look("card_a");
        // Waits until every object has a decoded image, since visibility and position are only
        // checked after the pictures have loaded.
        until(() -> MagicAR.getObject("103") != null && MagicAR.getObject("103").imageWidth > 0
                && MagicAR.getObject("102").imageWidth > 0 && MagicAR.getObject("101").imageWidth > 0);
        for (String id : new String[]{"101", "102", "103"}) {
            MagicAR.SceneObject object = MagicAR.getObject(id);
            assertTrue(id, object.visible);
        }
        // card_a's config is twice the size of its picture: the scene's 120,320 is scaled by a half.
        assertEquals(60f, MagicAR.getObject("102").x, 0f);
        assertEquals(160f, MagicAR.getObject("102").y, 0f);
    }

    @Test
    public void playsAVideoWithItsControlPad() throws Exception {
        look("card_b");
        look("card_b");
        // A texture above zero means the video surface is bound to object 301, so the player
        // exists and the loading toast has run its course.
        until(() -> MagicAR.getObject("301") != null && MagicAR.getObject("301").texture > 0);
        assertTrue(ShadowToast.showedToast("视频加载中"));
        assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player("lesson.mp4")).getState());

        // Losing the target moves the video into move_on_screen, where the toolbar shows the
        // video's title after a second has passed.
        look("nothing");
        host.pass(activity, 1000);
        assertEquals("教学", text(R.id.text_mos));
        View pad = activity.findViewById(R.id.mediaControlPad);
        // Each tap at 150,200 on the video toggles the control pad. The duration label shows
        // 01:05, which is 65 s.
        tap(150, 200);
        assertTrue(pad.isShown());
        assertEquals("01:05", text(R.id.duration));
        tap(150, 200);
        assertFalse(pad.isShown());
        // A third tap shows the pad again, so its buttons can be clicked below.
        tap(150, 200);

        Button play = activity.findViewById(R.id.playButton);
        click(R.id.playButton);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player("lesson.mp4")).getState());
        assertEquals(R.drawable.play, shadowOf(play.getBackground()).getCreatedFromResId());
        click(R.id.playButton);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player("lesson.mp4")).getState());
        assertEquals(R.drawable.pause, shadowOf(play.getBackground()).getCreatedFromResId());

        SeekBar bar = activity.findViewById(R.id.seekBar);
        // Touches the middle of the seek bar's track, between its paddings. Half of the 65 s video
        // is 32500 ms, and the player's raw position must fall within 2 s of that.
        host.touch(bar, bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f, bar.getHeight() / 2f);
        int position = shadowOf(player("lesson.mp4")).getCurrentPositionRaw();
        assertTrue(String.valueOf(position), Math.abs(position - 32500) < 2000);
        host.pass(activity, 500);
        // After seeking to about 32.5 s and letting 500 ms pass, the progress label reads 00:3x.
        // Only the first four characters are compared, so timing jitter does not matter.
        assertEquals("00:3", text(R.id.progressText).substring(0, 4));

        // Full screen rotates the pad by 90 degrees and hides both the toolbar and object 302. A
        // second click restores all three.
        click(R.id.fullScreen);
        assertEquals(90f, pad.getRotation(), 0f);
        assertFalse(activity.findViewById(R.id.toolbar_mos).isShown());
        assertFalse(MagicAR.getObject("302").visible);
        click(R.id.fullScreen);
        assertEquals(0f, pad.getRotation(), 0f);
        assertTrue(activity.findViewById(R.id.toolbar_mos).isShown());
        assertTrue(MagicAR.getObject("302").visible);
    }

    @Test
    public void tellsWhenAVideoOrAModelCannotBeLoaded() throws Exception {
        look("card_d");
        look("card_d");
        // card_d carries content that cannot be read. The format error toast comes first, and the
        // video failure toast follows within 500 ms.
        until(() -> ShadowToast.showedToast("资源格式错误"));
        host.pass(activity, 500);
        assertTrue(ShadowToast.showedToast("视频加载失败"));
    }

    @Test
    public void tellsWhenAVideoFailsWithAnotherErrorOrCannotBeOpened() throws Exception {
        look("card_b");
        look("card_b");
        until(() -> player("lesson.mp4") != null);
        // Firing the error listener with an unknown error stands for a playback failure reported
        // by the player itself.
        shadowOf(player("lesson.mp4")).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        until(() -> "视频加载失败".equals(ShadowToast.getTextOfLatestToast()));

        // Makes opening the video's cloud URL throw an IOException, so the next player fails in
        // setDataSource instead of during playback.
        ShadowMediaPlayer.addException(DataSource.toDataSource(host.cloud.url() + "/content/lesson.mp4"), new IOException("unreachable"));
        look("nothing");
        click(R.id.button_mos);
        // Clears earlier toasts, so the failure toast from the first half cannot satisfy the wait
        // below.
        ShadowToast.reset();
        look("card_b");
        look("card_b");
        until(() -> "视频加载失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void downloadsAndShowsAModel() throws Exception {
        TextView label = activity.findViewById(R.id.downloadTipsText);
        look("card_c");
        look("card_c");
        until(() -> MagicAR.getObject("401") != null);
        assertTrue(MagicAR.getObject("401").path.endsWith("cube.bin"));
        // The download label ends at 100% but is hidden once the model is shown.
        assertEquals("100%", label.getText().toString());
        assertEquals(View.INVISIBLE, label.getVisibility());
    }

    @Test
    public void playsAudioAndANewerAudioReplacesIt() throws Exception {
        look("card_a");
        look("card_a");
        until(() -> player("audio1.wav") != null && MagicAR.getObject("102") != null);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player("audio1.wav")).getState());
        // Switching scene at 120,184 brings in a second audio. After a single card_a frame, audio2
        // plays and no player in host.players names audio1 any more.
        tap(120, 184);
        look("card_a");
        until(() -> player("audio2.wav") != null);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player("audio2.wav")).getState());
        assertEquals(null, player("audio1.wav"));
    }
}
