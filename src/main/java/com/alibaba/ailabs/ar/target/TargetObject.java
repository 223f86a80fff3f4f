/*
 * Holds one target's settings and its scenes, parsed from a JSON config. setJsonObject stores the
 * JSON and the image size. parseScene then reads targetName, alwaysShow, width and height, and
 * fills two maps keyed by scene ID: one for GL scenes and one for non-GL scenes. The first scene
 * ID parsed becomes current, and updateCurrentSceneID can change it. The two getters look up the
 * current ID in their own map and return null when it names no scene of that kind.
 */
package com.alibaba.ailabs.ar.target;

import com.alibaba.ailabs.ar.nonGLScene.NonGLScene;
import com.alibaba.ailabs.ar.nonGLScene.NonGLShowObject;
import com.alibaba.ailabs.ar.scene.SceneData;
import com.alibaba.ailabs.ar.scene.ShowObject;
import com.alibaba.ailabs.ar.utils.ArLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 每个目标物作为一个object进行管理
 * 支持多场景扩展，但目前仅使用1个场景
 *
 */
public class TargetObject {
    private static final String TAG = TargetObject.class.getSimpleName();

    public String targetName;
    public boolean alwaysShow;
    public int width;
    public int height;

    private String currentSceneID;
    private Map<String, SceneData> sceneDataMap;
    private Map<String, NonGLScene> nonGLSceneMap;

    public JSONObject jsonObject = null;

    public TargetObject(String targetName) {
        this.targetName = targetName;
        sceneDataMap = new HashMap<>();
        nonGLSceneMap = new HashMap<>();
    }

    public void setJsonObject(JSONObject jsonObject,int imageWidth,int imageHeight) {
        this.width = imageWidth;
        this.height = imageHeight;
        this.jsonObject = jsonObject;
    }


    public void parseScene() {
        // Without a JSON object nothing happens, so setJsonObject must run first. Each call
        // rebuilds both maps from scratch.
        if (jsonObject != null) {
            // Reset to empty so that the first scene parsed, GL scenes before non-GL ones, becomes
            // the current one.
            currentSceneID = "";
            sceneDataMap.clear();
            nonGLSceneMap.clear();

            try {
                // getString throws when targetName is missing, which skips every later read
                // through the catch below and leaves both maps and the scene ID empty.
                this.targetName = jsonObject.getString("targetName");
                this.alwaysShow = jsonObject.optBoolean("alwaysShow");

                // 更新imagewidth和imageheight
                this.width = jsonObject.optInt("width", this.width);
                // When width or height is absent, the image size passed to setJsonObject stays.
                this.height = jsonObject.optInt("height", this.height);

                JSONArray scenesArray = jsonObject.optJSONArray("scenes");
                // Either array may be missing. One ID may appear in both maps, so a single current
                // ID can select a GL scene and a non-GL scene together.
                if(scenesArray!=null) {parseGLScenes(scenesArray);}

                JSONArray nonGLScenesArray = jsonObject.optJSONArray("nonGLScenes");
                if (nonGLScenesArray != null) {parseNonGLScenes(nonGLScenesArray);}

            } catch (JSONException e) {
                e.printStackTrace();
            }
            ArLog.d(TAG, "parseScene: " + jsonObject);
        }
    }

    public void parseGLScenes(JSONArray scenes) {
        try {
            int sceneCount = scenes.length();
            for (int i = 0; i < sceneCount; i++) {
                JSONObject object = scenes.getJSONObject(i);
                SceneData scene = new SceneData();
                // A scene whose ID was already seen replaces the earlier one in the map.
                scene.parse(object);

                sceneDataMap.put(scene.getSceneID(), scene);
                // Only the first scene of the whole parse sets the ID. For example, GL scenes A
                // and B followed by non-GL scene C give current ID A.
                if ("".equals(currentSceneID)) {
                    currentSceneID = scene.getSceneID();
                }
            }
            ArLog.d(TAG, "parseScene: " + scenes.length());
        } catch (JSONException e) {
            // A malformed element ends the loop, and the scenes parsed before it are kept.
            e.printStackTrace();
        }
    }

    public void parseNonGLScenes(JSONArray scenes) {
        try {
            int sceneCount = scenes.length();
            for (int i = 0; i < sceneCount; i++) {
                JSONObject object = scenes.getJSONObject(i);
                NonGLScene scene = new NonGLScene();
                scene.parse(object);

                nonGLSceneMap.put(scene.getSceneID(), scene);
                if ("".equals(currentSceneID)) {
                    currentSceneID = scene.getSceneID();
                }
            }
            ArLog.d(TAG, "parseScene: " + scenes.length());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void updateCurrentSceneID(String sceneID) {
        // The ID is not checked against either map; an unknown ID makes both getters return null.
        currentSceneID = sceneID;
    }

    public Map<String, ShowObject> getCurrentShowObjects() {
        SceneData currentSceneData = sceneDataMap.get(currentSceneID);
        return currentSceneData != null ? currentSceneData.getShowObjectMap() : null;
    }

    public Map<String, NonGLShowObject> getCurrentNonGLShowObjects() {
        NonGLScene currentNonGLSceneData = nonGLSceneMap.get(currentSceneID);
        return currentNonGLSceneData != null ? currentNonGLSceneData.getNonGLShowObjectMap() : null;
    }

    public String getCurrentSceneID() {
        return currentSceneID;
    }
}
