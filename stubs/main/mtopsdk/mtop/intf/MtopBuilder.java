/*
 * Stand-in for the MTOP client SDK (mtopsdk, not served here): a small working client that posts a
 * request object to an MTOP gateway whose address is a setting (Mtop.gateway).
 */
package mtopsdk.mtop.intf;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.common.ApiID;
import mtopsdk.mtop.common.MtopCallback;
import mtopsdk.mtop.common.MtopFinishEvent;
import mtopsdk.mtop.domain.IMTOPDataObject;
import mtopsdk.mtop.domain.MethodEnum;
import mtopsdk.mtop.domain.MtopResponse;

public class MtopBuilder {
    private static final String TAG = "MtopBuilder";
    private final Mtop mtop;
    private final IMTOPDataObject request;
    private final String ttid;
    private final List<MtopCallback.MtopFinishListener> listeners = new ArrayList<MtopCallback.MtopFinishListener>();
    private MethodEnum method = MethodEnum.POST;
    private boolean useWua;

    MtopBuilder(Mtop mtop, IMTOPDataObject request, String ttid) {
        this.mtop = mtop;
        this.request = request;
        this.ttid = ttid;
    }

    public MtopBuilder useWua() {
        useWua = true;
        return this;
    }

    public MtopBuilder reqMethod(MethodEnum method) {
        this.method = method;
        return this;
    }

    public MtopBuilder addListener(MtopCallback.MtopFinishListener listener) {
        listeners.add(listener);
        return this;
    }

    /** Posts the request off the caller's thread; the listeners hear the answer on that thread. */
    public ApiID asyncRequest() {
        Thread call = new Thread(new Runnable() {
            @Override
            public void run() {
                MtopFinishEvent event = new MtopFinishEvent(syncRequest());
                for (MtopCallback.MtopFinishListener listener : listeners) {
                    listener.onFinished(event, null);
                }
            }
        }, "mtop-" + ttid);
        call.start();
        return new ApiID();
    }

    private MtopResponse syncRequest() {
        String api = "";
        try {
            api = String.valueOf(request.getClass().getField("API_NAME").get(request));
            String version = String.valueOf(request.getClass().getField("VERSION").get(request));
            StringBuilder body = new StringBuilder("env=" + mtop.envMode + "&ttid=" + URLEncoder.encode(ttid, "UTF-8")
                    + "&wua=" + useWua);
            for (Field field : request.getClass().getFields()) {
                Object value = field.get(request);
                if (!Modifier.isStatic(field.getModifiers()) && value != null
                        && !"API_NAME".equals(field.getName()) && !"VERSION".equals(field.getName())) {
                    body.append('&').append(field.getName()).append('=').append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
                }
            }
            TBSdkLog.d(TAG, method + " " + api + " " + body);
            HttpURLConnection connection = (HttpURLConnection) new URL(Mtop.gateway + api + "/" + version + "/").openConnection();
            connection.setRequestMethod(method.name());
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while (in != null && (read = in.read(buffer)) > 0) {
                answer.write(buffer, 0, read);
            }
            connection.disconnect();
            return MtopResponse.parse(api, answer.toString("UTF-8"));
        } catch (Exception e) {
            return new MtopResponse(api, "ANDROID_SYS_NETWORK_ERROR", String.valueOf(e), null);
        }
    }
}
