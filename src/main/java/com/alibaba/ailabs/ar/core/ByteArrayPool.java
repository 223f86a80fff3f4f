package com.alibaba.ailabs.ar.core;

/**
 * A fixed ring of equal byte arrays, handed out in turn so frames are copied without allocating.
 */
public class ByteArrayPool {
    private final int count;
    private byte[][] arrays;
    private int next = 0;

    /**
     * count must be at least 1; with 0, next() throws once arrays exist.
     */
    public ByteArrayPool(int count) {
        this.count = count;
    }

    /** Allocates the arrays on the first call; later calls keep them. */
    public synchronized void initOnce(int length) {
        if (arrays == null) {
            // The first length sticks: a later call with another length still gets the old arrays.
            arrays = new byte[count][length];
        }
    }

    /** The next array of the ring, or null before initOnce or after destroy. */
    public synchronized byte[] next() {
        if (arrays == null) {
            return null;
        }
        // An array is handed out again after count calls; with count 3 the order is 0, 1, 2, 0.
        byte[] array = arrays[next];
        next = (next + 1) % count;
        return array;
    }

    public synchronized void destroy() {
        arrays = null;
        next = 0;
    }
}
