/*
 * Covers the scan screen's own scanning loop. A card is recognised, its content is shown with
 * sound, vibration and fading focus corners, and scanning resumes when the card is lost. Distance
 * tips tell when a card is too near or too far, and a no-result tip appears after a long scan
 * without content. The tests read the scan line, the focus corners, the tip texts and the state
 * machine key.
 */
package com.alibaba.ailabs.ar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;

import com.alibaba.ailabs.ar.R;
import com.alibaba.ailabs.ar.core.ArStateMachine;
import com.alibaba.aivex.MagicAR;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.junit.Test;

public class ScanScreenTest extends ScanScreen {
    @Test
    public void recognisesATargetShowsItsContentAndScansAgainWhenItIsGone() throws Exception {
        View scanLine = activity.findViewById(R.id.scan_line);
        assertEquals(View.VISIBLE, scanLine.getVisibility());
        look("card_a");
        look("card_a");
        until(() -> MagicAR.getObject("101") != null && MagicAR.getObject("101").visible);

        // Recognition plays a sound from an android.resource source and vibrates.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player("android.resource")).getState());
        assertNotNull(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        assertEquals(View.INVISIBLE, scanLine.getVisibility());
        // After 400 ms the focus corners have faded to zero alpha.
        host.idle(400);
        assertEquals(0f, corner().getAlpha(), 0f);
        assertEquals("update", ArStateMachine.getInstance().getCurrentState().key);
        assertTrue(MagicAR.getObject("101").visible);

        look("nothing");
        look("nothing");
        // After two empty frames and 400 ms, the scan line is back, the corners are opaque again,
        // the state is init and object 101 is gone.
        host.idle(400);
        assertEquals(View.VISIBLE, scanLine.getVisibility());
        assertEquals(1f, corner().getAlpha(), 0f);
        assertEquals("init", ArStateMachine.getInstance().getCurrentState().key);
        assertNull(MagicAR.getObject("101"));
    }

    @Test
    public void tellsWhenThePictureIsTooNearOrTooFar() throws Exception {
        look("card_a_far");
        // One frame of a distant card is enough for the too-far tip, and the next in-range frame
        // clears it.
        assertEquals(activity.getString(R.string.ar_too_far), text(R.id.nearFarTipsText));
        look("card_a");
        assertEquals("", text(R.id.nearFarTipsText));
        look("nothing"); // card_a is lost
        look("nothing");
        // A near card_b gives the too-near tip without finishing the activity.
        look("card_b_near");
        assertEquals(activity.getString(R.string.ar_too_near), text(R.id.nearFarTipsText));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void tellsOfNoResultAfterTwelveSecondsWithoutContent() {
        // Advances in 500 ms steps until the scan tip changes. The 20 s cap stops the loop, so the
        // assertion below fails rather than looping forever.
        while (tips().equals(activity.getString(R.string.ar_scan_tips)) && SystemClock.uptimeMillis() - launched < 20000) {
            host.pass(activity, 500);
        }
        assertEquals(activity.getString(R.string.ar_no_result), tips());
        // The no-result tip must not come before 12 s have passed since launch.
        assertTrue(SystemClock.uptimeMillis() - launched >= 12000);
    }
}
