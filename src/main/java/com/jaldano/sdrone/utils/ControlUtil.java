/*
 * CONTROL_FLAG is a static bit set that the setters change for frame code to read. Latched setters
 * follow a boolean. Pulse setters set a bit and post its clearing to the main looper.
 */
package com.jaldano.sdrone.utils;

import android.os.Handler;
import android.os.Looper;

import com.example.yeelens.bean.PlaneControlBean;
import com.jaldano.sdrone.entity.Control;

/**
 * The trim ranges and byte 5 of the control frame. Latched bits stay until cleared; one-shot bits
 * are cleared PULSE_TIME ms after being set, so that several 50 ms frames carry them.
 */
public class ControlUtil {
    /**
     * Each trim spans -20 to 20, centred on 0.
     */
    public static final Control FINE_TUNING_LEFT_RIGHT = new Control(-20, 20, 0);
    public static final Control FINE_TUNING_BEFORE_AFTER = new Control(-20, 20, 0);
    public static final Control FINE_TUNING_LEFT_RIGHT_TURN = new Control(-20, 20, 0);

    public static final int BYTE5_FLY_UP = 0x01;
    public static final int BYTE5_FLY_DOWN = 0x02;
    public static final int BYTE5_STOP = 0x04;
    public static final int BYTE5_ROLL = PlaneControlBean.BYTE5_ROLL;
    public static final int BYTE5_NO_HEAD = 0x10;
    public static final int BYTE5_FLY_BACK = 0x20;
    public static final int BYTE5_LIGHT = 0x40;
    public static final int BYTE5_CALIBRATION = PlaneControlBean.BYTE5_BALANCE & 0xFF;
    public static final int PULSE_TIME = 1000;

    /**
     * Changed by plain read-modify-write, not atomically; pulse clears always run on the main
     * thread.
     */
    public static int CONTROL_FLAG = 0;

    private static void latch(int bit, boolean on) {
        if (on) {
            CONTROL_FLAG |= bit;
        } else {
            CONTROL_FLAG &= ~bit;
        }
    }

    /**
     * A second pulse of the same bit within PULSE_TIME does not extend it. Pulses at 0 ms and 600
     * ms still drop the bit at 1000 ms, when the first clear fires.
     */
    private static void pulse(final int bit) {
        CONTROL_FLAG |= bit;
        // Posting to the main looper makes the clear run on the main thread from any caller
        // thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Clears only this bit, so latched bits and other pulses survive.
                CONTROL_FLAG &= ~bit;
            }
        }, PULSE_TIME);
    }

    public static void setLight(boolean on) {
        latch(BYTE5_LIGHT, on);
    }

    public static void setFly360Roll(boolean on) {
        latch(BYTE5_ROLL, on);
    }

    public static void setFlyNoHead(boolean on) {
        latch(BYTE5_NO_HEAD, on);
    }

    public static void setFlyBack(boolean on) {
        latch(BYTE5_FLY_BACK, on);
    }

    public static void setFlyUp() {
        pulse(BYTE5_FLY_UP);
    }

    public static void setFlyDown() {
        pulse(BYTE5_FLY_DOWN);
    }

    public static void setFlyStop() {
        pulse(BYTE5_STOP);
    }

    public static void setFlyCalibration() {
        pulse(BYTE5_CALIBRATION);
    }
}
