/*
 * Runs two BluetoothSPP objects over one BluetoothDataGateway proxy: a server on port id 7 and a
 * client on port id 8, each reporting to its own Events recorder. The client connects, writes data
 * and polls read_port until the server's read thread echoes it back. After a disconnect, the old
 * read thread is joined before the client reconnects and a second echo is checked. Destroying both
 * ports leaves the server's port status at 100 and the gateway's first free serial port at 0. A
 * second test shows a client's connect failing when no server listens.
 */
package com.elberen.android.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elberen.bt.service.framework.BluetoothProxyManager;

import host.bluetooth.DataGatewayStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSPPTest {
    private static final byte SERVER = 1;
    private static final byte CLIENT = 2;

    private BluetoothDataGateway mGateway;

    /** Records the events of one port as "name:id". */
    private static class Events implements IBluetoothSPPEventHandler {
        /**
         * Each handler and has lock the recorder, so events added off the test thread and the
         * test's reads of the list do not interleave.
         */
        final List<String> seen = new ArrayList<>();

        public synchronized void onSppServerPortEnabled(byte id) { seen.add("enabled:" + id); }
        public synchronized void onPortConnected(byte id, String peer) { seen.add("connected:" + id); }
        public synchronized void onPortDisconnected(byte id) { seen.add("disconnected:" + id); }
        public synchronized void onPortConnectingToHost(byte id) { seen.add("connecting:" + id); }
        public synchronized void onPortConnectingToHostFailed(byte id) { seen.add("failed:" + id); }
        public synchronized void onPortDataSent(byte id) { seen.add("sent:" + id); }
        public synchronized void onPortDataArrived(byte id) { seen.add("arrived:" + id); }

        synchronized boolean has(String event) { return seen.contains(event); }
    }

    @Before
    public void setUp() {
        // Installs DataGatewayStandIn before the proxy lookup, so that the lookup that follows
        // finds it.
        DataGatewayStandIn.install();
        mGateway = (BluetoothDataGateway) BluetoothProxyManager.getSystemProxy("bluetooth_dg_service");
    }

    /** Writes the data on the client port (id 8) and waits for the server's echo. */
    private static byte[] echo(BluetoothSPP client, byte[] data) throws InterruptedException {
        assertEquals(data.length, client.write(data.length, data));
        byte[] echo = null;
        // Polls at most 200 times with 10 ms sleeps, about two seconds in all; if read_port never
        // yields data, null is returned and the caller's array assertion fails.
        for (int i = 0; i < 200 && echo == null; i++) {
            Thread.sleep(10);
            echo = client.read_port((byte) 8);
        }
        return echo;
    }

    @Test
    public void serverAndClientPortsConnectExchangeDataAndClose() throws Exception {
        BluetoothSPP server = new BluetoothSPP(mGateway);
        Events serverEvents = new Events();
        server.registerEventhandler(serverEvents);
        assertEquals(true, server.create((byte) 7));
        server.enable((byte) 7, SERVER);
        // The ids in events are not the numbers given to create. The server's port reports 0 and
        // the client's port 1, while the lone client in the other test reports 0.
        assertEquals(List.of("enabled:0"), serverEvents.seen);

        BluetoothSPP client = new BluetoothSPP(mGateway);
        Events clientEvents = new Events();
        client.registerEventhandler(clientEvents);
        client.create((byte) 8);
        client.enable((byte) 8, CLIENT);
        assertEquals(1, client.getSerialPortStatus((byte) 8));
        client.connect((byte) 8, "00:11:22:33:44:55");
        assertEquals(List.of("connecting:1", "connected:1"), clientEvents.seen);
        assertEquals(true, serverEvents.has("connected:0"));

        // the server's read thread echoes what arrives
        server.startReadData();
        byte[] hello = "AT+hello".getBytes("US-ASCII");
        assertArrayEquals(hello, echo(client, hello));
        assertArrayEquals(hello, server.getReceivedData());
        assertEquals(true, clientEvents.has("sent:1") && clientEvents.has("arrived:1"));

        client.disconnect((byte) 8);
        assertEquals(true, clientEvents.has("disconnected:1"));
        assertEquals(true, serverEvents.has("disconnected:0"));
        assertNull(client.read_port((byte) 8));

        // connected again, the server reads and echoes again
        ((Thread) ReflectionHelpers.getField(server, "mReadThread")).join(2000);
        client.connect((byte) 8, "00:11:22:33:44:55");
        server.startReadData();
        assertArrayEquals(hello, echo(client, hello));
        client.disconnect((byte) 8);

        client.destroy((byte) 8);
        server.destroy((byte) 7);
        assertEquals(100, server.getSerialPortStatus((byte) 7));
        assertEquals(0, mGateway.getFirstAvailableSerialPort());
    }

    @Test
    public void clientWithoutListeningServerFailsToConnect() {
        BluetoothSPP client = new BluetoothSPP(mGateway);
        Events clientEvents = new Events();
        client.registerEventhandler(clientEvents);
        client.create((byte) 3);
        client.enable((byte) 3, CLIENT);
        client.connect((byte) 3, "00:11:22:33:44:55");
        assertEquals(List.of("connecting:0", "failed:0"), clientEvents.seen);
    }
}
