package com.jaldano.sdrone;

import android.app.Application;

import com.lib.dzlibrary.utils.MXToast;
import com.jaldano.sdrone.utils.SaveData;

/**
 * Hands the application Context to the helpers whose static calls take none.
 */
public class DroneApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SaveData.init(this);
        MXToast.init(this);
    }
}
