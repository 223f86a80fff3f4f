/*
 * Counts frames per second for three separate streams: camera frames, camera frames with the
 * algorithm, and rendered frames. A caller calls the matching profile method once per frame, and
 * the matching getter returns the count from the last full second, or 0 before the first second
 * has passed. getInstance returns one shared instance created on first use. Nothing else here is
 * synchronized.
 */
package com.alibaba.ailabs.ar.utils;

public class FPSUtil {
    private static final String TAG = FPSUtil.class.getSimpleName();

    private static FPSUtil instance = null;

    public static FPSUtil getInstance() {
        if (instance == null) {
            synchronized (FPSUtil.class) {
                if (instance == null) {
                    instance = new FPSUtil();
                }
            }
        }
        return instance;
    }

    private static class FPSProfiler {
        private long frameStart = 0;
        private long frameEnd = 0;
        private long timeCount = 0;
        private int frameCount = 0;

        /**
         * Keeps the last completed count until the next second has filled.
         */
        public int fps = 0;
        private String tag;

        public FPSProfiler(String tag) {
            this.tag = tag;
        }

        public void profile() {
            // The first call only sets the start time and adds no frame; frameStart is 0 only
            // before that call.
            if (frameStart == 0) {
                frameStart = System.currentTimeMillis();
                frameEnd = frameStart;
            } else {
                frameEnd = System.currentTimeMillis();
                // Frame gaps are summed, so the window closes on a frame. For example, calls 34 ms
                // apart reach 1020 ms on the thirtieth gap and report 30.
                timeCount += frameEnd - frameStart;
                frameStart = frameEnd;
                ++frameCount;

                if (timeCount >= 1000) {
                    fps = frameCount;
                    frameCount = 0;
                    // Time beyond 1000 ms is dropped, so each window starts again from zero.
                    timeCount = 0;
                    ArLog.d(TAG, "FPSProfiler " + tag + ": " + fps);
                }
            }
        }
    }

    private FPSProfiler cameraProfiler;
    private FPSProfiler cameraProfilerWithAlgorithm;
    private FPSProfiler renderProfiler;

    public FPSUtil() {
        cameraProfiler = new FPSProfiler("Camera");
        cameraProfilerWithAlgorithm = new FPSProfiler("Algorithm");
        renderProfiler = new FPSProfiler("Render");
    }

    public void cameraFpsProfile() {
        if (cameraProfiler != null) {
            cameraProfiler.profile();
        }
    }

    public void cameraFpsWithAlgorithmProfile() {
        if (cameraProfilerWithAlgorithm != null) {
            cameraProfilerWithAlgorithm.profile();
        }
    }

    public void renderFpsProfile() {
        if (renderProfiler != null) {
            renderProfiler.profile();
        }
    }

    public int getCameraFPS() {
        return cameraProfiler != null ? cameraProfiler.fps : 0;
    }

    public int getCameraWithAlgorithmFPS() {
        return cameraProfilerWithAlgorithm != null ? cameraProfilerWithAlgorithm.fps : 0;
    }

    public int getRenderFPS() {
        return renderProfiler != null ? renderProfiler.fps : 0;
    }
}
