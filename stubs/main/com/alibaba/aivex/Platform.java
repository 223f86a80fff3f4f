/*
 * Stand-in for the AR engine's platform input (com.alibaba.aivex, not rebuilt here): a touch that
 * goes down and up at one point picks the object shown there and tells the engine's listener.
 */
package com.alibaba.aivex;

public class Platform {
    /** How far, in view pixels, a finger may move and still tap. */
    private static final float TAP_SLOP = 20f;
    private static float downX, downY;
    private static int downId = -1;

    public static boolean isPrepared() {
        return true;
    }

    public static synchronized void actionDown(int id, float x, float y) {
        downId = id;
        downX = x;
        downY = y;
    }

    public static void actionUp(int id, float x, float y) {
        MagicAR.SceneObject picked = null;
        synchronized (Platform.class) {
            if (id == downId && Math.abs(x - downX) <= TAP_SLOP && Math.abs(y - downY) <= TAP_SLOP) {
                picked = MagicAR.pick(x, y);
            }
            downId = -1;
        }
        if (picked != null) {
            MagicAR.notifyListener("MagicAR.Action.Pick:" + picked.id);
        }
    }

    /** A second finger ends the tap. */
    public static synchronized void actionPointerDown(int id, float x, float y) {
        downId = -1;
    }

    public static synchronized void actionPointerUp(int id, float x, float y) {
    }
}
