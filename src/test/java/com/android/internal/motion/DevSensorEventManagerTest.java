/*
 * Checks that DevSensorEventManager, built on the application's SensorManager, puts listeners on
 * both an accelerometer and an orientation sensor when registered with 3. It counts one motion
 * after a single strong accelerometer reading, and deregistering with the same argument removes
 * every listener it added.
 */
package com.android.internal.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class DevSensorEventManagerTest {
    @Test
    public void registeredManagerFeedsTheEngineUntilDeregistered() {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Both sensor types are added to the shadow manager before the manager is built, so that
        // afterwards a listener can be counted on each of them, two in all.
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        DevSensorEventManager manager = new DevSensorEventManager(app);

        manager.DevSensorRegister(3);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {25f, 3f, 9.8f}).build());
        assertEquals(1, manager.mRetMotionEvent);
        assertEquals(2, shadowOf(sensors).getListeners().size());

        manager.DevSensorDeregister(3);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
