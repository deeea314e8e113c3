/*
 * Tests DevSensorEventManager under Robolectric. It registers app IDs, feeds accelerometer samples
 * through the shadow sensor manager and reads back the broadcasts each sample causes. The
 * manager's registration slots are static, shared by every instance, so setUp resets the two
 * static fields before each test. The feed helper returns only the broadcasts a single sample
 * adds, so each assertion sees the gesture code and receiving app for that sample alone. The tests
 * cover which app receives events as apps register and deregister, and check that refused calls
 * change nothing.
 */
package android.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class DevSensorEventManagerTest {
    /**
     * A sample whose x axis is far above gravity; the tests expect it to give gesture code 1.
     */
    private static final float[] SHAKE = {25f, 3f, 9.8f};
    private Application app;
    private SensorManager sensors;
    private Sensor accelerometer;

    @Before
    public void setUp() {
        // These static fields outlive any one manager instance, so they are reset here so that
        // each test starts from the same state.
        DevSensorEventManager.bDevSensorEventManagerAtFirst = true;
        DevSensorEventManager.iCurrentMotionIndex = 0;
        app = RuntimeEnvironment.getApplication();
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Adding this sensor to the shadow makes it available from the SensorManager, and feed
        // sends every sample for this same Sensor object.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
    }

    /** Feeds one sample; answers the broadcasts it brought, as "appID:event". */
    private String feed(float... axes) {
        // Broadcasts pile up on the application shadow across calls, so the count taken before the
        // sample marks where this sample's broadcasts begin.
        int before = shadowOf(app).getBroadcastIntents().size();
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(axes).build());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        StringBuilder out = new StringBuilder();
        for (Intent intent : sent.subList(before, sent.size())) {
            // Every new broadcast must carry the manager's motion action, or the test fails here.
            assertEquals(DevSensorEventManager.MOTION_EVENT_ACTION, intent.getAction());
            // A missing extra reads as -1. Several broadcasts are joined with no separator, so
            // "1:1" and then "2:1" would give "1:12:1".
            out.append(intent.getIntExtra("appID", -1)).append(':')
                    .append(intent.getIntExtra("mRetMotionEvent", -1));
        }
        return out.toString();
    }

    @Test
    public void registeredAppGetsItsGesturesBroadcast() {
        DevSensorEventManager manager = new DevSensorEventManager(app);
        manager.DevSensorRegister(DevSensorAPPID.eAPPID.MUSIC_APPLICATION.ordinal());
        int music = DevSensorAPPID.eAPPID.MUSIC_APPLICATION.ordinal();
        // Lying face up (z +9.8) gives code 0, face down gives 2 and a shake gives 1. After
        // deregistering, no broadcast follows, so the result is empty.
        assertEquals(music + ":0", feed(0f, 0f, 9.8f));
        assertEquals(music + ":2", feed(0f, 0f, -9.8f));
        assertEquals(music + ":1", feed(SHAKE));
        manager.DevSensorDeregister(music);
        assertEquals("", feed(SHAKE));
    }

    /** Each app has its own slot; the one left keeps getting events, however often others leave. */
    @Test
    public void remainingAppKeepsEventsAfterAnotherDeregisters() {
        DevSensorEventManager manager = new DevSensorEventManager(app);
        // Two rounds check that a full register and deregister cycle leaves the slots ready to be
        // used again.
        for (int round = 0; round < 2; round++) {
            manager.DevSensorRegister(1);
            manager.DevSensorRegister(2);
            // With apps 1 and 2 both registered, only app 2, the one registered last, receives the
            // shake.
            assertEquals("2:1", feed(SHAKE));
            manager.DevSensorDeregister(2);
            assertEquals("1:1", feed(SHAKE));
            manager.DevSensorDeregister(1);
            assertEquals("", feed(SHAKE));
        }
    }

    /** A refused call moves no gesture to another app; app 0 takes them again when the later app leaves. */
    @Test
    public void refusedCallsKeepTheAppAndAppZeroComesBack() {
        DevSensorEventManager manager = new DevSensorEventManager(app);
        manager.DevSensorRegister(0);
        manager.DevSensorRegister(2);
        // Registering app 0 a second time is refused and leaves app 2 as the receiver.
        manager.DevSensorRegister(0); // already registered
        assertEquals("2:1", feed(SHAKE));
        // Deregistering app 3, which never registered, is refused as well.
        manager.DevSensorDeregister(3); // not registered
        assertEquals("2:1", feed(SHAKE));
        manager.DevSensorDeregister(2);
        // Once app 2 leaves, app 0, which stayed registered the whole time, receives the events
        // again.
        assertEquals("0:1", feed(SHAKE));
    }

    /** The slots are shared: a manager that registered nothing may deregister an app. */
    @Test
    public void anotherManagerDeregistersTheApp() {
        // Each call uses its own instance, and slot 1 still ends up disabled, which shows that
        // both instances work on the same static MotionStatus array.
        new DevSensorEventManager(app).DevSensorRegister(1);
        new DevSensorEventManager(app).DevSensorDeregister(1);
        assertFalse(DevSensorEventManager.MotionStatus[1].bEnabled);
    }
}
