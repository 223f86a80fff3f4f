/*
 * Keeps the set of objects that the MagicAR engine shows for the current scene, and tracks which
 * of them still wait for their content. updateScene deletes the previous objects, creates engine
 * nodes that start hidden and are scaled, and marks each one dirty. The update methods then load
 * each object's content once and clear its dirty flag. Engine notifications reach the Scene
 * through a listener that holds a weak reference to it. A lost-focus request is held until the
 * scene is ready and no dirty flag remains, and only then is it forwarded to the engine.
 */
package com.alibaba.ailabs.ar.scene;

import android.graphics.Bitmap;
import android.util.Log;

import com.alibaba.ailabs.ar.core.Session;
import com.alibaba.ailabs.ar.utils.ArLog;
import com.alibaba.dt.ar.core.dt.ar.core.android.ShowObjectAction;
import com.alibaba.aivex.MagicAR;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class Scene {
    private static final String TAG = Scene.class.getSimpleName();
    /**
     * Maps an object ID to its tap action. The keys are also the objects that updateTargetPose
     * moves.
     */
    private Map<String, ShowObjectAction> actionMap = new HashMap<String, ShowObjectAction>();
    /**
     * The value is true while an object's content is not yet loaded. The keys are every engine
     * object that clearNodes deletes. An empty-string key marks an empty scene and is never
     * deleted.
     */
    private Map<String, Boolean> dirtyMap = new HashMap<String, Boolean>();
    /**
     * An empty string means no pick is waiting.
     */
    private String currentTouchID = "";
    private boolean lostFocus = false;
    private int lostFocusMode = 0;
    private float scale = 1.0f;
    private boolean sceneReady = false;

    public Scene() {
        initNotify();
    }

    private void initNotify() {
        MagicAR.setListener(new AivexListener(this));
    }

    /**
     * A pick stores the digits of the notification as the touched ID, an init marks the session's
     * engine ready, and any other notification is ignored.
     */
    private void handleNotify(String notification) {
        if (notification.contains("MagicAR.Action.Pick")) {
            currentTouchID = getIDFromNotification(notification);
            ArLog.d(TAG, "onNotification: " + currentTouchID);
        } else if (notification.contains("MagicAR.Application.Init")) {
            Session.getInstance().setEngineReady(true);
        }
    }

    public void lostFocus(int mode) {
        lostFocus = true;
        lostFocusMode = mode;
    }

    /**
     * Meant to be polled. For example, with {a:false, b:true} the loop gives dirty = true and
     * nothing happens; once b is loaded, the engine receives the stored mode and the request is
     * consumed.
     */
    public void updateLostFocus() {
        if (lostFocus) {
            if (!sceneReady)
                return;
            Boolean dirty = false;
            for (Boolean b : dirtyMap.values()) {
                dirty |= b;
            }
            // An empty map also holds the request back, which is why updateScene gives an empty
            // scene a single false entry.
            if (!dirty && !dirtyMap.isEmpty()) {
                lostFocus = false;
                MagicAR.lostFocus(lostFocusMode);
            }
        }
    }

    /**
     * Hands out the picked object's action once and then clears the ID. An ID with no entry in
     * actionMap returns null but is still consumed.
     */
    public ShowObjectAction getTouchAction() {
        ShowObjectAction action;
        if (currentTouchID.isEmpty()) {
            action = null;
        } else {
            action = actionMap.get(currentTouchID);
            currentTouchID = "";
        }
        return action;
    }

    public void updateScene(Map<String, ShowObject> showObjects, float scale) {
        if (showObjects == null || showObjects.size() == 0) {
            // The previous scene's objects are deleted as for any new scene.
            clearNodes();
            sceneReady = true;
            // This lets updateLostFocus fire for a scene with nothing in it. clearNodes skips this
            // key.
            dirtyMap.put("", false);
            return;
        }
        // Set before createNode, which multiplies every position and size by it. An empty scene
        // keeps the previous scale.
        this.scale = scale;
        clearNodes();
        for (ShowObject s : showObjects.values()) {
            // Audio and 3D objects stay out of both maps here. updateModel treats a missing entry
            // as not yet done, so a 3D model can still be created there.
            if (createNode(s)) {
                actionMap.put(s.getShowObjectID(), s.getAction());
                dirtyMap.put(s.getShowObjectID(), true);
            }
        }
        sceneReady = true;
    }

    private boolean createNode(ShowObject showObject) {
        boolean ret = true;
        switch (showObject.type) {
            case ShowObject.TYPE_OBJECT_VIDEO:
                MagicAR.createObject(showObject.getShowObjectID(), 3,
                        showObject.getX() * scale, showObject.getY() * scale, showObject.getWidth() * scale,
                        showObject.getHeight() * scale, "");
                MagicAR.setObjectVisible(showObject.getShowObjectID(), false);
                ArLog.d(TAG, "createNode: " + showObject.type);
                break;
            case ShowObject.TYPE_OBJECT_AUDIO:
                ret = false;
                break;
            // Text and buttons are drawn from their bitmap as images are.
            case ShowObject.TYPE_OBJECT_TEXT:
            case ShowObject.TYPE_OBJECT_BUTTON:
            case ShowObject.TYPE_OBJECT_IMAGE:
                MagicAR.createObject(showObject.getShowObjectID(), 2,
                        showObject.getX() * scale, showObject.getY() * scale, showObject.getWidth() * scale,
                        showObject.getHeight() * scale, "");
                // Stays hidden until updateImageNodeTexture receives a bitmap and shows it.
                MagicAR.setObjectVisible(showObject.getShowObjectID(), false);
                ArLog.d(TAG, "createNode: " + showObject);
                break;
            case ShowObject.TYPE_OBJECT_3D:
                ret = false;
                break;
            default:
                ret = false;
                ArLog.d(TAG, "createNode: " + showObject.type);
        }
        return ret;
    }

    /**
     * Objects without an actionMap entry, such as audio or a model whose creation failed, are not
     * moved.
     */
    public void updateTargetPose(float[] mat) {
        for (String str : actionMap.keySet()) {
            MagicAR.updateObjectTransform(str, mat);
        }
    }

    /**
     * Returns 1 if already handled, 2 if the URL is empty or creation fails, and 0 on success. The
     * flag is cleared before the attempt, so a failure is not retried until the next updateScene.
     */
    public int updateModel(ShowObject showObject, String url, boolean hasPose) {
        int ret;
        if (dirtyMap.get(showObject.getShowObjectID()) == Boolean.FALSE) {
            ret = 1;
        } else {
            dirtyMap.put(showObject.getShowObjectID(), false);
            if (url == null || "".equals(url)) {
                ret = 2;
            } else {
                if (MagicAR.createObject(showObject.getShowObjectID(), 1,
                        showObject.getX() * scale, showObject.getY() * scale, showObject.getWidth() * scale,
                        showObject.getHeight() * scale, url)) {
                    MagicAR.setObjectVisible(showObject.getShowObjectID(), hasPose);
                    actionMap.put(showObject.getShowObjectID(), showObject.getAction());
                    ArLog.d(TAG, "updateModel: " + "success");
                    ret = 0;
                } else {
                    ret = 2;
                }
            }
        }
        return ret;
    }

    /**
     * Returns 0 once the video is already done; otherwise it returns the engine's result, and the
     * flag is cleared whatever that result is.
     */
    public int updateVideoNodeTexture(String videoId, int width, int height, int textureID) {
        int ret;
        if (dirtyMap.get(videoId) == Boolean.FALSE) {
            ret = 0;
        } else {
            ret = MagicAR.updateVideo(videoId, width, height, textureID);
            dirtyMap.put(videoId, false);
            ArLog.d(TAG, "createNode: " + "updateVideoNodeTexture");
        }
        return ret;
    }

    /**
     * Makes no engine call. It returns 1 on the first call for an ID and 0 after that.
     */
    public int updateAudioNodeTexture(String audioId) {
        int ret;
        if (dirtyMap.get(audioId) == Boolean.FALSE) {
            ret = 0;
        } else {
            dirtyMap.put(audioId, false);
            ret = 1;
            ArLog.d(TAG, "createNode: " + "updateAudioNodeTexture");
        }
        return ret;
    }

    public boolean updateImageNodeTexture(String imageId, Bitmap bitmap) {
        boolean ret;
        // A null bitmap leaves the flag set, so a later call can still load the image.
        if (dirtyMap.get(imageId) == Boolean.FALSE || bitmap == null) {
            ret = false;
        } else {
            ArLog.d(TAG, "createNode: " + "updateImageNodeTexture: " + imageId + ", " + bitmap.getWidth() + ", " + bitmap.getHeight());
            MagicAR.updateImage(imageId, bitmap, bitmap.getWidth(), bitmap.getHeight());
            MagicAR.setObjectVisible(imageId, true);
            dirtyMap.put(imageId, false);
            ret = true;
        }
        return ret;
    }

    /**
     * Keeps only the digits. For example, "MagicAR.Action.Pick:12" becomes "12", and digits in
     * separate places are joined together.
     */
    public String getIDFromNotification(String string) {
        String ret;
        if (string.isEmpty()) {
            Log.e(TAG, "getIDFromNotification: error " + string);
            ret = "";
        } else {
            String regEx = "[^0-9]";
            Pattern p = Pattern.compile(regEx);
            ret = p.matcher(string).replaceAll("").trim();
        }
        return ret;
    }

    public void clearNodes() {
        if (!dirtyMap.isEmpty()) {
            // sceneReady is lowered only when something is actually cleared.
            sceneReady = false;
            for (String id : dirtyMap.keySet()) {
                if (!id.equalsIgnoreCase("")) {
                    MagicAR.deleteObject(id);
                }
            }
            actionMap.clear();
            dirtyMap.clear();
        }
    }

    /**
     * The weak reference keeps the listener registered with MagicAR from holding the Scene
     * reachable. Once the Scene is collected, notifications are dropped.
     */
    private static class AivexListener implements MagicAR.Listener {
        private WeakReference<Scene> sceneWeakReference;

        public AivexListener(Scene scene) {
            sceneWeakReference = new WeakReference<>(scene);
        }

        @Override
        public void onNotification(String notification) {
            if (sceneWeakReference == null) {
                return;
            }
            if (sceneWeakReference.get() == null) {
                return;
            }
            sceneWeakReference.get().handleNotify(notification);
        }
    }
}
