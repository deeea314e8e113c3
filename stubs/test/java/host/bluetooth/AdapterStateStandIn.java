/*
 * Stand-in for the platform's Bluetooth adapter service, state part: turning the adapter on or off
 * announces the change with BluetoothAdapter.ACTION_STATE_CHANGED (new and previous state), as the
 * phone does and Robolectric's adapter does not.
 */
package host.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class AdapterStateStandIn extends ShadowBluetoothAdapter {
    @Implementation
    @Override
    protected boolean enable() {
        int previous = getState();
        super.enable();
        announce(previous);
        return true;
    }

    @Implementation
    @Override
    protected boolean disable() {
        int previous = getState();
        super.disable();
        announce(previous);
        return true;
    }

    private void announce(int previous) {
        if (getState() != previous) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, getState()));
        }
    }
}
