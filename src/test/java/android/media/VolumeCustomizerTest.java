/*
 * Checks VolumeCustomizer's static codec register access, its tuning and sound solution settings,
 * and loading the situation volume table from a file under a temporary root named by the
 * volcustom.root property.
 */
package android.media;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VolumeCustomizerTest {
    @Test
    public void codecRegistersTuningEffectAndSituationVolumes() throws Exception {
        File root = Files.createTempDirectory("volcustom").toFile();
        File situation = new File(root, VolumeCustomizer.FILE_NAME_SITUATION);
        situation.getParentFile().mkdirs();
        Files.writeString(situation.toPath(), "0.2 0.4 0.5 0.6 0.7 0.8 1.0\n");
        // The property is set before reloadVolumeTable is called, so the table comes from the file
        // written above.
        System.setProperty("volcustom.root", root.getPath());

        // Each write changes only the bits in its mask. 0xAB under 0x0F leaves 0x0B, and 0x50
        // under 0xF0 then adds the high nibble, giving 0x5B. Reading with mask 0x0F returns 0x0B.
        VolumeCustomizer.HwCodecWrite(0x10, 0xAB, 0x0F);
        VolumeCustomizer.HwCodecWrite(0x10, 0x50, 0xF0);
        assertEquals(0x5B, VolumeCustomizer.HwCodecRead(0x10, 0xFF));
        assertEquals(0x0B, VolumeCustomizer.HwCodecRead(0x10, 0x0F));

        VolumeCustomizer.setHwCodecTuningControl(3);
        assertEquals(3, VolumeCustomizer.getHwCodecTuningControl());
        VolumeCustomizer.setSoundSolution(2);
        // setSoundSolution answers the value set before, here 2.
        assertEquals(2, VolumeCustomizer.setSoundSolution(0));

        assertEquals(0, VolumeCustomizer.reloadVolumeTable(VolumeCustomizer.SET_STREAM_SITUATION));
        // Situation volumes come from the file's values, indexed by the situation constants:
        // BOOTSOUND reads 1.0 and SHUTTER reads 0.5.
        assertEquals(1.0f, VolumeCustomizer.getSituationVolume(VolumeCustomizer.BOOTSOUND), 0f);
        assertEquals(0.5f, VolumeCustomizer.getSituationVolume(VolumeCustomizer.SHUTTER), 0f);
    }
}
