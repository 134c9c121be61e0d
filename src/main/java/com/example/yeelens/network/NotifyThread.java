/*
 * Thread holding a FrameRenderer reference; run has an empty body, so starting it does nothing.
 */
package com.example.yeelens.network;

final class NotifyThread
        extends Thread {
    private FrameRenderer renderer;

    NotifyThread(FrameRenderer frameRenderer) {
        renderer = frameRenderer;
    }

    NotifyThread(YuvRenderer yuvRenderer) {
    }

    public final void run() {}
}
