/*
 * Holds one display item of a scene, with id, image, titles and action, and fills it from a JSON
 * object; parse reports whether every required key was present.
 */
package com.alibaba.ailabs.ar.nonGLScene;

import org.json.JSONException;
import org.json.JSONObject;

public class NonGLShowObject {
	/*
	 *  "id": "1000",
		"imgUrl": "url1",
		"title": "内容1",
		"subtitle": "内容1副标题",
		"actionType": "read",
		"actionImg": "actionimg1",
		"actionContent": "内容内容1详细，type为read时，需要内容"
	 */
    public static final String Action_TYPE_READ = "read";
    /**
     * These are the known values for actionType, but parse stores whatever string arrives without
     * checking it against them.
     */
    public static final String Action_TYPE_URL = "openUrl";

	private static final String TAG = NonGLShowObject.class.getSimpleName();

	public String id, imgURL, title, subTitle, actionType, actionImgURL, actionContent;

	/**
	 * Every key except actionContent is required. A missing one throws, the fields read before it
	 * stay set, and the method returns false.
	 */
	public boolean parse(JSONObject jsonObject) {
		boolean parseSuccess = false;
		try {
			id = jsonObject.getString("id");
			imgURL = jsonObject.getString("imgUrl");
			title = jsonObject.getString("title");
			subTitle = jsonObject.getString("subtitle");
			actionType = jsonObject.getString("actionType");
			actionImgURL = jsonObject.getString("actionImg");
			// optString gives an empty string when actionContent is absent, so a missing value
			// never fails the parse.
			actionContent = jsonObject.optString("actionContent");
			parseSuccess = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return parseSuccess;
	}

	public String getId() {
		return id;
	}
}
