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
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 500);
        assertTrue(scroller.computeScrollOffset());
        assertTrue(scroller.getCurrX() > 10 && scroller.getCurrX() < 110);
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 600);
        assertTrue(scroller.computeScrollOffset());
        assertEquals(110, scroller.getCurrX());
        assertEquals(-20, scroller.getCurrY());
        assertFalse(scroller.computeScrollOffset());
    }
}
