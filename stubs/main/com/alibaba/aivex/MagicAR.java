/*
 * Stand-in for the AR engine (com.alibaba.aivex, a native renderer that is not rebuilt here). It
 * draws nothing: it keeps the scene the app builds (objects by id with kind, rectangle,
 * visibility, image size, model, transform; camera, projection, watermark, bubble), tells the
 * listener of the engine's start and of picked objects, and describes its scene in text.
 */
package com.alibaba.aivex;

import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MagicAR {
    public interface Listener {
        void onNotification(String notification);
    }

    /** One object of the scene; kind 1 a model, 2 an image, 3 a video. */
    public static class SceneObject {
        public final String id;
        public final int kind;
        public final float x, y, width, height;
        public final String path;
        public boolean visible = true;
        public int imageWidth, imageHeight;
        public int texture;
        public float[] transform;

        SceneObject(String id, int kind, float x, float y, float width, float height, String path) {
            this.id = id;
            this.kind = kind;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.path = path;
        }

        boolean contains(float px, float py) {
            return px >= x && px <= x + width && py >= y && py <= y + height;
        }
    }

    private static Listener listener;
    private static final Map<String, SceneObject> objects = new LinkedHashMap<>();
    private static boolean waterMask = true;
    private static int lostFocusMode = -1;
    private static int nextTexture = 1;
    private static boolean bubble;
    private static final List<String> bubbleTexts = new ArrayList<>();
    private static int bubbleX, bubbleY;
    private static int cameraOrientation, cameraWidth, cameraHeight, cameraFrames;
    private static float fov;

    public static synchronized void setListener(Listener newListener) {
        listener = newListener;
    }

    static void notifyListener(String notification) {
        Listener current;
        synchronized (MagicAR.class) {
            current = listener;
        }
        if (current != null) {
            current.onNotification(notification);
        }
    }

    public static synchronized void showWaterMask(boolean show) {
        waterMask = show;
    }

    public static synchronized void createBubble() {
        bubble = true;
        bubbleTexts.clear();
    }

    public static synchronized void destroyBubble() {
        bubble = false;
        bubbleTexts.clear();
    }

    public static synchronized void updateBubbleText(byte[] pixels, int width, int height) {
        if (bubble) {
            bubbleTexts.add(width + "x" + height);
        }
    }

    public static synchronized void setBubbleAnchorPos(int x, int y) {
        bubbleX = x;
        bubbleY = y;
    }

    /** How many bubbles the scene holds: one once created. */
    public static synchronized int getBubbleCount() {
        return bubble ? 1 : 0;
    }

    public static synchronized void cameraParams(int orientation, int width, int height, boolean mirror) {
        cameraOrientation = orientation;
        cameraWidth = width;
        cameraHeight = height;
    }

    public static synchronized void cameraData(byte[] data, int width, int height) {
        if (data != null && width == cameraWidth && height == cameraHeight) {
            cameraFrames++;
        }
    }

    /** How many camera frames the scene has drawn behind its objects. */
    public static synchronized int cameraFrames() {
        return cameraFrames;
    }

    public static synchronized void viewParams(float[] eye, float[] center, float[] up) {
    }

    public static synchronized void setProjection(float fieldOfView, float near, float far) {
        fov = fieldOfView;
    }

    /**
     * Adds an object; a model (kind 1) is read from its file, a Wavefront OBJ text, and one with
     * no vertices or with faces naming missing vertices cannot be created.
     */
    public static synchronized boolean createObject(String id, int kind, float x, float y, float width, float height, String path) {
        if (kind == 1 && !isModel(path)) {
            return false;
        }
        objects.put(id, new SceneObject(id, kind, x, y, width, height, path));
        return true;
    }

    private static boolean isModel(String path) {
        int vertices = 0;
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                if (parts[0].equals("v") && parts.length >= 4) {
                    vertices++;
                } else if (parts[0].equals("f")) {
                    for (int i = 1; i < parts.length; i++) {
                        int index = Integer.parseInt(parts[i].split("/")[0]);
                        if (index < 1 || index > vertices) {
                            return false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return vertices >= 3;
    }

    public static synchronized void updateImage(String id, Bitmap bitmap, int width, int height) {
        SceneObject object = objects.get(id);
        if (object != null && bitmap != null) {
            object.imageWidth = width;
            object.imageHeight = height;
        }
    }

    /** Gives the video object a new texture name and returns it; 0 for an unknown object. */
    public static synchronized int updateVideo(String id, int width, int height, int textureTarget) {
        SceneObject object = objects.get(id);
        if (object == null) {
            return 0;
        }
        object.imageWidth = width;
        object.imageHeight = height;
        object.texture = nextTexture++;
        return object.texture;
    }

    public static synchronized void updateObjectTransform(String id, float[] matrix) {
        SceneObject object = objects.get(id);
        if (object != null && matrix != null) {
            object.transform = matrix.clone();
        }
    }

    public static synchronized void setObjectVisible(String id, boolean visible) {
        SceneObject object = objects.get(id);
        if (object != null) {
            object.visible = visible;
        }
    }

    /** The scene leaves the camera: its objects are shown on screen in the mode given. */
    public static synchronized void lostFocus(int mode) {
        lostFocusMode = mode;
    }

    public static synchronized void deleteObject(String id) {
        objects.remove(id);
    }

    public static synchronized void resetScene() {
        objects.clear();
        lostFocusMode = -1;
    }

    /** The object shown at a view point: the last added visible one whose rectangle holds it. */
    static synchronized SceneObject pick(float x, float y) {
        SceneObject found = null;
        for (SceneObject object : objects.values()) {
            if (object.visible && object.contains(x, y)) {
                found = object;
            }
        }
        return found;
    }

    public static synchronized List<SceneObject> visibleObjects() {
        List<SceneObject> visible = new ArrayList<>();
        for (SceneObject object : objects.values()) {
            if (object.visible) {
                visible.add(object);
            }
        }
        return visible;
    }

    public static synchronized SceneObject getObject(String id) {
        return objects.get(id);
    }

    /** The scene in text, one line an object. */
    public static synchronized String describe() {
        StringBuilder text = new StringBuilder(String.format(Locale.US,
                "engine: watermark %s, %s, camera %dx%d (%d frames), fov %.1f, bubble %s",
                waterMask ? "on" : "off", lostFocusMode < 0 ? "on the target" : "on screen (mode " + lostFocusMode + ")",
                cameraWidth, cameraHeight, cameraFrames, fov,
                bubble ? "at " + bubbleX + "," + bubbleY + " texts " + bubbleTexts : "none"));
        for (SceneObject o : objects.values()) {
            text.append(String.format(Locale.US, "%n  object %s kind %d at %.0f,%.0f size %.0fx%.0f %s%s%s%s",
                    o.id, o.kind, o.x, o.y, o.width, o.height, o.visible ? "visible" : "hidden",
                    o.imageWidth > 0 ? " image " + o.imageWidth + "x" + o.imageHeight : "",
                    o.texture > 0 ? " texture " + o.texture : "",
                    o.path == null || o.path.isEmpty() ? "" : " model " + o.path));
        }
        return text.toString();
    }
}
