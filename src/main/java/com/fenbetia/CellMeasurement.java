package com.fenbetia;

/**
 * Cell measurement data
 */
public final class CellMeasurement implements Comparable<CellMeasurement>, CellEntry, AgedItem {
    private final CellId cell;
    private final int timingAdvance;
    private final int rssi;
    private final Ticks age;

    /**
     * Constructor
     *
     * @param cell the cell
     * @param timingAdvance the timing advance
     * @param rssi the rssi in dBm, for instance -75
     * @param age the age of the measurement
     */
    public CellMeasurement(CellId cell, int timingAdvance, int rssi, Ticks age) {
        this.cell = cell;
        this.timingAdvance = timingAdvance;
        this.rssi = rssi;
        this.age = age;
    }

    /**
     * Gets the cell
     *
     * @return the cell
     */
    public CellId getCell() {
        return cell;
    }

    public Ticks getAge() {
        return age;
    }

    /** 
     * Gets the timing advance
     *
     * @return the timing advance
     */
    public int getTimingAdvance() {
        return timingAdvance;
    }

    /**
     * Gets the rssi
     *
     * @return the rssi in dBm
     */
    public int getRssi() {
        return rssi;
    }

    /** The minimum possible Rssi */
    public static final int MIN_DBM = -113;

    /**
     * Returns true if an ASU is out of bounds
     *
     * @param asu the ASU
     * @return true if the ASU is out of bounds, false otherwise
     */
    static boolean isAsuOutOfBounds(int asu) {
        // Valid ASU values are 0 to 31, plus 99. 99 counts as in bounds here, and both neighbor
        // parsers skip it before converting.
        return asu < 0 || (asu > 31 && asu != 99);
    }

    /**
     * Converts an ASU to a dBm
     *
     * @param asu the ASU
     * @return the dBm
     */
    static int asuToDbm(int asu) {
        assert (!isAsuOutOfBounds(asu)) : "asu out of bounds: " + asu;

        // Examples: ASU 0 gives -113 (MIN_DBM), 20 gives -73 and 31 gives -51. When assertions are
        // off, an out-of-range ASU returns MIN_DBM.
        return isAsuOutOfBounds(asu) ? MIN_DBM : asu * 2 - 113;
    }

    public int hashCode() {
        // Uses only cell and rssi. Objects that are equal share both, so this stays consistent
        // with equals.
        return cell.hashCode() ^ rssi;
    }

    /**
     * Orders by cell, then age, then rssi, then timing advance. Any measurement sorts after null.
     */
    public int compareTo(CellMeasurement m) {
        int result;

        if (m == null)
            result = 1;
        else if ((result = cell.compareTo(m.cell)) == 0) {
            if ((result = age.compareTo(m.age)) == 0)
                if ((result = rssi - m.rssi) == 0)
                    result = timingAdvance - m.timingAdvance;
        }

        return result;
    }

    public boolean equals(Object m) {
        boolean result = false;

        if (m != null)
            try {
                // Any object that is not a CellMeasurement ends in ClassCastException and yields
                // false.
                result = (cell.equals(((CellMeasurement)m).cell) &&
                          timingAdvance == ((CellMeasurement)m).timingAdvance &&
                          rssi == ((CellMeasurement)m).rssi && 
                          age.equals(((CellMeasurement)m).age));
            } catch (ClassCastException e) {
            }

        return result;
    }

    /**
     * Age and timing advance are left out of the text.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(cell.toString());
        sb.append(",");
        sb.append(rssi);
        sb.append(",");
        sb.append("]");

        return sb.toString();
    }
}
