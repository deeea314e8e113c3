/*
 * Stand-in for the phone's system process: it creates the project's own components, registers
 * them with the platform and sets them going, as the phone does at boot, then prints what it
 * started and each component's state.
 */
package host;

import android.content.Context;

import com.elberen.bt.service.framework.BluetoothServiceConfig;

import org.robolectric.RuntimeEnvironment;

public final class SystemProcess {
    public static void main(String[] args) {
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("system process: up in " + context.getPackageName());
        // Bluetooth printing: the phone's config leaves the printer service out, so it is not started
        System.out.println("bluetooth_bpp_service: " + (BluetoothServiceConfig.isServiceSupported(
                "bluetooth_bpp_service") ? "supported" : "not supported on this phone, not started"));
        // the Bluetooth stack's data gateway (serial ports), found through ServiceManager
        host.bluetooth.DataGatewayStandIn dataGateway = host.bluetooth.DataGatewayStandIn.install();
        System.out.println("bluetooth_dg_service: registered, first free serial port "
                + dataGateway.getFirstAvailableSerialPort());
        // the remote positioning server: its stand-in on this machine, tables from a data file
        try {
            host.positioning.PositioningServer positioningServer = new host.positioning.PositioningServer()
                    .load(new java.io.File("stubs/test/data/positioning-server.txt")).start();
            com.fenbetia.RESTClient.setServerUrl(positioningServer.url());
            System.out.println("positioning server: " + positioningServer.url() + ", " + positioningServer.summary());
        } catch (java.io.IOException e) {
            System.out.println("positioning server: not started: " + e);
        }
    }
}
