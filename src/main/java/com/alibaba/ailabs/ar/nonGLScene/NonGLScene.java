/*
 * Builds a scene from JSON by reading its id and name, then turning each entry of the items array
 * into a NonGLShowObject stored by its id. Any JSON error is printed and ends reading at that
 * point.
 */
package com.alibaba.ailabs.ar.nonGLScene;

import com.alibaba.ailabs.ar.utils.ArLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NonGLScene {
	private static final String TAG = NonGLScene.class.getSimpleName();
	private String sceneID, sceneName;

	/**
	 * The map is never cleared, so calling parse twice adds the second scene's items to the first.
	 */
	private Map<String, NonGLShowObject> nonGLShowObjectMap = new HashMap<>();

	public void parse (JSONObject jsonObject) {
		// A missing sceneId, sceneName or items key stops parsing there, and the fields already
		// read keep their values.
		try {
			sceneID = jsonObject.getString("sceneId");
			sceneName = jsonObject.getString("sceneName");

			JSONArray items = jsonObject.getJSONArray("items");
			int len = items.length();
			for (int i = 0; i < len; ++ i) {
				NonGLShowObject glShowObject = new NonGLShowObject();
				// An item that fails its own parse is skipped but still logged. A repeated id
				// replaces the earlier item, so ids "1" and "1" leave one entry.
				if (glShowObject.parse(items.getJSONObject(i))) {
					nonGLShowObjectMap.put(glShowObject.getId(), glShowObject);
				}
				ArLog.d(TAG, "parse: " + glShowObject);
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

	/**
	 * Returns the live map rather than a copy, so changes made by the caller show up in this
	 * scene.
	 */
	public Map<String, NonGLShowObject> getNonGLShowObjectMap() {
		return nonGLShowObjectMap;
	}
}
