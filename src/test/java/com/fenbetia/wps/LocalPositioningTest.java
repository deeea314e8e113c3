package com.fenbetia.wps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenbetia.Ticks;

import host.positioning.ApFileWriter;
import host.positioning.PositioningServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Fixes computed on the device from AP files and from tiles downloaded around the scans. */
@RunWith(RobolectricTestRunner.class)
public class LocalPositioningTest {
    static final WPSStreetAddressLookup NONE = WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP;
    static final String AP1 = "00:11:22:33:44:01", AP2 = "00:11:22:33:44:02", AP3 = "00:11:22:33:44:03";
    static final String AP4 = "00:11:22:33:44:04", AP5 = "00:11:22:33:44:05", AP6 = "00:11:22:33:44:06";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    PositioningServer server;
    WpsContextClient engine;

    @Before
    public void setUp() throws Exception {
        server = new PositioningServer();
        server.addUser("alice", "example.com");
        server.addAccessPoint(AP1, 52.5200, 13.4050);
        server.addAccessPoint(AP2, 52.5210, 13.4050);
        server.addAccessPoint(AP3, 52.5200, 13.4070);
        server.start();
        WpsBase.setServerUrl(server.url());
        Beacons.charging();
        Beacons.cell(262, 1, 100, 200, 20);
        engine = new WpsContextClient(Beacons.context());
    }

    @After
    public void tearDown() {
        engine.abort();
        server.stop();
    }

    /**
     * Where the device's own calculator puts AP1 at -50 dBm, AP2 at -60 and AP3 at -70 (CFc 1/6:
     * weights mW^(1/6)); the server and its cached answers weigh by mW and land elsewhere.
     */
    static void assertLocalFix(WPSLocation fix) {
        double w1 = Math.pow(10, -5.0 / 6), w2 = Math.pow(10, -6.0 / 6), w3 = Math.pow(10, -7.0 / 6);
        double sum = w1 + w2 + w3;
        assertEquals((52.5200 * w1 + 52.5210 * w2 + 52.5200 * w3) / sum, fix.getLatitude(), 1e-5);
        assertEquals((13.4050 * w1 + 13.4050 * w2 + 13.4070 * w3) / sum, fix.getLongitude(), 1e-5);
        assertEquals(3, fix.getNAP());
    }

    private WPSLocation fix() throws Exception {
        WpsEngineTest.Recorder r = new WpsEngineTest.Recorder();
        engine.getLocation(WpsEngineTest.ALICE, NONE, r);
        Object got = r.await().only();
        assertTrue(got.toString(), got instanceof WPSLocation);
        return (WPSLocation) got;
    }

    @Test
    public void fixFromLocalApFilesOrElseFromTheServer() throws Exception {
        // two files hold what the server knows; then the server forgets AP1..AP3 and learns AP4, AP5
        ApFileWriter[] writers = {new ApFileWriter(), new ApFileWriter()};
        for (String ap : new String[] {AP1, AP2, AP3}) {
            double[] at = server.accessPoints().get(ap.replace(":", ""));
            writers[ap == AP3 ? 1 : 0].add(ap, at[0], at[1], 25, 1.0 / 6.0);
        }
        engine.setLocalFilePaths(Arrays.asList(ApFileTest.write(folder.newFile(), writers[0], "example.com"),
                ApFileTest.write(folder.newFile(), writers[1], "example.com")));
        server.accessPoints().clear();
        server.addAccessPoint(AP4, 48.1371, 11.5754);
        server.addAccessPoint(AP5, 48.1373, 11.5754);

        Beacons.wifi(AP1, -50, AP2, -60, AP3, -70);
        assertLocalFix(fix());

        // no access point of the scan in the files: the server locates it
        Beacons.wifi(AP4, -60, AP5, -60, AP6, -60);
        WPSLocation remote = fix();
        assertEquals(48.1372, remote.getLatitude(), 1e-6);
        assertEquals(2, remote.getNAP());
    }

    @Test
    public void bearingPointsFromThePastPositionsToTheCurrentOne() {
        // heading north-west (315 degrees), a position every 5 s, the last one the current
        PositionHistory history = new PositionHistory(60000);
        ExtendedLocation location = null;
        for (int i = 0; i < 4; i++) {
            if (location != null) history.add(location, location);
            location = new ExtendedLocation();
            location.setLatitude(52.5200 + i * 1e-4);
            location.setLongitude(13.4050 - i * 1.642e-4);
            location.setSpeed(4);
            location.setAge(Ticks.getInstance((3 - i) * 5000));
        }
        assertEquals(315, new WifiLocationCalculator().estimateBearing(location, history), 0.5);
    }

    @Test
    public void tilesAroundTheScansAreDownloadedWhenTheListenerLetsThemAndThenLocate() throws Exception {
        File dir = folder.newFolder();
        List<String> progress = new ArrayList<>();
        Semaphore asked = new Semaphore(0);
        engine.setTiling(dir.getPath(), 100000, 1000000, (completed, total) -> {
            synchronized (progress) {
                // the first time the download is refused
                progress.add(completed + "/" + total + (dir.list().length == 0 ? " empty" : ""));
                asked.release();
                return progress.size() == 1 ? WPSContinuation.WPS_STOP : WPSContinuation.WPS_CONTINUE;
            }
        });
        Beacons.wifi(AP1, -50, AP2, -60, AP3, -70);

        // from the server; each fix then asks for the tile around its scans
        assertEquals(3, fix().getNAP());
        assertTrue(asked.tryAcquire(10, TimeUnit.SECONDS));
        assertEquals(3, fix().getNAP());
        assertTrue(asked.tryAcquire(10, TimeUnit.SECONDS));
        assertEquals("[0/1 empty, 0/1 empty]", progress.toString());

        // the server forgets the access points: the tile locates them
        // (counted in waits: the sandbox's clock stands still)
        for (int waits = 500; dir.list().length == 0; waits--) {
            assertTrue("tile downloaded", waits > 0);
            Thread.sleep(20);
        }
        server.accessPoints().clear();
        WPSLocation local = null;
        // the tile is loaded just after its file is written
        for (int attempt = 0; local == null && attempt < 5; attempt++) {
            WpsEngineTest.Recorder r = new WpsEngineTest.Recorder();
            engine.getLocation(WpsEngineTest.ALICE, NONE, r);
            Object got = r.await().only();
            local = got instanceof WPSLocation ? (WPSLocation) got : null;
        }
        assertLocalFix(local);

        // a new engine finds the tile in the folder
        WpsContextClient again = new WpsContextClient(Beacons.context());
        again.setTiling(dir.getPath(), 100000, 1000000, null);
        WpsEngineTest.Recorder r = new WpsEngineTest.Recorder();
        again.getLocation(WpsEngineTest.ALICE, NONE, r);
        assertLocalFix((WPSLocation) r.await().only());
        again.abort();

        // one whose total allows less than the tile drops it from the folder
        WpsContextClient small = new WpsContextClient(Beacons.context());
        small.setTiling(dir.getPath(), 10, 10, null);
        r = new WpsEngineTest.Recorder();
        small.getLocation(WpsEngineTest.ALICE, NONE, r);
        assertEquals(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, r.await().only());
        assertEquals(0, dir.list().length);
        small.abort();
    }
}
