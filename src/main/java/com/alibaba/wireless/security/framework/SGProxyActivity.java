/*
 * Runs in the host as the real, registered activity behind a plugin activity. onCreate reads the
 * plugin name and target class from the intent extras and fetches the plugin from PluginManager.
 * It then builds the plugin's resources and theme, creates the target activity through the
 * plugin's class loader, and attaches it through ActivityDelegate. From then on, each callback
 * runs the host behaviour and forwards to the plugin, either through the delegate or straight to
 * the target activity. Assets, class loader, resources and theme are overridden to return the
 * plugin's once they exist, so inflation inside the proxy resolves plugin ids and classes. Every
 * forwarding method checks for null, since some can be called, for instance during super.onCreate,
 * before the fields are set.
 */
package com.alibaba.wireless.security.framework;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.wireless.security.framework.utils.SGLog;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class SGProxyActivity extends Activity {
    private PluginInfo pluginInfo;
    /**
     * Class name of the plugin activity, taken from the launch intent.
     */
    private String remoteClassName;
    /**
     * The plugin activity instance; null if its class could not be created.
     */
    private Activity remoteActivity;
    private ActivityDelegate activityDelegate;
    /**
     * Built in applyTheme; until then getTheme returns the host theme.
     */
    private Resources.Theme pluginTheme;

    // Applies the theme and soft input mode declared for the remote activity in the plugin package.
    private void applyTheme() {
        // This call appears at the start of many methods here and has no effect on the logic that
        // follows.
        // The theme is built from the plugin's resources so plugin style ids resolve, then seeded
        // with the host theme as a base.
        pluginTheme = pluginInfo.resources.newTheme();
        pluginTheme.setTo(super.getTheme());
        ActivityInfo info = null;
        int theme = pluginInfo.packageInfo.applicationInfo.theme;
        // Theme choice for the declared activity whose name matches the target is its own theme if
        // set, else the plugin application's theme, else the platform default. For example, with
        // an application theme of 0, an activity theme of 0 and SDK 21, Theme_DeviceDefault is
        // used. If no activity matches, the application theme is used as is, even if 0, and info
        // stays null. The activities array must be non-null for this loop.
        for (ActivityInfo activityInfo : pluginInfo.packageInfo.activities) {
            if (!activityInfo.name.equals(remoteClassName)) {
                continue;
            }
            info = activityInfo;
            if (activityInfo.theme != 0) {
                theme = activityInfo.theme;
            } else {
                if (theme != 0) {
                    break;
                }
                if (Build.VERSION.SDK_INT >= 14) {
                    theme = android.R.style.Theme_DeviceDefault;
                } else {
                    theme = android.R.style.Theme;
                }
            }
            break;
        }
        // force=true lets the plugin style override attributes copied from the host theme.
        pluginTheme.applyStyle(theme, true);
        // Also records the id on the activity itself; getTheme still returns pluginTheme.
        setTheme(theme);
        if (info != null) {
            // The soft input mode comes only from the matched activity declaration.
            getWindow().setSoftInputMode(info.softInputMode);
        }
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(prefix, fd, writer, args);
        if (activityDelegate != null) {
            activityDelegate.dispatchDump(prefix, fd, writer, args);
        }

    }

    @Override
    public AssetManager getAssets() {
        // Falls back to the host's assets until the plugin's are loaded, which covers calls made
        // during super.onCreate.
        if (pluginInfo != null && pluginInfo.assetManager != null) {
            return pluginInfo.assetManager;
        } else {
            return super.getAssets();
        }
    }

    @Override
    public ClassLoader getClassLoader() {
        // Returning the plugin's class loader lets classes named in plugin layouts be found during
        // inflation.
        if (pluginInfo != null && pluginInfo.classLoader != null) {
            return pluginInfo.classLoader;
        } else {
            return super.getClassLoader();
        }
    }

    @Override
    public Resources getResources() {
        if (pluginInfo != null && pluginInfo.resources != null) {
            return pluginInfo.resources;
        } else {
            return super.getResources();
        }
    }

    @Override
    public Resources.Theme getTheme() {
        if (pluginTheme != null) {
            return pluginTheme;
        } else {
            return super.getTheme();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (activityDelegate != null) {
            // onActivityResult is protected in Activity, so it is invoked on the plugin by name.
            activityDelegate.getPluginReflector().invokeMethod("onActivityResult", requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Fragments exist only from SDK 11, so on older levels this does nothing, not even the
        // super call.
        if (Build.VERSION.SDK_INT > 10) {
            super.onAttachFragment(fragment);
            if (remoteActivity != null) {
                remoteActivity.onAttachFragment(fragment);
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (remoteActivity != null) {
            remoteActivity.onAttachedToWindow();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (activityDelegate != null) {
            activityDelegate.dispatchBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (activityDelegate != null) {
            activityDelegate.dispatchConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        if (remoteActivity != null) {
            remoteActivity.onContentChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // These are the extras PluginInfo.startActivity puts on the redirected intent.
        String pluginName = intent.getStringExtra("sg.extra.pluginname");
        this.remoteClassName = intent.getStringExtra("sg.extra.class");
        SGLog.debug("mRemoteActivityClassName=" + this.remoteClassName + " mPluginName=" + pluginName);
        // The plugin must already be registered with PluginManager; a null result would fail on
        // the next line.
        this.pluginInfo = PluginManager.getInstance(this).getPluginInfo(pluginName);
        // Lets extras holding plugin-defined Parcelable or Serializable classes be unpacked with
        // the plugin's class loader.
        intent.setExtrasClassLoader(this.pluginInfo.classLoader);
        // Resources must exist before applyTheme, which builds the theme from them.
        this.pluginInfo.loadPluginResources(this);
        applyTheme();
        // The instance is created with a plain constructor and has no context until
        // attachToActivity runs, so attach must come before create.
        this.remoteActivity = this.pluginInfo.loadClassInstance(this.remoteClassName);
        this.activityDelegate = new ActivityDelegate(this, this.remoteActivity, this.pluginInfo.application, this.pluginInfo);
        this.activityDelegate.attachToActivity();
        this.activityDelegate.dispatchCreate(savedInstanceState);

    }

    @Override
    public CharSequence onCreateDescription() {
        if (remoteActivity != null) {
            return remoteActivity.onCreateDescription();
        } else {
            return super.onCreateDescription();
        }
    }

    @Override
    public View onCreatePanelView(int id) {
        if (remoteActivity != null) {
            return remoteActivity.onCreatePanelView(id);
        } else {
            return super.onCreatePanelView(id);
        }
    }

    @Override
    public boolean onCreateThumbnail(Bitmap outBitmap, Canvas canvas) {
        if (remoteActivity != null) {
            return remoteActivity.onCreateThumbnail(outBitmap, canvas);
        } else {
            return super.onCreateThumbnail(outBitmap, canvas);
        }
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if (activityDelegate != null) {
            return activityDelegate.createView(parent, name, context, attrs);
        } else {
            return super.onCreateView(parent, name, context, attrs);
        }
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        if (activityDelegate != null) {
            return activityDelegate.createNamedView(name, context, attrs);
        } else {
            return super.onCreateView(name, context, attrs);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (activityDelegate != null) {
            activityDelegate.dispatchDestroy();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Here the plugin is told first and the host's super call comes after, the reverse of most
        // callbacks in this class.
        if (activityDelegate != null) {
            activityDelegate.dispatchDetachedFromWindow();
        }
        super.onDetachedFromWindow();

    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // At SDK 11 and below, the event is reported as unhandled without asking the host. Above
        // that, the plugin's answer replaces the host's whenever the plugin exists.
        if (Build.VERSION.SDK_INT > 11) {
            if (remoteActivity != null) {
                return remoteActivity.onGenericMotionEvent(event);
            } else {
                return super.onGenericMotionEvent(event);
            }
        }

        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (activityDelegate != null) {
            // When the delegate exists, its result alone is returned and super.onKeyDown is not
            // called, so the host's key handling does not run.
            return activityDelegate.dispatchKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The same replacement for key-up, checked against remoteActivity rather than the
        // delegate.
        if (remoteActivity != null) {
            return remoteActivity.onKeyUp(keyCode, event);
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (activityDelegate != null) {
            activityDelegate.dispatchNewIntent(intent);
        }
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
        if (remoteActivity != null) {
            remoteActivity.onOptionsMenuClosed(menu);
        }
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        super.onPanelClosed(featureId, menu);
        if (remoteActivity != null) {
            remoteActivity.onPanelClosed(featureId, menu);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (activityDelegate != null) {
            activityDelegate.dispatchPause();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (activityDelegate != null) {
            activityDelegate.dispatchPostResume();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (activityDelegate != null) {
            activityDelegate.dispatchRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (activityDelegate != null) {
            activityDelegate.dispatchRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (activityDelegate != null) {
            activityDelegate.dispatchResume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Super runs first so the host's view state is saved into outState; the plugin then adds
        // its own state to the same bundle.
        super.onSaveInstanceState(outState);
        if (activityDelegate != null) {
            activityDelegate.dispatchSaveInstanceState(outState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (activityDelegate != null) {
            activityDelegate.dispatchStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (activityDelegate != null) {
            activityDelegate.dispatchStop();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // An implicit intent has no component, so its action is logged instead.
        SGLog.debug("start activity: " + (intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction()));
        super.startActivity(intent);
    }

    @Override
    public ComponentName startService(Intent service) {
        return super.startService(service);
    }
}
