/*
 * Tests under Robolectric that the shutdown dialog shows numbered JPEG frames from a fixed folder,
 * stopping at the first missing number. It also checks that the dialog starts a sound on another
 * thread and, when done, fires its end callback with the sound player ended. Setup creates the
 * folder, and teardown deletes the frames and only the directories setup had to create.
 */
package android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShutdownDialogTest {
    /** The phone's frames folder, as the dialog names it; made here and removed afterwards. */
    private static final File frames = new File("/system/media/video_Kepler/shutdown");
    private static File made;

    @BeforeClass
    public static void makeFramesFolder() {
        // Climbs while each level is missing, so made ends as the highest created ancestor; if
        // frames already exists, made stays null.
        for (File f = frames; !f.exists(); f = f.getParentFile()) {
            made = f;
        }
        frames.mkdirs();
    }

    @AfterClass
    public static void removeFramesFolder() throws Exception {
        for (int i : new int[] {1, 2, 3, 5}) {
            new File(frames, "480x800_down_" + i + ".jpg").delete();
        }
        // Deletes from frames upward and stops at made, so existing directories above it survive;
        // with made null nothing is removed.
        for (File f = frames; made != null && f != null; f = f.getParentFile()) {
            Files.deleteIfExists(f.toPath());
            if (f.equals(made)) {
                break;
            }
        }
    }

    /** Frame i is i pixels wide; 4 is missing, so 5 never plays. */
    @Test
    public void playsTheFramesUpToTheFirstGapThenEndsWithSound() throws Exception {
        for (int i : new int[] {1, 2, 3, 5}) {
            // Each frame's width equals its number, so a shown bitmap's width tells which frame is
            // on screen.
            ImageIO.write(new BufferedImage(i, 8, BufferedImage.TYPE_INT_RGB), "jpg",
                    new File(frames, "480x800_down_" + i + ".jpg"));
        }
        AtomicReference<ShadowMediaPlayer> sound = new AtomicReference<>();
        AtomicReference<Thread> soundThread = new AtomicReference<>();
        CountDownLatch created = new CountDownLatch(1);
        // Every data source reports a 300 ms duration with no prepare delay, so the sound can
        // finish within the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(300, 0));
        // Records the player's shadow and creating thread; the latch lets the test wait because
        // creation happens off the main thread.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            sound.set(shadow);
            soundThread.set(Thread.currentThread());
            created.countDown();
        });
        AtomicBoolean ended = new AtomicBoolean();
        ShutdownDialog dialog = new ShutdownDialog(RuntimeEnvironment.getApplication());
        dialog.setOnAnimationEnd(() -> ended.set(true));

        dialog.show();
        assertTrue(created.await(5, TimeUnit.SECONDS));
        // Joining ensures the sound thread has finished starting the player before its state is
        // checked.
        soundThread.get().join(5000);
        assertNotSame(Thread.currentThread(), soundThread.get());
        assertEquals(ShadowMediaPlayer.State.STARTED, sound.get().getState());
        ImageView view = ReflectionHelpers.getField(dialog, "mShutdownView");
        // Runs only tasks already due, so the first frame (width 1) is showing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        // Advances the clock through all posted work; frame 3 is the last shown because frame 4 is
        // absent.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();

        assertTrue(ended.get());
        assertEquals(3, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        assertEquals(ShadowMediaPlayer.State.END, sound.get().getState());
    }
}
