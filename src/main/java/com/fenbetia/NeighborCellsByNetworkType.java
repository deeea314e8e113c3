package com.fenbetia;

import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A collection of routines for grabbing and parsing neighbor cell info by network type
 */
final class NeighborCellsByNetworkType {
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
        // The serving network's type, read below, decides how every neighbor in this list is
        // decoded.
        List<NeighboringCellInfo> cellList = telephonyManager.getNeighboringCellInfo();

        if (cellList == null || cellList.isEmpty()) {
            log.debug("no neighbor cells");
            return Collections.emptyList();
        }

        log.debug("found neighbor cells");
 
        final int networkType = telephonyManager.getNetworkType();
        // With an unknown type no entry can be decoded, so the result is empty even though
        // neighbors exist.
        if (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            log.warn("network type unknown");
            return Collections.emptyList();
        }

        // Only GPRS and EDGE take the packed lac/cid path. Every other known type goes down the
        // non-GPRS branch.
        boolean isGprs =
            networkType == TelephonyManager.NETWORK_TYPE_GPRS
            || networkType == TelephonyManager.NETWORK_TYPE_EDGE;

        // One age is shared by all measurements from this call.
        final Ticks age = Ticks.getInstance();

        CellMeasurement neighborCell;
        final ArrayList<CellMeasurement> neighbors = new ArrayList<CellMeasurement>(cellList.size());

        for (NeighboringCellInfo i: cellList) {
            // Entries with an unknown cid or an rssi of 99 are skipped before any parsing.
            if (i.getCid() == NeighboringCellInfo.UNKNOWN_CID || i.getRssi() == NeighboringCellInfo.UNKNOWN_RSSI) {
                if (log.isDebugEnabled())
                    log.debug("ignore neighbor " + i);
                continue;
            }

            try {
                if (isGprs) {
                    log.debug("parsing GPRS cell");

                    final String cellStr = Integer.toHexString(i.getCid());
                    int lac, cid;

                    // the lac is packed above the low 16 bits of the cid
                    if (cellStr.length() < 4 || cellStr.length() > 8) {
                        log.warn("couldn't parse cid/lac: " + cellStr);
                        continue;
                    } else {
                        // Example: cid 0x1A2B3C gives the hex string 1a2b3c, so lac = 0x1A = 26
                        // and cid = 0x2B3C = 11068.
                        final String lacStr = cellStr.substring(0, cellStr.length() - 4);
                        // Exactly four digits carry no lac digits: the lac is 0.
                        lac = lacStr.length() == 0 ? 0 : Integer.valueOf(lacStr, 16);
                        final String cidStr = cellStr.substring(cellStr.length() - 4);
                        cid = Integer.valueOf(cidStr, 16);
                    }

                    int neighborRssi;
                    if (CellMeasurement.isAsuOutOfBounds(i.getRssi())) {
                        // An out-of-range ASU is clamped to the minimum, -113 dBm.
                        neighborRssi = CellMeasurement.MIN_DBM;

                        if (log.isWarnEnabled())
                            log.warn("neighbor cell asu out of bounds: " + i.getRssi());
                    } else
                        neighborRssi = CellMeasurement.asuToDbm(i.getRssi());

                    // The neighbor inherits mcc and mnc from the serving cell, and its timing
                    // advance is 0.
                    neighborCell = new CellMeasurement(new CellId(cell.getMcc(),
                                                                           cell.getMnc(),
                                                                           cid, lac),
                                                            0, neighborRssi, age);

                    if (log.isDebugEnabled())
                        log.debug("parsed GPRS cell: " + neighborCell);
                } else {
                    log.debug("parsing non-GPRS cell");

                    int neighborRssi = i.getRssi();

                    // A non-negative value is shifted by -115, e.g. 20 becomes -95. A negative
                    // value is kept as it is.
                    if (neighborRssi >= 0)
                        neighborRssi -= 115;

                    neighborCell = new CellMeasurement(new CellId(cell.getMcc(),
                                                                           cell.getMnc(),
                                                                           i.getCid()),
                                                            0, neighborRssi, age);

                    if (log.isDebugEnabled())
                        log.debug("parsed non-GPRS cell: " + neighborCell);
                }

                neighbors.add(neighborCell);
            } catch (NumberFormatException nfe) {
                // A malformed entry is logged and dropped, and the remaining entries are still
                // parsed.
                log.error("couldn't parse neighbor cell", nfe);
            }
        }

        return neighbors;
    }
}
