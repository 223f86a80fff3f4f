/*
 * Callback that receives a success flag, a target number string and a JSON result.
 */
package com.alibaba.ailabs.ar.androidar.target;

import org.json.JSONObject;

public interface ITargetConfigCallback {
    void onResult(boolean status, String targetNumber, JSONObject json);
}
