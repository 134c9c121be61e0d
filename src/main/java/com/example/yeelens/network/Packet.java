package com.example.yeelens.network;

// NOTE: kind(): method declared in an interface must be implicitly public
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
