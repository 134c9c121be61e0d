package com.example.yeelens.network;

/**
 * Audio chunk held in a pooled slot; size carries the format value.
 */
public final class AudioPacket implements Packet {
    private StreamDispatcher owner;
    int length;
    int size;
    byte[] data;
    int bufferIndex;

    // Constructor
    AudioPacket(StreamDispatcher owner) {
        // Initialization
    }

    // Get the packet kind
    @Override
    public final int kind() {
        return Packet.AUDIO;
    }
}
