/*
 * Drives WpsContextClient directly against a local PositioningServer that knows one user, three
 * access points and two places, with the radios set through Beacons. Recorder keeps callbacks
 * under its lock and opens a latch on done(). Its await waits on that latch while Beacons.await
 * moves the engine's clock forward, so timed behaviour runs faster than real time. The expected
 * positions are plain means of the seen APs' coordinates. Each test gets a new server and engine,
 * and tearDown aborts the engine before stopping the server.
 */
package com.fenbetia.wps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.fenbetia.XmlParser;

import host.positioning.PositioningServer;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The positioning engine's jobs, scanning Robolectric's radios, answered by the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WpsEngineTest {
    /**
     * The only user the server knows at the start.
     */
    static final WPSAuthentication ALICE = new WPSAuthentication("alice", "example.com");
    /**
     * AP2 lies north of AP1 and AP3 east of it, so means are easy to check: AP1 and AP2 give
     * 52.5205, 13.4050; all three give 52.5203333, 13.4056667.
     */
    static final String AP1 = "00:11:22:33:44:01", AP2 = "00:11:22:33:44:02", AP3 = "00:11:22:33:44:03";
    static final WPSStreetAddressLookup NONE = WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP;
    PositioningServer server;
    WpsContextClient engine;

    /** Records what the engine calls back, in order, with the time of each fix. */
    static final class Recorder implements WPSLocationCallback, WPSPeriodicLocationCallback,
            IPLocationCallback, RegistrationCallback, TuneLocationCallback {
        /**
         * Errors, locations and "success", in arrival order; done() adds nothing, so only() sees
         * the result alone.
         */
        final List<Object> got = new ArrayList<>();
        /**
         * One time per periodic fix, from the engine's clock, for checking intervals.
         */
        final List<Long> times = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        int stopAfter = Integer.MAX_VALUE;

        /**
         * Synchronized because the engine calls back on its worker while the test thread reads the
         * lists.
         */
        public synchronized WPSContinuation handleError(WPSReturnCode error) {
            got.add(error);
            return WPSContinuation.WPS_CONTINUE;
        }

        public void done() {
            done.countDown();
        }

        public synchronized void handleWPSLocation(WPSLocation location) {
            got.add(location);
        }

        public synchronized WPSContinuation handleWPSPeriodicLocation(WPSLocation location) {
            got.add(location);
            times.add(SystemClock.elapsedRealtime());
            // With stopAfter 3, the third fix returns WPS_STOP.
            return times.size() >= stopAfter ? WPSContinuation.WPS_STOP : WPSContinuation.WPS_CONTINUE;
        }

        public synchronized void handleIPLocation(IPLocation location) {
            got.add(location);
        }

        public synchronized void handleSuccess() {
            got.add("success");
        }

        /** Waits for done(), the engine's clock moving 200 ms each 20 ms it waits (Beacons.await). */
        Recorder await() throws InterruptedException {
            return await(200);
        }

        /**
         * A smaller clockStep slows the engine's clock per wait. The assertion fails if done() has
         * not come within the 20000 limit.
         */
        Recorder await(long clockStep) throws InterruptedException {
            assertTrue("done() in time", Beacons.await(done, 20000, clockStep));
            return this;
        }

        /**
         * Copied under the lock, so callers iterate a snapshot.
         */
        synchronized List<WPSLocation> fixes() {
            List<WPSLocation> fixes = new ArrayList<>();
            for (Object o : got) if (o instanceof WPSLocation) fixes.add((WPSLocation) o);
            return fixes;
        }

        /**
         * Fails, showing everything received, unless exactly one entry came.
         */
        synchronized Object only() {
            assertEquals(got.toString(), 1, got.size());
            return got.get(0);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new PositioningServer();
        server.addUser("alice", "example.com");
        server.addAccessPoint(AP1, 52.5200, 13.4050);
        server.addAccessPoint(AP2, 52.5210, 13.4050);
        server.addAccessPoint(AP3, 52.5200, 13.4070);
        // One place sits beside the APs and one beside the IP address used in ipLocation, so both
        // kinds of lookup find an address.
        server.addPlace(new PositioningServer.Place(52.5201, 13.4051, "1", new String[] {"Alexanderplatz"},
                "Berlin", "10178", "Mitte", "BE", "Berlin", "DE", "Germany"));
        server.addPlace(new PositioningServer.Place(48.1371, 11.5754, "8", new String[] {"Marienplatz"},
                "Munich", "80331", "Oberbayern", "BY", "Bavaria", "DE", "Germany"));
        server.start();
        // Points the engine's requests at this server.
        WpsBase.setServerUrl(server.url());
        // on the charger, a serving cell the server does not know
        Beacons.charging();
        Beacons.cell(262, 1, 100, 200, 20);
        engine = new WpsContextClient(Beacons.context());
    }

    @After
    public void tearDown() {
        // Any running request ends before its server goes.
        engine.abort();
        server.stop();
    }

    private WPSLocation fix(WPSAuthentication user, WPSStreetAddressLookup lookup) throws Exception {
        Recorder r = new Recorder();
        engine.getLocation(user, lookup, r);
        // Fails unless the request gave exactly one callback, which must be a fix.
        return (WPSLocation) r.await().only();
    }

    @Test
    public void singleFixFromTheServerThenFromTheCache() throws Exception {
        Beacons.wifi(AP1, -60, AP2, -60);
        WPSLocation location = fix(ALICE, NONE);
        // Only AP1 and AP2 are seen, so the fix is their mean.
        assertEquals(52.5205, location.getLatitude(), 1e-6);
        assertEquals(13.4050, location.getLongitude(), 1e-6);
        assertEquals(2, location.getNAP());
        // The accuracy bound is loose with just two APs.
        assertTrue(location.getHPE() > 25);

        // the same scan, the server gone: the cache answers (looked up 2 to 3 s into a request)
        server.stop();
        // The same scan is asked again, and only the cache can answer it.
        Recorder r = new Recorder();
        engine.getLocation(ALICE, NONE, r);
        // At 50 ms per wait, the 2 to 3 s come after some 40 to 60 waits, well inside the limit.
        WPSLocation cached = (WPSLocation) r.await(50).only();
        // The cached fix equals the first one exactly, with a delta of 0.
        assertEquals(location.getLatitude(), cached.getLatitude(), 0);
        assertEquals(location.getLongitude(), cached.getLongitude(), 0);
    }

    @Test
    public void singleFixErrors() throws Exception {
        Beacons.wifi(AP1, -60, AP2, -60, AP3, -60);
        Recorder r = new Recorder();
        // An empty realm does not match alice's account.
        engine.getLocation(new WPSAuthentication("alice", ""), NONE, r);
        assertEquals(WPSReturnCode.WPS_ERROR_UNAUTHORIZED, r.await().only());

        // None of these APs is known to the server.
        Beacons.wifi("00:11:22:33:44:99", -60, "00:11:22:33:44:98", -60, "00:11:22:33:44:97", -60);
        r = new Recorder();
        engine.getLocation(ALICE, NONE, r);
        assertEquals(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, r.await().only());
    }

    @Test
    public void usersWithoutNameOrRealmAreKeys() {
        // One user has no name and the other no realm, so equals and hashCode must take nulls.
        Set<WPSAuthentication> users = new HashSet<>(Arrays.asList(new WPSAuthentication(null, "example.com"),
                new WPSAuthentication("alice", null)));
        // A separate but equal object is found in the set.
        assertTrue(users.contains(new WPSAuthentication("alice", null)));
    }

    @Test
    public void aCallbackStartsTheNextRequest() throws Exception {
        Beacons.wifi(AP1, -60, AP2, -60, AP3, -60);
        Recorder next = new Recorder();
        engine.getLocation(ALICE, NONE, new WPSLocationCallback() {
            public WPSContinuation handleError(WPSReturnCode error) {
                // Stops on error, so a failing first request cannot hang the test, since next
                // would never finish.
                return WPSContinuation.WPS_STOP;
            }

            public void done() {
            }

            // on the engine's worker: the next request aborts this one
            public void handleWPSLocation(WPSLocation location) {
                engine.getLocation(ALICE, NONE, next);
            }
        });
        // The follow-up request sees all three APs.
        assertEquals(3, ((WPSLocation) next.await().only()).getNAP());
    }

    @Test
    public void periodicFixes() throws Exception {
        Beacons.wifi(AP1, -60, AP2, -60, AP3, -60);
        // a first request loads the HTTP client, so that the server's answers come quickly
        fix(ALICE, NONE);
        // until the callback stops: fixes about a period apart
        Recorder r = new Recorder();
        // Zero iterations means that only the callback's WPS_STOP ends this request.
        r.stopAfter = 3;
        engine.getPeriodicLocation(ALICE, NONE, 2000, 0, r);
        // the clock slower, so that the server's answer takes little of a period
        List<WPSLocation> fixes = r.await(50).fixes();
        assertEquals(r.got.toString(), 3, fixes.size());
        for (int i = 1; i < 3; i++) {
            // Intervals use the engine's clock. Each must lie within half a period of 2000.
            long interval = r.times.get(i) - r.times.get(i - 1);
            assertTrue("interval " + interval, interval >= 1000 && interval <= 3000);
        }
        // The mean latitude of all three APs.
        assertEquals(52.5203333, fixes.get(2).getLatitude(), 1e-6);
        assertEquals(3, fixes.get(2).getNAP());

        // until the iterations are done: 2000 ms * 3
        r = new Recorder();
        // Three iterations of 2000. Three or four fixes are accepted, so the count at the boundary
        // may go either way.
        engine.getPeriodicLocation(ALICE, NONE, 2000, 3, r);
        r.await(50);
        int count = r.fixes().size();
        assertTrue(r.got.toString(), count >= 3 && count <= 4);

        // until abort()
        r = new Recorder();
        engine.getPeriodicLocation(ALICE, NONE, 2000, 0, r);
        // Polls up to 500 times, each 20 ms wait moving the clock 200 ms, until the first fix
        // arrives.
        for (int i = 0; i < 500 && r.fixes().isEmpty(); i++) Beacons.await(r.done, 20, 200);
        engine.abort();
        // done() still comes after abort(), so await returns.
        count = r.await().fixes().size();
        assertTrue(count > 0);
        // A latch that is never released only lets 500 more pass. No fix may arrive meanwhile.
        Beacons.await(new CountDownLatch(1), 500, 200);
        assertEquals(count, r.fixes().size());
    }

    @Test
    public void ipLocation() throws Exception {
        server.addIpAddress("127.0.0.1", 48.1372, 11.5756);
        Recorder r = new Recorder();
        // A limited lookup still gives the city.
        engine.getIPLocation(ALICE, WPSStreetAddressLookup.WPS_LIMITED_STREET_ADDRESS_LOOKUP, r);
        IPLocation location = (IPLocation) r.await().only();
        assertEquals("127.0.0.1", location.getIP());
        assertEquals(48.1372, location.getLatitude(), 1e-7);
        assertEquals(11.5756, location.getLongitude(), 1e-7);
        assertEquals("Munich", location.getStreetAddress().getCity());
    }

    @Test
    public void registeredUserGetsFixes() throws Exception {
        Beacons.wifi(AP1, -60, AP2, -60, AP3, -60);
        WPSAuthentication bob = new WPSAuthentication("bob", "example.com");
        Recorder r = new Recorder();
        engine.getLocation(bob, NONE, r);
        // bob is not registered yet.
        assertEquals(WPSReturnCode.WPS_ERROR_UNAUTHORIZED, r.await().only());

        r = new Recorder();
        // Registered with alice as the parent.
        engine.registerUser(ALICE, bob, r);
        assertEquals("success", r.await().only());
        // Once registered, bob gets fixes from all three APs.
        assertEquals(3, fix(bob, NONE).getNAP());
    }

    @Test
    public void tuneLocation() throws Exception {
        Beacons.wifi(AP1, -60, AP2, -60, AP3, -60);
        WPSLocation location = fix(ALICE, NONE);
        // the true position and its address, sent back with the scan behind the fix
        location.setLatitude(52.5300);
        location.setLongitude(13.4100);
        StreetAddress address = new StreetAddress();
        // The line holds an ampersand, which XML requires escaped.
        address.addressLines = new String[] {"Hof 2 & 3"};
        address.city = "Berlin";
        location.setStreetAddress(address);
        Recorder r = new Recorder();
        engine.tuneLocation(ALICE, location, r);
        assertEquals("success", r.await().only());

        WPSLocation tuned = fix(ALICE, NONE);
        // The next fix from the same scan returns the tuned position, not the mean.
        assertEquals(52.5300, tuned.getLatitude(), 1e-7);
        assertEquals(13.4100, tuned.getLongitude(), 1e-7);
    }

    @Test
    public void streetAddress() throws Exception {
        Beacons.wifi(AP1, -60, AP2, -60, AP3, -60);
        // A limited lookup gives city, postal code, state and country, but no street number or
        // lines.
        StreetAddress limited = fix(ALICE, WPSStreetAddressLookup.WPS_LIMITED_STREET_ADDRESS_LOOKUP).getStreetAddress();
        assertEquals("Berlin", limited.getCity());
        assertEquals("10178", limited.getPostalCode());
        assertEquals("BE", limited.getStateCode());
        assertEquals("Germany", limited.getCountryName());
        assertNull(limited.getStreetNumber());
        assertNull(limited.getAddressLine());

        // A full lookup adds the street details, county and country code.
        StreetAddress full = fix(ALICE, WPSStreetAddressLookup.WPS_FULL_STREET_ADDRESS_LOOKUP).getStreetAddress();
        assertEquals("1", full.getStreetNumber());
        assertArrayEquals(new String[] {"Alexanderplatz"}, full.getAddressLine());
        assertEquals("Mitte", full.county); // the county (no getter)
        assertEquals("DE", full.getCountryCode());
        // Without a lookup, no address at all.
        assertNull(fix(ALICE, NONE).getStreetAddress());

        // an empty address line in an answer reads as an empty string
        final String answer = "<street-address><address-line>1 Main St</address-line><address-line/></street-address>";
        // The answer is given as ISO-8859-1 bytes. getStrings returns one string per address-line
        // element, the self-closed one as "".
        assertArrayEquals(new String[] {"1 Main St", ""}, XmlParser.getStrings(
                new XmlParser().parse(new ByteArrayInputStream(answer.getBytes("ISO-8859-1"))), "address-line"));
    }
}
