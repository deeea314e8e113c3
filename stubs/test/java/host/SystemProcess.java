/*
 * Stand-in for the phone's system process: it creates the project's own components, registers
 * them with the platform and sets them going, as the phone does at boot, then prints what it
 * started and each component's state.
 */
package host;

import android.content.Context;
import android.content.IntentFilter;
import android.util.GateAgentSettings;
import android.util.GateLoggerSettingsService;
import android.util.IGateLoggerSettingsService;
import android.webkit.BrowserGateConfig;
import android.webkit.BrowserGateReceiver;

import com.elberen.bt.service.framework.BluetoothServiceConfig;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

public final class SystemProcess {
    public static void main(String[] args) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("system process: up in " + context.getPackageName());
        // Bluetooth printing: the phone's config leaves the printer service out, so it is not started
        System.out.println("bluetooth_bpp_service: " + (BluetoothServiceConfig.isServiceSupported(
                "bluetooth_bpp_service") ? "supported" : "not supported on this phone, not started"));
        // the Bluetooth stack's data gateway (serial ports), found through ServiceManager
        host.bluetooth.DataGatewayStandIn dataGateway = host.bluetooth.DataGatewayStandIn.install();
        System.out.println("bluetooth_dg_service: registered, first free serial port "
                + dataGateway.getFirstAvailableSerialPort());
        // Bluetooth, on the system process's main thread: the service manager and its binder, then
        // the services go on with the adapter
        java.util.concurrent.FutureTask<Void> bluetooth = new java.util.concurrent.FutureTask<>(() -> {
            com.elberen.bt.service.framework.BluetoothServiceManager.init(context, false, false);
            org.robolectric.shadows.ShadowServiceManager.addBinderService("bluetooth_service_manager",
                    com.elberen.bt.service.framework.IServiceManager.class,
                    new com.elberen.bt.service.framework.ServiceManagerStub(context));
            host.bluetooth.BluetoothAppServices.install((android.app.Application) context);
            android.bluetooth.BluetoothAdapter.getDefaultAdapter().enable();
            com.elberen.bt.service.framework.BluetoothServiceManager.onBluetoothEnabled();
        }, null);
        new android.os.Handler(android.os.Looper.getMainLooper()).post(bluetooth);
        bluetooth.get();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        for (String name : new String[] {"bluetooth_opp_service", "bluetooth_ftp", "bluetooth_pbs",
                "bluetooth_dun", "bluetooth_sap", "bluetooth_fm_receiver_service", "bluetooth_test"}) {
            int state = com.elberen.bt.service.framework.BluetoothServiceManager.getServiceState(name);
            System.out.println(name + ": " + (state == 2 ? "started" : state == 1 ? "stopped" : "not available"));
        }
        // the remote positioning server: its stand-in on this machine, tables from a data file
        try {
            host.positioning.PositioningServer positioningServer = new host.positioning.PositioningServer()
                    .load(new java.io.File("stubs/test/data/positioning-server.txt")).start();
            com.fenbetia.RESTClient.setServerUrl(positioningServer.url());
            System.out.println("positioning server: " + positioningServer.url() + ", " + positioningServer.summary());
        } catch (java.io.IOException e) {
            System.out.println("positioning server: not started: " + e);
        }
        startGate(context);
        // the XPS positioning service and the NETWORK location provider it serves the platform with
        startPositioning(context);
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
        org.robolectric.Shadows.shadowOf((android.telephony.TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        com.fenbetia.wps.XpsService xps = startXpsService(context);
        context.sendStickyBroadcast(
                new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        com.fenbetia.wps.WpsLocationProvider network = startNetworkLocationProvider(context, xps);
        System.out.println(com.fenbetia.wps.XpsService.ID + " (XPS service): registered, found by "
                + "getSystemService: " + (context.getSystemService(com.fenbetia.wps.XpsService.ID) == xps)
                + "; NETWORK location provider enabled: " + network.isEnabled());
        // it registers the phone's user with the positioning server once and keeps the result
        java.io.File saved = new java.io.File("/data/system/location/xps/authentication");
        for (int i = 0; i < 50 && !saved.exists(); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        System.out.println(com.fenbetia.wps.XpsService.ID + " (XPS service): phone's user "
                + (saved.exists() ? "registered, kept in " + saved : "not registered yet"));
    }

    /**
     * Creates the XPS service with the platform's location manager service (its stand-in passes
     * the fixes on to the LocationManager apps see) and GPS provider, registers it under
     * XpsService.ID and makes context.getSystemService(XpsService.ID) answer it, as the phone's
     * framework does.
     */
    public static com.fenbetia.wps.XpsService startXpsService(Context context) {
        com.fenbetia.wps.XpsService xps = new com.fenbetia.wps.XpsService(context,
                host.positioning.LocationManagerServiceStandIn.create(context));
        // the platform's GPS provider, which the service drives for its fine fixes
        xps.setGpsProvider(new com.android.internal.location.GpsLocationProvider());
        org.robolectric.shadows.ShadowServiceManager.addBinderService(com.fenbetia.wps.XpsService.ID,
                com.fenbetia.wps.IXpsService.class, xps);
        Context base = ((android.content.ContextWrapper) context.getApplicationContext())
                .getBaseContext();
        ((org.robolectric.shadows.ShadowContextImpl) org.robolectric.shadow.api.Shadow.extract(base))
                .setSystemService(com.fenbetia.wps.XpsService.ID,
                        com.fenbetia.wps.IXpsService.Stub.asInterface(
                                android.os.ServiceManager.getService(com.fenbetia.wps.XpsService.ID)));
        return xps;
    }

    /**
     * The service's NETWORK location provider, enabled as the platform's NETWORK provider is; the
     * platform's location manager drives it (tracking, min time).
     */
    public static com.fenbetia.wps.WpsLocationProvider startNetworkLocationProvider(Context context,
            com.fenbetia.wps.XpsService xps) {
        com.fenbetia.wps.WpsLocationProvider provider =
                new com.fenbetia.wps.WpsLocationProvider(xps);
        android.location.LocationManager locationManager =
                (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        org.robolectric.Shadows.shadowOf(locationManager).setProviderEnabled(
                android.location.LocationManager.NETWORK_PROVIDER, true);
        provider.enable();
        return provider;
    }
}
