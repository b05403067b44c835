// Stand-in for the maker's common library: watches the accelerometer and shows a warning view while
// the device is held far from upright.
package com.pf.common.utility;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

public final class SensorHelper implements SensorEventListener {
    private static final double MAX_TILT_DEGREES = 35.0;

    private final SensorManager sensorManager;
    private TextView warningView;

    public SensorHelper(Activity activity) {
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    }

    public void start(TextView warning) {
        warningView = warning;
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        if (warningView != null) {
            warningView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        double g = Math.sqrt(x * x + y * y + z * z);
        if (g == 0 || warningView == null) {
            return;
        }
        // Angle between the screen plane's vertical and gravity.
        double tilt = Math.toDegrees(Math.acos(Math.min(1.0, Math.sqrt(x * x + y * y) / g)));
        warningView.setVisibility(tilt > MAX_TILT_DEGREES ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
