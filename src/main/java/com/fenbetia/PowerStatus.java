package com.fenbetia;

/**
 * A device's power status
 */
public abstract class PowerStatus extends EventSourceBase {
    /**
     * Possible power sources
     */
    public static enum Source {
        /** external power, regardless of battery state */
        EXTERNAL,
        /** battery power */
        BATTERY,
        /** unknown power source */
        UNKNOWN
    };

    private static PowerStatus prototype = null;

    /**
     * Returns a PowerStatus. You must call close() on the PowerStatus when you no longer need it.
     *
     * @param activity the activity to bind to
     * @return a PowerStatus
     */
    public static PowerStatus getPowerStatus(Environment activity) {
        // With no prototype, each call builds a new BatteryPowerStatus. Otherwise the prototype's
        // clone(activity) supplies the instance. Either way the caller gets its own object and
        // must close() it after open().
        return (prototype == null)
            ? new BatteryPowerStatus(activity)
            : prototype.clone(activity);
    }

    /**
     * Gets the power source. Only valid after open() has been called.
     *
     * @return the power source
     */
    public abstract Source getSource();

    /**
     * Opens the PowerStatus. You must call close() when you no longer need the PowerStatus.
     */
    public abstract void open();

    /**
     * Preferred method to close the PowerStatus.
     */
    public abstract void close();

    /**
     * Clones a PowerStatus
     *
     * @return a clone
     */
    public abstract PowerStatus clone(Environment activity);
}
