/*
 * Stand-in for the MTOP client SDK (mtopsdk, not served here): a small working client that posts a
 * request object to an MTOP gateway whose address is a setting (Mtop.gateway).
 */
package mtopsdk.mtop.domain;

import org.json.JSONArray;
import org.json.JSONObject;

/** The gateway's answer: api, ret ["CODE::message"] and data. */
public class MtopResponse {
    private final String api;
    private final String retCode;
    private final String retMsg;
    private final JSONObject data;

    public MtopResponse(String api, String retCode, String retMsg, JSONObject data) {
        this.api = api;
        this.retCode = retCode;
        this.retMsg = retMsg;
        this.data = data;
    }

    /** Reads a gateway answer body; one that cannot be read is a failure of its own. */
    public static MtopResponse parse(String api, String body) {
        try {
            JSONObject json = new JSONObject(body);
            JSONArray ret = json.optJSONArray("ret");
            String first = ret != null && ret.length() > 0 ? ret.getString(0) : "";
            int split = first.indexOf("::");
            String code = split < 0 ? first : first.substring(0, split);
            String msg = split < 0 ? "" : first.substring(split + 2);
            return new MtopResponse(json.optString("api", api), code, msg, json.optJSONObject("data"));
        } catch (Exception e) {
            return new MtopResponse(api, "ANDROID_SYS_PARSE_ERROR", String.valueOf(e), null);
        }
    }

    public boolean isApiSuccess() {
        return "SUCCESS".equals(retCode);
    }

    public JSONObject getDataJsonObject() {
        return data;
    }

    public String getRetMsg() {
        return retMsg;
    }

    public String getRetCode() {
        return retCode;
    }

    public String getApi() {
        return api;
    }
}
