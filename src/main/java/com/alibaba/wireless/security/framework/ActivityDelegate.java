/*
 * Forwards a host activity's callbacks to a plugin activity instance that the platform never
 * created itself. The attach step first sets the plugin activity up from the host's internal
 * fields, so it shares the host's window, token, intent and configuration. After that, each
 * dispatch method passes one host callback on to the plugin. Public callbacks are called directly,
 * while protected ones go through Instrumentation or reflection, because this class cannot call
 * them. Attaching must come before the create dispatch, since the plugin's lifecycle code expects
 * a base context and a window.
 */
package com.alibaba.wireless.security.framework;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import com.alibaba.wireless.security.framework.utils.ReflectException;
import com.alibaba.wireless.security.framework.utils.ReflectHelper;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class ActivityDelegate {
    PluginInfo pluginInfo;
    Activity hostActivity;
    Activity targetActivity;
    /**
     * Reflective handles on the two activities, built once here and reused to read host fields and
     * to call hidden members on the plugin.
     */
    ReflectHelper hostReflector;
    ReflectHelper pluginReflector;
    /**
     * A fresh Instrumentation, not the host's. Its callActivityOn* methods run the activity's own
     * lifecycle path, which this class cannot reach directly because onCreate, onStart and the
     * rest are protected in Activity.
     */
    Instrumentation instrumentation;
    /**
     * May be null when the plugin declares no Application class; attach then falls back to the
     * host's Application.
     */
    Application hostApplication;

    public ActivityDelegate(Activity host, Activity target, Application application, PluginInfo info) {
        this.hostActivity = host;
        this.targetActivity = target;
        this.hostApplication = application;
        this.pluginInfo = info;
        this.instrumentation = new Instrumentation();
        this.hostReflector = ReflectHelper.forObject(this.hostActivity);
        this.pluginReflector = ReflectHelper.forObject(this.targetActivity);
    }

    /**
     * Forwards the four-argument onCreateView overload so the plugin can supply its own views
     * during inflation; its return value, null included, is handed back unchanged.
     */
    public View createView(View parent, String name, Context context, AttributeSet attrs) {
        return targetActivity.onCreateView(parent, name, context, attrs);
    }

    /**
     * The same forwarding for the three-argument overload, which has no parent view.
     */
    public View createNamedView(String name, Context context, AttributeSet attrs) {
        return targetActivity.onCreateView(name, context, attrs);
    }

    // Attaches the plugin activity to the host activity's internal state via reflection,
    // using the "attach" signature that matches the running platform version.
    public void attachToActivity() {
        // A non-null base context means the plugin activity is already attached, so repeat calls
        // do nothing.
        if (targetActivity.getBaseContext() == null) {
            try {
                // The host's own Instrumentation is read and wrapped in InstrumentationProxy
                // before it is handed to the plugin, so the plugin's wrapped calls reach the
                // host's instance.
                Instrumentation inst = (Instrumentation) this.hostReflector.getField("mInstrumentation");

                // Together the four branches cover every SDK level: below 11, 11 to 20, exactly
                // 21, and above 21. They differ only in the trailing arguments. The last
                // non-configuration child instances appear only in the first branch, the voice
                // interactor is added from 21, and the referrer is added above 21. On SDK 23, for
                // example, the last branch runs. Every other value comes from the host's fields,
                // and the host's Application stands in when the plugin has none.
                if (Build.VERSION.SDK_INT < 11) {
                    this.pluginReflector
                            .invokeMethod("attach", this.hostActivity, this.hostReflector.getField("mMainThread"), new InstrumentationProxy(inst, pluginInfo),
                                    this.hostReflector.getField("mToken"),
                                    this.hostReflector.getField("mEmbeddedID") == null ? 0 : this.hostReflector.getField("mEmbeddedID"),
                                    this.hostApplication == null ? this.hostActivity.getApplication() : this.hostApplication, this.hostActivity.getIntent(),
                                    this.hostReflector.getField("mActivityInfo"),
                                    this.hostActivity.getTitle(), this.hostActivity.getParent(), this.hostReflector.getField("mEmbeddedID"),
                                    this.hostActivity.getLastNonConfigurationInstance(), this.hostReflector.getField("mLastNonConfigurationChildInstances"),
                                    this.hostReflector.getField("mCurrentConfig"));
                } else if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT < 21) {
                    this.pluginReflector
                            .invokeMethod("attach", this.hostActivity, this.hostReflector.getField("mMainThread"), new InstrumentationProxy(inst, pluginInfo),
                                    this.hostReflector.getField("mToken"),
                                    this.hostReflector.getField("mEmbeddedID") == null ? 0 : this.hostReflector.getField("mEmbeddedID"),
                                    this.hostApplication == null ? this.hostActivity.getApplication() : this.hostApplication, this.hostActivity.getIntent(),
                                    this.hostReflector.getField("mActivityInfo"), this.hostActivity.getTitle(),
                                    this.hostActivity.getParent(), this.hostReflector.getField("mEmbeddedID"), this.hostActivity.getLastNonConfigurationInstance(),
                                    this.hostReflector.getField("mCurrentConfig"));
                } else if (Build.VERSION.SDK_INT == 21) {
                    this.pluginReflector
                            .invokeMethod("attach", this.hostActivity, this.hostReflector.getField("mMainThread"), new InstrumentationProxy(inst, pluginInfo),
                                    this.hostReflector.getField("mToken"),
                                    this.hostReflector.getField("mEmbeddedID") == null ? 0 : this.hostReflector.getField("mEmbeddedID"),
                                    this.hostApplication == null ? this.hostActivity.getApplication() : this.hostApplication, this.hostActivity.getIntent(),
                                    this.hostReflector.getField("mActivityInfo"), this.hostActivity.getTitle(),
                                    this.hostActivity.getParent(), this.hostReflector.getField("mEmbeddedID"), this.hostActivity.getLastNonConfigurationInstance(),
                                    this.hostReflector.getField("mCurrentConfig"), this.hostReflector.getField("mVoiceInteractor"));
                } else if (Build.VERSION.SDK_INT > 21) {
                    this.pluginReflector
                            .invokeMethod("attach", this.hostActivity, this.hostReflector.getField("mMainThread"), new InstrumentationProxy(inst, pluginInfo),
                                    this.hostReflector.getField("mToken"),
                                    this.hostReflector.getField("mEmbeddedID") == null ? 0 : this.hostReflector.getField("mEmbeddedID"),
                                    this.hostApplication == null ? this.hostActivity.getApplication() : this.hostApplication, this.hostActivity.getIntent(),
                                    this.hostReflector.getField("mActivityInfo"), this.hostActivity.getTitle(),
                                    this.hostActivity.getParent(), this.hostReflector.getField("mEmbeddedID"), this.hostActivity.getLastNonConfigurationInstance(),
                                    this.hostReflector.getField("mCurrentConfig"), this.hostReflector.getField("mReferrer"),
                                    this.hostReflector.getField("mVoiceInteractor"));
                }
                // The plugin's window field is replaced with the host's window, so content the
                // plugin sets is drawn in the window that is actually shown.
                pluginReflector.setField("mWindow", hostActivity.getWindow());
                // Points that shared window's callbacks at the plugin, so key, touch and menu
                // events reach the plugin activity rather than the host.
                targetActivity.getWindow().setCallback(targetActivity);
                // Makes the host's base context report the plugin activity as its outer context.
                ReflectHelper.forObject(hostActivity.getBaseContext()).invokeMethod("setOuterContext", targetActivity);
            } catch (ReflectException e) {
                // Reflection failures are only printed. The plugin may then be left partly
                // attached, and later dispatches still run against it.
                e.printStackTrace();
            }
        }
    }

    public void dispatchNewIntent(Intent intent) {
        // Routed through Instrumentation because onNewIntent is protected in Activity.
        instrumentation.callActivityOnNewIntent(targetActivity, intent);
    }

    public void dispatchConfigurationChanged(Configuration newConfig) {
        targetActivity.onConfigurationChanged(newConfig);
    }

    public void dispatchCreate(Bundle savedInstanceState) {
        // Create, start, resume, pause, stop, restart and destroy all go through Instrumentation
        // for the same reason: they are protected in Activity.
        instrumentation.callActivityOnCreate(targetActivity, savedInstanceState);
    }

    public void dispatchDump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        targetActivity.dump(prefix, fd, writer, args);
    }

    public boolean dispatchKeyDown(int keyCode, KeyEvent event) {
        // Returns only the plugin's answer; the host's own key handling is not consulted here.
        return targetActivity.onKeyDown(keyCode, event);
    }

    public ReflectHelper getPluginReflector() {
        return pluginReflector;
    }

    public void dispatchSaveInstanceState(Bundle outState) {
        // onSaveInstanceState is protected, so it is invoked by name through reflection; restore
        // and post-resume below work the same way.
        getPluginReflector().invokeMethod("onSaveInstanceState", outState);
    }

    public void dispatchStart() {
        instrumentation.callActivityOnStart(targetActivity);

    }

    public void dispatchRestoreInstanceState(Bundle savedInstanceState) {
        getPluginReflector().invokeMethod("onRestoreInstanceState", savedInstanceState);
    }

    public void dispatchResume() {
        instrumentation.callActivityOnResume(targetActivity);
    }

    public void dispatchDestroy() {
        instrumentation.callActivityOnDestroy(targetActivity);
    }

    public void dispatchStop() {
        instrumentation.callActivityOnStop(targetActivity);
    }

    public void dispatchRestart() {
        instrumentation.callActivityOnRestart(targetActivity);

    }

    public void dispatchPause() {
        instrumentation.callActivityOnPause(targetActivity);

    }

    public void dispatchBackPressed() {
        targetActivity.onBackPressed();
    }

    public void dispatchPostResume() {
        getPluginReflector().invokeNoArgs("onPostResume");
    }

    public void dispatchDetachedFromWindow() {
        targetActivity.onDetachedFromWindow();
    }
}
