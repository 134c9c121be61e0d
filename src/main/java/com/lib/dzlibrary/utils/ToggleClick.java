package com.lib.dzlibrary.utils;

import android.view.View;

public class ToggleClick {

    /**
     * Flips the view's Boolean tag (a null tag counts as false) and returns the new value.
     */
    public static boolean toggleViewTag(View view) {
        boolean on = !Boolean.TRUE.equals(view.getTag());
        view.setTag(on);
        return on;
    }

    /**
     * Shows a hidden view or hides a shown one; returns true when the view is now shown.
     */
    public static boolean toggleViewVisibility(View view) {
        boolean show = view.getVisibility() != View.VISIBLE;
        view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        return show;
    }
}
