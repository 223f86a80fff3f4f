/*
 * Stand-in for the dex2jar helper that the decompiled sources call. Its calls are no-ops.
 */
package com.pnf;

public class dex2jar0 {
    public static boolean a() {
        return false;
    }

    public static void b(int flag) {
    }
}
