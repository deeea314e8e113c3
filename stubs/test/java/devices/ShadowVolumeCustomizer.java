/*
 * Stand-in for libvolcustomjni, the natives of android.media.VolumeCustomizer: it keeps the audio
 * codec's registers, its tuning value, the sound effect and the volume tables it reloads from the
 * files VolumeCustomizer names (looked up under the directory in the setting "volcustom.root",
 * "" on the phone).
 */
package devices;

import android.media.VolumeCustomizer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.media.VolumeCustomizer", isInAndroidSdk = false)
public class ShadowVolumeCustomizer {
    private static final Map<Integer, Integer> registers = new HashMap<>();
    private static final Map<Integer, float[]> tables = new HashMap<>();
    private static int tuning;
    private static int effect;

    /** Reads the table of a selector (1 speaker, 2 headset, 3 situation): 0, or -1 when unreadable. */
    @Implementation
    protected static int reloadVolumeTable(int stream) {
        String name = stream == VolumeCustomizer.SET_STREAM_SPEAKER ? VolumeCustomizer.FILE_NAME_SPEAKER
                : stream == VolumeCustomizer.SET_STREAM_HEADSET ? VolumeCustomizer.FILE_NAME_HEADSET
                : stream == VolumeCustomizer.SET_STREAM_SITUATION ? VolumeCustomizer.FILE_NAME_SITUATION
                : null;
        if (name == null) {
            return -1;
        }
        try {
            String text = new String(Files.readAllBytes(Paths.get(System.getProperty("volcustom.root", "") + name)));
            String[] values = text.trim().split("\\s+");
            float[] table = new float[values.length];
            for (int i = 0; i < values.length; i++) {
                table[i] = Float.parseFloat(values[i]);
            }
            tables.put(stream, table);
            return 0;
        } catch (IOException | NumberFormatException e) {
            return -1;
        }
    }

    /** The situation's volume from the last situation table read, 0 where there is none. */
    @Implementation
    protected static float getSituationVolume(int idx) {
        float[] table = tables.get(VolumeCustomizer.SET_STREAM_SITUATION);
        return table != null && idx >= 0 && idx < table.length ? table[idx] : 0f;
    }

    /** Changes the bits of the register under the mask, leaves the others. */
    @Implementation
    protected static int HwCodecWrite(int address, int data, int mask) {
        int old = registers.getOrDefault(address, 0);
        registers.put(address, (old & ~mask) | (data & mask));
        return 0;
    }

    @Implementation
    protected static int HwCodecRead(int address, int mask) {
        return registers.getOrDefault(address, 0) & mask;
    }

    @Implementation
    protected static int setHwCodecTuningControl(int value) {
        tuning = value;
        return 0;
    }

    @Implementation
    protected static int getHwCodecTuningControl() {
        return tuning;
    }

    /** Selects the sound effect; answers the one it replaces. */
    @Implementation
    protected static int setSoundSolution(int effect) {
        int before = ShadowVolumeCustomizer.effect;
        ShadowVolumeCustomizer.effect = effect;
        return before;
    }
}
