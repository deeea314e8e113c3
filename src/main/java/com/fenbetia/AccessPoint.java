package com.fenbetia;

/**
 * One sighting of an access point: its MAC, the signal strength in dBm, the wall-clock time of
 * the scan and its age.
 */
public final class AccessPoint implements Comparable<AccessPoint>, HasMac, AgedItem
{
    private final MacAddress mac;
    private final int rssi;
    private final long timestamp;
    private final Ticks age;

    /**
     * @param mac the MAC address
     * @param rssi the signal strength in dBm, 0 when unknown
     * @param timestamp the time of the scan in ms since the epoch
     * @param age the age of the sighting, may be null
     */
    public AccessPoint(final MacAddress mac, final int rssi, final long timestamp, final Ticks age)
    {
        this.mac = mac;
        this.rssi = rssi;
        this.timestamp = timestamp;
        this.age = age;
    }

    public MacAddress getMAC()
    {
        return mac;
    }

    public int getSignalStrength()
    {
        return rssi;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public Ticks getAge()
    {
        return age;
    }

    /**
     * Orders by MAC, then age (newest first, a missing age last), then signal strength.
     */
    public int compareTo(final AccessPoint ap)
    {
        int result = mac.compareTo(ap.mac);

        if (result == 0)
        {
            if (age != null && ap.age != null)
                result = age.compareTo(ap.age);
            else if (age != ap.age)
                result = (age == null) ? 1 : -1;
        }

        if (result == 0)
            result = rssi - ap.rssi;

        return result;
    }

    public boolean equals(final Object o)
    {
        if (!(o instanceof AccessPoint))
            return false;

        final AccessPoint ap = (AccessPoint) o;

        return mac.equals(ap.mac) && rssi == ap.rssi && timestamp == ap.timestamp
            && (age == null ? ap.age == null : age.equals(ap.age));
    }

    public int hashCode()
    {
        return mac.hashCode() ^ rssi;
    }

    public String toString()
    {
        return "[" + mac + "," + rssi + "]";
    }
}
