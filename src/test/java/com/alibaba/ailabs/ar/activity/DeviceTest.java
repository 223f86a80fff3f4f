/*
 * Exercises the scan screen's response to its surroundings. This covers network changes and the
 * notice bar, the activity lifecycle and what it frees, the frames-per-second overlay, a refused
 * camera permission, a missing key and an x86 device. Several tests close the screen that open
 * launched and relaunch it with settings built from key=value pairs, which the host reads. The
 * @After close then tears down that second screen.
 */
package com.alibaba.ailabs.ar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.alibaba.ailabs.ar.R;
import com.alibaba.ailabs.ar.core.ArStateMachine;
import com.alibaba.ailabs.ar.service.ARServiceControl;
import com.alibaba.aivex.MagicAR;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import start.Host;

/** The device around the scan screen: network, permission, lifecycle, FPS and the start checks. */
public class DeviceTest extends ScanScreen {
    @Test
    public void tellsOfMobileDataAndOfNoNetwork() throws Exception {
        View notice = activity.findViewById(R.id.network_toast);
        // Mobile data shows the not-wifi notice, which hides itself within 5.5 s.
        host.network("mobile");
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals(activity.getString(R.string.ar_toast_not_wifi), text(R.id.network_text));
        host.pass(activity, 5500);
        assertEquals(View.GONE, notice.getVisibility());

        host.network("none");
        assertEquals(activity.getString(R.string.ar_toast_no_network), text(R.id.network_text));
        // With no network, two card_a frames leave the state at init, so nothing is recognised
        // offline.
        look("card_a");
        look("card_a");
        assertEquals("init", ArStateMachine.getInstance().getCurrentState().key);
        // Unlike the mobile data notice, the no-network notice is still shown after 6 s and goes
        // only when its close button is clicked.
        host.pass(activity, 6000);
        assertEquals(View.VISIBLE, notice.getVisibility());
        click(R.id.network_close);
        assertEquals(View.INVISIBLE, notice.getVisibility());

        host.network("mobile");
        // Once the notice has been closed, switching to mobile and then to wifi leaves it
        // invisible, and recognition works again.
        host.network("wifi");
        assertEquals(View.INVISIBLE, notice.getVisibility());
        look("card_a");
        look("card_a");
        until(() -> "update".equals(ArStateMachine.getInstance().getCurrentState().key));
    }

    @Test
    public void pausesResumesStopsAndReleases() throws Exception {
        look("card_a");
        look("card_a");
        // Waits for card_a's audio, so that pausing has a player to pause.
        until(() -> player("audio1.wav") != null);
        // Pausing pauses the audio and stops frame counting: the card_a frame fed while paused
        // leaves cameraFrames unchanged. Resuming restarts both.
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player("audio1.wav")).getState());
        int frames = MagicAR.cameraFrames();
        look("card_a");
        assertEquals(frames, MagicAR.cameraFrames());
        controller.resume();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player("audio1.wav")).getState());
        look("card_a");
        assertTrue(MagicAR.cameraFrames() > frames);

        // Stopping releases the camera and restarting reopens it, which Host.camera going null and
        // back shows.
        controller.pause().stop();
        assertNull(Host.camera());
        controller.restart().resume();
        assertNotNull(Host.camera());

        // destroyManual tears down the AR service before the lifecycle destroy. The 100 ms settle
        // then lets background release finish before the checks.
        activity.destroyManual();
        assertFalse(ARServiceControl.getInstance().isARServiceReady());
        controller.pause().stop().destroy();
        host.settle(100);
        // The android.resource player is the one for the recognition sound. After destroy it is in
        // END, the scene is emptied, every receiver is unregistered and the state is back at init.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player("android.resource")).getState());
        assertNull(MagicAR.getObject("101"));
        assertTrue(shadowOf(host.app).getRegisteredReceivers().isEmpty());
        assertEquals("init", ArStateMachine.getInstance().getCurrentState().key);
    }

    @Test
    public void resumingAfterAPauseWhileScanningRestoresTheScan() throws Exception {
        // Pausing during a scan hides the scan line, and resuming shows it again.
        controller.pause();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.scan_line).getVisibility());
        controller.resume();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scan_line).getVisibility());
    }

    @Test
    public void showsTheFramesPerSecondOnlyWhenTheHostAppAsks() throws Exception {
        assertFalse(activity.findViewById(R.id.fps).isShown());
        close();
        // fps=true makes the overlay appear. It needs enough frames to work out a rate, here 40
        // frames 20 ms apart.
        launch(settings("fps=true"));
        try {
            for (int i = 0; i < 40; i++) {
                host.frame(javax.imageio.ImageIO.read(new java.io.File("stubs/cloud/frames/nothing.png")));
                host.settle(20);
                host.render(activity);
            }
            assertTrue(activity.findViewById(R.id.fps).isShown());
            String camera = text(R.id.fps_camera);
            assertTrue(camera, camera.startsWith("Camera fps: ") && !camera.endsWith(" 0"));
            assertTrue(text(R.id.fps_render).startsWith("Render fps: "));
            // Spacing the next 30 frames 67 ms apart, about 87 ms per frame, changes the measured
            // camera rate, so the label must read differently from before.
            for (int i = 0; i < 30; i++) {
                host.idle(67);
                host.frame(javax.imageio.ImageIO.read(new java.io.File("stubs/cloud/frames/nothing.png")));
                host.settle(20);
                host.render(activity);
            }
            assertNotEquals(camera, text(R.id.fps_camera));
        } finally {
            // fpsEnable is a static field and outlives the test, so it is reset in finally even
            // when an assertion fails.
            ArApplication.fpsEnable = false;
        }
    }

    @Test
    public void aRefusedCameraOpensTheSettingsAndFinishes() throws Exception {
        close();
        launch(settings("permission=deny"));
        assertTrue(activity.isFinishing());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.ar_permission_inactive)));
        Intent settingsPage = null;
        // Drains every started intent and keeps the last one that opens the app's details
        // settings, since other activities may be started alongside it.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(started.getAction())) {
                settingsPage = started;
            }
        }
        assertEquals("package:com.alibaba.ailabs.ar", settingsPage.getDataString());
        assertNull(Host.camera());
    }

    @Test
    public void finishesWithoutAKeyAndWarnsOnAnX86Device() throws Exception {
        assertNotNull(Host.camera());
        close();
        // An empty key and secret destroy the activity at launch. The settings split at the first
        // '=', so each value here is empty.
        launch(settings("key=", "secret="));
        assertTrue(activity.isDestroyed());
        close();
        // An x86 ABI raises an alert instead of finishing. Only its positive button finishes the
        // activity, once idle(0) has run the posted work.
        launch(settings("abi=x86"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("unsupport CPU_ABIS:x86", shadowOf(dialog).getMessage());
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(0);
        assertTrue(activity.isFinishing());
    }
}
