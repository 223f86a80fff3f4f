/*
 * Stand-in for the MTOP client SDK (mtopsdk, not served here): a small working client that posts a
 * request object to an MTOP gateway whose address is a setting (Mtop.gateway).
 */
package mtopsdk.mtop.intf;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import mtopsdk.mtop.domain.EnvModeEnum;
import mtopsdk.mtop.domain.IMTOPDataObject;

public class Mtop {
    /** The gateway's address (a setting): requests go to gateway + api + "/" + version + "/". */
    public static String gateway = "";

    private static final Map<String, Mtop> instances = new HashMap<String, Mtop>();
    final Context context;
    EnvModeEnum envMode = EnvModeEnum.ONLINE;

    private Mtop(Context context) {
        this.context = context;
    }

    public static synchronized Mtop instance(String instanceId, Context context, String ttid) {
        Mtop mtop = instances.get(instanceId);
        if (mtop == null) {
            mtop = new Mtop(context);
            instances.put(instanceId, mtop);
        }
        return mtop;
    }

    public Mtop switchEnvMode(EnvModeEnum envMode) {
        this.envMode = envMode;
        return this;
    }

    public MtopBuilder build(IMTOPDataObject request, String ttid) {
        return new MtopBuilder(this, request, ttid);
    }
}
