package com.alibaba.ailabs.ar.result.track3d;

/**
 * A 3D tracking result of the service, passed through with each frame.
 */
public class Track3DResult {
    public String targetName;
    /**
     * Passed on as received; nothing here checks its length or layout.
     */
    public float pose[];
}
