package com.fenbetia;

import java.util.ArrayList;

/**
 * Interface to obtain cell tower information
 */
public abstract class CellAdapter extends EventSourceBase {
    /**
     * null until setPrototype is called, and getGSMAdapter then builds a GsmAdapterImpl.
     */
    private static CellAdapter prototype = null;

    /**
     * Returns a CellAdapter to obtain cell information. You must call close() on the CellAdapter
     * when you no longer need it.
     *
     * @return a CellAdapter
     */
    public static CellAdapter getGSMAdapter(final Environment environment) throws AdapterException {
        return (prototype == null) ? new GsmAdapterImpl(environment) : prototype.newInstance(environment);
    }

    /**
     * Registers a prototype that will be used to create CellAdapters; null restores the default.
     *
     * @param proto a CellAdapter prototype
     */
    public static void setPrototype(CellAdapter proto) {
        prototype = proto;
    }

    /**
     * Opens the CellAdapter. You must call close() when you no longer need it.
     */
    public abstract void open() throws AdapterException;

    /**
     * Closes the CellAdapter.
     */
    public abstract void close();

    /**
     * Starts a scan.
     *
     * @return true if the scan was started successfully, false otherwise
     */
    public abstract boolean startScan();

    /**
     * Returns a short description of this CellAdapter
     */
    public abstract String description();

    /**
     * Adds the latest scanned cells to the given list.
     *
     * @param cellTowers where to store the cells
     */
    public abstract void getScannedCellTowers(ArrayList<CellMeasurement> cellTowers);

    /**
     * Creates a new adapter of the same kind, not yet open.
     */
    protected abstract CellAdapter newInstance(Environment environment) throws AdapterException;

    /**
     * CellAdapter that finds no cells and cannot be opened.
     */
    public final static CellAdapter NULL_GSM_ADAPTER = new CellAdapter() {
            public void open() throws AdapterException {
                throw new AdapterException("can't open NULL_GSM_ADAPTER");
            }

            public void close() {
            }

            public boolean startScan() {
                return false;
            }

            public String description() {
                return "NULL_GSM_ADAPTER";
            }

            public void getScannedCellTowers(ArrayList<CellMeasurement> cellTowers) {
            }

            protected CellAdapter newInstance(Environment environment) {
                return this;
            }
        };
}
