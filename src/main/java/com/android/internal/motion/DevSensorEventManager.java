/*
 * Feeds orientation and accelerometer readings into a native motion engine and keeps the engine's
 * latest answer. DevSensorRegister attaches both listeners at the UI sensor rate and then
 * initializes the engine for the given appID. DevSensorDeregister detaches both listeners and
 * finalizes the engine, so register and deregister calls are meant to be paired with the same ID.
 * Each sensor event copies its first three values into a reused per-sensor array and passes it to
 * native_getscenario_id. Both listeners write the result into the shared public field
 * mRetMotionEvent, so it holds whatever the most recent event of either sensor produced.
 */
package com.android.internal.motion;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class DevSensorEventManager {
        private static final String TAG = "DevSensorEventManager";
        /**
         * Holds the last value returned by native_getscenario_id from either listener, and stays 0
         * until the first event arrives.
         */
        public int mRetMotionEvent = 0;
        SensorManager sensorManager;

    public DevSensorEventManager(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void DevSensorRegister(int appID) {
        sensorManager.registerListener(sensorOrientationListener, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(sensorAccelerometerListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        // The appID handed to the native engine here is the one DevSensorDeregister must pass to
        // native_finalize_motionengine.
        native_initialize_motionengine(appID);
        Log.d(TAG, "DevSensorRegister");
    }

    public void DevSensorDeregister(int appID) {
        sensorManager.unregisterListener(sensorOrientationListener);
        sensorManager.unregisterListener(sensorAccelerometerListener);
        native_finalize_motionengine(appID);
        Log.d(TAG, "DevSensorDeregister");
    }
    private final SensorEventListener sensorOrientationListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            if (sensor.getType() == Sensor.TYPE_ORIENTATION) {

            }
        }

        public void onSensorChanged(SensorEvent event) {
            Sensor sensor = event.sensor;

            if (sensor.getType() == Sensor.TYPE_ORIENTATION) {
                // Only the first three components are copied, and the same array is overwritten on
                // every event rather than reallocated.
                mPostOrientVal[0] = event.values[0];
                mPostOrientVal[1] = event.values[1];
                mPostOrientVal[2] = event.values[2];

                // Overwrites any result just stored by the accelerometer listener, since both
                // listeners share this field.
                mRetMotionEvent = native_getscenario_id(mPostOrientVal);
                Log.d(TAG, "TYPE_ORIENTATION :  mPostOrientVal[0] = " + mPostOrientVal[0]
                    + " mPostOrientVal[1] = " + mPostOrientVal[1] + " mPostOrientVal[2] = " + mPostOrientVal[2]);
            }
        }
    };

    private final SensorEventListener sensorAccelerometerListener = new SensorEventListener() {

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

            }
        }

        public void onSensorChanged(SensorEvent event) {

            Sensor sensor = event.sensor;
            if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                mPostAccelVal[0] = event.values[0];
                mPostAccelVal[1] = event.values[1];
                mPostAccelVal[2] = event.values[2];

                // Overwrites any result just stored by the orientation listener.
                mRetMotionEvent = native_getscenario_id(mPostAccelVal);
                Log.d(TAG, "TYPE_ACCELEROMETER :  mPostAccelVal[0] = " + mPostAccelVal[0] + " mPostAccelVal[1] = " + mPostAccelVal[1]
                         + " mPostAccelVal[2] = " + mPostAccelVal[2]);
            }
        }
    };

    private native int native_getscenario_id(double[] pos);
    private native void native_initialize_motionengine(int init);
    private native void native_clear_scenario_result(int init);
    private native void native_finalize_motionengine(int init);

    /**
     * Both arrays have length 3, one slot per copied sensor component.
     */
    private double [] mPostOrientVal = new double[3];
    private double [] mPostAccelVal = new double[3];
    private static int STATIC_APP_ID;
}
