package com.fenbetia.wps;

import com.fenbetia.AccessPoint;
import com.fenbetia.ListUtils;
import com.fenbetia.SkyhookLogger;
import com.fenbetia.GeoUtils;
import com.fenbetia.Pair;

import java.util.ArrayList;

/**
 * The HybridLocationCalculator class implements hybrid location resolution using GPS and Wifi.
 * 
 * Reporting blocks:
 * 
 * 1. the GPS reading is reported as is
 * 2, 4 and 5. the smoothed Wifi location is reported
 * 3. the average of the Wifi and GPS locations is reported
 * 
 * refer to calculateLocation below for the conditions selecting each block.
 */
public class HybridLocationCalculator extends LocationCalculator {

  private final SkyhookLogger log;

  // Wifi based resolver
  private final WifiLocationCalculator wifiCalculator;

  // Filter for location smoothing
  private final PositionHistory smoother;

  // GPS fix buffering
  private final AgeWindowList<ExtendedLocation> gpsHistory;

  // Buffer for previous locations
  private final AgeWindowList<ExtendedLocation> locationHistory;

  private com.fenbetia.Ticks lastGpsAge;
  private com.fenbetia.Ticks wifiTimer;

  /**
   * The constructor.
   */
  public HybridLocationCalculator() {
    log = SkyhookLogger.getLogger(HybridLocationCalculator.class);
    wifiCalculator = new WifiLocationCalculator();
    // The values 42000 and 5000 are passed on unchanged. Both history buffers share the same 5000
    // bound.
    smoother = new PositionHistory(42000L);
    final long historyMax = 5000L;
    gpsHistory = new AgeWindowList<ExtendedLocation>(historyMax);
    final long locHistoryMax = 5000L;
    locationHistory = new AgeWindowList<ExtendedLocation>(locHistoryMax);
  }

  /**
   * Produces a smoothed wifi location. Used by reporting blocks 2, 4 and 5.
   * 
   * @param wifiResult wifi hybrid location
   * @param refTimer reference timer for the returned hybrid location  
   * @return hybrid location with an associated code
   */
  private Pair<WPSReturnCode, ExtendedLocation> reportSmoothed(
    final Pair<WPSReturnCode, ExtendedLocation> wifiResult,
    final com.fenbetia.Ticks refTimer) {
    log.debug("using reporting block 2/4/5");
    Pair<WPSReturnCode, ExtendedLocation> result = wifiResult;
    // A wifi result with no location is returned as is, with its own code.
    if (wifiResult.second != null) {
      ExtendedLocation wifiLoc = wifiResult.second;
      // The clone is the output slot for the position step, so wifiLoc itself stays unsmoothed and
      // can be fed to the smoother afterwards.
      ExtendedLocation copy_wifiLoc = wifiLoc.clone();
      ExtendedLocation smoothedLoc =
        LocationSmoother.smooth(smoother, wifiLoc, copy_wifiLoc,
          LocationSmoother.Mode.POSITION, refTimer);
      if (smoothedLoc != null) {
        LocationSmoother.smooth(smoother, wifiLoc, smoothedLoc,
          LocationSmoother.Mode.BEARING, refTimer);
        // set the age of smoothedLoc
        smoothedLoc.setAge(refTimer);

        smoother.add(wifiLoc, smoothedLoc);
        result =
          Pair.create(WPSReturnCode.WPS_OK, smoothedLoc);
      } else {
        // If position smoothing yields no location, an error is reported, even when wifiResult
        // carried WPS_OK.
        log.debug("smoothing filter returned null location");
        result =
          Pair.create(
            WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED,
            null);
      }
    }
    return result;
  }

  /**
   * A single GPS estimate reported as is.
   * 
   * @param gpsLoc single GPS hybrid location
   * @param refTimer reference timer for the returned hybrid location
   * @return hybrid location with an associated code
   */
  private Pair<WPSReturnCode, ExtendedLocation> reportSingle(
    final ExtendedLocation gpsLoc,
    final com.fenbetia.Ticks refTimer) {
    log.debug("using reporting block 1");
    // The smoother receives a copy aged at refTimer. The returned clone keeps the GPS fix's own
    // age.
    ExtendedLocation c_gpsLoc = gpsLoc.clone();
    c_gpsLoc.setAge(refTimer);
    // reset the smoother before feeding it the gps location
    smoother.clear();
    smoother.add(gpsLoc, c_gpsLoc);
    return Pair.create(WPSReturnCode.WPS_OK,
      gpsLoc.clone());
  }

  /**
   * An average of two hybrid locations, wifi and gps.
   * 
   * @param gpsLocation single GPS location
   * @param wifiLocation single wifi hybrid location
   * @param refTimer reference timer for the returned hybrid location
   * @return hybrid location with an associated code
   */
  private Pair<WPSReturnCode, ExtendedLocation> reportAverage(
    final ExtendedLocation gpsLocation,
    final ExtendedLocation wifiLocation,
    final com.fenbetia.Ticks refTimer) {
    log.debug("using reporting block 3");
    // Everything except NAP, latitude, longitude, HPE and age is taken from the GPS fix.
    ExtendedLocation averageLocation = gpsLocation.clone();
    averageLocation.setNAP(wifiLocation.getNAP());
    averageLocation.setLatitude((gpsLocation.getLatitude() + wifiLocation
      .getLatitude()) / 2.0);
    averageLocation.setLongitude((gpsLocation.getLongitude() + wifiLocation
      .getLongitude()) / 2.0);
    // This is integer division, so a half metre is dropped: HPE 11 and 20 give 15.
    final int hpe =
      (gpsLocation.getHPE() + wifiLocation.getHPE()) / 2;
    averageLocation.setHPE(hpe);
    // the reported location takes the later of the two ages
    averageLocation.setAge(ListUtils.max(gpsLocation
      .getAge(), wifiLocation.getAge()));

    // feed the averaged location to the smoother, aged at the reference timer
    ExtendedLocation c_averageLocation = averageLocation.clone();
    c_averageLocation.setAge(refTimer);
    smoother.add(averageLocation, c_averageLocation);
    return Pair.create(WPSReturnCode.WPS_OK,
      averageLocation.clone());
  }

  /**
   * Keeps track of a GPS location.
   *  
   * @param loc gps location to be added
   */
  private void addGpsHistory(final ExtendedLocation loc) {
    // Only a fix different from the newest buffered one is added, so a repeated reading is not
    // buffered twice.
    if (loc != null
      && !loc.equals(gpsHistory.head())) {
      gpsHistory.addFirst(loc.clone());
    }
  }

  /**
   * Checks for a good satellite fix.
   * 
   * @return true if a good satellite fix exists, false otherwise.
   */
  private boolean hasStrongFix() {
    boolean result = false;
    for (final ExtendedLocation loc : gpsHistory) {
      // One buffered fix with 6 or more satellites is enough, even if newer fixes are weaker.
      if (loc.getSatellites() > 5) {
        result = true;
        break;
      }
    }
    return result;
  }

  /**
   * Keeps track of a location (presumably hybrid).
   * 
   * @param loc hybrid location to be added
   */
  private void addLocationHistory(final ExtendedLocation loc) {
    if (loc != null
      && !loc.equals(locationHistory.head())) {
      locationHistory.addFirst(loc.clone());
    }
  }

  /*
   * Chooses among the reporting blocks described in the class description.
   */
  @Override
  public Pair<WPSReturnCode, ExtendedLocation> calculateLocation(
    final Location unused, final ArrayList<AccessPoint> aps, final ArrayList<ApLocation> tiles,
    final ExtendedLocation originalGps, final com.fenbetia.Ticks refTimer) {
    // The smoother and both buffers take refTimer before any lookup below, so every read in this
    // call uses one reference time.
    smoother.trim(refTimer);
    gpsHistory.trim(refTimer);
    locationHistory.trim(refTimer);

    // check
    ExtendedLocation actualGps = originalGps;
    // A fix whose age equals the last accepted one is treated as absent. lastGpsAge changes only
    // when a new fix is accepted.
    if (actualGps != null) {
      if (lastGpsAge != null
        && lastGpsAge.equals(actualGps.getAge())) {
        // a gps location with this age was already seen, don't use it
        log.debug("gps location is not new");
        actualGps = null;
      } else {
        lastGpsAge = actualGps.getAge();
        addGpsHistory(actualGps);
      }
    }
    Pair<WPSReturnCode, ExtendedLocation> wifiResult =
        wifiCalculator.calculateLocation(aps, tiles, smoother, refTimer);
    ExtendedLocation wifiLoc = wifiResult.second;
    ExtendedLocation gpsLoc = actualGps;
    // With no new fix, the newest buffered fix stands in. If there is none, or it fails the
    // LocationSmoother check, only wifi is reported and the timer is cleared.
    if (gpsLoc == null) {
      gpsLoc = gpsHistory.head();
      if (gpsLoc == null
        || !LocationSmoother.isSlow(gpsLoc)) {
        // no recent gps reports, reset
        wifiTimer = null;
        return reportSmoothed(wifiResult, refTimer);
      }
      if (wifiLoc == null) {
        wifiLoc = locationHistory.head();
        if (wifiLoc != null) {
          wifiResult =
            Pair.create(WPSReturnCode.WPS_OK, wifiLoc);
        }
      }
    }
    // These setters change the location held in wifiResult as well, so a later reportSmoothed sees
    // the GPS altitude, bearing and speed.
    if (wifiLoc != null) {
      if (gpsLoc.hasAltitude()) {
        wifiLoc.setAltitude(gpsLoc.getAltitude());
      }
      if (gpsLoc.hasBearing()) {
        wifiLoc.setBearing(gpsLoc.getBearing());
      }
      if (gpsLoc.hasSpeed()) {
        wifiLoc.setSpeed(gpsLoc.getSpeed());
        if (LocationSmoother.isSlow(gpsLoc)) {
          addLocationHistory(wifiLoc);
        } else {
          // The location history is touched only when the fix has speed: it grows if the fix
          // passes the check and is cleared if it fails.
          locationHistory.clear();
        }
      }
    }
    // The timer starts at the first fix with 6 or more satellites and keeps running across later
    // ones. isWifiNeeded turns false 6000 ms after that start.
    if (gpsLoc.getSatellites() > 5) {
      // more than 5 satellites: report gps and start the wifi timer
      // if it is not running yet
      if (wifiTimer == null) {
        wifiTimer = com.fenbetia.Ticks.getInstance();
      }

      return reportSingle(gpsLoc, refTimer);
    } else if (hasStrongFix()) {
      // Keep wifi timer, if previously activated
      // we have pretty bad fix, but be cautious and return it anyway
      return reportSingle(gpsLoc, refTimer);
    }
    // This point is reached only when the fix has at most 5 satellites and no buffered fix has
    // more. Clearing the timer makes isWifiNeeded true again.
    wifiTimer = null;
    if (wifiLoc == null) {
      return reportSingle(gpsLoc, refTimer);
    } else {
      // if they differ by 500m or more, report gps
      if (GeoUtils.distance(gpsLoc, wifiLoc) >= 500) {
        return reportSingle(gpsLoc, refTimer);
      }
      // weak wifi, report gps
      if (wifiLoc.getHPE() > 250) {
        return reportSingle(gpsLoc, refTimer);
      }
      if (aps.size() > 12 && wifiLoc.getHPE() < 75) {
        return reportSmoothed(wifiResult, refTimer);
      }

      // In the rounding check below, HPE 14 gives 1.4, which rounds to 1, so GPS is chosen. HPE 15
      // gives 1.5, which rounds to 2, so it is not.
      if (gpsLoc.getSatellites() <= 3) {
        return reportSmoothed(wifiResult, refTimer);
      } else if (Math.round(gpsLoc.getHPE() / 10F) < 2) {
        // Prefer GPS with an HPE below 15
        return reportSingle(gpsLoc, refTimer);
      }

      // feed the smoother with wifi when there are a couple of strong hits
      if (aps.size() > 8 && wifiLoc.getHPE() < 150) {
        // The result is discarded. The call only feeds the smoother, and selection continues
        // below.
        reportSmoothed(wifiResult, refTimer);
      }

      // This runs only for 4 or 5 satellites, since 3 or fewer returned above.
      if (gpsLoc.getSatellites() == 5) {
        return reportSingle(gpsLoc, refTimer);
      }
      if (LocationSmoother.isSlow(gpsLoc))
        return reportAverage(gpsLoc, wifiLoc, refTimer);
      else
        return reportSmoothed(wifiResult, refTimer);

    }
  }

  @Override
  public boolean isWifiNeeded() {

    // Wifi is needed while no timer is running, or for the first 6000 ms after it started.
    return wifiTimer == null ||
      wifiTimer.getElapsed() < 6000L;
  }
}
