package com.jaldano.sdrone.entity;

/**
 * A trim's range. MID is the centre, in the same units as MIN and MAX.
 */
public class Control {
    public final int MIN;
    public final int MAX;
    public final int MID;

    public Control(int min, int max, int mid) {
        MIN = min;
        MAX = max;
        MID = mid;
    }
}
