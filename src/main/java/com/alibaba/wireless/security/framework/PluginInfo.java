/*
 * Holds what is known about one loaded plugin: its package path, class loader, parsed package info
 * and entry plugin object, plus its assets, resources and Application once they are built.
 * SGProxyActivity reads these fields to stand in for the plugin's activities. startActivity is
 * where a plugin's explicit intent is redirected to that proxy, with the target class and plugin
 * name stored as extras. Assets and resources are built lazily, either by loadPluginResources or,
 * for assets alone, by getAssetManager. Lookups of other plugins are delegated to the
 * PluginManager passed in.
 */
package com.alibaba.wireless.security.framework;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.alibaba.wireless.security.framework.utils.ReflectHelper;
import com.alibaba.wireless.security.framework.utils.SGLog;
import com.alibaba.wireless.security.open.initialize.ISecurityGuardPlugin;

import dalvik.system.DexClassLoader;

public class PluginInfo implements ISGPluginInfo {
    public String assetPath;
    public String pluginName;
    public DexClassLoader classLoader;
    public PackageInfo packageInfo;
    public String mainActivityName;
    public ISecurityGuardPlugin guardPlugin;
    public AssetManager assetManager;
    public Resources resources;
    public Application application;
    private PluginManager pluginManager;

    /**
     * Takes the first activity in the package's declared order, falling back to an empty string
     * when none is declared.
     */
    private final String findMainActivityName() {
        if (packageInfo.activities != null && packageInfo.activities.length > 0) {
            return packageInfo.activities[0].name;
        }
        return "";
    }

    public PluginInfo(String assetPath, PluginManager pluginManager, String pluginName, DexClassLoader classLoader, PackageInfo packageInfo, ISecurityGuardPlugin guardPlugin) {
        this.assetPath = assetPath;
        this.pluginManager = pluginManager;
        this.pluginName = pluginName;
        this.classLoader = classLoader;
        this.packageInfo = packageInfo;
        this.guardPlugin = guardPlugin;
        this.mainActivityName = findMainActivityName();
    }

    public String getVersionName() {
        return this.packageInfo.versionName;
    }

    /**
     * Reads from the application's meta-data bundle, so the plugin package must declare meta-data
     * for this call to succeed; a missing key gives null.
     */
    public String getMetaDataString(String name) {
        return this.packageInfo.applicationInfo.metaData.getString((name));
    }

    // Builds the plugin's assets and resources and, if declared, creates its Application.
    public boolean loadPluginResources(Context context) {
        boolean result = true;
        // Work is skipped only when both are set. If getAssetManager ran first, resources is still
        // null, so this block runs and replaces that asset manager with a new one.
        if (assetManager == null || resources == null) {
            Resources hostResources;
            try {
                AssetManager manager = (AssetManager) AssetManager.class.newInstance();
                // addAssetPath is a hidden AssetManager method, hence the reflective call; it
                // points the manager at the plugin package file.
                ReflectHelper.forObject(manager).invokeMethod("addAssetPath", assetPath);
                assetManager = manager;
                hostResources = context.getResources();
                // Uses the host's display metrics and configuration so that plugin resources
                // resolve for the same screen and locale.
                this.resources = new Resources(manager, hostResources.getDisplayMetrics(), hostResources.getConfiguration());
                String applicationClassName = packageInfo.applicationInfo.className;
                if (applicationClassName != null && applicationClassName.length() != 0) {
                    Class<?> clazz = classLoader.loadClass(applicationClassName);
                    this.application = (Application) clazz.newInstance();
                    // attachBaseContext is protected in ContextWrapper, so it is called
                    // reflectively. It must come before onCreate so the Application already has a
                    // context.
                    ReflectHelper.forObject(this.application).invokeMethod("attachBaseContext", context.getApplicationContext());
                    this.application.onCreate();
                }
            } catch (Exception exception) {
                // Any failure is logged and reported as false, but fields assigned before it stay
                // set. For example, if only the Application class fails to load, a later call
                // finds assets and resources present and returns true without retrying.
                SGLog.error("", exception);
                result = false;
            }
        }

        return result;
    }

    public <T> T loadClassInstance(String className) {
        Object object = null;
        try {
            // Needs a public no-argument constructor, and any failure yields null. The cast to T
            // is unchecked, so a wrong type surfaces only at the caller's assignment.
            object = this.classLoader.loadClass(className).newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (T) object;
    }

    @Override
    public AssetManager getAssetManager() {
        AssetManager returnManager = null;
        if (assetManager != null) {
            returnManager = assetManager;
        } else {
            try {
                AssetManager manager = (AssetManager) AssetManager.class.newInstance();
                ReflectHelper.forObject(manager).invokeMethod("addAssetPath", assetPath);
                assetManager = manager;
                returnManager = assetManager;
            } catch (Exception exception) {
                // On failure, null is returned and the field stays unset, so the next call tries
                // again.
                SGLog.error("", exception);
            }
        }

        return returnManager;
    }

    @Override
    public PackageInfo getPackageInfo() {
        return this.packageInfo;
    }

    @Override
    public ISGPluginInfo getPluginInfo(String name) {
        return this.pluginManager.getPluginInfo(name);
    }

    @Override
    public int startActivity(Context context, Intent intent) {
        // The intent must name an explicit component. Its class and this plugin's name are stored
        // as the extras that SGProxyActivity.onCreate reads back, and then the target is switched
        // to the proxy.
        intent.putExtra("sg.extra.class", intent.getComponent().getClassName());
        intent.putExtra("sg.extra.pluginname", this.pluginName);
        intent.setClass(context, SGProxyActivity.class);
        context.startActivity(intent);
        return 0;
    }
}
