package com.example.yeelens.network;

/**
 * Audio chunk held in a pooled slot.
 */
public final class AudioPacket implements Packet {
    private StreamDispatcher owner;
    int length;
    int format;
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
