/*
 * Stand-in for the phone's system process: it creates the project's own components, registers
 * them with the platform and sets them going, as the phone does at boot, then prints what it
 * started and each component's state.
 */
package host;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ServiceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.GateAgentSettings;
import android.util.GateLoggerSettingsService;
import android.util.IGateLoggerSettingsService;
import android.webkit.BrowserGateConfig;
import android.webkit.BrowserGateReceiver;

import com.android.internal.location.GpsLocationProvider;
import com.elberen.bt.service.framework.BluetoothServiceConfig;
import com.elberen.bt.service.framework.BluetoothServiceManager;
import com.elberen.bt.service.framework.IServiceManager;
import com.elberen.bt.service.framework.ServiceManagerStub;
import com.fenbetia.RESTClient;
import com.fenbetia.wps.IXpsService;
import com.fenbetia.wps.WpsLocationProvider;
import com.fenbetia.wps.XpsService;

import host.bluetooth.BluetoothAppServices;
import host.bluetooth.DataGatewayStandIn;
import host.media.MyFilesVisibilityProvider;
import host.media.ScanningMediaProvider;
import host.positioning.LocationManagerServiceStandIn;
import host.positioning.PositioningServer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemClock;

public final class SystemProcess {
    public static void main(String[] args) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("system process: up in " + context.getPackageName());
        startBluetooth(context);
        startPositioningServer(context);
        startGate(context);
        // the XPS positioning service and the NETWORK location provider it serves the platform with
        startPositioning(context);
        runClock();
    }

    /** The phone's clock goes on with real time from here (Robolectric's stands still until moved). */
    static void runClock() {
        Thread clock = new Thread(() -> {
            for (long last = System.nanoTime();;) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
                long now = System.nanoTime();
                ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
                last = now;
            }
        }, "clock");
        clock.setDaemon(true);
        clock.start();
    }

    /**
     * Bluetooth, on the system process's main thread: the host's providers the services use, the
     * stack's data gateway, the service manager and its binder, then the services follow the adapter
     * as it turns on and off.
     */
    public static void startBluetooth(Context context) throws Exception {
        // contacts (vCards), media (scans of received files), the file manager's visible files (FTP)
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(ScanningMediaProvider.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(MyFilesVisibilityProvider.class, MyFilesVisibilityProvider.AUTHORITY);
        // the printer service is the Bluetooth app's own, not the manager's
        System.out.println("bluetooth_bpp_service: " + (BluetoothServiceConfig.isServiceSupported(
                "bluetooth_bpp_service") ? "started by the Bluetooth app (BppService)"
                : "not supported on this phone, not started"));
        // the Bluetooth stack's data gateway (serial ports), found through ServiceManager
        DataGatewayStandIn dataGateway = DataGatewayStandIn.install();
        System.out.println("bluetooth_dg_service: registered, first free serial port "
                + dataGateway.getFirstAvailableSerialPort());
        FutureTask<Void> bluetooth = new FutureTask<>(() -> {
            BluetoothServiceManager.init(context, false, false);
            ShadowServiceManager.addBinderService("bluetooth_service_manager", IServiceManager.class,
                    new ServiceManagerStub(context));
            BluetoothAppServices.install((Application) context);
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (state == BluetoothAdapter.STATE_ON) {
                        BluetoothServiceManager.onBluetoothEnabled();
                    } else if (state == BluetoothAdapter.STATE_OFF) {
                        BluetoothServiceManager.onBluetoothDisabled();
                    }
                }
            }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), Context.RECEIVER_EXPORTED);
            BluetoothAdapter.getDefaultAdapter().enable();
        }, null);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bluetooth.run(); // called on the main thread (a test)
        } else {
            new Handler(Looper.getMainLooper()).post(bluetooth);
        }
        bluetooth.get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        for (String name : new String[] {"bluetooth_opp_service", "bluetooth_ftp", "bluetooth_pbs",
                "bluetooth_dun", "bluetooth_sap", "bluetooth_fm_receiver_service", "bluetooth_test"}) {
            int state = BluetoothServiceManager.getServiceState(name);
            System.out.println(name + ": " + (state == BluetoothServiceConfig.STATE_STARTED ? "started"
                    : state == BluetoothServiceConfig.STATE_STOPPED ? "stopped" : "not available"));
        }
    }

    /**
     * The remote positioning server: its stand-in on this machine, tables from a data file; the users
     * it registers are kept in the system temp folder, which, like the phone's saved user, outlasts
     * a build's clean and is one for all checkouts on this machine.
     */
    static void startPositioningServer(Context context) {
        try {
            PositioningServer positioningServer = new PositioningServer()
                    .load(new File("stubs/test/data/positioning-server.txt"))
                    .keepUsers(new File(System.getProperty("java.io.tmpdir"), "positioning-server-users.txt")).start();
            RESTClient.setServerUrl(positioningServer.url());
            System.out.println("positioning server: " + positioningServer.url() + ", " + positioningServer.summary());
            // the phone's Wi-Fi is on, in range of the access points of the server's table
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifi.setWifiEnabled(true);
            List<ScanResult> inRange = new ArrayList<>();
            for (String mac : positioningServer.accessPoints().keySet()) {
                inRange.add(ShadowScanResult.newInstance("ap", mac, "", -60, 2412));
            }
            Shadows.shadowOf(wifi).setScanResults(inRange);
        } catch (IOException e) {
            System.out.println("positioning server: not started: " + e);
        }
    }

    /** GATE: the gateloggersettings service and the browser's receiver of GATE_CONFIG. */
    public static void startGate(Context context) {
        ShadowServiceManager.addBinderService("gateloggersettings", IGateLoggerSettingsService.class,
                new GateLoggerSettingsService());
        context.registerReceiver(new BrowserGateReceiver(), new IntentFilter(GateAgentSettings.GATE_CONFIG),
                Context.RECEIVER_EXPORTED);
        GateAgentSettings.Settings gate = GateAgentSettings.getGateSettings(context);
        System.out.println("gateloggersettings: registered; GATE enabled=" + gate.gateLoggerEnabled
                + " lcdText=" + gate.lcdTextOn + " filter=" + gate.filter);
        System.out.println("BrowserGateReceiver: registered for " + GateAgentSettings.GATE_CONFIG
                + "; browser GATE enabled=" + BrowserGateConfig.getGateEnabled()
                + " tag=" + BrowserGateConfig.getGateTraceTag());
    }

    /**
     * Starts the XPS system service as the phone does: the radio gives the phone's device id and
     * the network comes up (Robolectric's ConnectivityManager reports a connected network but
     * announces none), the service is created with the platform's location manager service,
     * registered under its ID and found by apps with context.getSystemService(XpsService.ID); its
     * NETWORK location provider is enabled as the platform's NETWORK provider is.
     */
    static void startPositioning(Context context) {
        Shadows.shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        XpsService xps = startXpsService(context);
        context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        WpsLocationProvider network = startNetworkLocationProvider(context, xps);
        System.out.println(XpsService.ID + " (XPS service): registered, found by "
                + "getSystemService: " + (context.getSystemService(XpsService.ID) == xps)
                + "; NETWORK location provider enabled: " + network.isEnabled());
        // it registers the phone's user with the positioning server once and keeps the result
        File saved = new File("/data/system/location/xps/authentication");
        for (int i = 0; i < 50 && saved.length() == 0; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        System.out.println(XpsService.ID + " (XPS service): phone's user "
                + (saved.length() > 0 ? "registered, kept in " + saved : "not registered yet"));
    }

    /**
     * Creates the XPS service with the platform's location manager service (its stand-in passes
     * the fixes on to the LocationManager apps see) and GPS provider, registers it under
     * XpsService.ID and makes context.getSystemService(XpsService.ID) answer it, as the phone's
     * framework does.
     */
    public static XpsService startXpsService(Context context) {
        XpsService xps = new XpsService(context, LocationManagerServiceStandIn.create(context));
        // the platform's GPS provider, which the service drives for its fine fixes
        xps.setGpsProvider(new GpsLocationProvider());
        ShadowServiceManager.addBinderService(XpsService.ID, IXpsService.class, xps);
        Context base = ((ContextWrapper) context.getApplicationContext()).getBaseContext();
        ((ShadowContextImpl) Shadow.extract(base)).setSystemService(XpsService.ID,
                IXpsService.Stub.asInterface(ServiceManager.getService(XpsService.ID)));
        return xps;
    }

    /**
     * The service's NETWORK location provider, enabled as the platform's NETWORK provider is; the
     * platform's location manager drives it (tracking, min time) by the apps' NETWORK requests.
     */
    public static WpsLocationProvider startNetworkLocationProvider(Context context,
            XpsService xps) {
        WpsLocationProvider provider = new WpsLocationProvider(xps);
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(locationManager).setProviderEnabled(
                LocationManager.NETWORK_PROVIDER, true);
        provider.enable();
        LocationManagerServiceStandIn.driveNetworkProvider(context, provider);
        return provider;
    }
}
