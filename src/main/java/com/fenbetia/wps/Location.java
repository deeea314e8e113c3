package com.fenbetia.wps;

import java.io.Serializable;
import java.util.Comparator;

/**
 * A geographical location.
 * 
 * <p>This is a base class for all location objects.
 *
 * @see WPSLocation
 */
public class Location
	implements Serializable
{
	/**
	 * Fixed so that serialized locations stay compatible across compatible class changes.
	 * IPLocation pins its own value.
	 */
	private static final long serialVersionUID = 326945576249960552L;

	private double altitude;
	/**
	 * This flag is needed because an unset altitude reads as 0.0, which is also a valid height.
	 */
	private boolean altitudeSet;
	private double latitude;
	private double longitude;
	private long time;

	static final Comparator<Location> latitudeComparator = new Comparator<Location>()
	{
		public int compare(final Location a, final Location b)
		{
			// Uses < and >, so a NaN coordinate compares equal to every value. The other
			// comparators work the same way.
			return a.latitude < b.latitude ? -1 : a.latitude > b.latitude ? 1 : 0;
		}
	};

	static final Comparator<Location> longitudeComparator = new Comparator<Location>()
	{
		public int compare(final Location a, final Location b)
		{
			return a.longitude < b.longitude ? -1 : a.longitude > b.longitude ? 1 : 0;
		}
	};

	static final Comparator<Location> timeComparator = new Comparator<Location>()
	{
		public int compare(final Location a, final Location b)
		{
			return a.time < b.time ? -1 : a.time > b.time ? 1 : 0;
		}
	};

	/**
	 * This constructor should never be called.
	 */
	@Deprecated
	protected Location()
	{
	}

	/**
	 * Constructs a location at the specified latitude and longitude. Marks the time of the
	 * location as not valid (-1).
	 *
	 * @param latitude latitude in WGS84 degrees
	 * @param longitude longitude in WGS84 degrees
	 */
	protected Location(final double latitude,
					final double longitude)
	{
		this.latitude = latitude;
		this.longitude = longitude;
		// -1 is the marker for "no valid time", and getTime throws for it.
		this.time = -1L;
	}

	protected Location(final double latitude,
					final double longitude,
					final long time)
	{
		this.latitude = latitude;
		this.longitude = longitude;
		this.time = time;
	}

	/**
	 * Returns the altitude in meters. Note that you should first use
	 * {@link #hasAltitude()} to check whether altitude has been set.
	 * 
	 * @return the altitude above WGS84 in meters
	 */
	public double getAltitude()
	{
		return altitude;
	}

	/**
	 * Returns the latitude in degrees. Legal values range between -90 and 90.
	 * 
	 * @return the WGS84 latitude
	 */
	public double getLatitude()
	{
		return latitude;
	}

	/**
	 * Returns the longitude in degrees. Legal values range between -180 and 180.
	 * 
	 * @return the WGS84 longitude
	 */
	public double getLongitude()
	{
		return longitude;
	}

	/**
	 * Returns the position's time as represented by {@link System#currentTimeMillis()}.
	 *
	 * @return the position's time
	 * @throws UnsupportedOperationException if the timestamp is not valid
	 */
	public long getTime()
	{
		// Any other value, including the 0 left by the deprecated constructor, is returned as a
		// valid time.
		if(time == -1L) throw new UnsupportedOperationException("this object doesn't have a valid time");
		return time;
	}

	/**
	 * Returns whether the altitude is set. The altitude
	 * can be set with {@link #setAltitude}.
	 *
	 * @return {@code true} if the altitude has been explicitly set, false if not.
	 */
	public boolean hasAltitude()
	{
		return altitudeSet;
	}

	/**
	 * Sets the altitude of this location.
	 * 
	 * @param altitude the altitude in meters above WGS84
	 */
	public void setAltitude(final double altitude)
	{
		this.altitude = altitude;
		altitudeSet = true;
	}

	/**
	 * Sets the latitude of this location.
	 * 
	 * @param latitude the latitude in WGS84 degrees
	 */
	public void setLatitude(final double latitude)
	{
		this.latitude = latitude;
	}

	/**
	 * Sets the longitude of this location.
	 * 
	 * @param longitude the longitude in WGS84 degrees
	 */
	public void setLongitude(final double longitude)
	{
		this.longitude = longitude;
	}

	/**
	 * Sets the time of this location.
	 *
	 * @param time the time as represented by {@link System#currentTimeMillis()}
	 */
	public void setTime(final long time)
	{
		// Passing -1 marks the time as invalid again.
		this.time = time;
	}

	/**
	 * The string representation of this location is "latitude, longitude altitudem alt timems",
	 * with coordinates rounded at the seventh decimal place and the altitude only present
	 * if it has been set.
	 */
	@Override
	public String toString()
	{
		// Coordinates are rounded to 7 decimals, so 42.123456789 becomes 42.1234568. The raw time
		// is printed even when it is -1, because getTime is not called here.
		return
			Math.round(getLatitude() * 1E7) / 1E7 +
			", " +
			Math.round(getLongitude() * 1E7) / 1E7 +
			" " +
			(hasAltitude() ? altitude + "m alt " : "") +
			time + "ms";
	}
}
