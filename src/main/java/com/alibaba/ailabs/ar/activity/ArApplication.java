/*
 * Application subclass that logs its creation, passes the AR cloud app key, secret and environment
 * on to TopCommonHelper through init, and offers Android version checks.
 */
package com.alibaba.ailabs.ar.activity;

import android.app.Application;
import android.os.Build;

import com.alibaba.ailabs.ar.request.TopCommonHelper;
import com.alibaba.ailabs.ar.utils.ArLog;

public class ArApplication extends Application {
    public static final String TAG = "ArApplication";
    public static final boolean DEBUG = false;
    /**
     * Read by CameraPreviewCallback on every preview frame to decide whether camera frame rate is
     * profiled.
     */
    public static boolean fpsEnable;

    //AR云端请求所需的环境参数
    public static final String envOnline = "online";
    public static final String envDaily = "daily";
    public static final String envYufa1 = "test";
    public static final String envYufa2 = "prepare";

    @Override
    public void onCreate() {
        ArLog.i("ArApplication onCreate");
        super.onCreate();
    }

    public static void init(String arAppKey, String appSecret, String env){
        TopCommonHelper.getInstance().init(arAppKey, appSecret, env);
    }

    /**
     * API level 19 is KitKat and 21 is Lollipop, so each check is true on that release and any
     * newer one.
     */
    public static boolean checkOsVersionSupportKITKAT() {
        return Build.VERSION.SDK_INT >= 19;
    }

    public static boolean checkOsVersionSupportLOLLIPOP() {
        return Build.VERSION.SDK_INT >= 21;
    }

}
