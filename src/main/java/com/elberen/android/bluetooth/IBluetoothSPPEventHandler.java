package com.elberen.android.bluetooth;

/**
 * Application handler of a serial port's events, registered with
 * BluetoothSPP.registerEventhandler. The id is the port's application id.
 */
public interface IBluetoothSPPEventHandler {
    void onSppServerPortEnabled(byte id);

    void onPortConnected(byte id, String peer);

    void onPortDisconnected(byte id);

    void onPortConnectingToHost(byte id);

    void onPortConnectingToHostFailed(byte id);

    void onPortDataSent(byte id);

    void onPortDataArrived(byte id);
}
