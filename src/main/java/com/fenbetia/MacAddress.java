package com.fenbetia;

import java.io.Serializable;

/**
 * A 48-bit MAC address, such as an access point's BSSID.
 */
public final class MacAddress implements Comparable<MacAddress>, Serializable
{
    private static final long serialVersionUID = 1L;

    private final long value;

    /**
     * Parses six hex octets, with ':' or '-' separators or none (e.g. "00:1A:2b:3c:4d:5e").
     *
     * @throws IllegalArgumentException if the string is not a MAC address
     */
    public MacAddress(final String mac)
    {
        if (mac == null)
            throw new IllegalArgumentException("null MAC address");

        final String digits = mac.replace(":", "").replace("-", "");
        final int seps = mac.length() - digits.length();

        if (digits.length() != 12 || (seps != 0 && seps != 5))
            throw new IllegalArgumentException("bad MAC address: " + mac);

        long v = 0;

        for (int i = 0; i < 12; i++)
        {
            final int d = Character.digit(digits.charAt(i), 16);

            if (d < 0)
                throw new IllegalArgumentException("bad MAC address: " + mac);

            v = (v << 4) | d;
        }

        value = v;
    }

    /**
     * The address as a number, the first octet in bits 40-47.
     */
    public long toLong()
    {
        return value;
    }

    public int compareTo(final MacAddress other)
    {
        return value < other.value ? -1 : (value > other.value ? 1 : 0);
    }

    public boolean equals(final Object o)
    {
        return o instanceof MacAddress && ((MacAddress) o).value == value;
    }

    public int hashCode()
    {
        return (int) (value ^ (value >>> 32));
    }

    /**
     * 12 upper-case hex digits, no separators.
     */
    public String toString()
    {
        final String hex = Long.toHexString(value).toUpperCase();
        return "000000000000".substring(hex.length()) + hex;
    }
}
