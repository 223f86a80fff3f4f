/*
 * Contract for a loaded plugin: its assets, its package info, lookup of other plugins by name, and
 * launching its activities.
 */
package com.alibaba.wireless.security.framework;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;

public interface ISGPluginInfo {
    AssetManager getAssetManager();

    PackageInfo getPackageInfo();

    ISGPluginInfo getPluginInfo(String name);

    int startActivity(Context context, Intent intent);
}
