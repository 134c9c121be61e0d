/*
 * Thread holding a FrameRenderer reference; its run body is empty.
 */
package com.example.yeelens.network;

final class ResetThread
        extends Thread {
    private FrameRenderer renderer;

    ResetThread(FrameRenderer frameRenderer) {
        renderer = frameRenderer;
    }

    public final void run() {}
}
