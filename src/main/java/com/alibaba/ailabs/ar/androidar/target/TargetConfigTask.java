/*
 * Runs one HTTP GET for a target's configuration on AsyncTask's background thread and parses the
 * body as a JSON object. onPostExecute then hands the result, or null, to the callback on the UI
 * thread, together with the target name given at construction.
 */
package com.alibaba.ailabs.ar.androidar.target;

import android.os.AsyncTask;

import com.alibaba.ailabs.ar.utils.ArLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Fetches one target's configuration JSON off the UI thread and reports it to the callback: status
 * false, with no JSON, when the request or the JSON fails.
 */
public class TargetConfigTask extends AsyncTask<String, Void, JSONObject> {
    private static final String TAG = TargetConfigTask.class.getSimpleName();
    /**
     * Fixed at construction, so each task reports to exactly one callback.
     */
    private final ITargetConfigCallback callback;
    /**
     * Used only in log lines and to tell the callback which target the answer belongs to.
     */
    private final String targetName;

    public TargetConfigTask(ITargetConfigCallback callback, String targetName) {
        this.callback = callback;
        this.targetName = targetName;
    }

    @Override
    protected JSONObject doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            // Only urls[0] is read. With no argument the index throws inside the try, so the task
            // still ends with null.
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any code other than 200, such as 204 or 404, yields null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                ArLog.e(TAG, "config of " + targetName + ": http " + connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // read returns -1 at the end of the stream, which stops the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            in.close();
            // A body that is not a JSON object throws JSONException, which the catch turns into
            // null.
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            ArLog.e(TAG, "config of " + targetName + ": " + e);
            return null;
        } finally {
            // Runs on every path, the early returns included.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(JSONObject json) {
        // status is true exactly when json is non-null, so the callback never gets status true
        // with null JSON.
        callback.onResult(json != null, targetName, json);
    }
}
