package com.fenbetia.wps;

/**
 * An IP-based location-result.
 * 
 * <p>This class represents an estimate of an IP user's physical location.
 * An IPLocation will always contain at minimum a latitude/longitude estimate.
 * Some IPLocation objects will contain additional
 * {@link com.fenbetia.wps.StreetAddress} information.
 */
public final class IPLocation
	extends Location
{
	/**
	 * Fixed so that serialized instances stay readable across compatible changes to the class.
	 */
	private final static long serialVersionUID = -2752328055732645637L;

	protected final String ip;
	protected final StreetAddress streetAddress;

	/**
	 * Constructs an IPLocation from the specified ip, coordinates and street address.
	 * 
	 * @param latitude latitude in WGS84 degrees
	 * @param longitude longitude in WGS84 degrees
	 * @param time the time of the location
	 * @param ip The IP address
	 * @param streetAddress a street address.
	 */
	IPLocation(final double latitude, final double longitude, final long time,
					final String ip, final StreetAddress streetAddress)
	{
		// Construction is package-private. The time follows the Location rules, and streetAddress
		// may be null.
		super(latitude, longitude, time);
		this.ip = ip;
		this.streetAddress = streetAddress;
	}

	/**
	 * Returns the IP address
	 * 
	 * @return a String containing the IP address.
	 */
	public String getIP()
	{
		return ip;
	}

	/**
	 * Returns the optional street address. This
	 * may be null.
	 * 
	 * @return a StreetAddress
	 */
	public StreetAddress getStreetAddress()
	{
		return streetAddress;
	}

	/**
	 * Returns a String listing the following -- IP, latitude, longitude, and
	 * the StreetAddress if one has been set.
	 */
	@Override
	public String toString()
	{
		// Produces "<ip> :<lat>, <lon>", with the street address on a second line only when one is
		// present. The coordinates are not rounded here, unlike in Location.toString.
		return getIP()
				   + " :"
				   + getLatitude() + ", " + getLongitude()
				   + (streetAddress != null ? "\n" + streetAddress : "");
	}

}
