/*
 * Named target whose width, height and JSON stay 0, 0 and null until setJsonObject sets all three
 * together.
 */
package com.alibaba.dt.ar.core.dt.ar.core.android;

import org.json.JSONObject;

public class TargetObject {
    public String targetName;
    public int width = 0;
    public int height = 0;

    public JSONObject jsonObject = null;

    public TargetObject(String name) {
        targetName = name;
    }

    public void setJsonObject(JSONObject jsonObject, int width, int height) {
        this.width = width;
        this.height = height;
        this.jsonObject = jsonObject;
    }
}
