/*
 * Stand-in for the Android support library's AppCompatActivity (not served here): a framework
 * Activity whose support action bar is the framework action bar that a Toolbar installs.
 */
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

/**
 * Extends Activity here; the support library class extends FragmentActivity.
 */
public class AppCompatActivity extends Activity {
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new ActionBar(actionBar);
    }
}
