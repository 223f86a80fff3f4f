/*
 * Runnable that asks the given PluginManager to load one weak dependency of a plugin, passing true
 * as the third argument. A SecException is logged rather than thrown, so the thread running it
 * carries on.
 */
package com.alibaba.wireless.security.framework;

import com.alibaba.wireless.security.framework.utils.SGLog;
import com.alibaba.wireless.security.open.SecException;

class WeakDependencyLoader implements Runnable {
    final String dependencyName;
    final String pluginName;
    final PluginManager pluginManager;

    WeakDependencyLoader(PluginManager pluginManager, String pluginName, String dependencyName) {
        this.pluginManager = pluginManager;
        this.pluginName = pluginName;
        this.dependencyName = dependencyName;
    }

    @Override
    public void run() {
        try {
            pluginManager.loadWeakDependency(pluginName, dependencyName, true);
        } catch (SecException e) {
            SGLog.error("load weak dependency", e);
        }
    }
}
