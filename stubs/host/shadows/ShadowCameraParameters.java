/*
 * Stand-in for the device camera's lens data: Robolectric's camera parameters carry no view
 * angle, which the app reads to set up the AR service; this one reports a phone camera's.
 */
package shadows;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * Fixed here, unlike Android, which reports the device lens's angle.
 */
@Implements(Camera.Parameters.class)
public class ShadowCameraParameters extends ShadowCamera.ShadowParameters {
    /** Degrees across the sensor's long side. */
    public static final float HORIZONTAL_VIEW_ANGLE = 62.5f;

    @Implementation
    protected float getHorizontalViewAngle() {
        return HORIZONTAL_VIEW_ANGLE;
    }
}
