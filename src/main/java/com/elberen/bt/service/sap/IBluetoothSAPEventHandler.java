package com.elberen.bt.service.sap;

/**
 * Application handler of the SIM access server's events, registered with
 * BluetoothSAP.registerEventHandler.
 */
public interface IBluetoothSAPEventHandler {
    void onConnected(String deviceAddr);

    void onDisconnected();
}
