/*
 * Loads the settings, builds the Host, launches ArActivity and draws a first frame, then runs each
 * step line of the step file and prints a report after it. Each report lists the visible texts,
 * new toasts, the dialog, started intents, the state machine, camera, AR service, scene and
 * players, and saves a screenshot. The controller is replaced by an "open" step, so later steps
 * act on the newest activity. Host.stop runs in finally, restoring the ABI and stopping the cloud
 * even when a step throws.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.ailabs.ar.R;
import com.alibaba.ailabs.ar.activity.ArActivity;
import com.alibaba.ailabs.ar.core.ArStateMachine;
import com.alibaba.ailabs.ar.service.ARServiceControl;
import com.alibaba.aivex.MagicAR;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app under Robolectric as a host app on a device would, with the user's
 * input read from a step file (-Dsteps=...), and prints what the screen shows after each step.
 * Settings: -Dsettings=... (see Host). Screenshots go to target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private Host host;
    private ActivityController<? extends Activity> controller;
    /**
     * Index into the app's shown-toast list up to which toasts are already reported; show advances
     * it, so each toast appears in exactly one report.
     */
    private int toastsSeen;
    /**
     * Number of the next report and screenshot; the launch report is 0 and each show adds one.
     */
    private int step;
    /**
     * Set by "stop" and cleared by "resume", because a stopped activity must be restarted before
     * it can resume.
     */
    private boolean stopped;

    @Test
    public void run() throws Exception {
        Properties settings = new Properties();
        String settingsFile = System.getProperty("settings", "stubs/cloud/start/settings.properties");
        try (FileInputStream in = new FileInputStream(settingsFile)) {
            settings.load(in);
        }
        host = new Host(settings);
        try {
            controller = host.launch(ArActivity.class, null);
            // Draws once so the GL surface is created and sized before any step.
            host.render(controller.get());
            show("start ArActivity");
            for (String line : Files.readAllLines(new File(System.getProperty("steps", "stubs/cloud/start/sample.steps")).toPath())) {
                line = line.trim();
                // Blank lines and '#' lines are skipped and produce no report.
                if (!line.isEmpty() && !line.startsWith("#")) {
                    // Words are split on runs of whitespace, so "tap 200 400" gives ["tap", "200",
                    // "400"].
                    run(line.split("\\s+"));
                    show(line);
                }
            }
        } finally {
            host.stop();
        }
    }

    private Activity activity() {
        return controller.get();
    }

    /**
     * Dispatches on the first word; a step missing its arguments throws out of the array, and an
     * unknown word throws IllegalArgumentException, ending the run. Each step ends with the main
     * looper run.
     */
    private void run(String[] step) throws Exception {
        switch (step[0]) {
            case "frame":
                // "frame pic.jpg 3" shows the same picture three times; without a count it is
                // shown once.
                int count = step.length > 2 ? Integer.parseInt(step[2]) : 1;
                for (int i = 0; i < count; i++) {
                    host.look(activity(), new File(step[1]));
                }
                break;
            case "tap":
                // The tap uses raw pixel coordinates on the camera view; real time and a drawn
                // frame follow twice, so background work the tap started can finish and its result
                // be drawn.
                View camera = activity().findViewById(R.id.camera_view);
                host.touch(camera, Float.parseFloat(step[1]), Float.parseFloat(step[2]));
                host.settle(100);
                host.render(activity());
                host.settle(300);
                host.render(activity());
                break;
            case "click":
                // Clicks the centre of the view named by its id, which may be a dialog button.
                View view = view(step[1]);
                host.touch(view, view.getWidth() / 2f, view.getHeight() / 2f);
                host.settle(100);
                host.render(activity());
                break;
            case "seek":
                View bar = view(step[1]);
                // The position is a percentage of the bar's width inside its padding: width 300
                // with padding 20 on each side and "seek bar 50" gives 20 + 260 * 50 / 100 = 150.
                float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
                        * Float.parseFloat(step[2]) / 100f;
                host.touch(bar, x, bar.getHeight() / 2f);
                host.render(activity());
                break;
            case "net":
                host.network(step[1]);
                host.render(activity());
                break;
            case "wait":
                host.pass(activity(), Long.parseLong(step[1]));
                break;
            case "pause":
                controller.pause();
                break;
            case "resume":
                // A stopped activity goes through restart before resume.
                if (stopped) {
                    controller.restart();
                    stopped = false;
                }
                controller.resume();
                host.settle(100);
                host.render(activity());
                break;
            case "stop":
                controller.pause().stop();
                stopped = true;
                break;
            case "destroy":
                // An activity already finishing is destroyed without pause and stop.
                if (!activity().isFinishing()) {
                    controller.pause().stop();
                }
                controller.destroy();
                host.settle(100);
                break;
            case "open":
                Intent intent = new Intent(host.app, Class.forName(step[1]));
                for (int i = 2; i < step.length; i++) {
                    // Each extra must hold '='; only the first one splits, so "u=a=b" gives key u
                    // and value "a=b", always as a string extra.
                    String[] pair = step[i].split("=", 2);
                    intent.putExtra(pair[0], pair[1]);
                }
                // The previous activity is left as it is; only the new one is driven from here on.
                controller = host.launch(Class.forName(step[1]).asSubclass(Activity.class), intent);
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + String.join(" ", step));
        }
        host.idle(0);
    }

    /** A view of the activity, or of the dialog shown over it (button1 is a dialog's positive button). */
    private View view(String idName) {
        // The id name is looked up in the app's package first; only when the activity lacks it and
        // a dialog is showing is it looked up among the platform's ids, where "button1" is the
        // positive button.
        int id = activity().getResources().getIdentifier(idName, "id", activity().getPackageName());
        View view = activity().findViewById(id);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (view == null && dialog != null && dialog.isShowing()) {
            view = dialog.findViewById(activity().getResources().getIdentifier(idName, "id", "android"));
        }
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + activity().getClass().getSimpleName());
        }
        return view;
    }

    private void show(String what) throws Exception {
        Activity activity = activity();
        // The header carries the current step number, which the screenshot below then advances.
        StringBuilder out = new StringBuilder(String.format("%n== %d. %s%n", step, what));
        out.append("screen: ").append(activity.getClass().getSimpleName())
                .append(activity.isFinishing() ? " (finishing)" : "").append(activity.isDestroyed() ? " (destroyed)" : "").append('\n');
        texts(activity.getWindow().getDecorView(), out);
        List<Toast> toasts = shadowOf(host.app).getShownToasts();
        // Only toasts shown since the previous report are printed.
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            out.append("toast shown: ").append(Host.text(toasts.get(toastsSeen))).append('\n');
        }
        Toast latest = ShadowToast.getLatestToast();
        if (latest != null) {
            out.append("last toast: ").append(Host.text(latest)).append(shadowOf(latest).isCancelled() ? " (cancelled)" : "").append('\n');
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog: ").append(shadowOf(dialog).getMessage()).append('\n');
        }
        Intent started;
        // The queue of started intents is drained, so each started activity is reported once.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            out.append("started: ").append(started.getComponent() != null ? started.getComponent().getClassName() : started.getAction())
                    .append(started.getData() != null ? " " + started.getData() : "")
                    .append(started.getExtras() != null ? " " + started.getExtras() : "").append('\n');
        }
        out.append("state: ").append(ArStateMachine.getInstance().getCurrentState().key)
                .append(", clock ").append(SystemClock.uptimeMillis()).append(" ms\n");
        out.append("camera: ").append(Host.camera() == null ? "closed" : "open")
                .append(", AR service: ").append(ARServiceControl.getInstance().isARServiceReady() ? "running" : "none").append('\n');
        out.append(MagicAR.describe()).append('\n');
        for (MediaPlayer player : host.players) {
            ShadowMediaPlayer shadow = shadowOf(player);
            // Released players and players never given a source are left out.
            if (shadow.getState() != ShadowMediaPlayer.State.END && shadow.getDataSource() != null) {
                out.append("player: ").append(Host.name(shadow.getDataSource())).append(' ').append(shadow.getState())
                        .append(" at ").append(shadow.getCurrentPositionRaw()).append(" ms\n");
            }
        }
        // step++ after formatting numbers the launch screenshot step-00.png and the first step
        // line's step-01.png.
        File shot = new File(String.format("target/start/step-%02d.png", step++));
        host.screenshot(activity, shot);
        out.append("screenshot: ").append(shot);
        System.out.println(out);
    }

    /** Every text the user can see, with its view's id name. */
    private static void texts(View view, StringBuilder out) {
        // A hidden or fully transparent view hides its whole subtree as well.
        if (!view.isShown() || view.getAlpha() == 0) {
            return;
        }
        // Views without an id are labelled "text".
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "text";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(name).append(": ").append(((TextView) view).getText());
            // The background's resource name is reported only for buttons, as their icon.
            int icon = view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
            if (view instanceof Button && icon > 0) {
                out.append(" (icon ").append(view.getResources().getResourceEntryName(icon)).append(')');
            }
            out.append('\n');
        }
        if (view instanceof WebView) {
            out.append("  ").append(name).append(" shows ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
        }
        // Children are walked depth first in drawing order, so texts print top of the tree first.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
