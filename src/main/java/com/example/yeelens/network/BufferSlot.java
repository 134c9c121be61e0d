/*
 * Holds one pooled byte array and the inUse flag that BufferPool sets in acquire() and clears in
 * release().
 */
package com.example.yeelens.network;

public final class BufferSlot {
    private BufferPool pool;

    private int capacity;
    public byte[] data;
    public boolean inUse;

    public BufferSlot(BufferPool owner) {
        // Initialization
        data = null;
        inUse = false;
    }

    // Allocate data buffer
    final int allocate(int sz) {
        // Replaces any existing array with a new zero-filled one.
        data = new byte[sz];
        return 0;
    }

    // Free data buffer
    final int freeData() {
        data = null;
        return 0;
    }
}
