package com.fenbetia;

import com.fenbetia.wps.Location;

/**
 * Utilities for working with geographic coordinates
 */
public class GeoUtils {

  /**
   * The well-known PI value
   */
  public static final double PI = 3.14159265358979;

  /**
   * Factor for converting Radian to Degree
   */
  public static final double RADIAN_TO_DEGREE = 57.29577951308238;

  /**
   * Factor for converting Degree to Radian
   */
  public static final double DEGREE_TO_RADIAN = 0.017453292519943278;

  /**
   * Utility that computes the great-circle distance between two points. Earth
   * is modeled as a sphere.
   *
   * @param loc1
   *            the first point
   * @param loc2
   *            the second point
   * @return the distance between the points in meters
   */
  public static double distance(Location loc1, Location loc2) {
    double lat1 = loc1.getLatitude() * GeoUtils.DEGREE_TO_RADIAN;
    double long1 = loc1.getLongitude() * GeoUtils.DEGREE_TO_RADIAN;
    double lat2 = loc2.getLatitude() * GeoUtils.DEGREE_TO_RADIAN;
    double long2 = loc2.getLongitude() * GeoUtils.DEGREE_TO_RADIAN;

    // Spherical law of cosines with radius 6,372,800 m. Example: 1 degree of longitude on the
    // equator is about 0.0174533 × 6,372,800 ≈ 111,226 m.
    double meterDistance = 6372800 * Math.acos(Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(long1 - long2));
    // Rounding can push the acos argument slightly past 1 for identical points, giving NaN. That
    // case, and NaN input, yields 0.
    return Double.isNaN(meterDistance) ? 0 : meterDistance;
  }
}
