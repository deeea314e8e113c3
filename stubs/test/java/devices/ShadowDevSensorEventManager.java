/*
 * Stand-in for the natives of android.hardware.DevSensorEventManager (the phone's motion engine
 * library): each manager drives its own MotionEngine.
 */
package devices;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.hardware.DevSensorEventManager", isInAndroidSdk = false)
public class ShadowDevSensorEventManager {
    private final MotionEngine engine = new MotionEngine();

    @Implementation
    protected int native_getscenario_id(double ax, double ay, double az) {
        return engine.scenario(ax, ay, az);
    }

    @Implementation
    protected void native_initialize_motionengine(int appId) {
        engine.initialize(appId);
    }

    @Implementation
    protected void native_finalize_motionengine(int appId) {
        engine.release(appId);
    }
}
