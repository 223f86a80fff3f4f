package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Toast;

import com.alibaba.ailabs.ar.activity.ArApplication;
import com.alibaba.ailabs.ar.camera.CameraManager;
import com.alibaba.ailabs.ar.core.ArRenderer;
import com.alibaba.ailabs.ar.core.Session;
import com.alibaba.ailabs.ar.request.TopCommonHelper;
import com.alibaba.ailabs.ar.utils.ScreenUtils;
import com.alibaba.ailabs.ar.view.ARSurfaceView;
import com.alibaba.aivex.MagicAR;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import cloud.CloudServer;
import mtopsdk.mtop.intf.Mtop;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part under Robolectric, for the start and the tests: the host app's setup (the cloud
 * stand-in, ArApplication.init, settings) and the device's (network, camera permission, camera
 * frames, the GL thread, media, storage, the clock).
 */
public class Host {
    public final CloudServer cloud;
    public final Application app = RuntimeEnvironment.getApplication();
    /** Every media player the app made, in order. */
    public final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Set once the renderer has had its surface created and sized.
     */
    private boolean surfaceCreated;
    /**
     * The last picture given to frame, painted behind the GL view in screenshots.
     */
    private BufferedImage lastPicture;
    private final boolean denyPermission;
    private final String deviceAbi;

    /**
     * Settings: key, secret (the host app's; the cloud checks them against its own app.properties),
     * env, fps (true/false), permission (grant/deny), network (wifi/mobile/none), abi (the
     * device's CPU ABI), data (the cloud's data folder).
     */
    public Host(Properties settings) throws IOException {
        // Port 0 lets the system pick a free port. pointAtCloud reads the resulting urls, so the
        // server must start first.
        cloud = new CloudServer(new File(settings.getProperty("data", "stubs/cloud"))).start(0);
        // pointAtCloud runs after init, so whatever init set for those addresses is replaced.
        ArApplication.init(settings.getProperty("key", "ar-demo-key"), settings.getProperty("secret", "ar-demo-secret"),
                settings.getProperty("env", "online"));
        pointAtCloud();
        ArApplication.fpsEnable = Boolean.parseBoolean(settings.getProperty("fps", "false"));
        network(settings.getProperty("network", "wifi"));
        denyPermission = "deny".equals(settings.getProperty("permission", "grant"));
        if (denyPermission) {
            shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        } else {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        // The real ABI is kept so stop can restore it, since Build.CPU_ABI is static and outlives
        // this Host.
        deviceAbi = Build.CPU_ABI;
        if (settings.getProperty("abi") != null) {
            ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", settings.getProperty("abi"));
        }
        // Registered before any launch so that every player the app creates is recorded and
        // described.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
        // 1 << 20 blocks with half of them free and available, so getFreeSpaceBytes on the cache
        // path is not 0.
        ShadowStatFs.registerStats(ScreenUtils.getCachePath(app), 1 << 20, 1 << 19, 1 << 19);
    }

    /**
     * What the device's media stack finds in a source: its duration, read from the WAVE or MP4
     * header. A source that cannot be fetched fails as it starts (MEDIA_ERROR_IO), and so does
     * one in another format (MEDIA_ERROR_UNSUPPORTED).
     */
    static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String name = name(source);
        byte[] bytes;
        // A bad resource number or a missing resource throws a runtime exception, and that counts
        // as an IO failure too.
        try (InputStream in = open(name)) {
            bytes = in.readAllBytes();
        } catch (IOException | RuntimeException e) {
            return failing(MediaPlayer.MEDIA_ERROR_IO);
        }
        int duration = duration(bytes);
        return duration < 0 ? failing(MediaPlayer.MEDIA_ERROR_UNSUPPORTED) : new ShadowMediaPlayer.MediaInfo(duration, 0);
    }

    private static InputStream open(String name) throws IOException {
        if (name.startsWith("http")) {
            return new URL(name).openStream();
        }
        if (name.startsWith("android.resource:")) {
            int id = Integer.parseInt(name.substring(name.lastIndexOf('/') + 1));
            return RuntimeEnvironment.getApplication().getResources().openRawResource(id);
        }
        return new FileInputStream(name);
    }

    private static ShadowMediaPlayer.MediaInfo failing(int extra) {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(0, 0);
        // The error fires 1 ms into playback, so preparing succeeds and the failure shows once the
        // player starts.
        info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, extra);
        return info;
    }

    /** Milliseconds of a WAVE file (its frames and rate) or an MP4 (its mvhd box); -1 for another. */
    static int duration(byte[] bytes) {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(new ByteArrayInputStream(bytes));
            // Frames divided by frames per second, e.g. 44100 frames at 44100 Hz give 1000 ms.
            return Math.round(format.getFrameLength() * 1000f / format.getFormat().getFrameRate());
        } catch (UnsupportedAudioFileException | IOException e) {
            // not a sound file: an MP4's movie header holds its time scale and duration
        }
        // ISO-8859-1 maps each byte to exactly one char, so the string index equals the byte
        // offset.
        int box = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("mvhd");
        // A version 1 header needs 36 bytes from the box type: 4 type, 1 version, 3 flags, 16 of
        // times, 4 scale and 8 duration. Version 0 needs only 24.
        if (box < 0 || bytes.length < box + 36) {
            return -1;
        }
        // The buffer's position starts at the version byte just after "mvhd". Positions stay
        // offsets into the whole array.
        ByteBuffer header = ByteBuffer.wrap(bytes, box + 4, bytes.length - box - 4);
        boolean wide = header.get() == 1; // version 1 has 64-bit times
        // Skips the 3 flag bytes and the creation and modification times.
        header.position(header.position() + 3 + (wide ? 16 : 8));
        long scale = header.getInt() & 0xffffffffL;
        long length = wide ? header.getLong() : header.getInt() & 0xffffffffL;
        // E.g. scale 1000 and length 5000 give 5000 ms. A zero scale counts as no duration.
        return scale == 0 ? -1 : (int) (length * 1000 / scale);
    }

    /** A toast's text, as shown when it was last shown. */
    public static String text(Toast toast) {
        try {
            // The shadow keeps the text in a private field. If that field is renamed, this throws
            // IllegalStateException.
            Field field = ShadowToast.class.getDeclaredField("text");
            field.setAccessible(true);
            return String.valueOf(field.get(shadowOf(toast)));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What a player plays: its url, path or resource. */
    public static String name(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return String.valueOf(field.get(source));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts an activity as the system does: one that finishes in onCreate is destroyed at once,
     * any other is started, resumed and shown; then its permission request is answered.
     */
    public <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        // An activity that finished in onCreate must not be started or resumed, so destroy is its
        // only next step.
        if (controller.get().isFinishing()) {
            controller.destroy();
        } else {
            // Same order as the system uses: start, postCreate, resume, visible, then top resumed.
            controller.start().postCreate(null).resume().visible().topActivityResumed(true);
            // The request is made during create or resume, so it can be answered only after they
            // ran.
            answerPermissionRequest(controller.get());
        }
        idle(0);
        return controller;
    }

    /**
     * The system's permission dialog: a request the activity made is answered with the user's
     * choice (granted, or refused when the settings say deny).
     */
    public void answerPermissionRequest(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only an activity implementing the callback is answered. Any other keeps its request
        // open.
        if (request != null && activity instanceof ActivityCompat.OnRequestPermissionsResultCallback) {
            // One result per permission asked, all with the same choice.
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, denyPermission ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED);
            ((ActivityCompat.OnRequestPermissionsResultCallback) activity).onRequestPermissionsResult(
                    request.requestCode, request.requestedPermissions, results);
            idle(0);
        }
    }

    /** Points the app's cloud addresses at the stand-in. */
    public void pointAtCloud() {
        TopCommonHelper helper = TopCommonHelper.getInstance();
        helper.KEY_TOP_URL = cloud.topUrl();
        helper.TARGET_AR_CONFIG_URL = cloud.arConfigUrl();
        helper.TARGET_3D_CONFIG_URL = cloud.objectConfigUrl();
        Mtop.gateway = cloud.mtopUrl();
    }

    /** Sets the active network (wifi, mobile or none) and sends the sticky connectivity broadcast. */
    public void network(String type) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // No network is modelled as null active info, as the platform reports it.
        NetworkInfo info = "none".equals(type) ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                "wifi".equals(type) ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(info);
        // Sticky, so receivers registered later still get the current state.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
    }

    /** Runs what the main looper has due, after advancing the clock by the time given. */
    public void idle(long millis) {
        if (millis > 0) {
            // idleFor advances the clock and runs the tasks that fall due along the way. idle then
            // runs what is due now.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Real time for background work (network, tracking), then the main looper. */
    public void settle(long millis) {
        // Background threads run in real time. This waits by the wall clock, draining the main
        // looper every 20 ms without advancing the device clock. It always drains at least once,
        // even for 0 ms.
        long end = System.nanoTime() + millis * 1_000_000L;
        do {
            idle(0);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.nanoTime() < end);
        idle(0);
    }

    /** The camera the app has open, or null. */
    public static Camera camera() {
        try {
            Field field = CameraManager.class.getDeclaredField("camera");
            field.setAccessible(true);
            return (Camera) field.get(CameraManager.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Shows the camera a picture: the image as the user sees it (portrait), scaled to cover the
     * preview and turned into the sensor's landscape NV21 frame, delivered to the preview callback.
     */
    public boolean frame(BufferedImage picture) {
        lastPicture = picture;
        // a camera delivers a frame every 33 ms
        idle(33);
        Camera camera = camera();
        // No frame goes out without an open camera and a known preview size. A width of 0 means
        // the session has none yet.
        if (camera == null || Session.getInstance().getCameraWidth() == 0) {
            return false;
        }
        int width = Session.getInstance().getCameraWidth();
        int height = Session.getInstance().getCameraHeight();
        // the upright view is height wide and width tall
        BufferedImage view = new BufferedImage(height, width, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = view.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Covers rather than fits: the larger scale fills the view and the rest is cropped. E.g. a
        // 1000x1000 picture on a 720x1280 view scales by 1.28.
        float scale = Math.max(height / (float) picture.getWidth(), width / (float) picture.getHeight());
        int w = Math.round(picture.getWidth() * scale), h = Math.round(picture.getHeight() * scale);
        // Centred, so the overflow is cropped equally on both sides.
        g.drawImage(picture, (height - w) / 2, (width - h) / 2, w, h, null);
        g.dispose();
        // NV21 is a full-size Y plane followed by interleaved V and U at quarter resolution, 1.5
        // bytes per pixel. E.g. 1280x720 needs 1,382,400 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Turns the portrait view back into the sensor's landscape: sensor pixel (x, y) is
                // view pixel (height - 1 - y, x).
                int rgb = view.getRGB(height - 1 - y, x);
                int r = rgb >> 16 & 255, gr = rgb >> 8 & 255, b = rgb & 255;
                // Luma uses the BT.601 weights.
                nv21[y * width + x] = (byte) Math.round(0.299f * r + 0.587f * gr + 0.114f * b);
                // Chroma is taken from the top-left pixel of each 2x2 block only.
                if ((x & 1) == 0 && (y & 1) == 0) {
                    // Each chroma row holds width bytes, V and U pairs for width / 2 pixels, after
                    // the Y plane. x is even, so V always lands on an even offset.
                    int chroma = width * height + (y / 2) * width + x;
                    // V comes first, then U, as NV21 orders them. Both are clamped to 0..255.
                    nv21[chroma] = (byte) Math.max(0, Math.min(255, Math.round(0.5f * r - 0.4187f * gr - 0.0813f * b + 128)));
                    nv21[chroma + 1] = (byte) Math.max(0, Math.min(255, Math.round(-0.1687f * r - 0.3313f * gr + 0.5f * b + 128)));
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(nv21);
        return true;
    }

    /**
     * The camera sees a picture file; the tracking thread (and through it the cloud) handles the
     * frame, then the renderer draws, and what that started (downloads) gets time.
     */
    public void look(Activity activity, File picture) throws IOException {
        if (frame(ImageIO.read(picture))) {
            // Waits only when the camera got a frame. Otherwise the wait would run its full 5 s.
            awaitTrackedFrame();
        }
        render(activity);
        // The first render shows the tracked frame. The pause lets downloads and the cloud answer,
        // and the second render shows their result.
        settle(150);
        render(activity);
    }

    /** Waits until the tracking thread has a frame for the renderer. */
    private static void awaitTrackedFrame() {
        try {
            Field runnable = Session.class.getDeclaredField("trackRunnable");
            runnable.setAccessible(true);
            Object trackRunnable = runnable.get(Session.getInstance());
            Field queue = trackRunnable.getClass().getDeclaredField("outputQueue");
            queue.setAccessible(true);
            Collection<?> output = (Collection<?>) queue.get(trackRunnable);
            // Polls up to 500 times at 10 ms, 5 s in all, then returns without an error.
            for (int i = 0; i < 500 && output.isEmpty(); i++) {
                Thread.sleep(10);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Draws one frame on the GL thread, as the device's GL thread would: the surface is created
     * and sized before the first frame.
     */
    public void render(Activity activity) {
        final ARSurfaceView view = activity.findViewById(com.alibaba.ailabs.ar.R.id.camera_view);
        if (view == null) {
            return;
        }
        final GLSurfaceView.Renderer renderer = renderer(view);
        // A view that is not yet laid out has size 0, so the screen size is used instead.
        final int width = view.getWidth() > 0 ? view.getWidth() : app.getResources().getDisplayMetrics().widthPixels;
        final int height = view.getHeight() > 0 ? view.getHeight() : app.getResources().getDisplayMetrics().heightPixels;
        // Created and sized only before the first frame this Host draws.
        final boolean first = !surfaceCreated;
        surfaceCreated = true;
        final CountDownLatch done = new CountDownLatch(1);
        view.queueEvent(() -> {
            try {
                if (first) {
                    renderer.onSurfaceCreated(null, null);
                    renderer.onSurfaceChanged(null, width, height);
                }
                renderer.onDrawFrame(null);
            } finally {
                // Counted down even when the renderer throws, so the wait below still ends.
                done.countDown();
            }
        });
        try {
            // Waits at most 10 s, then goes on even if the frame has not finished.
            done.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        idle(0);
    }

    static GLSurfaceView.Renderer renderer(ARSurfaceView view) {
        try {
            Field field = ARSurfaceView.class.getDeclaredField("mRenderer");
            field.setAccessible(true);
            return (GLSurfaceView.Renderer) field.get(view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A finger down and up at a point of the view. */
    public void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(down);
        // 80 ms is well under the long-press timeout, so the gesture reads as a tap.
        MotionEvent up = MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        idle(0);
    }

    /** Time passes on the device, while the renderer draws a frame every half second. */
    public void pass(Activity activity, long millis) {
        // Rounds up to whole half seconds, e.g. 1200 ms runs three steps, 1500 ms of device time.
        for (long passed = 0; passed < millis; passed += 500) {
            idle(500);
            // Each step also waits 50 ms of real time for background work.
            settle(50);
            render(activity);
        }
    }

    /**
     * Saves what the activity's window shows as a PNG. The GL view draws nothing here, so what it
     * would show is painted behind the views: the camera's picture, unless the renderer stopped it,
     * and the engine's visible objects as labelled boxes.
     */
    public void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // At least 1x1, because createBitmap throws on a zero size before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        View camera = activity.findViewById(com.alibaba.ailabs.ar.R.id.camera_view);
        if (camera != null) {
            canvas.drawColor(Color.BLACK);
            // The camera's picture is painted only while the renderer still draws it.
            if (lastPicture != null && !((ArRenderer) renderer((ARSurfaceView) camera)).isStopCameraRendering()) {
                int[] pixels = lastPicture.getRGB(0, 0, lastPicture.getWidth(), lastPicture.getHeight(), null, 0, lastPicture.getWidth());
                Bitmap picture = Bitmap.createBitmap(pixels, lastPicture.getWidth(), lastPicture.getHeight(), Bitmap.Config.ARGB_8888);
                // Cover scaling, centred and cropped, as in frame.
                float scale = Math.max(bitmap.getWidth() / (float) picture.getWidth(), bitmap.getHeight() / (float) picture.getHeight());
                float w = picture.getWidth() * scale, h = picture.getHeight() * scale;
                canvas.drawBitmap(picture, null, new RectF((bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2,
                        (bitmap.getWidth() + w) / 2, (bitmap.getHeight() + h) / 2), null);
            }
            Paint box = new Paint();
            Paint label = new Paint();
            label.setColor(Color.WHITE);
            label.setTextSize(14 * activity.getResources().getDisplayMetrics().density);
            for (MagicAR.SceneObject object : MagicAR.visibleObjects()) {
                // Colour by kind: 1 orange, 3 blue, anything else green, each about 75% opaque.
                box.setColor(object.kind == 1 ? 0xC0FF6F00 : object.kind == 3 ? 0xC01565C0 : 0xC02E7D32);
                canvas.drawRect(object.x, object.y, object.x + object.width, object.y + object.height, box);
                canvas.drawText(object.id, object.x + 4, object.y + label.getTextSize() + 2, label);
            }
            ((View) camera.getParent()).draw(canvas);
        } else {
            root.draw(canvas);
        }
        // file must have a parent folder. Missing folders are created.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public void stop() {
        // Restores the ABI saved at construction.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", deviceAbi);
        cloud.stop();
    }
}
