/*
 * Binds a screen to RtDeviceService and hands the service's binder over as rtDeviceCmdUtils, which
 * is null before the connection and after a disconnect.
 */
package com.runtop.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.runtop.service.RtDeviceService;
import com.runtop.utils.RtDeviceCmdUtils;

/**
 * A screen bound to RtDeviceService: doBund() binds, and OnServiceConnected() runs once
 * rtDeviceCmdUtils is there; unBund() unbinds.
 */
public abstract class BaseActivity extends Activity {
    protected RtDeviceCmdUtils rtDeviceCmdUtils;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because the service returns its RtDeviceCmdUtils binder directly.
            rtDeviceCmdUtils = (RtDeviceCmdUtils) service;
            OnServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            rtDeviceCmdUtils = null;
        }
    };

    public abstract void OnServiceConnected();

    public void doBund() {
        // bound records whether the bind went through, so unBund never unbinds a connection that
        // was not bound, which unbindService rejects with an exception.
        bound = bindService(new Intent(this, RtDeviceService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public void unBund() {
        if (bound) {
            unbindService(connection);
            bound = false;
        }
    }
}
