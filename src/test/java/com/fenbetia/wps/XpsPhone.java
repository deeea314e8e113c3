package com.fenbetia.wps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.fenbetia.LocationProvider;
import com.fenbetia.RESTClient;

import host.SystemProcess;
import host.positioning.PositioningServer;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: the phone around the XPS service as the start sets it up (device id, Wi-Fi seeing
 * the access points of the server stand-in's data file, the server on 127.0.0.1), with the
 * service started by the system process and its user registered.
 */
final class XpsPhone {
    static final String DEVICE_ID = "356938035643809";
    static final File SAVED_USER = new File("/data/system/location/xps/authentication");
    /** where the server keeps the users it registers, as the start's does */
    static final File SERVER_USERS = new File("target/positioning-server-users.txt");
    /** the position the server computes from the data file's three access points */
    static final double LAT = 52.5201, LON = 13.4052;

    final Application app = RuntimeEnvironment.getApplication();
    final PositioningServer server;
    XpsService xps;

    /** The phone with no saved user, the server up and the app holding both location permissions. */
    XpsPhone() throws Exception {
        this(true);
    }

    /** The same, the phone and the server keeping the user they saved before unless told to forget it. */
    XpsPhone(boolean forgetUser) throws Exception {
        if (forgetUser) {
            SAVED_USER.delete();
            SERVER_USERS.delete();
        }
        server = new PositioningServer().load(new File("stubs/test/data/positioning-server.txt"))
                .keepUsers(SERVER_USERS).start();
        RESTClient.setServerUrl(server.url());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
        Beacons.wifi("00:1a:2b:3c:4d:01", -60, "00:1a:2b:3c:4d:02", -60, "00:1a:2b:3c:4d:03", -60);
    }

    /** Starts the service as the system process does, brings the network up, waits for its user. */
    XpsPhone boot() {
        xps = SystemProcess.startXpsService(app);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> SAVED_USER.length() > 0);
        return this;
    }

    /** Stops the server and drops the phone's saved user, so that the start (its server not knowing it) finds none. */
    void stop() {
        server.stop();
        SAVED_USER.delete();
        // as the phone's process ending would: drop the provider prototype the service installed, which
        // would hand a later engine this service's GPS provider and its last fix
        LocationProvider.setPrototype(null);
    }

    /** Lets the phone run (main looper and its clock) until the condition holds, at most 20 s. */
    static void await(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            run(Duration.ofMillis(50));
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Lets the phone run for the given time on its clock (2.5 times faster than real time). */
    static void run(Duration time) {
        for (long ms = 0; ms < time.toMillis(); ms += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** An app's listener recording what the service sends it. */
    static class Listener extends IXpsListener.Stub {
        final List<ExtendedLocation> fixes = new CopyOnWriteArrayList<>();
        final List<String> errors = new CopyOnWriteArrayList<>();

        @Override
        public void onLocationChanged(CachedLocationParcel report) throws RemoteException {
            fixes.add(report.location);
        }

        @Override
        public void onError(String error) {
            errors.add(error);
        }
    }
}
