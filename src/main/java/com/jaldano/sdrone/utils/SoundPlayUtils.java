/*
 * Loads four short sounds into one SoundPool and plays them by a 1-based number.
 */
package com.jaldano.sdrone.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.jaldano.sdrone.R;

/**
 * The four short sounds: 1 trim step, 2 shutter, 3 trim centre, 4 button click.
 */
public class SoundPlayUtils {
    private static final int[] SOUNDS = {R.raw.trim_step, R.raw.shutter, R.raw.trim_centre, R.raw.click};
    private static SoundPool soundPool;
    private static final int[] soundIds = new int[SOUNDS.length];

    /**
     * Only the first call builds the pool; soundIds keeps each load's id in the order of SOUNDS.
     */
    public static synchronized void init(Context context) {
        if (soundPool != null) {
            return;
        }
        soundPool = new SoundPool(SOUNDS.length, AudioManager.STREAM_MUSIC, 0);
        for (int i = 0; i < SOUNDS.length; i++) {
            soundIds[i] = soundPool.load(context.getApplicationContext(), SOUNDS[i], 1);
        }
    }

    public static synchronized void play(int index) {
        if (soundPool != null) {
            // index runs from 1 to 4, so index 1 plays soundIds[0]; any number outside that range
            // throws ArrayIndexOutOfBoundsException.
            soundPool.play(soundIds[index - 1], 1f, 1f, 0, 0, 1f);
        }
    }
}
