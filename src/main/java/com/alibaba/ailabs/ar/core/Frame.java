/*
 * Holds one camera frame and the tracking results that belong to it. setFrameData overwrites every
 * field, so one Frame can be reused from frame to frame. The copy overload shares the source's
 * array references rather than duplicating them.
 */
package com.alibaba.ailabs.ar.core;

import com.alibaba.ailabs.ar.result.track.TrackResult;
import com.alibaba.ailabs.ar.result.track3d.AIRRecognizeResult;
import com.alibaba.ailabs.ar.result.track3d.Track3DResult;
import com.taobao.tbarmagic.nativeWrapper.DetectedObject;

/**
 * One camera frame with the tracking results the service had for it. A frame with no tracked
 * target carries null track results, never an empty array.
 */
public class Frame {
    public byte[] cameraData;
    public int width;
    public int height;
    public TrackResult[] trackResults;
    public Track3DResult[] track3DResults;
    public DetectedObject detectedObject;
    public AIRRecognizeResult[] airRecognizeResults;

    public void setFrameData(byte[] cameraData, int width, int height, TrackResult[] trackResults,
                             Track3DResult[] track3DResults, DetectedObject detectedObject,
                             AIRRecognizeResult[] airRecognizeResults) {
        this.cameraData = cameraData;
        this.width = width;
        this.height = height;
        // Only trackResults is normalised. An empty array becomes null, so readers need just a
        // null check. The other result arrays are stored as given, and may be empty.
        this.trackResults = trackResults == null || trackResults.length == 0 ? null : trackResults;
        this.track3DResults = track3DResults;
        this.detectedObject = detectedObject;
        this.airRecognizeResults = airRecognizeResults;
    }

    public void setFrameData(Frame frame) {
        // Going through the first overload keeps the empty-to-null rule for copies too.
        setFrameData(frame.cameraData, frame.width, frame.height, frame.trackResults, frame.track3DResults,
                frame.detectedObject, frame.airRecognizeResults);
    }
}
