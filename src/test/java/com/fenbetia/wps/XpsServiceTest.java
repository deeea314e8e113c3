/*
 * Boots an XpsPhone for each test and drives XpsService the way the system process starts it:
 * listeners with different periods, fine or coarse fixes by permission, the NETWORK provider fed
 * through the platform's LocationManager, and how the phone's user is registered and kept.
 * XpsPhone.run and XpsPhone.await move the main looper and its clock in 50 ms steps. Listeners
 * record into copy-on-write lists that the test reads afterwards. tearDown stops the server and
 * deletes the saved user, so each test registers anew.
 */
package com.fenbetia.wps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.DeadObjectException;
import android.os.Looper;

import host.SystemProcess;
import host.positioning.PositioningServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The XPS system service as the system process starts it, its apps and its NETWORK provider. */
@RunWith(RobolectricTestRunner.class)
public class XpsServiceTest {
    private XpsPhone phone;

    @Before
    public void setUp() throws Exception {
        phone = new XpsPhone().boot();
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    /** Job 1: the shortest period asked for runs; each fix goes to every listener; a dead one is dropped. */
    @Test
    public void serviceSendsEachFixToEveryListenerAtTheShortestPeriod() throws Exception {
        // Looked up by XpsService.ID as an app would, not through phone.xps.
        IXpsService service = (IXpsService) phone.app.getSystemService(XpsService.ID);
        XpsPhone.Listener slow = new XpsPhone.Listener();
        service.getLocation(60, 3000, slow);
        XpsPhone.await(() -> !slow.fixes.isEmpty());
        // 8 s of phone time after the first fix, far short of a minute.
        XpsPhone.run(Duration.ofSeconds(8));
        assertEquals("one fix a minute", 1, slow.fixes.size());

        XpsPhone.Listener fast = new XpsPhone.Listener();
        XpsPhone.Listener dead = new XpsPhone.Listener() {
            @Override
            public void onLocationChanged(CachedLocationParcel report) throws DeadObjectException {
                fixes.add(report.location);
                throw new DeadObjectException();
            }
        };
        service.getLocation(1, 50, fast);
        service.getLocation(1, 50, dead);
        // Once a shorter period is asked for, the slow listener also gets fixes at that rate,
        // reaching four.
        XpsPhone.await(() -> slow.fixes.size() >= 4 && fast.fixes.size() >= 3);
        service.stop(slow);
        service.stop(fast);
        assertEquals(1, dead.fixes.size());
        ExtendedLocation fix = fast.fixes.get(0);
        assertEquals(XpsPhone.LAT, fix.getLatitude(), 1e-3);
        assertEquals(XpsPhone.LON, fix.getLongitude(), 1e-3);
        // The same accuracy, 35, that the NETWORK provider reports below.
        assertEquals(35, fix.getHPE());
    }

    /** Job 1: GPS fixes (satellites counted) go as they are to fine listeners, 55 m coarser to the rest. */
    @Test
    public void listenersGetFineOrCoarseFixesByTheirPermission() throws Exception {
        XpsPhone.Listener fine = new XpsPhone.Listener(), coarse = new XpsPhone.Listener();
        phone.xps.getLocation(1, 10, fine);
        // Permissions are checked when a listener registers: the first holds both, the second only
        // coarse, and a third with neither is refused.
        shadowOf(phone.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        phone.xps.getLocation(1, 50, coarse);
        shadowOf(phone.app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        try {
            phone.xps.getLocation(1, 50, new XpsPhone.Listener());
            fail("listener without permission taken");
        } catch (SecurityException expected) {
        }
        // Granted back so that later calls, including teardown, run as usual.
        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        // the GPS, on its own thread, reports fixes and six satellites used to the service's LocationManager
        Field field = XpsService.class.getDeclaredField("locationManager");
        field.setAccessible(true);
        LocationManager gnss = (LocationManager) field.get(phone.xps);
        GnssStatus.Builder status = new GnssStatus.Builder();
        for (int svid = 1; svid <= 6; svid++) {
            // Six GPS satellites, all with the same readings, so satelliteFix can recognise the
            // GPS fixes by their count.
            status.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30, 45, 90, true, true, true, false, 0, false, 0);
        }
        Thread gps = new Thread(() -> {
            try {
                while (true) {
                    Location fix = new Location(LocationManager.GPS_PROVIDER);
                    fix.setLatitude(52.5205);
                    fix.setLongitude(13.4049);
                    fix.setAccuracy(8);
                    fix.setTime(System.currentTimeMillis());
                    phone.xps.newGpsLocation(fix);
                    shadowOf(gnss).simulateGnssStatus(status.build());
                    // Repeats every 50 ms of real time until interrupted. The InterruptedException
                    // from sleep ends the loop.
                    Thread.sleep(50);
                }
            } catch (InterruptedException stop) {
            }
        });
        gps.start();
        // Waits until each listener has a fix counted with six satellites.
        XpsPhone.await(() -> satelliteFix(fine) != null && satelliteFix(coarse) != null);
        gps.interrupt();
        phone.xps.stop(fine);
        phone.xps.stop(coarse);
        // Fine listeners keep the GPS accuracy of 8. Coarse ones get 8 + 55 = 63, with the
        // latitude unchanged.
        assertEquals(8, satelliteFix(fine).getHPE());
        assertEquals(8 + 55, satelliteFix(coarse).getHPE());
        assertEquals(52.5205, satelliteFix(coarse).getLatitude(), 1e-6);
    }

    private static ExtendedLocation satelliteFix(XpsPhone.Listener listener) {
        // The first recorded fix with six satellites, or null if none has come.
        for (ExtendedLocation fix : listener.fixes) if (fix.getSatellites() == 6) return fix;
        return null;
    }

    /** Job 3: apps' NETWORK requests drive the provider, at the shortest interval, until the last goes. */
    @Test
    public void networkProviderTracksForTheAppsRequestsAndItsFixesReachThem() throws Exception {
        // The provider is tied to this phone's service.
        SystemProcess.startNetworkLocationProvider(phone.app, phone.xps);
        LocationManager platform = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
        List<Location> slow = new CopyOnWriteArrayList<>(), fast = new CopyOnWriteArrayList<>();
        LocationListener slowApp = slow::add, fastApp = fast::add;
        // 60000 ms, the one-a-minute request.
        platform.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 0, slowApp, Looper.getMainLooper());
        XpsPhone.await(() -> !slow.isEmpty());
        XpsPhone.run(Duration.ofSeconds(8));
        // After 8 s the last known NETWORK fix is still the slow app's first one.
        assertEquals("one fix a minute", slow.get(0).getElapsedRealtimeNanos(), lastFixTime(platform));
        // The shorter 1000 ms interval takes over for the provider.
        platform.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, fastApp, Looper.getMainLooper());
        XpsPhone.await(() -> fast.size() >= 3);

        Location fix = fast.get(2);
        assertEquals(XpsPhone.LAT, fix.getLatitude(), 1e-3);
        assertEquals(XpsPhone.LON, fix.getLongitude(), 1e-3);
        // The service's HPE of 35 shows up as the platform fix's accuracy.
        assertEquals(35, fix.getAccuracy(), 0);

        platform.removeUpdates(slowApp);
        platform.removeUpdates(fastApp);
        // 2 s to let any fix already under way land before the reference time is read.
        XpsPhone.run(Duration.ofSeconds(2));
        long last = lastFixTime(platform);
        XpsPhone.run(Duration.ofSeconds(5));
        // Over 5 s more, the last fix stays the same.
        assertEquals("no fixes once the last request is gone", last, lastFixTime(platform));
    }

    private static long lastFixTime(LocationManager platform) {
        // A fix's elapsed-realtime stamp identifies it across calls.
        return platform.getLastKnownLocation(LocationManager.NETWORK_PROVIDER).getElapsedRealtimeNanos();
    }

    /** Job 4: the phone's user, made from its device id, is registered once and kept. */
    @Test
    public void serviceRegistersThePhonesUserOnceAndKeepsIt() throws Exception {
        WPSAuthentication user = savedUser();
        // The username starts with the first eight digits of the device id and a dash, and the
        // realm is "robolectric".
        assertTrue(user.getUsername(), user.getUsername().startsWith(XpsPhone.DEVICE_ID.substring(0, 8) + "-"));
        assertEquals("robolectric", user.getRealm());
        assertTrue(phone.server.isUser(user.getUsername(), user.getRealm()));

        // the phone and its server restart, both keeping the user: the phone locates
        phone.server.stop();
        // XpsPhone(false) keeps both the phone's saved user and the server's users file.
        phone = new XpsPhone(false).boot();
        XpsPhone.Listener listener = new XpsPhone.Listener();
        phone.xps.getLocation(1, 50, listener);
        XpsPhone.await(() -> !listener.fixes.isEmpty());
        phone.xps.stop(listener);

        // the phone restarts, its server has forgotten the user: the kept one is not registered again
        phone.server.stop();
        // Only the server forgets the user this time.
        XpsPhone.SERVER_USERS.delete();
        phone = new XpsPhone(false).boot();
        // 3 s lets the service act; it finds its kept user and does not register it again.
        XpsPhone.run(Duration.ofSeconds(3));
        assertFalse(phone.server.isUser(user.getUsername(), user.getRealm()));
        assertEquals(user, savedUser());

        // without the kept user it registers again
        phone.stop();
        phone = new XpsPhone().boot();
        // The new registration has the old name and realm, since they come from the same device
        // id.
        assertTrue(phone.server.isUser(user.getUsername(), user.getRealm()));
    }

    private static WPSAuthentication savedUser() throws Exception {
        // The saved file holds one Java-serialized WPSAuthentication.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(XpsPhone.SAVED_USER))) {
            return (WPSAuthentication) in.readObject();
        }
    }
}
