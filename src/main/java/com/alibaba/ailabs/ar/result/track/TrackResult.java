/*
 * Holds one tracking result for a named target: an active flag, pose, corner and homography
 * arrays, a scale and a size. toString formats the name, active flag, pose and corners as one
 * comma-separated log string.
 */
package com.alibaba.ailabs.ar.result.track;

public class TrackResult {
    public String targetName;
    public int active;
    public float pose[];
    public float cornors[];
    public float track_scale;
    public int width;
    public int height;
    public float H[];

    @Override
    public String toString() {
        String ret = "target:" + targetName + "," + "active:" + active + ",";
        // Null arrays are skipped. Every value is followed by a comma, so the string always ends
        // with one.
        if (pose != null) {
            ret += "pose:";
            for (int i = 0; i < pose.length; i++) {
                ret += pose[i] + ",";
            }
        }
        if (cornors != null) {
            ret += "cornors:";
            for (int i = 0; i < cornors.length; i++) {
                ret += cornors[i] + ",";
            }
        }
        return ret;
    }
}
