package com.example.yeelens.network;

public interface Packet {
    // Constants
    final static int AUDIO = 0;
    /**
     * kind() values select the cast in the StreamDispatcher switch statements.
     */
    final static int IMAGE = 1;

    // Get the packet kind
    int kind();
}
