/*
 * Exercises the static BluetoothServiceManager under Robolectric. Each test reinitializes it with
 * init, turns Bluetooth on or off either directly or through the adapter, then drains the main
 * looper so queued state broadcasts and start/stop work run before states are read. Service state
 * is read through getServiceState, and the persisted enable flag through a Settings.System integer
 * keyed by a fixed prefix plus the service name. Tests also reach the manager through its binder
 * stub, and fetch profile proxies from BluetoothProxyManager to check that proxy calls arrive at
 * the shadowed FTP stack. tearDown turns Bluetooth off and idles so the shared static manager does
 * not carry started services into the next test.
 */
package com.elberen.bt.service.framework;

import static com.elberen.bt.service.framework.BluetoothServiceConfig.STATE_STARTED;
import static com.elberen.bt.service.framework.BluetoothServiceConfig.STATE_STOPPED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.os.ServiceManager;
import android.provider.Settings;

import com.elberen.android.bluetooth.server.BluetoothIntentExt;
import com.elberen.bt.service.dun.BluetoothDUN;
import com.elberen.bt.service.ftp.BluetoothFTP;
import com.elberen.bt.service.pbap.BluetoothPBAP;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;

import host.SystemProcess;
import host.bluetooth.ShadowBluetoothFTPService;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceManagerTest {
    private static final String FTP = "bluetooth_ftp";
    private static final String PBS = "bluetooth_pbs";
    /**
     * Every name here must have a registered service once Bluetooth is enabled; only the first
     * four are also expected to reach STATE_STARTED.
     */
    private static final String[] REGISTERED_BY_NAME = {"bluetooth_opp_service", FTP, PBS, "bluetooth_dun",
            "bluetooth_sap", "bluetooth_fm_receiver_service", "bluetooth_test"};

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The third argument is true only in factoryTestBootStartsNothing, which expects nothing
        // to start; the second argument stays false in every test.
        BluetoothServiceManager.init(app, false, false);
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that enabled Bluetooth through the adapter; the
        // idle lets the stop work queued on the main looper finish.
        BluetoothServiceManager.onBluetoothDisabled();
        idle();
    }

    private static void idle() {
        // Runs every message queued on the paused main looper, so each state assertion is made
        // only after an idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int state(String name) {
        return BluetoothServiceManager.getServiceState(name);
    }

    private int setting(String name) {
        // Returns -1 when the key is absent, so 0 and 1 tell an explicitly disabled or enabled
        // service apart from one never written.
        return Settings.System.getInt(app.getContentResolver(), "bt_svcst_" + name, -1);
    }

    @Test
    public void bootStartsTheSupportedEnabledServices() {
        BluetoothServiceManager.onBluetoothEnabled();
        idle();
        assertEquals(STATE_STARTED, state("bluetooth_opp_service"));
        assertEquals(STATE_STARTED, state(FTP));
        assertEquals(STATE_STARTED, state(PBS));
        assertEquals(STATE_STARTED, state("bluetooth_dun"));
        for (String name : REGISTERED_BY_NAME) {
            assertNotNull(name, BluetoothServiceManager.getService(name));
        }
    }

    @Test
    public void factoryTestBootStartsNothing() {
        // Calling init again with the third flag true replaces the configuration from setUp, and
        // FTP then stays STATE_STOPPED after enabling.
        BluetoothServiceManager.init(app, false, true);
        BluetoothServiceManager.onBluetoothEnabled();
        idle();
        assertEquals(STATE_STOPPED, state(FTP));
    }

    @Test
    public void bluetoothOffAndOnStopsAndStartsTheServices() throws Exception {
        // Brings up the full Bluetooth stack, so toggling the default adapter rather than calling
        // the manager directly must reach the services.
        SystemProcess.startBluetooth(app);
        BluetoothAdapter.getDefaultAdapter().disable();
        idle();
        assertEquals(STATE_STOPPED, state(FTP));
        assertEquals(STATE_STOPPED, state(PBS));
        BluetoothAdapter.getDefaultAdapter().enable();
        idle();
        assertEquals(STATE_STARTED, state(FTP));
        assertEquals(STATE_STARTED, state(PBS));
    }

    @Test
    public void disabledServiceStaysOffAcrossARestartUntilEnabledOverBinder() throws Exception {
        BluetoothServiceManager.onBluetoothEnabled();
        idle();
        BluetoothServiceManager.disableService(FTP);
        idle();
        assertEquals(STATE_STOPPED, state(FTP));
        // disableService both stops the service and persists 0 under its settings key.
        assertEquals(0, setting(FTP));

        // the manager restarts (the phone reboots): the setting holds
        BluetoothServiceManager.init(app, false, false);
        // Only FTP stays stopped: PBS was never disabled and restarts, which shows the setting is
        // kept per service.
        BluetoothServiceManager.onBluetoothEnabled();
        idle();
        assertEquals(STATE_STOPPED, state(FTP));
        assertEquals(STATE_STARTED, state(PBS));

        // Registers ServiceManagerStub under the manager's binder name, so the calls below go
        // through IServiceManager the way a separate client would.
        ShadowServiceManager.addBinderService("bluetooth_service_manager", IServiceManager.class,
                new ServiceManagerStub(app));
        IServiceManager manager = IServiceManager.Stub.asInterface(ServiceManager.getService("bluetooth_service_manager"));
        // Enabling over the binder both starts the service and writes 1 to its setting.
        manager.enableService(FTP);
        idle();
        assertEquals(STATE_STARTED, manager.getServiceState(FTP));
        assertEquals(1, setting(FTP));
        manager.disableService(PBS);
        idle();
        assertEquals(STATE_STOPPED, manager.getServiceState(PBS));
    }

    @Test
    public void stateFollowsTheServicesOwnStartAndStop() {
        // The same instance is stopped directly later, so the test covers a stop that does not go
        // through the manager.
        IBtService ftp = BluetoothServiceManager.getService(FTP);
        BluetoothServiceManager.onBluetoothEnabled();
        assertEquals(STATE_STOPPED, state(FTP)); // until the service announces it
        idle();
        assertEquals(STATE_STARTED, state(FTP));
        // a stop announced by an app without the permission is not taken
        app.sendBroadcast(new Intent(BluetoothIntentExt.BT_SVC_STATE_CHANGE_ACTION)
                .putExtra(BluetoothIntentExt.EXTRA_BT_SVC_NAME, FTP)
                .putExtra(BluetoothIntentExt.EXTRA_BT_SVC_STATE, STATE_STOPPED));
        idle();
        assertEquals(STATE_STARTED, state(FTP));
        // Stopping the service object directly still updates the manager's state once its
        // announcement is delivered by idle.
        ftp.stop();
        idle();
        assertEquals(STATE_STOPPED, state(FTP));
    }

    @Test
    public void getProxyHandsTheProfileProxyOnTheServiceBinder() throws Exception {
        // Secure mode is set before the stack starts; the FTP tests rely on the same property to
        // decide whether a put waits for the app.
        ShadowSystemProperties.override("service.brcm.bt.secure_mode", "true");
        SystemProcess.startBluetooth(app);
        List<Object> proxies = new ArrayList<>();
        // getProxy returns true on accepting the request. The proxies arrive through the callback
        // only after idle, in request order, and the index casts below depend on that order.
        assertTrue(BluetoothProxyManager.getProxy(FTP, app, proxies::add));
        assertTrue(BluetoothProxyManager.getProxy(PBS, app, proxies::add));
        assertTrue(BluetoothProxyManager.getProxy("bluetooth_dun", app, proxies::add));
        idle();
        assertEquals(3, proxies.size());
        BluetoothFTP ftp = (BluetoothFTP) proxies.get(0);
        assertTrue(proxies.get(1) instanceof BluetoothPBAP);
        assertTrue(proxies.get(2) instanceof BluetoothDUN);

        // The FTP service held by the manager is backed by a shadow that simulates the remote
        // stack, so a connect made there must be visible through the proxy.
        ShadowBluetoothFTPService stack = Shadow.extract(BluetoothServiceManager.getService(FTP));
        stack.connect("00:11:22:33:44:77", "Remote");
        assertEquals("00:11:22:33:44:77", ftp.getConnectedDevice().getAddress());
        // The stack records each answer as operation code, decision and path joined by colons.
        ftp.setAccess(2, true, "/sdcard/a.txt");
        assertEquals(List.of("2:true:/sdcard/a.txt"), stack.answers);
        ftp.finish();
    }
}
