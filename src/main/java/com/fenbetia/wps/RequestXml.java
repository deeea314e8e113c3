/*
 * Builds the XML request bodies posted to the WPS server: IP location, location, registration,
 * tiling and user location requests. Each public builder writes an XML declaration and a root
 * element, then the authentication element from authenticationXml, then measurement elements.
 * Those elements come from per-item helpers (access point, cell tower, GPS location), which
 * per-list helpers join together. StringBuilder capacities are estimated from fixed per-item sizes
 * plus headroom, so a low estimate costs only a reallocation and never changes the output. Access
 * point ages are taken against System.currentTimeMillis, while cell and GPS ages go through
 * Ticks.getInstance().getDelta.
 */
package com.fenbetia.wps;

import android.text.TextUtils;

import com.fenbetia.AccessPoint;
import com.fenbetia.CellMeasurement;
import com.fenbetia.Ticks;

import java.util.List;

/**
 * Returns the xml document for the WPS API request.
 *
 */
abstract public class RequestXml
{
    /**
     * Estimate the length (in characters) of the XML
     * string for the access point location request.
     */
    private static int sizeForAccessPoints(int n)
    {
        // Allows a flat 128 characters per access point, so 10 access points reserve 1280
        // characters.
        return 128 * n;
    }

    private static int estimateSize(ScanData s)
    {
        // Adds the three per-kind estimates, so 5 access points, 2 cells and 1 GPS fix give 640 +
        // 256 + 256 = 1152 characters.
        return accessPointsSize(s.getAPs()) + cellsSize(s.getCells()) + gpsLocationsSize(s.getGpsLocations());
    }

    /**
     * Returns xml string to represent an access point.
     */
    private static String accessPointXml(AccessPoint ap)
    {
        // This variant writes no age element and is used only by getUserLocationRQ.
        StringBuilder sb = new StringBuilder(128);
        sb.append("<access-point>");
        sb.append("<mac>").append( ap.getMAC().toString() ).append("</mac>");
        sb.append("<signal-strength>").append( ap.getSignalStrength() ).append("</signal-strength>");
        sb.append("</access-point>");
        return sb.toString();
    }

    /**
     * Returns xml string to represent an access point,
     * also contains age.
     */
    private static String accessPointXml(AccessPoint ap, long currentTimeMillis)
    {
        StringBuilder sb = new StringBuilder(128);
        sb.append("<access-point>");
        sb.append("<mac>").append( ap.getMAC().toString() ).append("</mac>");
        sb.append("<signal-strength>").append( ap.getSignalStrength() ).
            append("</signal-strength>");
        // The age is the caller's current time minus the access point's timestamp. One
        // currentTimeMillis value is passed for a whole request, so every access point is measured
        // against the same instant, e.g. 1000500 − 1000000 gives 500.
        sb.append("<age>").append( currentTimeMillis - ap.getTimestamp() ).
            append("</age>");
        sb.append("</access-point>");
        return sb.toString();
    }

    /**
     * Returns xml string to represent a cell tower.
     */
    private static String cellTowerXml(CellMeasurement cm, Ticks ageCalculator)
    {
        StringBuilder sb = new StringBuilder(128);
        sb.append("<cell-tower>");
        sb.append("<mcc>").append( cm.getCell().getMcc() ).append("</mcc>");
        sb.append("<mnc>").append( cm.getCell().getMnc() ).append("</mnc>");
        // A value of -1 in either lac or ci makes the cell be identified by psc instead, and then
        // neither lac nor ci is written. The assert only runs when assertions are enabled, so
        // otherwise a psc of -1 is written as it is.
        if ( cm.getCell().getLac() != -1 && cm.getCell().getCi() != -1 ) {
            sb.append("<lac>").append( cm.getCell().getLac() ).append("</lac>");
            sb.append("<ci>").append( cm.getCell().getCi() ).append("</ci>");
        } else  {
            assert cm.getCell().getPsc() != -1;
            sb.append("<psc>").append( cm.getCell().getPsc() ).append("</psc>");
        }
        sb.append("<rssi>").append( cm.getRssi() ).append("</rssi>");
        // A timing advance of exactly 0 is treated as absent and omitted.
        if ( cm.getTimingAdvance() != 0 ) {
            sb.append("<timing-advance>").append( cm.getTimingAdvance() ).append("</timing-advance>");
        }
        // Only a positive adjusted age is written, so a cell whose delta is 0 or negative carries
        // no age element.
        final long adjustedAge = ageCalculator.getDelta( cm.getAge() );
        if ( adjustedAge > 0 ) {
            sb.append("<age>").append( adjustedAge ).append("</age>");
        }
        sb.append("</cell-tower>");
        return sb.toString();
    }

    /**
     * Returns xml authentication element.
     */
    private static String authenticationXml(WPSAuthentication auth)
    {
        String username = auth.getUsername();
        String realm = auth.getRealm();

        // The fixed markup fits within the 128 spare characters, so the capacity only needs to add
        // the two string lengths.
        StringBuilder sb = new StringBuilder(128 + username.length() + realm.length());

        sb.append("<authentication version=\"2.0\"><simple>");
        sb.append("<username>").append(username).append("</username>");
        sb.append("<realm>").append(realm).append("</realm>");
        sb.append("</simple></authentication>");

        return sb.toString();
    }

    /**
     * Write XML for GPS location.
     */
    private static String gpsLocationXml(ExtendedLocation l, Ticks ageCalculator)
    {
        StringBuilder sb = new StringBuilder(256);

        // The fix attribute is always written as 1, and nsat carries the satellite count;
        // attribute values here use single quotes.
        sb.append("<gps-location fix='1' nsat='").append(l.getSatellites()).append("'>");

        sb.append("<latitude>").append(l.getLatitude()).append("</latitude>");
        sb.append("<longitude>").append(l.getLongitude()).append("</longitude>");
        sb.append("<hpe>").append(l.getHPE()).append("</hpe>");
        // Altitude and speed are optional and appear only when the location reports having them.
        if (l.hasAltitude())
            sb.append("<altitude>").append(l.getAltitude()).append("</altitude>");
        if (l.hasSpeed())
            sb.append("<speed>").append(l.getSpeed()).append("</speed>");
        // Unlike cell towers, a GPS location always gets an age element, even when the delta is 0
        // or negative.
        final long adjustedAge = ageCalculator.getDelta( l.getAge() );
        sb.append("<age>").append( adjustedAge ).append("</age>");

        sb.append("</gps-location>");

        return sb.toString();
    }

    private static String accessPointsXml(List<AccessPoint> l)
    {
        // Concatenates the per-item XML with no enclosing element, so an empty list yields an
        // empty string.
        StringBuilder sb = new StringBuilder(accessPointsSize(l));

        for (AccessPoint ap : l)
            sb.append(accessPointXml(ap));

        return sb.toString();
    }

    private static String accessPointsXml(List<AccessPoint> l, long currentTimeMillis)
    {
        // Same as the age-less list builder, except that every item is stamped against the one
        // supplied currentTimeMillis.
        StringBuilder sb = new StringBuilder(accessPointsSize(l));

        for (AccessPoint ap : l)
            sb.append(accessPointXml(ap, currentTimeMillis));

        return sb.toString();
    }


    /**
     * Joins the GPS elements with no wrapper, and the same Ticks instance computes every age.
     */
    private static String gpsLocationsXml(List<ExtendedLocation> l, Ticks ageCalculator)
    {
        StringBuilder sb = new StringBuilder(gpsLocationsSize(l));

        for (ExtendedLocation loc : l)
            sb.append(gpsLocationXml(loc, ageCalculator));

        return sb.toString();
    }

    /**
     * Joins the cell elements with no wrapper; an empty list contributes nothing to the request.
     */
    private static String cellTowersXml(List<CellMeasurement> l, Ticks ageCalculator)
    {
        StringBuilder sb = new StringBuilder(cellsSize(l));

        for (CellMeasurement cm : l) {
            sb.append(cellTowerXml(cm, ageCalculator));
        }

        return sb.toString();
    }

    /**
     * Estimate the length (in characters) of the XML
     * string for the cell tower location request.
     */
    private static int sizeForCells(int n)
    {
        return 128 * n;
    }

    /**
     * Estimate the length (in characters) of the XML
     * string for the Gps location request.
     */
    private static int sizeForGpsLocations(int n)
    {
        return 256 * n;
    }


    /**
     * Estimate the length (in characters) of the XML
     * string for the access point location request.
     *@param l  List of access points to add in the request.
     *@return The estimated length of the xml string generated 
     */
    private static int accessPointsSize(List<AccessPoint> l)
    {
        // Delegates to the count-based estimate so that rqSize can reuse the same per-item sizes
        // from totals over many samples.
        return sizeForAccessPoints( l.size() );
    }

    private static int cellsSize(List<CellMeasurement> l)
    {
        return sizeForCells( l.size() );
    }

    private static int gpsLocationsSize(List<ExtendedLocation> l)
    {
        return sizeForGpsLocations( l.size() );
    }

    /**
     * Creates the request xml for the IP location functionality.
     *
     * @param lookupType  Which type of address lookup is required
     * @return the xml string to be posted to the Server
     */
    public static String getIPLocationRQ(WPSAuthentication authentication,
            WPSStreetAddressLookup lookupType)
    {
        // The lookup type's toString becomes the street-address-lookup attribute value.
        String method = lookupType.toString();
        String authenticationXml = authenticationXml(authentication);

        // start a root document
        // construct with a capacity to minimize copying during growth
        StringBuilder sb = new StringBuilder(256 + method.length() + authenticationXml.length());

        // The IP request carries only authentication and no measurements, so the fixed 256
        // characters of headroom suffice.
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<IPLocationRQ xmlns=\"http://fenbetia.com/wps/2005\" version=\"2.0\"");
        sb.append(" street-address-lookup=\"").append(method).append("\">");

        // authentication
        sb.append(authenticationXml);

        sb.append("</IPLocationRQ>");

        return sb.toString();
    }

    /**
     * Creates the request string.
     *
     * @param lookupType
     *            Which type of address lookup is required
     * @return the xml string to be posted to the Server
     */
    public static String getLocationRQ(WPSAuthentication authentication,
            WPSStreetAddressLookup lookupType, ScanData measurement)
    {
        String method = lookupType.toString();
        String authenticationXml = authenticationXml(authentication);
        // Capacity is 256 characters of headroom plus the lookup string, the authentication XML
        // and the measurement estimate.
        int n = 256 + method.length() + authenticationXml.length() + estimateSize(measurement);
        StringBuilder sb = new StringBuilder(n);

        // The time is read once, before any element is built, so all access point ages in this
        // request share one reference point.
        final long currentTimeMillis = System.currentTimeMillis();

        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb
                .append("<LocationRQ xmlns=\"http://fenbetia.com/wps/2005\" version=\"2.10\"");
        sb.append(" street-address-lookup=\"").append(method).append("\">");

        sb.append(authenticationXml);
        // One Ticks instance serves both cells and GPS fixes, so their ages are computed
        // consistently.
        Ticks ageCalculator = Ticks.getInstance();
        // Elements are written in the order access points, cells, then GPS, directly under the
        // root without container elements, unlike the tiling request.
        sb.append(accessPointsXml(measurement.getAPs(), currentTimeMillis))
          .append(cellTowersXml(measurement.getCells(), ageCalculator) )
          .append(gpsLocationsXml(measurement.getGpsLocations(), ageCalculator) );

        sb.append("</LocationRQ>");

        return sb.toString();
    }

    /**
     * Creates a registration request.
     *
     * @param parentAuth parent user authentication
     * @param userAuth user authentication
     * @return the XML registration request
     */
    public static String getRegistrationRQ(WPSAuthentication parentAuth, WPSAuthentication userAuth)
    {
        String username = userAuth.getUsername();
        String realm = userAuth.getRealm();

        // The parent's credentials form the authentication element, and the new user's credentials
        // follow as a bare simple element.
        String parentAuthXml = authenticationXml(parentAuth);

        // construct with a capacity to minimize copying during growth
        int n = 256 + username.length() + realm.length() + parentAuthXml.length();
        StringBuilder sb = new StringBuilder(n);
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<RegistrationRQ xmlns=\"http://fenbetia.com/wps/2005\" version=\"2.0\">");

        // authentication
        sb.append( parentAuthXml );

        // username
        sb.append("<simple><username>" + username + "</username>");
        // The realm is closed together with the simple element, which getRegistrationRQ opened
        // before the username.
        sb.append("<realm>" + realm + "</realm></simple>");

        sb.append("</RegistrationRQ>");

        return sb.toString();
    }

    /**
     * Merges every sample's measurements into one tiling request, and maxSize is written verbatim
     * as an attribute.
     */
    public static String getTilingRQ(WPSAuthentication authentication,
            LocationSamples samples,
            long maxSize)
    {
        String authenticationXml = authenticationXml( authentication );

        StringBuilder sb = new StringBuilder(512 + authenticationXml.length() + rqSize(samples));

        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<TilingRQ xmlns=\"http://fenbetia.com/wps/2005\" version=\"2.10\" maxSize=\"");
        // The string concatenation turns maxSize into decimal text before the closing quote.
        sb.append(maxSize+"\" >");

        sb.append(authenticationXml);

        final long currentTimeMillis = System.currentTimeMillis();

        Ticks ageCalculator = Ticks.getInstance(); 

        // Each container element is written only when the total count for its kind is above 0.
        // Each loop walks every sample, so all access points from all samples share one
        // access-points element; the samples are traversed three times.
        if (samples.numAPs() > 0) {
            sb.append("<access-points>");
            for ( ScanData sample : samples ) {
                sb.append(accessPointsXml(sample.getAPs(), currentTimeMillis));
            }
            sb.append("</access-points>");
        }

        if (samples.numCells() > 0) {
            sb.append("<cell-towers>");
            for ( ScanData sample : samples ) {
                sb.append(cellTowersXml(sample.getCells(), ageCalculator));
            }
            sb.append("</cell-towers>");
        }

        if (samples.numGpsLocations() > 0) {
            sb.append("<gps-locations>");
            for ( ScanData sample : samples ) {
                sb.append(gpsLocationsXml(sample.getGpsLocations(), ageCalculator));
            }
            sb.append("</gps-locations>");
        }

        sb.append("</TilingRQ>");

        return sb.toString();
    }

    /**
     * Creates a user location request.
     *
     * @param authentication  user authentication
     * @return the xml string to be posted to the Server
     */
    public static String getUserLocationRQ(WPSAuthentication authentication, WPSLocation location)
    {
        String authenticationXml = authenticationXml(authentication);
        // The measurements come from the location's scanData field rather than from a separate
        // argument.
        ScanData sample = location.scanData;
        int n = 512 + authenticationXml.length() + estimateSize(sample);
        StringBuilder sb = new StringBuilder(n);

        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb
                .append("<UserLocationRQ xmlns=\"http://fenbetia.com/wps/2005\" version=\"2.8\">");

        sb.append(authenticationXml);

        // access points
        sb.append(accessPointsXml(sample.getAPs()));

        // cell towers
        sb.append(cellTowersXml(sample.getCells(), Ticks.getInstance()));

        // location
        sb.append("<location><latitude>");
        // Latitude and longitude are appended as the numeric values the location returns.
        sb.append(location.getLatitude());
        sb.append("</latitude>");
        sb.append("<longitude>");
        sb.append(location.getLongitude());
        sb.append("</longitude>");

        // street-address
        StreetAddress address =  location.getStreetAddress();
        // The street-address element is optional, and each child inside it is written only when
        // its value is non-null; text values pass through TextUtils.htmlEncode.
        if (address != null) {
            sb.append("<street-address>");
            if (address.getStreetNumber() != null) {
                sb.append("<street-number>");
                sb.append(TextUtils.htmlEncode(address.getStreetNumber()));
                sb.append("</street-number>");
            }
            if (address.getAddressLine() != null) {
                // Each entry of the address-line list produces its own address-line element, in
                // list order.
                for(String addressLine : address.getAddressLine()) {
                    sb.append("<address-line>");
                    sb.append(TextUtils.htmlEncode(addressLine));
                    sb.append("</address-line>");
                }
            }
            if (address.getCity() != null) {
                sb.append("<city>");
                sb.append(TextUtils.htmlEncode(address.getCity()));
                sb.append("</city>");
            }
            if (address.getPostalCode() != null) {
                sb.append("<postal-code>");
                sb.append(TextUtils.htmlEncode(address.getPostalCode()));
                sb.append("</postal-code>");
            }
            // A state is written only when both code and name are present, with the code in an
            // attribute and the name as text.
            if (address.getStateCode() != null && address.getStateName() != null) {
                sb.append("<state code=\"");
                sb.append(TextUtils.htmlEncode(address.getStateCode()));
                sb.append("\">");
                sb.append(TextUtils.htmlEncode(address.getStateName()));
                sb.append("</state>");
            }
            // Country follows the same rule as state: both code and name must be non-null.
            if (address.getCountryCode() != null && address.getCountryName() != null) {
                sb.append("<country code=\"");
                sb.append(TextUtils.htmlEncode(address.getCountryCode()));
                sb.append("\">");
                sb.append(TextUtils.htmlEncode(address.getCountryName()));
                sb.append("</country>");
            }
            sb.append("</street-address>");
        }

        sb.append("</location></UserLocationRQ>");

        return sb.toString();
    }

    /**
     * Estimate the size of the RQ for the given samples.
     */
    public static int rqSize(LocationSamples samples)
    {
        // Uses totals across all samples, so 20 access points, 3 cells and 2 GPS fixes give 2560 +
        // 384 + 512 = 3456 characters.
        return sizeForAccessPoints(samples.numAPs()) + sizeForCells(samples.numCells()) + sizeForGpsLocations(samples.numGpsLocations());
    }

}
