package com.fenbetia.wps;

import com.fenbetia.MacAddress;
import com.fenbetia.HasMac;

/**
 * Location of one AP with its CFn and CFc confidence values.
 */
public final class ApLocation extends Location implements Comparable<ApLocation>, HasMac {
    private final MacAddress mac;
    private final int cfn;
    private final double cfc;

    /**
     * @param mac MAC address for the location of this AP
     * @param latitude latitude of the location of the AP (in degrees)
     * @param longitude longitude of the location of the AP (in degrees)
     * @param cfn the CFn value of the AP
     * @param cfc the CFc value of the AP
     */
    public ApLocation(final MacAddress mac, final double latitude, final double longitude,
        final int cfn, final double cfc) {
        super(latitude, longitude);

        this.mac = mac;
        this.cfn = cfn;
        this.cfc = cfc;
    }

    @Override
    public int compareTo(final ApLocation other) {
        // A null argument sorts after every location.
        if (other == null) {
            return -1;
        }

        // Ordered by MAC, then CFn, then CFc, using the same fields as equals.
        int cmp = mac.compareTo(other.mac);

        if (cmp != 0) {
            return cmp;
        }

        cmp = cfn - other.cfn;

        if (cmp != 0) {
            return cmp;
        }

        return cfc < other.cfc ? -1 : (cfc > other.cfc ? 1 : 0);
    }

    @Override
    public boolean equals(final Object obj) {
        // A null argument fails the null check and another type fails the cast; both give false.
        try {
            final ApLocation other = (ApLocation) obj;

            return other != null
                && mac.equals(other.mac)
                && cfn == other.cfn
                && cfc == other.cfc;
        } catch (ClassCastException e) {
            return false;
        }
    }

    /**
     * @return the CFc value of the AP
     */
    public double getCFc() {
        return cfc;
    }

    /**
     * @return the CFn value of the AP
     */
    public int getCFn() {
        return cfn;
    }

    /**
     * @return MAC address for the location of this AP
     */
    @Override
    public MacAddress getMAC() {
        return mac;
    }

    @Override
    public int hashCode() {
        // Only the low 32 bits of the MAC value are used; equal objects share a MAC, so they hash
        // alike.
        return (int) mac.toLong();
    }

    @Override
    public String toString() {
        return "(" + mac + "," + super.toString() + "," + cfn + "," + cfc + ")";
    }
}
