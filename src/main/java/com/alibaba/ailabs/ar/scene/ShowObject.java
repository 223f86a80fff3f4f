/*
 * Describes one scene item: its type, position, size, source URLs and tap action, read from a JSON
 * object. parse reports false if id, name, x, y, z, width, height, index, zIndex, type or
 * sourceUrl is missing or of the wrong kind; imgUrl and action are optional.
 */
package com.alibaba.ailabs.ar.scene;

import com.alibaba.dt.ar.core.dt.ar.core.android.ShowObjectAction;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowObject {
    private static final String TAG = ShowObject.class.getSimpleName();
    /**
     * These are the values of the JSON "type" field, which Scene uses to choose what node to
     * create.
     */
    public static final int TYPE_OBJECT_IMAGE = 0;
    public static final int TYPE_OBJECT_VIDEO = 1;
    public static final int TYPE_OBJECT_AUDIO = 2;
    public static final int TYPE_OBJECT_TEXT = 3;
    public static final int TYPE_OBJECT_BUTTON = 4;
    public static final int TYPE_OBJECT_3D = 5;

    private float x;
    private float y;
    private float z;
    private float width;
    private float height;
    public int index;
    public int zIndex;
    private String showObjectID;
    public String imgUrl;
    public String sourceUrl;
    public String name;
    public int playAudio;
    public int type;
    private ShowObjectAction action;

    {
        // Created here so getAction never returns null, even when the JSON has no action.
        action = new ShowObjectAction();
    }

    public boolean parse(JSONObject jsonObject) {
        boolean ret;
        try {
            // Fields are assigned in order, so a failure partway through leaves the earlier fields
            // set.
            showObjectID = jsonObject.getString("id");
            name = jsonObject.getString("name");
            x = (float) jsonObject.getDouble("x");
            y = (float) jsonObject.getDouble("y");
            z = (float) jsonObject.getDouble("z");
            width = (float) jsonObject.getDouble("width");
            height = (float) jsonObject.getDouble("height");
            index = jsonObject.getInt("index");
            zIndex = jsonObject.getInt("zIndex");
            type = jsonObject.getInt("type");
            sourceUrl = jsonObject.getString("sourceUrl");
            imgUrl = jsonObject.optString("imgUrl");
            JSONObject actionJo = jsonObject.optJSONObject("action");
            parseObjectAction(actionJo);
            ret = true;
        } catch (JSONException e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    public void parseObjectAction(JSONObject actionJo) {
        if (actionJo != null) {
            String type = actionJo.optString("type");
            // optString gives "" for a missing type, so the switch never sees null. An unknown
            // type leaves action.type unchanged, but "to" is still set, as "" when absent.
            switch (type) {
                case "goScene":
                    action.type = 11;
                    break;
                case "openUrl":
                    action.type = 12;
                    break;
                default:
                    break;
            }
            action.to = actionJo.optString("to");
        }
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public String getShowObjectID() {
        return showObjectID;
    }

    public ShowObjectAction getAction() {
        return action;
    }

    @Override
    public String toString() {
        return "ID = " + showObjectID +
                ", type = " + type +
                ", url = " + sourceUrl +
                ", x = " + x +
                ", y = " + y +
                ", width = " + width +
                ", height = " + height +
                ", index = " + index +
                ", name = " + name;
    }
}
