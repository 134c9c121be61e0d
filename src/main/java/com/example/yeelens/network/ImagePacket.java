/*
 * Describes one queued frame, whose data shares the image pool slot at bufferIndex that
 * StreamDispatcher releases after delivery.
 */
package com.example.yeelens.network;

public final class ImagePacket implements Packet {
    private StreamDispatcher owner;

    int width;
    int height;
    int format;
    byte[] data;
    int bufferIndex;

    // Constructor
    ImagePacket(StreamDispatcher owner) {
        // Initialization
    }

    // Get the packet kind
    @Override
    public final int kind() {
        return Packet.IMAGE;
    }
}
