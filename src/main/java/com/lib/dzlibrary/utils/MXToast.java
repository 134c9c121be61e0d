package com.lib.dzlibrary.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts from anywhere; the Application hands over its Context once with init.
 */
public class MXToast {
    private static Context context;

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static void tip(int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
