package com.lib.dzlibrary.utils;

import android.os.SystemClock;

/**
 * Guards against double taps: a call within the given time of the last accepted one is fast.
 */
public class FastClick {
    private static long lastClickTime;

    public static synchronized boolean isFastClick(long ms) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < ms) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
