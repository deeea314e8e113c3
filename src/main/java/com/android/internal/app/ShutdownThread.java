package com.android.internal.app;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

/**
 * The shutdown side that goes with the shutdown animation: the power-off sound plays on its own
 * thread, so the animation is not held up while the player prepares.
 */
public final class ShutdownThread {
    private static final String TAG = "ShutdownThread";
    private static final String POWER_OFF_SOUND = "/system/media/audio/ui/PowerOff.ogg";

    private ShutdownThread() {
    }

    /** Starts the power-off sound on a background thread and returns at once. */
    public static void startSoundThreadForPowerOff() {
        new Thread("PowerOffSound") {
            @Override
            public void run() {
                MediaPlayer player = new MediaPlayer();
                try {
                    player.setDataSource(POWER_OFF_SOUND);
                    player.prepare();
                    player.setOnCompletionListener(MediaPlayer::release);
                    player.start();
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "power-off sound not played: " + e);
                    player.release();
                }
            }
        }.start();
    }
}
