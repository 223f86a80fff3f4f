/*
 * Covers targets that need no printed card: cloud-recognised 3D objects and picture books. An
 * object named tmjl is tracked with a single bubble and the recognition sound. A cup is recognised
 * too, but it gets no bubble. A book page plays its pages' audio one after another in
 * move_on_screen, and the toolbar button ends it. The last two tests check a cover that is no
 * picture and a book the gateway does not know.
 */
package com.alibaba.ailabs.ar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.alibaba.ailabs.ar.R;
import com.alibaba.ailabs.ar.core.ArStateMachine;
import com.alibaba.ailabs.ar.view.FireEyeSurfaceView;
import com.alibaba.aivex.MagicAR;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/** 3D objects the cloud recognises, and picture books. */
public class ObjectsAndBooksTest extends ScanScreen {
    @Test
    public void tracksTheTmjlObjectWithABubbleUntilItIsGone() throws Exception {
        // Three tmjl frames are fed before the checks, and they give exactly one bubble and hide
        // the scan line.
        look("tmjl");
        look("tmjl");
        look("tmjl");
        assertEquals(1, MagicAR.getBubbleCount());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.scan_line).getVisibility());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player("android.resource")).getState());
        assertTrue(MagicAR.describe().contains("bubble at 154,70 texts []"));

        // Two empty frames remove the bubble and bring the scan line back.
        look("nothing");
        look("nothing");
        assertEquals(0, MagicAR.getBubbleCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scan_line).getVisibility());

        // The cup is recognised as well, since the scan line hides, but unlike tmjl it gets no
        // bubble.
        look("cup");
        look("cup");
        look("cup");
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.scan_line).getVisibility());
        assertEquals(0, MagicAR.getBubbleCount());
    }

    @Test
    public void readsABookPageAfterPageAndGoesBackToScanning() throws Exception {
        look("SN_book1");
        look("SN_book1");
        // Waits for both the first page's audio and the book title in the toolbar, which arrive
        // separately in the background.
        until(() -> player("page1.wav") != null && "小熊的一天".equals(text(R.id.text_mos)));
        assertTrue(activity.findViewById(R.id.toolbar_mos).isShown());
        assertTrue(MagicAR.describe().contains("watermark off"));
        assertTrue(MagicAR.getObject("SN_book1").imageWidth > 0);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player("page1.wav")).getState());
        // Pages advance on their own: page2 is playing 2 s later, page3 2 s after that, and 2.5 s
        // on page3 has completed.
        host.pass(activity, 2000);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player("page2.wav")).getState());
        host.pass(activity, 2000);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player("page3.wav")).getState());
        host.pass(activity, 2500);
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(player("page3.wav")).getState());

        // The toolbar button ends reading: the scan line returns and the book's object is removed.
        click(R.id.button_mos);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scan_line).getVisibility());
        assertNull(MagicAR.getObject("SN_book1"));
    }

    /**
     * Native graphics mode makes decoding real, so broken.bin genuinely fails to decode as a cover
     * image. The view must still end in move_on_screen.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aBookCoverThatIsNoPictureLeavesTheBookShownWithoutIt() {
        FireEyeSurfaceView view = activity.findViewById(R.id.camera_view);
        view.handleBookDownloadCompleted("SN_book1", "stubs/cloud/content/broken.bin");
        host.render(activity);
        assertTrue(view.isCurrentShowObjsMoveOnScreen());
    }

    @Test
    public void aBookTheGatewayDoesNotKnowLeavesTheScreenScanning() throws Exception {
        look("SN_book9");
        look("SN_book9");
        // An unknown book is given 300 ms, yet no object or toolbar appears, and the state machine
        // stays at download_config.
        host.settle(300);
        host.render(activity);
        assertFalse(activity.findViewById(R.id.toolbar_mos).isShown());
        assertNull(MagicAR.getObject("SN_book9"));
        assertEquals("download_config", ArStateMachine.getInstance().getCurrentState().key);
    }
}
