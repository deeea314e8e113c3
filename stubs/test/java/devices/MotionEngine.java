/*
 * Stand-in for the phone's motion engine (the native library behind both DevSensorEventManager
 * classes): it derives a scenario code from the three axes it is fed, for the apps that
 * initialized it.
 */
package devices;

import java.util.HashSet;
import java.util.Set;

public final class MotionEngine {
    public static final int NONE = 0;
    public static final int SHAKE = 1;
    public static final int TURN_OVER = 2;
    private static final double G = 9.80665;

    private final Set<Integer> apps = new HashSet<>();
    private double lastZ;

    void initialize(int appId) {
        apps.add(appId);
    }

    void release(int appId) {
        apps.remove(appId);
    }

    /** A jolt past twice gravity is a shake; face up to face down between samples a turn-over. */
    int scenario(double x, double y, double z) {
        double before = lastZ;
        lastZ = z;
        if (apps.isEmpty()) {
            return NONE;
        }
        if (Math.sqrt(x * x + y * y + z * z) > 2 * G) {
            return SHAKE;
        }
        return before > 0.8 * G && z < -0.8 * G ? TURN_OVER : NONE;
    }
}
