/*
 * Stand-in for the phone Bluetooth stack's data gateway service ("bluetooth_dg_service", a system
 * service found through ServiceManager): it keeps the serial ports (RFCOMM) of this device, joins a
 * client port that opens a connection to a listening server port, and carries the bytes written on
 * one port to its peer. Events go to the port's IBluetoothSPPCallback, outside the lock.
 */
package host.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.os.RemoteException;

import com.elberen.android.bluetooth.IBluetoothDataGateway;
import com.elberen.android.bluetooth.IBluetoothSPPCallback;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowServiceManager;

/**
 * Keeps a fixed table of ports: each has a callback, a listening flag, a peer and an inbox.
 * dataGatewayOpen pairs a port with another free, listening port. sppWrite appends to the peer's
 * inbox and wakes waitForDataOnPort, and sppRead drains the inbox whole. Close, shutdown and
 * unregister unlink both ends. Each call gathers its callbacks as events under the lock, and fire
 * runs them afterwards in the order added.
 */
public class DataGatewayStandIn extends IBluetoothDataGateway.Stub {
    public static final String SERVICE_NAME = "bluetooth_dg_service";

    /** Serial ports the stack offers; their application ids are 0..PORTS-1. */
    static final int PORTS = 4;

    private static class Port {
        IBluetoothSPPCallback callback;
        boolean listening;
        Port peer;
        final ByteArrayOutputStream inbox = new ByteArrayOutputStream();
    }

    private final Port[] mPorts = new Port[PORTS];
    private final Map<Byte, Integer> mStatus = new HashMap<>();

    /** Registers a new stand-in as the system service and returns it. */
    public static DataGatewayStandIn install() {
        DataGatewayStandIn service = new DataGatewayStandIn();
        ShadowServiceManager.addBinderService(SERVICE_NAME, IBluetoothDataGateway.class, service);
        return service;
    }

    public DataGatewayStandIn() {
        for (int i = 0; i < PORTS; i++) {
            mPorts[i] = new Port();
        }
    }

    private Port port(byte appId) {
        return (appId >= 0 && appId < PORTS) ? mPorts[appId] : null;
    }

    private byte idOf(Port p) {
        for (byte i = 0; i < PORTS; i++) {
            if (mPorts[i] == p) {
                return i;
            }
        }
        return -1;
    }

    public synchronized byte getFirstAvailableSerialPort() {
        for (byte i = 0; i < PORTS; i++) {
            if (mPorts[i].callback == null) {
                return i;
            }
        }
        return -1;
    }

    public synchronized int getSerialPortStatus(byte id) {
        Integer status = mStatus.get(id);
        return status == null ? -1 : status;
    }

    public synchronized void setSerialPortStatus(byte id, int status) {
        mStatus.put(id, status);
    }

    public synchronized void registerSppCallback(byte appId, IBluetoothSPPCallback callback) {
        Port p = port(appId);
        if (p != null) {
            p.callback = callback;
        }
    }

    public void unregisterSppCallback(byte appId) {
        List<Event> events = new ArrayList<>();
        synchronized (this) {
            Port p = port(appId);
            if (p == null) {
                return;
            }
            disconnect(p, events);
            p.listening = false;
            p.callback = null;
            p.inbox.reset();
        }
        fire(events);
    }

    public void dataGatewayListen(byte serviceType, byte secMask, String serviceName, byte appId) {
        IBluetoothSPPCallback cb;
        synchronized (this) {
            Port p = port(appId);
            if (p == null) {
                return;
            }
            p.listening = true;
            cb = p.callback;
        }
        if (cb != null) {
            try {
                cb.onSppServerPortEnabled(appId);
            } catch (RemoteException e) {
                // the application is gone
            }
        }
    }

    public void dataGatewayShutdown(byte serviceType, byte appId) {
        List<Event> events = new ArrayList<>();
        synchronized (this) {
            Port p = port(appId);
            if (p == null) {
                return;
            }
            p.listening = false;
            disconnect(p, events);
        }
        fire(events);
    }

    /**
     * In this stub the address is never dialled; it is only echoed in the client's
     * onPortConnected. The server is the first other local port that is listening and unpaired,
     * and the server is told the local adapter's address. The real stack connects to the remote
     * device at that address.
     */
    public void dataGatewayOpen(String address, byte serviceType, byte secMask, String serviceName, byte appId) {
        List<Event> events = new ArrayList<>();
        synchronized (this) {
            Port p = port(appId);
            if (p == null) {
                return;
            }
            final IBluetoothSPPCallback cb = p.callback;
            events.add(() -> { if (cb != null) cb.onPortConnectingToHost(appId); });
            Port server = null;
            for (Port candidate : mPorts) {
                if (candidate != p && candidate.listening && candidate.peer == null) {
                    server = candidate;
                    break;
                }
            }
            if (server == null || p.peer != null) {
                events.add(() -> { if (cb != null) cb.onPortConnectingToHostFailed(appId); });
            } else {
                p.peer = server;
                server.peer = p;
                final IBluetoothSPPCallback serverCb = server.callback;
                final byte serverId = idOf(server);
                final String local = BluetoothAdapter.getDefaultAdapter().getAddress();
                events.add(() -> { if (cb != null) cb.onPortConnected(appId, address); });
                events.add(() -> { if (serverCb != null) serverCb.onPortConnected(serverId, local); });
            }
        }
        fire(events);
    }

    public void dataGatewayClose(byte serviceType, byte appId) {
        List<Event> events = new ArrayList<>();
        synchronized (this) {
            Port p = port(appId);
            if (p == null) {
                return;
            }
            disconnect(p, events);
        }
        fire(events);
    }

    public int sppWrite(byte appId, int length, byte[] data) {
        List<Event> events = new ArrayList<>();
        synchronized (this) {
            Port p = port(appId);
            if (p == null || p.peer == null || data == null || length < 0 || length > data.length) {
                return -1;
            }
            Port peer = p.peer;
            peer.inbox.write(data, 0, length);
            notifyAll();
            final IBluetoothSPPCallback cb = p.callback;
            final IBluetoothSPPCallback peerCb = peer.callback;
            final byte peerId = idOf(peer);
            events.add(() -> { if (cb != null) cb.onPortDataSent(appId); });
            events.add(() -> { if (peerCb != null) peerCb.onPortDataArrived(peerId); });
        }
        fire(events);
        return length;
    }

    public synchronized byte[] sppRead(byte appId) {
        Port p = port(appId);
        if (p == null || p.inbox.size() == 0) {
            return null;
        }
        byte[] data = p.inbox.toByteArray();
        p.inbox.reset();
        return data;
    }

    public synchronized void waitForDataOnPort(byte appId) {
        Port p = port(appId);
        while (p != null && p.peer != null && p.inbox.size() == 0) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Ends the connection of the port, if any, on both ends (caller holds the lock). */
    private void disconnect(Port p, List<Event> events) {
        Port peer = p.peer;
        if (peer == null) {
            return;
        }
        p.peer = null;
        peer.peer = null;
        notifyAll();
        final IBluetoothSPPCallback cb = p.callback;
        final IBluetoothSPPCallback peerCb = peer.callback;
        final byte id = idOf(p);
        final byte peerId = idOf(peer);
        events.add(() -> { if (cb != null) cb.onPortDisconnected(id); });
        events.add(() -> { if (peerCb != null) peerCb.onPortDisconnected(peerId); });
    }

    private interface Event {
        void run() throws RemoteException;
    }

    private static void fire(List<Event> events) {
        for (Event event : events) {
            try {
                event.run();
            } catch (RemoteException e) {
                // the application is gone
            }
        }
    }
}
