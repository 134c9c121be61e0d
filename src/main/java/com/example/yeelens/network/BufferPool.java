package com.example.yeelens.network;

/**
 * Fixed set of equal-size reusable byte arrays, each flagged in use while a packet holds it.
 */
public final class BufferPool {
    private StreamDispatcher owner;
    private int count;
    BufferSlot[] slots = null;
    private int slotSize = 0;

    // Constructor
    BufferPool(StreamDispatcher owner, int size) {

        slotSize = size;
    }

    // Destructor
    private int deallocate() {
        // Free the slots
        for (int i = 0; i < count; i++)
            slots[i].data = null;

        count = 0;
        slots = null;
        return 0;
    }

    // Allocate buffer slots
    final int allocate(int numberOfPackets) {
        // Create the slots
        count = 10;
        slots = new BufferSlot[count];

        // Allocate the slots
        for (int i = 0; i < count; i++) {
            slots[i] = new BufferSlot(this);
            // Each slot gets slotSize bytes once; acquire and release never allocate.
            slots[i].data = new byte[slotSize];
        }

        return 0;
    }

    // Acquire a buffer slot
    final int acquire() {
        // Look for a free slot
        for (int i = 0; i < count; i++) {
            // Return next available slot
            if (!slots[i].inUse) {
                // The first free slot wins, and -1 means every slot is held.
                slots[i].inUse = true;
                return i;
            }
        }
        // No free slots
        return -1;
    }

    // Release a buffer slot
    final int release(int slotId) {
        // Ensure the index is valid
        if (slotId < 0 || slotId >= count) {
            // Invalid
            return 0;
        }

        // If the slot is in use
        if (slots[slotId].inUse) {
            // Release the slot
            slots[slotId].inUse = false;
            // Return successfully
            return 0;
        }
        // Every path returns 0. Out-of-range ids and already-free slots are ignored, so releasing
        // twice is harmless.
        return 0;
    }

    // Release all the buffer slots
    final int releaseAll() {
        // Release all the slots
        for (int i = 0; i < count; i++) {
            slots[i].inUse = false;
        }
        return 0;
    }
}
