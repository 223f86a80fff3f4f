/*
 * Stand-in for the native AR service (libImageArSdk1.0, not rebuilt here): a Robolectric shadow of
 * ARServiceControl's native methods. It holds the service's handle and state, keeps the newest
 * cropped frame, and on each tracked frame asks the cloud through ARServiceControl.onDetectRequest
 * (as the native library calls back), handing it the crop turned upright as the library does. From
 * the cloud's answer it reports a 2D target as a TrackResult (name, size, track_scale from the
 * scale the cloud matched at, a pose) or a 3D object as an AIRRecognizeResult (label, box), and
 * nothing once the answer names none. A target tracked is lost for one frame before another is
 * reported, as a tracker loses it when it leaves the picture.
 */
package shadows;

import com.alibaba.ailabs.ar.result.track.TrackResult;
import com.alibaba.ailabs.ar.result.track3d.AIRRecognizeResult;
import com.alibaba.ailabs.ar.result.track3d.Track3DResult;
import com.alibaba.ailabs.ar.service.ARServiceControl;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(ARServiceControl.class)
public class ShadowARServiceControl {
    private static long nextHandle = 1;

    @RealObject
    private ARServiceControl real;

    private long handle;
    private boolean started;
    private int frameWidth, frameHeight;
    private byte[] frame;
    private TrackResult target;
    private AIRRecognizeResult object;
    private byte[] objectFrame;

    @Implementation
    protected long createARService(int env, float cameraFov, String parContent, String externDir) {
        synchronized (ShadowARServiceControl.class) {
            handle = nextHandle++;
        }
        return handle;
    }

    @Implementation
    protected int deleteARService(long service) {
        if (service != handle) {
            return -1;
        }
        handle = 0;
        started = false;
        resetTrackResults(service);
        clearAIRRecognizeResults(service);
        return 0;
    }

    @Implementation
    protected int startARService(long service) {
        started = service == handle && handle != 0;
        return started ? 0 : -1;
    }

    @Implementation
    protected int stopARService(long service) {
        started = false;
        return 0;
    }

    @Implementation
    protected int pauseARService(long service) {
        started = false;
        return 0;
    }

    /** No targets ship with the app: every target comes from the cloud. */
    @Implementation
    protected int loadLocalTarget(long service) {
        return 0;
    }

    @Implementation
    protected int initCameraBuffer(int cameraWidth, int cameraHeight) {
        frameWidth = cameraWidth;
        frameHeight = cameraHeight;
        return 0;
    }

    /**
     * False: the screen no longer shows the camera (content moved on screen), so the frame held
     * and the target tracked in it are dropped; tracking starts again with the next camera frame.
     */
    @Implementation
    protected synchronized int setHasCameraData(boolean hasCameraData) {
        if (!hasCameraData) {
            frame = null;
            target = null;
        }
        return 0;
    }

    @Implementation
    protected int setTrackFrameParam(long service, int cameraWidth, int cameraHeight, int left, int top) {
        return service == handle ? 0 : -1;
    }

    @Implementation
    protected synchronized int addFrame(byte[] data) {
        if (frame == null || frame.length != data.length) {
            frame = new byte[data.length];
        }
        System.arraycopy(data, 0, frame, 0, data.length);
        return 0;
    }

    /** Asks the cloud about the newest frame and keeps what it answers. */
    @Implementation
    protected int doTrackFrame(long service, long timestamp, boolean doTracking) {
        byte[] crop;
        synchronized (this) {
            if (!doTracking || !started || service != handle || frame == null
                    || frame.length < frameWidth * frameHeight * 3 / 2) {
                return 0;
            }
            crop = frame.clone();
        }
        String cached = target != null ? target.targetName : "";
        String answer = real.onDetectRequest(rotate(crop, frameWidth, frameHeight), cached, 0);
        synchronized (this) {
            TrackResult tracked = target;
            target = null;
            try {
                JSONObject result = new JSONObject(answer).getJSONObject("detect_response").getJSONObject("result");
                if (result.optBoolean("matched") && "2d".equals(result.optString("kind"))) {
                    if (tracked != null && !tracked.targetName.equals(result.getString("name"))) {
                        return 0; // another target: the tracked one is lost first, the new one is found next frame
                    }
                    target = new TrackResult();
                    target.targetName = result.getString("name");
                    target.active = 1;
                    target.width = result.getInt("width");
                    target.height = result.getInt("height");
                    target.track_scale = (float) result.getDouble("scale");
                    target.pose = pose(target.track_scale);
                } else if (result.optBoolean("matched") && "3d".equals(result.optString("kind"))) {
                    object = new AIRRecognizeResult();
                    object.targetName = result.getString("label");
                    object.category = result.optInt("category");
                    object.timestamp = timestamp;
                    object.left = result.getInt("left");
                    object.top = result.getInt("top");
                    object.right = result.getInt("right");
                    object.bottom = result.getInt("bottom");
                    objectFrame = crop;
                }
            } catch (Exception e) {
                // no answer, or one that names nothing: nothing is tracked
            }
        }
        return 0;
    }

    @Implementation
    protected synchronized TrackResult[] getArTrackResult(long service) {
        return target == null ? null : new TrackResult[]{target};
    }

    @Implementation
    protected Track3DResult[] get3DTrackResult(long service) {
        return null;
    }

    @Implementation
    protected synchronized AIRRecognizeResult[] getAIRRecognizeResult(long service) {
        return object == null ? null : new AIRRecognizeResult[]{object};
    }

    @Implementation
    protected String getChladniResult(long service) {
        return null;
    }

    @Implementation
    protected synchronized byte[] getAIRRecognizeFrame(long service) {
        return objectFrame;
    }

    @Implementation
    protected synchronized int clearAIRRecognizeResults(long service) {
        object = null;
        objectFrame = null;
        return 0;
    }

    @Implementation
    protected synchronized int resetTrackResults(long service) {
        target = null;
        return 0;
    }

    /** A view matrix placing the target in front of the camera, nearer for a larger scale. */
    private static float[] pose(float scale) {
        return new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, -1000f / Math.max(scale, 0.01f), 1};
    }

    /** Turns an NV21 frame a quarter turn clockwise: the sensor's landscape crop, upright. */
    static byte[] rotate(byte[] nv21, int width, int height) {
        byte[] out = new byte[width * height * 3 / 2];
        int i = 0;
        for (int x = 0; x < width; x++) {
            for (int y = height - 1; y >= 0; y--) {
                out[i++] = nv21[y * width + x];
            }
        }
        int base = width * height;
        for (int x = 0; x < width; x += 2) {
            for (int y = height / 2 - 1; y >= 0; y--) {
                out[i++] = nv21[base + y * width + x];
                out[i++] = nv21[base + y * width + x + 1];
            }
        }
        return out;
    }
}
