package com.elberen.bt.service.framework;

/**
 * Receives the proxy BluetoothProxyManager builds once the service is bound.
 */
public interface IBluetoothProxyCallback {
    void onProxyAvailable(Object proxyObject);
}
