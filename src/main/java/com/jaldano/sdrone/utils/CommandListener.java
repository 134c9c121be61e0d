package com.jaldano.sdrone.utils;

/**
 * What a recognised voice command asks for. Directions: 0 left, 1 right, 2 forward, 3 back.
 */
public interface CommandListener {
    void flyTo(int direction, String message);

    void flyUp(String message);

    void flyDown(String message);

    void onMessage(String message);
}
