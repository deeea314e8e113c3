package com.fenbetia.wps;

import com.fenbetia.SkyhookLogger;
import com.fenbetia.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The LocationResolver class centrally mediates location resolution using tiles
 * and pure algorithmic hybrids.
 * 
 * The code is wrapped with some tile index initializations (TilingParams) and
 * Tile Requests with the server.
 */
final class LocationResolver {
	
	  private final SkyhookLogger log;
	  // locator algorithmic entity
	  private final LocationCalculator locator;

	  // tiling entity - wrapper around the real tiling lookup
	  private final TilingManager tilingManager;

	  LocationResolver(final WPSAuthentication auth, final List<String> localPaths,
	    final TilingParams tilingParams) {
	    log = SkyhookLogger.getLogger(LocationResolver.class);
	    this.locator = LocationCalculator.newInstance();
	    tilingManager =
	      new TilingManager(auth, localPaths, tilingParams);
	  }

	  /**
	   * Resolves the current location of the mobile device.
	   * <p>
	   * If tiling is disabled, LocationResolver will perform a location
	   * resolution without tiles.
	   * 
	   * @param unused
	   *          location passed on to the calculator
	   * @param scanInfo
	   *          the current cluster of gps/wifi/cell info
	   * @return calculated location and status code
	   */
	  Pair<WPSReturnCode, ExtendedLocation> resolve(Location unused, final ScanData scanInfo) {

	    final ArrayList<ApLocation> returnedTiles =
	      new java.util.ArrayList<ApLocation>();
	    
	    // When tiling is off, returnedTiles stays empty and the calculator runs without tiles.
	    if (!tilingManager.isEnabled()) {
	      log.info("tiling and local file paths not configured, locally "
	        + "determined wifi fix will not be available.");
	    } else {
	      tilingManager.get(scanInfo, returnedTiles);
	    }

	    ExtendedLocation gpsLoc = null;
	    // The GPS fix that COMPARATOR ranks lowest is chosen. gpsLoc stays null when the scan has
	    // no GPS.
	    if (!scanInfo.getGpsLocations().isEmpty())
	      gpsLoc = Collections.min(scanInfo.getGpsLocations(),
	        com.fenbetia.AgedItem.COMPARATOR);

	    // trigger the location resolution itself - uses both
	    // tiles and algorithmic hybrids
	    final com.fenbetia.Ticks refTimer = com.fenbetia.Ticks.getInstance();
	    // now is read right after refTimer, so now minus the delta places the location's age on
	    // the wall clock. A delta of 1500 gives a time 1500 ms before now.
	    final long now = System.currentTimeMillis();
	    Pair<WPSReturnCode, ExtendedLocation> result =
	      locator.calculateLocation(unused, scanInfo.getAPs(), returnedTiles, gpsLoc, refTimer);
	    // convert speed to km/h before we return the calculated loc
	    if (result.second != null) {
	      final ExtendedLocation loc = result.second;
	      if (!loc.hasTime()) {
	        // The assert is checked only when assertions are enabled. Otherwise a null age reaches
	        // getDelta.
	        assert result.second.getAge() != null;
	        final com.fenbetia.Ticks tLocAge = loc.getAge();
	        final long delta = refTimer.getDelta(tLocAge);
	        loc.setTime(now - delta);
	      }
	      if (loc.hasSpeed()) {
	        // The factor 3.6 turns metres per second into km/h, so 10 becomes 36. This conversion
	        // happens here only, after calculation.
	        loc.setSpeed(loc.getSpeed() * 3600.0 / 1000.0);
	      }
	    }

	    // No wifi in range but cells were seen:
	    // set WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED code and no location
	    if (result.first == WPSReturnCode.WPS_ERROR_NO_WIFI_IN_RANGE &&
	        !scanInfo.getCells().isEmpty()) {
	      // The no-wifi code is replaced only when cells were seen. Otherwise it is returned
	      // unchanged.
	      result = Pair.create(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, null);
	    }
	    return result;
	  }

	  /**
	   * Posts a TilingRQ.
	   * 
	   * @see TilingManager#postTilingRQ()
	   */
	  void postTilingRequest() {
	    tilingManager.postTilingRQ();
	  }

	  /**
	   * Sets Authenticator info  
	   * 
	   * @param auth WPSAuthentication info
	   */
	  void setAuthentication(final WPSAuthentication auth) {
	    tilingManager.setAuthentication(auth);
	  }

	  /**
	   * Sets Tiling params.
	   * 
	   * @param params tiling parameters
	   */
	  void setTilingParameters(final TilingParams params) {
	    tilingManager.setTilingParameters(params);
	  }

	  /**
	   * Sets local repository paths.
	   * 
	   * @param localPathsList list of local path strings
	   */
	  void setLocalPaths(final List<String> localPathsList) {
	    tilingManager.setLocalPaths(localPathsList);
	  }

	  /**
	   * Whether tiles are being used or not.
	   * 
	   * @return true if tiling is enabled, false otherwise.
	   */
	  boolean isTilingEnabled() {
	    return tilingManager.isEnabled();
	  }

	  /**
	   * Whether wifi info is needed
	   * 
	   * @return true if wifi is needed, false otherwise.
	   */
	  boolean isWifiNeeded() {
	    return locator.isWifiNeeded();
	  }

}
