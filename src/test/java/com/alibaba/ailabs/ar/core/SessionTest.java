/*
 * Tests the Session singleton. A frame handed to prepare must come back once from update after the
 * tracking thread has taken it. Connecting twice must keep one previewing camera, and
 * disconnecting must release it. Narrowing the focus region through ARServiceControl must shrink
 * the crop. The @After step disconnects the camera and deletes the singleton, so each test starts
 * with a fresh Session.
 */
package com.alibaba.ailabs.ar.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.alibaba.ailabs.ar.camera.CameraManager;
import com.alibaba.ailabs.ar.service.ARServiceControl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Host;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @After
    public void end() {
        Session.getInstance().disconnectCamera();
        Session.deleteInstance();
    }

    @Test
    public void aPreparedFrameComesOutOfUpdateFromTheTrackingThread() throws Exception {
        // 640x480 at 1.5 bytes a pixel gives 460800 bytes.
        byte[] data = new byte[640 * 480 * 3 / 2];
        // One non-zero byte lets the array comparison show that the frame carries this data and
        // not a fresh zeroed buffer.
        data[7] = 42;
        Session.getInstance().prepare(data);
        Frame frame = null;
        // Polls up to 200 times, 10 ms apart (about 2 s), because the frame is produced on another
        // thread.
        for (int i = 0; i < 200 && frame == null; i++) {
            Thread.sleep(10);
            frame = Session.getInstance().update();
        }
        assertNotNull(frame);
        assertArrayEquals(data, frame.cameraData);
        // No track result is attached. The next update, with nothing new prepared, must return
        // null, so each prepared frame is handed out only once.
        assertNull(frame.trackResults);
        assertNull(Session.getInstance().update());
    }

    @Test
    public void connectOpensThePreviewOnceAndDisconnectClosesIt() {
        Session.getInstance().connectCamera(0);
        Camera camera = Host.camera();
        assertTrue(shadowOf(camera).isPreviewing());
        assertTrue(Session.getInstance().getCameraWidth() > 0);
        // A second connect must reuse the open camera rather than open another one.
        Session.getInstance().connectCamera(0);
        assertSame(camera, Host.camera());
        Session.getInstance().disconnectCamera();
        assertNull(Host.camera());
        assertFalse(shadowOf(camera).isPreviewing());

        Session.getInstance().connectCamera(0);
        // The driver is closed outside Session; the next connect is expected to notice this and
        // open a previewing camera again.
        CameraManager.getInstance().closeDriver();
        Session.getInstance().connectCamera(0);
        assertTrue(shadowOf(Host.camera()).isPreviewing());
    }

    @Test
    public void aNewFocusRegionIsMappedIntoTheCameraFrame() {
        ARServiceControl service = ARServiceControl.getInstance();
        service.setWidthHeight(640, 480);
        // Only the third and fourth values change between the two calls, from 400 to 200, with the
        // same 480 and 640, and the crop width read from Session must drop.
        service.setFocusRegion(100, 100, 400, 400, 480, 640);
        int width = Session.getInstance().getCropWidth();
        service.setFocusRegion(100, 100, 200, 200, 480, 640);
        assertTrue(Session.getInstance().getCropWidth() < width);
        // ARServiceControl is also a singleton; deleting it keeps the size and region set here out
        // of other tests.
        ARServiceControl.deleteInstance();
    }
}
