package com.fenbetia;

import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A collection of routines for grabbing and parsing neighbor cell info by cell.
 */
final class NeighborCellsPerCell {
    /**
     * Parses cell information available about this network and constructs a list
     * of cell measurements
     *
     * @param telephonyManager a TelephonyManager to search for the information
     * @param log where to log warnings, etc.
     * @param cell the cell the phone is currently camped on
     * @return a list extracted from the TelephonyManager and the cell
     */
    static List<CellMeasurement> parse(final TelephonyManager telephonyManager,
                                       final SkyhookLogger log,
                                       final CellId cell) {
        List<NeighboringCellInfo> cellList = telephonyManager.getNeighboringCellInfo();

        if (cellList == null || cellList.isEmpty()) {
            log.debug("no neighbor cells");
            return Collections.emptyList();
        }

        final Ticks age = Ticks.getInstance();

        // Read once so the loop does not query the logger for every entry.
        final boolean isDebugEnabled = log.isDebugEnabled();
        if (isDebugEnabled)
            log.debug("found " + cellList.size() + " neighbor cells");

        CellMeasurement neighborCell;
        final ArrayList<CellMeasurement> neighbors = new ArrayList<CellMeasurement>(cellList.size());

        for (NeighboringCellInfo i: cellList) {
            // Each neighbor is decoded by its own network type, not by the serving network's type.
            final int type = i.getNetworkType();

            // Entries with neither cid nor psc, an rssi of 99 or an unknown type are skipped.
            if ((i.getCid() == NeighboringCellInfo.UNKNOWN_CID && i.getPsc() == NeighboringCellInfo.UNKNOWN_CID) ||
                i.getRssi() == NeighboringCellInfo.UNKNOWN_RSSI || type == TelephonyManager.NETWORK_TYPE_UNKNOWN) {

                if (isDebugEnabled)
                    log.debug("ignoring neighbor " + i);
                continue;
            }

            if (type == TelephonyManager.NETWORK_TYPE_GPRS ||
                type == TelephonyManager.NETWORK_TYPE_EDGE) {

                if (isDebugEnabled)
                    log.debug("parsing GPRS neighbor " + i);

                // The API supplies lac and cid separately, so no unpacking is needed here.
                int lac = i.getLac();
                int cid = i.getCid();

                int neighborRssi;
                if (CellMeasurement.isAsuOutOfBounds(i.getRssi())) {
                    neighborRssi = CellMeasurement.MIN_DBM;

                    if (log.isWarnEnabled())
                        log.warn("neighbor cell asu out of bounds: " + i.getRssi());
                } else
                    neighborRssi = CellMeasurement.asuToDbm(i.getRssi());

                neighborCell = new CellMeasurement(new CellId(cell.getMcc(),
                                                                       cell.getMnc(),
                                                                       cid, lac),
                                                        0, neighborRssi, age);

                if (isDebugEnabled)
                    log.debug("parsed GPRS cell: " + neighborCell);

                neighbors.add(neighborCell);

            } else if (type == TelephonyManager.NETWORK_TYPE_UMTS ||
                       type == TelephonyManager.NETWORK_TYPE_HSUPA ||
                       type == TelephonyManager.NETWORK_TYPE_HSDPA ||
                       type == TelephonyManager.NETWORK_TYPE_HSPA) {

                if (isDebugEnabled)
                    log.debug("parsing UMTS neighbor " + i);

                // UMTS neighbors are identified by psc, and their CellId is built from mcc,
                // mnc and psc only.
                int psc = i.getPsc();
                int neighborRssi = i.getRssi();

                // A non-negative value is shifted by -115, e.g. 20 becomes -95. A negative value
                // is kept as it is.
                if (neighborRssi >= 0)
                    neighborRssi -= 115;

                neighborCell = new CellMeasurement(new CellId(cell.getMcc(),
                                                                       cell.getMnc(),
                                                                       psc),
                                                   0, neighborRssi, age);

                if (isDebugEnabled)
                    log.debug("parsed UMTS cell: " + neighborCell);

                neighbors.add(neighborCell);
            } else {
                // Any other type is logged and left out of the result.
                log.warn("unknown network type: " + type);
            }
        }

        return neighbors;
    }
}
