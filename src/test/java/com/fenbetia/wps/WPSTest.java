/*
 * Runs the client classes WPS and XPS against a booted XpsPhone and checks that single, periodic
 * and XPS fixes arrive at the phone's known position, and that IP location and user registration
 * reach the server. Calls records every callback in order, and its await lets the phone's main
 * looper run until "done" is recorded, so each assertion reads a finished request. Each test gets
 * a freshly booted phone, whose user has just been registered, and tearDown stops it again.
 */
package com.fenbetia.wps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: the client API (WPS, XPS) reaching the XPS service, and the engine for the rest. */
@RunWith(RobolectricTestRunner.class)
public class WPSTest {
    /**
     * Requests made with this ask for no street address.
     */
    static final WPSStreetAddressLookup NONE = WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP;
    private XpsPhone phone;

    /** Records the calls back, in order; stops periodic fixes after stopAfter fixes. */
    static final class Calls implements WPSLocationCallback, WPSPeriodicLocationCallback,
            IPLocationCallback, RegistrationCallback {
        /**
         * A copy-on-write list, so the test can iterate it while callbacks are still adding
         * entries, without a ConcurrentModificationException.
         */
        final List<Object> got = new CopyOnWriteArrayList<>();
        /**
         * With no limit set, a periodic request ends only when the engine ends it.
         */
        int stopAfter = Integer.MAX_VALUE;

        public WPSContinuation handleError(WPSReturnCode error) {
            got.add(error);
            // Errors are recorded, but the request is told to go on.
            return WPSContinuation.WPS_CONTINUE;
        }

        public void done() {
            // This marker is what await waits for.
            got.add("done");
        }

        public void handleWPSLocation(WPSLocation location) {
            got.add(location);
        }

        public WPSContinuation handleWPSPeriodicLocation(WPSLocation location) {
            got.add(location);
            // The fix is added before counting, so with stopAfter 2 the second fix already counts
            // and returns WPS_STOP.
            return fixes().size() >= stopAfter ? WPSContinuation.WPS_STOP : WPSContinuation.WPS_CONTINUE;
        }

        public void handleIPLocation(IPLocation location) {
            got.add(location);
        }

        public void handleSuccess() {
            got.add("success");
        }

        List<Object> await() {
            // Runs the phone in 50 ms steps for at most 20 s, and fails if "done" never comes.
            XpsPhone.await(() -> got.contains("done"));
            return got;
        }

        List<WPSLocation> fixes() {
            // A new list on each call, filtering out errors and markers.
            List<WPSLocation> fixes = new CopyOnWriteArrayList<>();
            for (Object o : got) if (o instanceof WPSLocation) fixes.add((WPSLocation) o);
            return fixes;
        }
    }

    @Before
    public void setUp() throws Exception {
        // boot returns only once the service has saved its registered user.
        phone = new XpsPhone().boot();
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void singleAndPeriodicFixesComeThroughTheService() {
        WPS wps = new WPS(phone.app);
        Calls single = new Calls();
        wps.getLocation(null, NONE, single);
        List<Object> got = single.await();
        // One fix and the "done" marker.
        assertEquals(2, got.size());
        assertPosition((WPSLocation) got.get(0));

        Calls periodic = new Calls();
        // A period of 1000 and 3 iterations: three fixes, then "done".
        wps.getPeriodicLocation(null, NONE, 1000, 3, periodic);
        got = periodic.await();
        assertEquals("three results, then done: " + got, 4, got.size());
        assertTrue(got.toString(), !periodic.fixes().isEmpty());
        for (WPSLocation fix : periodic.fixes()) assertPosition(fix);

        Calls xpsCalls = new Calls();
        // Stops the XPS request at its second fix, and the assertion below checks that no third
        // one follows.
        xpsCalls.stopAfter = 2;
        new XPS(phone.app).getXPSLocation(null, 1, XpsLocationSource.EXACT_ACCURACY, xpsCalls);
        xpsCalls.await();
        assertEquals(2, xpsCalls.fixes().size());
    }

    @Test
    public void ipLocationAndRegistrationGoThroughTheEngine() {
        WPS wps = new WPS(phone.app);
        // This authentication acts as the parent for both the IP lookup and the registration.
        WPSAuthentication parent = new WPSAuthentication("system-process", "example.com");
        Calls ip = new Calls();
        wps.getIPLocation(parent, NONE, ip);
        IPLocation at = (IPLocation) ip.await().get(0);
        assertEquals(52.52, at.getLatitude(), 1e-3);
        assertEquals(13.405, at.getLongitude(), 1e-3);

        Calls registration = new Calls();
        wps.registerUser(parent, new WPSAuthentication("bob", "example.com"), registration);
        assertEquals("success", registration.await().get(0));
        // The server itself now knows bob, not only the callback.
        assertTrue(phone.server.isUser("bob", "example.com"));
    }

    private static void assertPosition(WPSLocation fix) {
        assertEquals(XpsPhone.LAT, fix.getLatitude(), 1e-3);
        assertEquals(XpsPhone.LON, fix.getLongitude(), 1e-3);
    }
}
