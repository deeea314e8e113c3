package siso.vt;

import org.junit.Test;

/** Off the phone (no Robolectric here) the vtmanager library is missing. */
public class VTManagerLibraryTest {
    @Test
    public void missingLibraryDoesNotStopTheClassLoading() throws Exception {
        Class.forName("siso.vt.VTManager", true, getClass().getClassLoader());
    }
}
