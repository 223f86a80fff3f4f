/*
 * Reads a scene description from JSON: its id, its name and an items array whose entries become
 * ShowObjects keyed by their ID. Empty items are skipped, and items that fail to parse are left
 * out. A JSONException on the top-level fields or the array stops parsing and keeps whatever was
 * read before it.
 */
package com.alibaba.ailabs.ar.scene;

import com.alibaba.ailabs.ar.utils.ArLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneData {
    private static final String TAG = SceneData.class.getSimpleName();

    private String sceneID;
    private String sceneName;
    private Map<String, ShowObject> showObjectMap = new HashMap<String, ShowObject>();

    public void parse(JSONObject jsonObject) {
        try {
            sceneID = jsonObject.getString("sceneId");
            sceneName = jsonObject.getString("sceneName");
            JSONArray items = jsonObject.getJSONArray("items");
            int len = items.length();
            for (int i = 0; i < len; i++) {
                if (items.getJSONObject(i).length() == 0)
                    continue;
                ShowObject showObject = new ShowObject();
                if (showObject.parse(items.getJSONObject(i)))
                    showObjectMap.put(showObject.getShowObjectID(), showObject);
                ArLog.d(TAG, "parse: " + showObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getSceneID() {
        return sceneID;
    }

    public String getSceneName() {
        return sceneName;
    }

    public Map<String, ShowObject> getShowObjectMap() {
        return showObjectMap;
    }
}
