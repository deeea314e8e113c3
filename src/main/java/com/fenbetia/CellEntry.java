package com.fenbetia;

import java.util.Comparator;

/**
 * Interface implemented by anything that is cell-related.
 */

public interface CellEntry {
    /**
     * The cell being described
     */
    public CellId getCell();

    /**
     * The comparator to be used for comparing cells
     */
    public static final Comparator<CellEntry> CELL_COMPARATOR = new Comparator<CellEntry>() {
            // The order follows CellId.compareTo. A null getCell() on the first argument
            // throws NullPointerException.
            public int compare(CellEntry a, CellEntry b) {
                return a.getCell().compareTo(b.getCell());
            }
        };
}
