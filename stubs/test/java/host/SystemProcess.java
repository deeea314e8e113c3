/*
 * Stand-in for the phone's system process: it creates the project's own components, registers
 * them with the platform and sets them going, as the phone does at boot, then prints what it
 * started and each component's state.
 */
package host;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

public final class SystemProcess {
    public static void main(String[] args) {
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("system process: up in " + context.getPackageName());
        // the Bluetooth stack's data gateway (serial ports), found through ServiceManager
        host.bluetooth.DataGatewayStandIn dataGateway = host.bluetooth.DataGatewayStandIn.install();
        System.out.println("bluetooth_dg_service: registered, first free serial port "
                + dataGateway.getFirstAvailableSerialPort());
    }
}
