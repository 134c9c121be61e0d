package com.jaldano.sdrone.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Turns the accelerometer's tilt into stick values while open. In landscape the screen's
 * left-right axis is the device's y axis and its up-down axis the device's x axis. Each value is
 * on 0..255 with 128 for a level phone: tilting the right side down raises leftRight, tilting the
 * top edge away raises beforeAfter; a full 90 degree tilt reaches the end of the range.
 */
public abstract class GSensor implements SensorEventListener {
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private boolean open;

    public abstract void onOrientation(int valueBeforeAndAfter, int valueLeftAndRight);

    public abstract void onAcceleration(float defX, float defY, float defZ);

    public void initSensor(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public boolean isOpen() {
        return open;
    }

    public void onResume() {
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
        open = true;
    }

    public void onPause() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        open = false;
    }

    public void onDestory() {
        onPause();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        onAcceleration(x, y, z);
        onOrientation(toValue(-x), toValue(y));
    }

    private static int toValue(float acceleration) {
        float share = Math.max(-1f, Math.min(1f, acceleration / SensorManager.GRAVITY_EARTH));
        return Math.round(127.5f + share * 127.5f);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
