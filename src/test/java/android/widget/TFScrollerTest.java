/*
 * Tests TFScroller's timed scrolls and flings by moving the Robolectric clock forward and then
 * calling computeScrollOffset. A scroll answers true while it runs and on the call that reaches
 * its end, and false after that. Flings are checked only for where they stop.
 */
package android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TFScrollerTest {
    @Test
    public void scrollMovesThenEndsAtItsTarget() {
        TFScroller scroller = new TFScroller(RuntimeEnvironment.getApplication());
        scroller.startScroll(10, 20, 100, -40, 1000);
        // Moving the clock 500 ms forward puts the scroll halfway through its 1000 ms duration, so
        // x must lie strictly between its start and its end.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 500);
        assertTrue(scroller.computeScrollOffset());
        assertTrue(scroller.getCurrX() > 10 && scroller.getCurrX() < 110);
        // Another 600 ms brings the total to 1100 ms, past the end.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 600);
        assertTrue(scroller.computeScrollOffset());
        // The end is the start plus the delta: 10 + 100 = 110 and 20 - 40 = -20.
        assertEquals(110, scroller.getCurrX());
        assertEquals(-20, scroller.getCurrY());
        // Once the end has been reported, the next call answers false.
        assertFalse(scroller.computeScrollOffset());
    }

    /** Runs the scroller to its end; answers where it stopped as "x,y". */
    private static String runToEnd(TFScroller scroller) {
        // Moving the clock one millisecond past the duration ensures the run has finished.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + scroller.getDuration() + 1);
        assertTrue(scroller.computeScrollOffset());
        return scroller.getCurrX() + "," + scroller.getCurrY();
    }

    @Test
    public void flingsStopAtTheirBoundOrSnapPoint() {
        TFScroller scroller = new TFScroller(RuntimeEnvironment.getApplication());
        // The y velocity of -2000 is stopped by the minimum y of -300.
        scroller.fling(0, 0, 0, -2000, 0, 0, -300, 0);
        assertEquals("0,-300", runToEnd(scroller));
        // In the 12-argument form, 700 in the ninth argument makes the x end land on 2800, four
        // times 700, inside the 5000 bound.
        scroller.fling(0, 0, 2000, 0, 0, 5000, 0, 0, 700, 0, 0, 0);
        assertEquals("2800,0", runToEnd(scroller));
    }

    @Test
    public void unsnappedFlingStopsAtItsBound() {
        TFScroller scroller = new TFScroller(RuntimeEnvironment.getApplication());
        // With 0 in that argument instead, the fling stops at its x bound of 500.
        scroller.fling(0, 0, 2000, 0, 0, 500, 0, 0, 0, 0, 0, 0);
        assertEquals("500,0", runToEnd(scroller));
    }
}
