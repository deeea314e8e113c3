/*
 * Stand-in for the natives of com.android.internal.motion.DevSensorEventManager (the phone's
 * motion engine library): each manager drives its own MotionEngine.
 */
package devices;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.android.internal.motion.DevSensorEventManager", isInAndroidSdk = false)
public class ShadowMotionDevSensorEventManager {
    private final MotionEngine engine = new MotionEngine();

    @Implementation
    protected int native_getscenario_id(double[] pos) {
        return engine.scenario(pos[0], pos[1], pos[2]);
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
