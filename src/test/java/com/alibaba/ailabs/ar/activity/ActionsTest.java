/*
 * Exercises what happens after a target is recognised. A target that leaves the camera stays shown
 * in the move_on_screen state until the toolbar button returns the screen to scanning. Taps on the
 * camera view hit nothing, open a web page or switch scenes. Each test feeds stub frames with
 * look, waits with until, and reads the outcome from the state machine, the MagicAR scene and the
 * views.
 */
package com.alibaba.ailabs.ar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.alibaba.ailabs.ar.R;
import com.alibaba.ailabs.ar.core.ArStateMachine;
import com.alibaba.aivex.MagicAR;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** A target that is lost, and taps on what a target shows. */
public class ActionsTest extends ScanScreen {
    @Test
    public void anAlwaysShownTargetStaysOnScreenUntilTheUserGoesBack() throws Exception {
        look("card_b");
        look("card_b");
        // Object 301 is card_b's scene, so once it exists the target has been recognised and its
        // content loaded.
        until(() -> MagicAR.getObject("301") != null);
        look("nothing");
        host.render(activity);
        assertEquals("move_on_screen", ArStateMachine.getInstance().getCurrentState().key);
        assertTrue(MagicAR.describe().contains("watermark off"));
        assertTrue(activity.findViewById(R.id.toolbar_mos).isShown());
        assertTrue(MagicAR.getObject("301").visible);
        // In move_on_screen, a further frame leaves cameraFrames unchanged, so frames stop being
        // counted while the target is held on screen.
        int framesBefore = MagicAR.cameraFrames();
        look("nothing");
        assertEquals(framesBefore, MagicAR.cameraFrames());

        // The toolbar button is the way out of move_on_screen: it returns to init with the scan
        // line and the watermark back, so a fresh card_a can be recognised.
        click(R.id.button_mos);
        assertEquals("init", ArStateMachine.getInstance().getCurrentState().key);
        assertFalse(activity.findViewById(R.id.toolbar_mos).isShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scan_line).getVisibility());
        assertTrue(MagicAR.describe().contains("watermark on"));
        look("card_a");
        look("card_a");
        until(() -> MagicAR.getObject("101") != null);
        assertEquals("update", ArStateMachine.getInstance().getCurrentState().key);
    }

    @Test
    public void tapsSwitchScenesOpenPagesAndIgnoreEmptySpace() throws Exception {
        look("card_a");
        look("card_a");
        until(() -> MagicAR.getObject("103") != null && MagicAR.getObject("103").visible);
        // A tap at 5,5 hits no scene object: no activity starts and the loaded scene stays, which
        // 101 still being present shows.
        tap(5, 5);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(MagicAR.getObject("101"));

        // A tap at 120,250 hits the object that opens WebViewActivity, with the page's title and
        // url passed as extras.
        tap(120, 250);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("详情", page.getStringExtra("title"));
        assertEquals("http://www.example.com/card_a", page.getStringExtra("url"));

        // A tap at 120,184 switches scene: the old objects go at once, and after a single further
        // card_a frame the new scene's 201 appears and the switching toast has been cancelled.
        tap(120, 184);
        assertTrue(ShadowToast.showedToast("场景切换中"));
        assertNull(MagicAR.getObject("101"));
        look("card_a");
        until(() -> MagicAR.getObject("201") != null && MagicAR.getObject("201").visible);
        assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
    }
}
