/*
 * Checks TrackContentManager's config download against an in-process CloudServer. A target name
 * the server does not know must yield no config and leave the shared ArStateMachine in
 * download_config. A retry against the right url must store the config and move the machine to
 * download_config_finish. Each test resets the singleton machine, clears two of its actions, and
 * dispatches detect_success and download to reach the starting state; afterwards it resets the
 * machine again.
 */
package com.alibaba.ailabs.ar.result.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alibaba.ailabs.ar.core.ArStateMachine;
import com.alibaba.ailabs.ar.request.TopCommonHelper;

import java.util.concurrent.Callable;

import cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackContentManagerTest {
    private CloudServer server;
    private TrackContentManager manager;

    @Before
    public void start() throws Exception {
        server = new CloudServer(CloudServer.DEFAULT_DATA, "k", "s").start(0);
        TopCommonHelper.getInstance().TARGET_AR_CONFIG_URL = server.arConfigUrl();
        Context context = RuntimeEnvironment.getApplication();
        manager = new TrackContentManager(context.getCacheDir().getPath());
        ArStateMachine.getInstance().reset();
        // No scan screen's track loop (an earlier test's) acts on these transitions here.
        ArStateMachine.getInstance().setDetectSuccessAction(null);
        ArStateMachine.getInstance().setDownloadConfigAction(null);
        ArStateMachine.getInstance().dispatch("detect_success");
        ArStateMachine.getInstance().dispatch("download");
    }

    @After
    public void stop() {
        server.stop();
        ArStateMachine.getInstance().reset();
    }

    private static void until(Callable<Boolean> done) throws Exception {
        // Up to 200 rounds of running the main looper and sleeping 25 ms (about 5 s), because the
        // config arrives from another thread. The final assert fails if the condition never became
        // true.
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.call());
    }

    @Test
    public void anUnknownTargetLeavesTheStateAndIsAskedAgain() throws Exception {
        // The url ends in "targetName=", so the request asks for unknown_card_b, a name the test
        // relies on having no config file, and the server answers 404.
        TopCommonHelper.getInstance().TARGET_AR_CONFIG_URL = server.arConfigUrl() + "unknown_";
        manager.updateConfigTask("card_b", 1);
        // With no change to wait for, four fixed rounds of 150 ms give the failed request time to
        // return before the checks.
        for (int i = 0; i < 4; i++) {
            Thread.sleep(150);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(manager.getTargetConfig("card_b"));
        assertEquals("download_config", ArStateMachine.getInstance().getCurrentState().key);

        TopCommonHelper.getInstance().TARGET_AR_CONFIG_URL = server.arConfigUrl();
        // The same target after the failure: the manager must still accept a new config task for
        // it.
        manager.updateConfigTask("card_b", 1);
        until(() -> manager.getTargetConfig("card_b") != null);
        assertEquals("download_config_finish", ArStateMachine.getInstance().getCurrentState().key);
    }
}
