/*
 * Base class for every scan screen test. Before each test, open launches ArActivity through a
 * start.Host built from optional settings. After each test, close tears the screen down. Tests use
 * the helpers to drive the screen: look feeds a stub frame, until polls background work while
 * rendering, and tap and click touch views and then let time pass. The host, controller and
 * activity fields are replaced on every launch, so a test that relaunches works on the new screen
 * through the same fields.
 */
package com.alibaba.ailabs.ar.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.ailabs.ar.R;

import java.io.File;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import start.Host;

/** The scan screen launched by the host, for the tests of its jobs. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScanScreen {
    protected Host host;
    protected ActivityController<ArActivity> controller;
    protected ArActivity activity;
    /** The device clock when the screen was launched. */
    protected long launched;

    @Before
    public void open() throws Exception {
        launch(new Properties());
    }

    /** The host with these settings launches the scan screen. */
    protected void launch(Properties settings) throws Exception {
        host = new Host(settings);
        // Read right after the host is built and before the activity starts, so elapsed times
        // measured from it include the launch.
        launched = SystemClock.uptimeMillis();
        controller = host.launch(ArActivity.class, null);
        activity = controller.get();
        host.render(activity);
    }

    @After
    public void close() {
        // A test may already have destroyed the activity, for example through a missing key. The
        // lifecycle teardown then runs only for a screen that is still alive.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // Lets pending background work settle for 50 ms before the host is stopped.
        host.settle(50);
        host.stop();
    }

    protected void look(String frame) throws Exception {
        host.look(activity, new File("stubs/cloud/frames/" + frame + ".png"));
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The newest player whose source names the text given. */
    protected MediaPlayer player(String source) {
        MediaPlayer found = null;
        // Keeps the last match in host.players rather than the first. The result is null when no
        // player has a data source naming the text.
        for (MediaPlayer player : host.players) {
            if (shadowOf(player).getDataSource() != null && Host.name(shadowOf(player).getDataSource()).contains(source)) {
                found = player;
            }
        }
        return found;
    }

    protected static Properties settings(String... pairs) {
        Properties settings = new Properties();
        for (String pair : pairs) {
            // Splits at the first '=', so a value may itself contain '=' or be empty. Every pair
            // must contain an '='.
            settings.setProperty(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return settings;
    }

    /** Draws frames until what the app loads in the background has arrived (at most 10 s). */
    protected void until(BooleanSupplier arrived) {
        // Each round settles 50 ms and renders a frame, so 200 rounds give at most 10 s before the
        // final assertion fails.
        for (int i = 0; i < 200 && !arrived.getAsBoolean(); i++) {
            host.settle(50);
            host.render(activity);
        }
        assertTrue(arrived.getAsBoolean());
    }

    /** The scan tips under the focus corners. */
    protected String tips() {
        // The tips text is child 4 of the focus corner group.
        return ((TextView) ((ViewGroup) activity.findViewById(R.id.showCons)).getChildAt(4)).getText().toString();
    }

    protected void tap(float x, float y) {
        host.touch(activity.findViewById(R.id.camera_view), x, y);
        // A tap gets two settle and render rounds, 100 ms and then 200 ms, so both the touch
        // result and work it posts reach the screen.
        host.settle(100);
        host.render(activity);
        host.settle(200);
        host.render(activity);
    }

    protected void click(int id) {
        View view = activity.findViewById(id);
        // Touches the centre of the view, so the view must already be laid out with a non-zero
        // size.
        host.touch(view, view.getWidth() / 2f, view.getHeight() / 2f);
        host.settle(100);
        host.render(activity);
    }

    /** The top left focus corner. */
    protected View corner() {
        return ((ViewGroup) activity.findViewById(R.id.showCons)).getChildAt(0);
    }

}
