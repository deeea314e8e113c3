package android.hardware;

/**
 * Ids of the applications that take motion gestures from DevSensorEventManager: each has one
 * registration slot, and FINAL_APPLICATION, the last, is the number of slots.
 */
public class DevSensorAPPID {
    public enum eAPPID {
        MOTION_TEST_APPLICATION,
        CALL_APPLICATION,
        ALARM_APPLICATION,
        MUSIC_APPLICATION,
        CAMERA_APPLICATION,
        FINAL_APPLICATION
    }
}
