/*
 * Static front for the app's private "sdrone" SharedPreferences file. Each getter reads one key,
 * with a default used until that key is first written, and each setter writes that key alone. init
 * must run before any other call, because every method goes through the preferences field, which
 * stays null until then. Setters use apply(), so a new value reads back at once while the disk
 * write finishes in the background.
 */
package com.jaldano.sdrone.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.jaldano.sdrone.entity.Control;

/**
 * The user's settings and trims, kept in SharedPreferences. The Application hands over its
 * Context once with init.
 */
public class SaveData {
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("sdrone", Context.MODE_PRIVATE);
    }

    /**
     * Half the control's span, rounded half up, used as the trim's resting progress; for example
     * MIN 0 and MAX 31 give round(15.5) = 16.
     */
    private static int centre(Control control) {
        return Math.round((control.MAX - control.MIN) / 2f);
    }

    public static boolean getRing() {
        return preferences.getBoolean("ring", true);
    }

    public static void setRing(boolean ring) {
        preferences.edit().putBoolean("ring", ring).apply();
    }

    public static boolean getAutoSave() {
        return preferences.getBoolean("autoSave", true);
    }

    public static void setAutoSave(boolean autoSave) {
        preferences.edit().putBoolean("autoSave", autoSave).apply();
    }

    public static boolean getRightHand() {
        return preferences.getBoolean("rightHand", false);
    }

    public static void setRightHand(boolean rightHand) {
        preferences.edit().putBoolean("rightHand", rightHand).apply();
    }

    public static boolean getRev() {
        return preferences.getBoolean("rev", false);
    }

    public static void setRev(boolean rev) {
        preferences.edit().putBoolean("rev", rev).apply();
    }

    public static boolean getView720p() {
        return preferences.getBoolean("view720p", false);
    }

    public static void setView720p(boolean view720p) {
        preferences.edit().putBoolean("view720p", view720p).apply();
    }

    public static int getSpeed() {
        return preferences.getInt("speed", 30);
    }

    public static void setSpeed(int speed) {
        preferences.edit().putInt("speed", speed).apply();
    }

    public static int getCsbhLR() {
        // With no saved trim, the left-right trim starts at the centre of its control; the two
        // trims below follow the same rule with their own controls.
        return preferences.getInt("csbhLR", centre(ControlUtil.FINE_TUNING_LEFT_RIGHT));
    }

    public static void setCsbhLR(int progress) {
        preferences.edit().putInt("csbhLR", progress).apply();
    }

    public static int getCsbhUD() {
        return preferences.getInt("csbhUD", centre(ControlUtil.FINE_TUNING_BEFORE_AFTER));
    }

    public static void setCsbhUD(int progress) {
        preferences.edit().putInt("csbhUD", progress).apply();
    }

    public static int getCsbhSP() {
        return preferences.getInt("csbhSP", centre(ControlUtil.FINE_TUNING_LEFT_RIGHT_TURN));
    }

    public static void setCsbhSP(int progress) {
        preferences.edit().putInt("csbhSP", progress).apply();
    }
}
