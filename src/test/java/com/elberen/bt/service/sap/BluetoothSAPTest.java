/*
 * Drives the SAP server through BluetoothServiceManager and BluetoothProxyManager under
 * Robolectric, with the native event loop replaced by a shadow. setUp initializes the manager
 * before each test and keeps the shadow of its SAP event loop. Both tests use that shadow, to make
 * a remote client connect or to ask whether the loop runs. The first test follows a client through
 * the connection broadcast and the proxy's event handler, then disconnects it and checks that
 * disable and enable gate new clients. The second checks that each enable starts the loop and each
 * disable stops it.
 */
package com.elberen.bt.service.sap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.elberen.android.bluetooth.server.BluetoothIntentExt;
import com.elberen.bt.service.framework.BluetoothProxyManager;
import com.elberen.bt.service.framework.BluetoothServiceManager;

import host.bluetooth.BluetoothAppServices;
import host.bluetooth.SapServerStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSAPTest {
    /**
     * The service name both managers take to pick the SAP service.
     */
    private static final String SAP = "bluetooth_sap";
    private static final String CLIENT = "00:11:22:33:44:55";

    private Application mApp;
    private SapServerStandIn mStack;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        BluetoothServiceManager.init(mApp, false, false);
        // The shadow belongs to the event loop the manager holds after init, so it is fetched anew
        // for each test.
        mStack = Shadow.extract(BluetoothServiceManager.getBluetoothSAPEventLoop());
    }

    /**
     * Keeps send order, so in the first test index 0 is the connect and index 1 the disconnect.
     */
    private List<Intent> connectionBroadcasts() {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (BluetoothIntentExt.BT_SERVICE_CONNECTION_ACTION.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    @Test
    public void remoteClientConnectsAndIsDisconnectedThroughTheProxy() {
        BluetoothServiceManager.enableService(SAP);
        // the Bluetooth app's SapService, bound by the application through the proxy manager
        BluetoothAppServices.install(mApp);
        List<Object> proxies = new ArrayList<>();
        // getProxy only accepts the request; the proxy reaches the callback once the main looper
        // runs, hence the idle before proxies.get(0).
        assertTrue(BluetoothProxyManager.getProxy(SAP, mApp, proxies::add));
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothSAP sap = (BluetoothSAP) proxies.get(0);
        List<String> events = new ArrayList<>();
        sap.registerEventHandler(new IBluetoothSAPEventHandler() {
            public void onConnected(String deviceAddr) { events.add("connected " + deviceAddr); }
            public void onDisconnected() { events.add("disconnected"); }
        });

        // remoteClientConnects reports whether the server took the client, and becomes false once
        // the server is disabled.
        assertTrue(mStack.remoteClientConnects(CLIENT));
        Intent connected = connectionBroadcasts().get(0);
        // 1 marks connected; the default -1 keeps a missing extra from passing.
        assertEquals(1, connected.getByteExtra(BluetoothIntentExt.SERVICE_CONNECTED, (byte) -1));
        assertEquals(BluetoothIntentExt.BLUETOOTH_SAP_SERVICE_ID, connected.getByteExtra(BluetoothIntentExt.BLUETOOTH_SERVICE_ID, (byte) -1));
        assertEquals(CLIENT, connected.<BluetoothDevice>getParcelableExtra(BluetoothDevice.EXTRA_DEVICE).getAddress());

        // A graceful disconnect from the application side is expected to reach the handler as
        // onDisconnected. It is also expected to send a second connection broadcast with 0.
        sap.disconnect((byte) BluetoothSAP.SAPS_DISCONNECT_TYPE_GRACEFUL);
        assertEquals(List.of("connected " + CLIENT, "disconnected"), events);
        assertEquals(0, connectionBroadcasts().get(1).getByteExtra(BluetoothIntentExt.SERVICE_CONNECTED, (byte) -1));

        // a disabled server takes no client
        sap.disable();
        assertFalse(mStack.remoteClientConnects(CLIENT));
        sap.enable();
        assertTrue(mStack.remoteClientConnects(CLIENT));
    }

    @Test
    public void eachStopOfTheServiceCleansUpTheNativeLoop() {
        // Two rounds, so enabling after a disable must start a fresh loop, and stopping that one
        // must clean it up again.
        for (int i = 0; i < 2; i++) {
            BluetoothServiceManager.enableService(SAP);
            assertTrue(mStack.isLoopRunning());
            BluetoothServiceManager.disableService(SAP);
            // the manager finishes the service on its stopped broadcast
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(mStack.isLoopRunning());
        }
    }
}
