/*
 * Wraps a BluetoothDataGateway for a single serial port and tracks its lifecycle. create obtains
 * an app id from the gateway, registers the callback under it and records the port id; enable,
 * disable, connect, disconnect and destroy then reject any other id. Gateway events reach the
 * callback, which updates mPortState and forwards them to an optional event handler. A
 * ReadDataThread started by startReadData loops only while that state is 2 (connected), reading
 * each chunk into dataReceived and writing it back.
 */
package com.elberen.android.bluetooth;

import android.util.Log;

public class BluetoothSPP {
    private static final String TAG = "BluetoothSPP";

    private static final byte BLUETOOTH_SPP_PORT_TYPE_INVALID = -1;
    private static final byte BLUETOOTH_SPP_PORT_TYPE_SERVER = 1;
    private static final byte BLUETOOTH_SPP_PORT_TYPE_CLIENT = 2;

    private static final byte BLUETOOTH_SPP_SEC_AUTH_MASK = 0x1;
    /**
     * Used in enable as ATHN | ENCR, which is 0x11 | 0x24 = 0x35, the security byte for listening;
     * connect passes the NONE mask of 0 instead.
     */
    private static final byte BLUETOOTH_SPP_SEC_ENCR_MASK = 0x24;
    private static final byte BLUETOOTH_SPP_SEC_ATHN_MASK = 0x11;
    private static final byte BLUETOOTH_SPP_SEC_NONE_MASK = 0x0;

    private BluetoothDataGateway mDataGatewayProxy;

    private byte mPortId;
    private byte mAppId;
    private byte mPortType;
    /**
     * Volatile because the callback writes it while ReadDataThread reads it in its loop condition.
     * Values set here: 1 server enabled, 2 connected, 3 disconnected, 4 connecting, 5 connect
     * failed.
     */
    private volatile int mPortState;

    private String mSerialPortName = "AndroidBTSerialPort";

    private ReadDataThread mReadThread;
    private IBluetoothSPPEventHandler mBluetoothSPPEventHandler;

    /**
     * Overwritten on every read by the read thread; getReceivedData returns this same array
     * reference, or null before the first read or after a read for an invalid id.
     */
    private byte[] dataReceived;

    /**
     * Each method is synchronized on the stub object. The first four ignore events whose id
     * differs from mAppId; the connect-failed and data events update state or forward without that
     * id check.
     */
    private IBluetoothSPPCallback mCallback = new IBluetoothSPPCallback.Stub() {

        @Override
        public synchronized void onSppServerPortEnabled(byte id) {
            if (mAppId == id) {
                mPortState = 1;
                if (mBluetoothSPPEventHandler != null) {
                    mBluetoothSPPEventHandler.onSppServerPortEnabled(id);
                }
            }
        }

        @Override
        public synchronized void onPortConnected(byte id, String peer) {
            if (mAppId == id) {
                mPortState = 2;

                if (mBluetoothSPPEventHandler != null) {
                    mBluetoothSPPEventHandler.onPortConnected(id, peer);
                }
                Log.w(TAG, "onPortConnected()");
            }
        }

        @Override
        public synchronized void onPortDisconnected(byte id) {
            if (mAppId == id) {
                mPortState = 3;

                if (mBluetoothSPPEventHandler != null) {
                    mBluetoothSPPEventHandler.onPortDisconnected(id);
                }
                Log.w(TAG, "onPortDisconnected()");
            }
        }

        @Override
        public synchronized void onPortConnectingToHost(byte id) {
            if (mAppId == id) {
                mPortState = 4;
                if (mBluetoothSPPEventHandler != null) {
                    mBluetoothSPPEventHandler.onPortConnectingToHost(id);
                }
                Log.w(TAG, "onPortConnectingToHost()");
            }
        }

        @Override
        public synchronized void onPortConnectingToHostFailed(byte id) {
            mPortState = 5;

            if (mBluetoothSPPEventHandler != null) {
                mBluetoothSPPEventHandler.onPortConnectingToHostFailed(id);
            }
            Log.w(TAG, "onPortConnectingtoHostFailed()");
        }

        @Override
        public synchronized void onPortDataSent(byte id) {
            if (mBluetoothSPPEventHandler != null) {
                mBluetoothSPPEventHandler.onPortDataSent(id);
            }
            Log.w(TAG, "onPortDataSent()");
        }

        @Override
        public synchronized void onPortDataArrived(byte id) {
            if (mBluetoothSPPEventHandler != null) {
                mBluetoothSPPEventHandler.onPortDataArrived(id);
            }
        }
    };

    public BluetoothSPP(BluetoothDataGateway serialPortService) {
        mDataGatewayProxy = serialPortService;

        // -1 is the "no port" sentinel; until create runs, isPortIdValid rejects every id, so
        // enable, disable, connect and disconnect throw.
        mPortId = -1;
        mAppId = -1;
        mPortType = BLUETOOTH_SPP_PORT_TYPE_INVALID;

        mReadThread = new ReadDataThread();
    }

    /**
     * destroy goes through disable, which throws a RuntimeException when mPortId is -1 (before
     * create or after an earlier destroy); the finally block still calls super.finalize.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            destroy(mPortId);
        } finally {
            super.finalize();
        }
    }

    /**
     * A Thread can be started only once, so a terminated thread is replaced first. Calling this
     * while the previous thread is still running makes start throw IllegalThreadStateException,
     * and a thread started while mPortState is not 2 exits at once.
     */
    public void startReadData() {
        if (mReadThread != null) {
            if (mReadThread.getState() == Thread.State.TERMINATED) {
                mReadThread = new ReadDataThread();
            }
            mReadThread.start();
        }
    }

    public byte[] getReceivedData() {
        return dataReceived;
    }

    private byte getFirstAvailableSerialPort() {
        return mDataGatewayProxy.getFirstAvailableSerialPort();
    }

    private boolean isPortIdValid(byte id) {
        // -1 is always rejected, and otherwise only the id stored by create passes: after
        // create(3), only 3 is accepted.
        if (id == BLUETOOTH_SPP_PORT_TYPE_INVALID || id != mPortId) {
            return false;
        }

        return true;
    }

    public int getSerialPortStatus(byte id) {
        return mDataGatewayProxy.getSerialPortStatus(id);
    }

    public void setSerialPortStatus(byte id, int status) {
        mDataGatewayProxy.setSerialPortStatus(id, status);
    }

    private void registerSppCallback() {
        Log.i(TAG, "Register SPP callback");

        mDataGatewayProxy.registerSppCallback(mAppId, mCallback);
    }

    private void unregisterSppCallback() {
        mDataGatewayProxy.unregisterSppCallback(mAppId);
    }

    /**
     * A gateway result of -1 means no port is free; it returns false without registering the
     * callback or changing mPortId. The callback is registered under mAppId before mPortId and
     * status 0 are set.
     */
    public boolean create(byte id) {
        mAppId = getFirstAvailableSerialPort();
        if (mAppId == -1) {
            return false;
        }

        registerSppCallback();

        mPortId = id;
        setSerialPortStatus(id, 0);

        return true;
    }

    public void disconnect(byte id) {
        if (!isPortIdValid(id)) {
            throw new RuntimeException("BluetoothSPP disconnect invalid port id");
        }

        mDataGatewayProxy.dataGatewayClose(BLUETOOTH_SPP_PORT_TYPE_SERVER, mAppId);
    }

    /**
     * On the first call, CLIENT mode only records the type and sets status 1, while any other mode
     * starts listening as "AndroidBTSerialPort" plus the id (for example "AndroidBTSerialPort3").
     * Later, switching away from SERVER shuts down listening and sets status 1; switching from any
     * other type closes and listens again. Repeating the same mode does nothing.
     */
    public void enable(byte id, byte mode) {

        if (!isPortIdValid(id)) {
            throw new RuntimeException("BluetoothSPP enable invalid port id");
        }

        if (mPortType == BLUETOOTH_SPP_PORT_TYPE_INVALID) {
            if (mode == BLUETOOTH_SPP_PORT_TYPE_CLIENT) {
                mPortType = mode;
                setSerialPortStatus(id, 1);
            } else {
                mDataGatewayProxy.dataGatewayListen(BLUETOOTH_SPP_PORT_TYPE_SERVER,
                        (byte) (BLUETOOTH_SPP_SEC_ATHN_MASK | BLUETOOTH_SPP_SEC_ENCR_MASK),
                        mSerialPortName + id, mAppId);
                // The mode byte is stored as given, so a value other than 1 or 2 still starts
                // listening and is kept as the port type.
                mPortType = mode;
            }
        } else {
            if (mPortType != mode) {
                if (mPortType == BLUETOOTH_SPP_PORT_TYPE_SERVER) {
                    mDataGatewayProxy.dataGatewayShutdown(BLUETOOTH_SPP_PORT_TYPE_SERVER,
                            mAppId);
                    setSerialPortStatus(id, 1);
                } else {
                    mDataGatewayProxy.dataGatewayClose(BLUETOOTH_SPP_PORT_TYPE_SERVER,
                            mAppId);

                    mDataGatewayProxy.dataGatewayListen(BLUETOOTH_SPP_PORT_TYPE_SERVER,
                            (byte) (BLUETOOTH_SPP_SEC_ATHN_MASK | BLUETOOTH_SPP_SEC_ENCR_MASK),
                            mSerialPortName + id, mAppId);
                }
                mPortType = mode;
            }
        }
    }

    public void disable(byte id) {
        if (!isPortIdValid(id)) {
            throw new RuntimeException("BluetoothSPP disable invalid port id");
        }

        if (mPortType == BLUETOOTH_SPP_PORT_TYPE_SERVER) {
            mDataGatewayProxy.dataGatewayShutdown(BLUETOOTH_SPP_PORT_TYPE_SERVER, mAppId);
        } else {
            mDataGatewayProxy.dataGatewayClose(BLUETOOTH_SPP_PORT_TYPE_SERVER, mAppId);
        }

        // Status 8 is set after either shutdown or close, whatever type the port had.
        setSerialPortStatus(id, 8);

    }

    public void connect(byte id, String address) {
        // Connecting needs enable to have set CLIENT mode first; a server or unset port throws
        // here.
        if (!isPortIdValid(id) || mPortType != BLUETOOTH_SPP_PORT_TYPE_CLIENT) {
            throw new RuntimeException("BluetoothSPP connect invalid port id");
        }

        mDataGatewayProxy.dataGatewayOpen(address, BLUETOOTH_SPP_PORT_TYPE_SERVER,
                BLUETOOTH_SPP_SEC_NONE_MASK, mSerialPortName + id, mAppId);
    }

    /**
     * disable runs first, so an invalid id throws before anything is reset. The callback is
     * unregistered while mAppId still holds the registered id, and only then are all three fields
     * returned to -1, which makes a second destroy throw.
     */
    public void destroy(byte id) {
        disable(id);

        unregisterSppCallback();

        setSerialPortStatus(id, 100);

        mPortId = -1;
        mAppId = -1;
        mPortType = BLUETOOTH_SPP_PORT_TYPE_INVALID;
    }

    /**
     * Unlike read_port, no port id check is made; it sends through whatever mAppId holds and
     * returns the gateway's result.
     */
    public int write(int length, byte[] data) {
        return mDataGatewayProxy.sppWrite(mAppId, length, data);
    }

    public synchronized byte[] read_port(byte id) {
        if (!isPortIdValid(id)) {
            return null;
        }

        return mDataGatewayProxy.sppRead(mAppId);
    }

    public void registerEventhandler(IBluetoothSPPEventHandler eventHandler) {
        mBluetoothSPPEventHandler = eventHandler;
    }

    private void waitForData() {
        mDataGatewayProxy.waitForDataOnPort(mAppId);
    }

    // Echoes every received chunk back to the peer while the port stays connected.
    private class ReadDataThread extends Thread {
        @Override
        public void run() {
            // The volatile state is re-read before each wait, so after onPortDisconnected sets 3
            // the loop ends once the current pass finishes.
            while (mPortState == 2) {
                waitForData();

                Log.i(TAG, "Data Arrived in SPP");

                // mPortId is read on each pass; if destroy has reset it to -1, read_port returns
                // null and the echo is skipped.
                dataReceived = read_port(mPortId);
                if (dataReceived != null) {
                    Log.i(TAG, "Received " + dataReceived.length + " bytes");
                    write(dataReceived.length, dataReceived);
                }
            }

            Log.i(TAG, "Read Thread For Port " + mPortId + " Exiting");
        }
    }
}
