/*
 * Tracks whether the device runs on external power or on battery by listening for Android's
 * battery-changed broadcast. open registers a receiver that maps the plugged extra to a Source and
 * calls event() under this object's lock, and getSource reads the same field under that lock.
 * close unregisters the receiver and resets the source to UNKNOWN. A second open or close in a row
 * only logs.
 */
package com.fenbetia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * A PowerStatus implementation that looks at the Android battery status
 */
public final class BatteryPowerStatus extends PowerStatus {
    private final SkyhookLogger log = SkyhookLogger.getLogger(BatteryPowerStatus.class);

    private Context context;
    private BroadcastReceiver receiver;
    /**
     * Starts as UNKNOWN and returns to it on open and close; only broadcasts received while open
     * set EXTERNAL or BATTERY.
     */
    private Source source;

    /**
     * Creates a BatteryPowerStatus. Use PowerStatus.getPowerStatus() in external code.
     *
     * @param activity the activity to bind to
     */
    public BatteryPowerStatus(Environment activity) {
        // activity must be an AndroidEnvironment, otherwise this cast throws ClassCastException.
        context = ((AndroidEnvironment)activity).getContext();
        source = Source.UNKNOWN;
    }

    public PowerStatus clone(Environment activity) {
        return new BatteryPowerStatus(activity);
    }

    public synchronized Source getSource() {
        return source;
    }

    public void open() {
        if (receiver != null) {
            log.debug("already open");
        } else {
            receiver = new BroadcastReceiver() {
                    public void onReceive(Context context, Intent intent) {
                        try {
                            // A missing plugged extra yields -1, which falls to the default case
                            // and gives UNKNOWN, as does any value other than AC, USB or 0.
                            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

                            synchronized (BatteryPowerStatus.this) {
                                switch (plugged) {
                                case BatteryManager.BATTERY_PLUGGED_AC:
                                case BatteryManager.BATTERY_PLUGGED_USB:
                                    source = Source.EXTERNAL;
                                    break;
                                // Zero means not plugged in, so the device is running on battery.
                                case 0:
                                    source = Source.BATTERY;
                                    break;
                                default:
                                    source = Source.UNKNOWN;
                                }

                                if (log.isDebugEnabled())
                                    log.debug("power source is now " + source.name());

                                event();
                            }
                        } catch (Throwable t) {
                            log.debug("exception in onReceive()", t);
                        }
                    }
                };

            // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering normally delivers the
            // current state to onReceive shortly afterwards, replacing this UNKNOWN.
            source = Source.UNKNOWN;

            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            context.registerReceiver(receiver, filter);
        }
    }

    public void close() {
        if (receiver == null) {
            log.debug("already closed");
        } else {
            try {
                context.unregisterReceiver(receiver);
            } catch (Throwable e) {
                log.debug("error unregistering receiver", e);
            } finally {
                // Cleared in finally so that a failed unregister still leaves the object closed
                // and able to be opened again.
                receiver = null;
                source = Source.UNKNOWN;
            }
        }
    }
}
