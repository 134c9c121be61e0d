package com.runtop.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.runtop.utils.RtDeviceCmdUtils;

/**
 * The bound service whose binder is the RtDeviceCmdUtils the screens talk to the device through.
 */
public class RtDeviceService extends Service {
    private RtDeviceCmdUtils cmdUtils;

    @Override
    public void onCreate() {
        super.onCreate();
        cmdUtils = new RtDeviceCmdUtils(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return cmdUtils;
    }
}
