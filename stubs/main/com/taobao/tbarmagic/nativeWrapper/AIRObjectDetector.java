/*
 * Stand-in for the native AIR object detector (libAIRObjectDetection, not rebuilt here): a plain
 * tracker. It is given an object with the frame it was found in, keeps the object and a grey
 * signature of that frame, and reports the object while later frames still match the signature
 * (within the threshold its config file sets); once a frame does not, the object is lost.
 */
package com.taobao.tbarmagic.nativeWrapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AIRObjectDetector {
    private static final int SIDE = 8;
    private static boolean started;
    private static float threshold;
    private static DetectedObject object;
    private static float[] objectSignature;

    /** Reads the match threshold from the config file: 0 when read, -1 when not. */
    public static synchronized int nativeAIRStart(String configPath) {
        try {
            String config = new String(Files.readAllBytes(new File(configPath).toPath()), StandardCharsets.UTF_8);
            Matcher matcher = Pattern.compile("<matchThreshold>\\s*([0-9.]+)\\s*</matchThreshold>").matcher(config);
            if (!matcher.find()) {
                return -1;
            }
            threshold = Float.parseFloat(matcher.group(1));
            started = true;
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public static synchronized void nativeAIRStop() {
        started = false;
        nativeAIRReset();
    }

    public static synchronized void nativeAIRReset() {
        object = null;
        objectSignature = null;
    }

    /** The detector finds no object on its own; it only tracks the objects it is given. */
    public static void nativeDisableDetection() {
    }

    /** Adds the tracked object to the output while the frame matches; returns how many it added. */
    public static synchronized int nativeAIRDetect(byte[] frame, int width, int height, long timestamp,
                                                   ArrayList<DetectedObject> output) {
        if (!started || object == null) {
            return 0;
        }
        float[] signature = signature(frame, width, height);
        if (signature == null || distance(signature, objectSignature) > threshold) {
            nativeAIRReset();
            return 0;
        }
        output.add(new DetectedObject(object.category_, object.label_, timestamp, object.left_, object.top_,
                object.right_, object.bottom_, DetectedObject.STATE_TRACKING));
        return 1;
    }

    /** Starts tracking the object found in the frame: 0 when kept, -1 when the frame is unusable. */
    public static synchronized int nativeAIRSetDetectObjectPosition(DetectedObject detected, byte[] frame, int width, int height) {
        float[] signature = signature(frame, width, height);
        if (!started || detected == null || signature == null) {
            return -1;
        }
        object = detected;
        objectSignature = signature;
        return 0;
    }

    /** Block means of the frame's luma (its first width x height bytes). */
    private static float[] signature(byte[] frame, int width, int height) {
        if (frame == null || width < SIDE || height < SIDE || frame.length < width * height) {
            return null;
        }
        float[] sums = new float[SIDE * SIDE];
        int[] counts = new int[SIDE * SIDE];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int cell = (y * SIDE / height) * SIDE + x * SIDE / width;
                sums[cell] += frame[y * width + x] & 0xff;
                counts[cell]++;
            }
        }
        for (int i = 0; i < sums.length; i++) {
            sums[i] /= counts[i];
        }
        return sums;
    }

    private static float distance(float[] a, float[] b) {
        float sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += Math.abs(a[i] - b[i]);
        }
        return sum / a.length;
    }
}
