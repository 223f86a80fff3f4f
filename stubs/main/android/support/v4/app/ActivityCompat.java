/*
 * Stand-in for the Android support library's ActivityCompat (not served here): hands the
 * permission request on to the framework Activity.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // There is no pre-API-23 fallback, unlike the library.
        activity.requestPermissions(permissions, requestCode);
    }
}
