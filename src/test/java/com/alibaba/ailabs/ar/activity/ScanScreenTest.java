package com.alibaba.ailabs.ar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.ailabs.ar.R;
import com.alibaba.ailabs.ar.core.ArStateMachine;
import com.alibaba.aivex.MagicAR;

import java.io.File;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import start.Host;

@RunWith(RobolectricTestRunner.class)
public class ScanScreenTest {
    private Host host;
    private ActivityController<ArActivity> controller;
    private ArActivity activity;

    @Before
    public void open() throws Exception {
        host = new Host(new Properties());
        controller = Robolectric.buildActivity(ArActivity.class).setup();
        activity = controller.get();
        host.render(activity);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        host.stop();
    }

    private void look(String frame) throws Exception {
        host.look(activity, new File("stubs/cloud/frames/" + frame + ".png"));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The newest player whose source names the text given. */
    MediaPlayer player(String source) {
        MediaPlayer found = null;
        for (MediaPlayer player : host.players) {
            if (shadowOf(player).getDataSource() != null && Host.name(shadowOf(player).getDataSource()).contains(source)) {
                found = player;
            }
        }
        return found;
    }

    /** The top left focus corner. */
    private View corner() {
        return ((ViewGroup) activity.findViewById(R.id.showCons)).getChildAt(0);
    }

    @Test
    public void recognisesATargetShowsItsContentAndScansAgainWhenItIsGone() throws Exception {
        View scanLine = activity.findViewById(R.id.scan_line);
        assertEquals(View.VISIBLE, scanLine.getVisibility());
        look("card_a");
        look("card_a");
        host.settle(300);
        host.render(activity);

        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player("android.resource")).getState());
        assertNotNull(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        assertEquals(View.INVISIBLE, scanLine.getVisibility());
        host.idle(400);
        assertEquals(0f, corner().getAlpha(), 0f);
        assertEquals("update", ArStateMachine.getInstance().getCurrentState().key);
        assertTrue(MagicAR.getObject("101").visible);

        look("nothing");
        look("nothing");
        host.idle(400);
        assertEquals(View.VISIBLE, scanLine.getVisibility());
        assertEquals(1f, corner().getAlpha(), 0f);
        assertEquals("init", ArStateMachine.getInstance().getCurrentState().key);
        assertNull(MagicAR.getObject("101"));
    }

    @Test
    public void tellsWhenThePictureIsTooNearOrTooFar() throws Exception {
        look("card_b_near");
        assertEquals(activity.getString(R.string.ar_too_near), text(R.id.nearFarTipsText));
        look("card_a_far");
        assertEquals(activity.getString(R.string.ar_too_far), text(R.id.nearFarTipsText));
        look("card_a");
        assertEquals("", text(R.id.nearFarTipsText));
        assertFalse(activity.isFinishing());
    }
}
