package com.alibaba.ailabs.ar.result.track3d;

/**
 * A 3D object the cloud recognised: its label and box in the frame sent for recognition.
 */
public class AIRRecognizeResult {
    public String targetName;
    public int category;
    public long timestamp;
    /**
     * Edges are in the pixels of the frame sent for recognition, not of the screen.
     */
    public float left;
    public float top;
    public float right;
    public float bottom;
}
