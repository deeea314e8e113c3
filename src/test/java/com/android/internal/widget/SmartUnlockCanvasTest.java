/*
 * Drives SmartUnlockCanvas inside a Robolectric activity with synthetic strokes and records what
 * its recognition listener reports, one string per callback. Each stroke is a run of touch events
 * with the main looper advanced between them. The looper is then idled for the recognition delay
 * so that the pending recognition runs. The tests cover a letter, the unlock stroke, a scribble
 * that is rejected yet leaves the canvas usable afterwards, and a writing area that shrinks for
 * the media controller and for notifications and drops the ink drawn before the change.
 */
package com.android.internal.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup.LayoutParams;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmartUnlockCanvasTest {
    /**
     * Marker that onInvalidUnlockDetected adds, kept apart from any recognized text in the same
     * list.
     */
    private static final String INVALID = "invalid";
    /** An L: down, then right. */
    private static final int[] LETTER_L = {60, 40, 60, 240, 200, 240};
    /** The unlock stroke: top right to bottom left. */
    private static final int[] SLASH = {220, 40, 40, 280};
    /** A crossing-out scribble, back and forth while going down. */
    private static final int[] SCRIBBLE = {40, 40, 240, 60, 40, 80, 240, 100, 40, 120, 240, 140,
            40, 160, 240, 180, 40, 200};

    private SmartUnlockCanvas mCanvas;
    /**
     * Listener results in arrival order; the assertions compare the whole list, so an extra or a
     * missing callback fails a test.
     */
    private final List<String> mHeard = new ArrayList<String>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mCanvas = new SmartUnlockCanvas(activity, null);
        activity.setContentView(mCanvas, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        mCanvas.setOnRecognitionListener(new SmartUnlockCanvas.OnRecognitionListener() {
            public void onRecognitionDetected(String recognition) {
                mHeard.add(recognition);
            }

            public void onInvalidUnlockDetected() {
                mHeard.add(INVALID);
            }
        });
        idle(600); // the recognizer is created once the canvas is laid out
    }

    @Test
    public void recognizesDrawnLetter() {
        draw(LETTER_L);
        assertEquals(Arrays.asList("L"), mHeard);
    }

    @Test
    public void unlockStroke() {
        draw(SLASH);
        assertEquals(Arrays.asList(SmartUnlockCanvas.UNLOCK_COMMAND), mHeard);
    }

    @Test
    public void rejectedScribbleRecreatesRecognizer() {
        draw(SCRIBBLE);
        assertEquals(Arrays.asList(INVALID), mHeard);
        // the error sticks until the recognizer is created again: a letter after it is heard
        draw(LETTER_L);
        assertEquals(Arrays.asList(INVALID, "L"), mHeard);
    }

    @Test
    public void writingAreaFollowsScreen() {
        int top = mCanvas.getTop();
        int bottom = mCanvas.getBottom();
        // at 160 dpi the media controller takes 2 * 70 px and two notifications 2 * (2 * 30 + 4)
        stroke(SCRIBBLE);
        mCanvas.setMediaControllerEnabled(true);
        assertEquals(top + 140, mCanvas.getTop());
        stroke(SCRIBBLE);
        mCanvas.setNotificationChanged(2);
        assertEquals(bottom - 128, mCanvas.getBottom());
        idle(SmartUnlockCanvas.CHAR_RECOGNITION_START_TIME_MS);
        assertEquals(Arrays.asList(), mHeard); // the ink and its pending recognition are dropped

        mCanvas.setMediaControllerEnabled(false);
        mCanvas.setNotificationChanged(0);
        assertEquals(top, mCanvas.getTop());
        assertEquals(bottom, mCanvas.getBottom());
        draw(LETTER_L);
        assertEquals(Arrays.asList("L"), mHeard);
    }

    /** Draws one stroke through the corners and waits the pause after which it is recognized. */
    private void draw(int[] corners) {
        stroke(corners);
        idle(SmartUnlockCanvas.CHAR_RECOGNITION_START_TIME_MS);
    }

    /**
     * Splits each segment between consecutive corners into ten moves: from (60,40) to (60,240) the
     * y value rises in 20 px steps, and step 10 lands exactly on the corner even with integer
     * division. The ACTION_UP repeats the last corner.
     */
    private void stroke(int[] corners) {
        touch(MotionEvent.ACTION_DOWN, corners[0], corners[1]);
        for (int i = 2; i < corners.length; i += 2) {
            for (int step = 1; step <= 10; step++) {
                touch(MotionEvent.ACTION_MOVE,
                        corners[i - 2] + (corners[i] - corners[i - 2]) * step / 10,
                        corners[i - 1] + (corners[i + 1] - corners[i - 1]) * step / 10);
            }
        }
        touch(MotionEvent.ACTION_UP, corners[corners.length - 2], corners[corners.length - 1]);
    }

    private void touch(int action, int x, int y) {
        // Down time and event time are both the current uptime, and the 10 ms idle after each
        // event moves the clock on, so a LETTER_L stroke of 22 events (down, 20 moves, up) spans
        // about 220 ms.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        mCanvas.dispatchTouchEvent(event);
        event.recycle();
        idle(10);
    }

    private static void idle(long ms) {
        // Advances the Robolectric main-looper clock by ms and runs whatever falls due, which is
        // how the canvas's delayed work fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
