package com.lib.dzlibrary.utils;

/**
 * Guards against double taps: a call within the given time of the last accepted one is fast.
 */
public class FastClick {
    private static long lastClickTime;

    public static synchronized boolean isFastClick(long ms) {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < ms) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
