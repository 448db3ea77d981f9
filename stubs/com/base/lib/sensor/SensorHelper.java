package com.base.lib.sensor;

import android.content.Context;

/**
 * Plain stand-in for the outside library's SensorHelper (no registry serves it); nothing in the app
 * reads a sensor, so start does nothing.
 */
public class SensorHelper {

    public SensorHelper(Context context) {
    }

    public void start() {
    }
}
