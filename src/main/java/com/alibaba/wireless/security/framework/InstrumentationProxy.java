/*
 * Wraps the host's Instrumentation so that a plugin activity attached with it sends these
 * lifecycle and application calls to the host's instance. Each overridden method passes its
 * arguments straight to the wrapped object and returns that object's result. Calls not overridden
 * here, such as starting, stopping or resuming an activity, run Instrumentation's own base code on
 * this proxy instead of on the wrapped instance.
 */
package com.alibaba.wireless.security.framework;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.wireless.security.framework.utils.ReflectHelper;

public class InstrumentationProxy extends Instrumentation {
    /**
     * The host activity's Instrumentation, as read from its mInstrumentation field by
     * ActivityDelegate.
     */
    Instrumentation baseInstrumentation;
    ReflectHelper baseReflector;
    private PluginInfo pluginInfo;

    public InstrumentationProxy(Instrumentation inst, PluginInfo pluginInfo) {
        this.baseInstrumentation = inst;
        this.baseReflector = ReflectHelper.forObject(this.baseInstrumentation);
        this.pluginInfo = pluginInfo;
    }

    @Override
    public void callActivityOnCreate(Activity activity, Bundle bundle) {
        this.baseInstrumentation.callActivityOnCreate(activity, bundle);
    }

    @Override
    public void callActivityOnDestroy(Activity activity) {
        this.baseInstrumentation.callActivityOnDestroy(activity);
    }

    @Override
    public void callActivityOnNewIntent(Activity activity, Intent intent) {
        this.baseInstrumentation.callActivityOnNewIntent(activity, intent);
    }

    @Override
    public void callActivityOnPause(Activity activity) {
        this.baseInstrumentation.callActivityOnPause(activity);
    }

    @Override
    public void callApplicationOnCreate(Application application) {
        this.baseInstrumentation.callApplicationOnCreate(application);
    }

    @Override
    public void onCreate(Bundle bundle) {
        this.baseInstrumentation.onCreate(bundle);
    }

    @Override
    public void onDestroy() {
        this.baseInstrumentation.onDestroy();
    }

    @Override
    public boolean onException(Object object, Throwable throwable) {
        return this.baseInstrumentation.onException(object, throwable);
    }

    @Override
    public void onStart() {
        this.baseInstrumentation.onStart();
    }
}
