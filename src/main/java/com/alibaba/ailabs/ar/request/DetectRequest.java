/*
 * Builds the form parameters of a gateway call in a TreeMap, so they stay sorted by name, signs
 * them, posts them URL-encoded, and returns the raw answer as a UTF-8 string. The name order
 * serves both sign, which joins entries in map order, and the body. The HTTP status is only
 * logged, so callers must read failures from the returned body.
 */
package com.alibaba.ailabs.ar.request;

import android.util.Base64;

import com.alibaba.ailabs.ar.utils.ArLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * One recognition request to the TOP gateway: the focus crop as JPEG and the targets the service
 * already holds, signed with the app's key and secret.
 */
public class DetectRequest {
    private static final String TAG = DetectRequest.class.getSimpleName();
    private static final int TIMEOUT = 10000;

    /**
     * Raw image bytes. null is sent as an empty string rather than omitted.
     */
    public byte[] img_data;
    /**
     * Left out of the request, and so out of the signature, when null.
     */
    public String cached_targets;

    /**
     * Posts the request and returns the answer's body; an http error's body is returned too.
     */
    public String doPost() throws IOException {
        TopCommonHelper helper = TopCommonHelper.getInstance();
        // TreeMap orders keys by String natural order, which sign depends on.
        Map<String, String> params = new TreeMap<String, String>();
        params.put("method", helper.getApiName());
        params.put("v", helper.getTopVersion());
        params.put("app_key", helper.getTopKey());
        // Device local time to the second, with no zone in the value.
        params.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        params.put("format", "json");
        params.put("sign_method", "md5");
        // NO_WRAP keeps the Base64 on one line, so no line breaks enter the signed value.
        params.put("img_data", img_data == null ? "" : Base64.encodeToString(img_data, Base64.NO_WRAP));
        if (cached_targets != null) {
            params.put("cached_targets", cached_targets);
        }
        // The signature is computed before "sign" is put into the map, so it covers every other
        // parameter but not itself.
        params.put("sign", sign(params, helper.getTopSecret()));

        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            // Values are URL-encoded only here, after signing, so the signature covers the raw
            // values. Keys are appended as they are.
            body.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(helper.KEY_TOP_URL).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
            // getOutputStream opens the connection, so all request properties must be set before
            // this line.
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            // For codes of 400 and above, getInputStream throws, so the error stream is read
            // instead. If it is null, the result is an empty string.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    answer.write(buffer, 0, read);
                }
                in.close();
            }
            ArLog.d(TAG, "doPost: " + code);
            return answer.toString("UTF-8");
        } finally {
            // Runs even when writing or reading throws. That IOException then propagates to the
            // caller.
            connection.disconnect();
        }
    }

    /**
     * Upper-case hex MD5 of secret + each parameter's name and value in name order + secret.
     */
    static String sign(Map<String, String> sortedParams, String secret) {
        // Example: secret "s" with params {a=1, b=2} hashes the text "sa1b2s".
        StringBuilder text = new StringBuilder(secret);
        for (Map.Entry<String, String> entry : sortedParams.entrySet()) {
            text.append(entry.getKey()).append(entry.getValue());
        }
        text.append(secret);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0..255, and %02X pads it, so the result is
                // always 32 upper-case hex characters.
                hex.append(String.format(Locale.US, "%02X", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // MD5 and UTF-8 are required on every Java platform, so these checked exceptions are
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
