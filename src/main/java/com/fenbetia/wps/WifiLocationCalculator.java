/*
 * Turns one Wi-Fi scan, plus the known positions of some of its access points, into a position fix
 * with an accuracy radius and, where possible, a speed and bearing. calculateLocation runs the
 * steps in order. It sorts copies of both lists, feeds every scanned AP into the buckets trace
 * list and drops stale scans. It then pairs scanned and located APs by MAC, clusters the located
 * APs around a center, pairs them again and forms a signal-weighted mean position. Speed and
 * bearing are derived afterwards by comparing that fix with the position history. The buckets
 * field keeps per-AP readings from one call to the next, so results depend on earlier calls.
 */
package com.fenbetia.wps;

import com.fenbetia.AccessPoint;
import com.fenbetia.BoundedList;
import com.fenbetia.ListUtils;
import com.fenbetia.SkyhookLogger;
import com.fenbetia.SkyhookLogger.Level;
import com.fenbetia.GeoUtils;
import com.fenbetia.Pair;
import com.fenbetia.Ticks;
import com.fenbetia.HasMac;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Implements complete location calculation algorithm.
 */

class WifiLocationCalculator
{
    /** Average walking speed, in m/s. */
    private final static double MEAN_SPEED = 1.8;

    /** Weight of the new speed estimate against the previous one. */
    private final static double LEVER_ARM = 0.88;

    // speed below which RSS readings are averaged over the AP's
    // bucket (about 58km/h)
    private final static double MAX_RSSI_SMOOTHING_SPEED  = 16.095284081764046;

    // speed limit, in m/s (150km/h)
    private final static double MAXIMUM_SPEED = 41.66666666666667;


    private final SkyhookLogger log =
        SkyhookLogger.getLogger(WifiLocationCalculator.class);

    /**
     * Per-AP traces of recent scans, updated with every scan in calculateLocation and read by
     * estimateSpeed and by the RSS smoothing in computeWeightedLocation; the state outlives a
     * single call.
     */
    private final TraceList buckets = new TraceList(42);


    /**
     * Sum of the absolute latitude and longitude differences, in degrees rather than meters;
     * removeIsolated compares it with a threshold of 0.05 degrees.
     */
    private static double manhattanDistance(Location p1, Location p2)
    {

        return Math.abs(p1.getLatitude() - p2.getLatitude()) +
            Math.abs(p1.getLongitude() - p2.getLongitude());
    }

    /**
     * Returns a speed in m/s, or 0.0 when there are too few recent fixes, no usable time steps, or
     * when the RSS statistics of the buckets suggest the device is standing still.
     */
    private double estimateSpeed(ExtendedLocation location,
                                   PositionHistory positionHistory)
    {
      double estimatedSpeed = 0.0;


      // current location followed by up to four history entries
      ArrayList<ExtendedLocation> positions = new ArrayList<ExtendedLocation>(5);

      // Index 0 is the new fix; the later indices follow the history's iteration order.
      positions.add(location);

      for(ExtendedLocation p : positionHistory.computedLocations())
      {
        positions.add(p); // starting with most recent

        if (positions.size() >= 5)
          break;

      }


       // Needs the new fix plus at least two history entries, spanning no more than 25000 time
       // units between index 0 and the oldest entry used; otherwise the method returns 0.0.
       if ((positions.size() >= 3
           && positions.get(0).getAge().getDelta
             (positions.get(positions.size() - 1).getAge())
           <= 25000))
       {

        ArrayList<Double> speeds = new ArrayList<Double>(positions.size());

        for (int i = 0; i < positions.size() - 1; i++)
        {
         // Equal ages would give a zero time step and a division by zero in the speed below.
         if (positions.get(i).getAge().equals
             (positions.get(i + 1).getAge()))
         {
          continue; // in case of duplicate
         }
         // Distance between neighbouring fixes divided by their time gap converted to seconds; for
         // example 90 over a 5000 ms gap gives 18 m/s.
         double speed =
          GeoUtils.distance(positions.get(i),
           positions.get(i + 1))
           / ((positions.get(i).getAge().getDelta(positions.get(i + 1).getAge()))
           / 1000.0);

          // Caps each step at 150 km/h, so one jump in position cannot dominate the median.
          if (speed > MAXIMUM_SPEED)
            speed = MAXIMUM_SPEED;

          speeds.add(speed);
        }

        if (speeds.isEmpty())
        {
          return estimatedSpeed;
        }

        // Lower median: with four speeds, (4-1)/2 = 1 picks the second smallest.
        Collections.sort(speeds);
        double speedEst =
          speeds.get((speeds.size()-1) / 2);

         // Averages the median step speed with the speed over the whole span, from the newest to
         // the oldest fix used.
         speedEst = (
              GeoUtils.distance(positions.get(0),
              positions.get(positions.size() - 1)) /
                    ((positions.get(0).getAge().getDelta(positions.get
                       (positions.size() - 1).getAge()) ) / 1000.) + speedEst) / 2.0;


         // Divides by MEAN_SPEED, then weights it 0.88 against 0.12 of the speed stored on the
         // most recent history entry; e.g. 3.6 becomes 2.0, then 1.76 plus 0.12 times the previous
         // speed.
         speedEst = (speedEst	/ MEAN_SPEED	) * LEVER_ARM + (1.0 - LEVER_ARM) *
              positions.get
              (1).getSpeed();


         // use the RSSI variation of the buckets to limit the speed

         int chunkCount = 0;

         double chunkVariance = 0.0;

         double apCount = 0.0;

         Iterator<BoundedList<AccessPoint>> bucketIter = buckets.iterator();

         while (bucketIter.hasNext())
         {
           BoundedList<AccessPoint> b = bucketIter.next();

           int count = 0;
           double tmpSum = 0.0;
           double rssiSum = 0.0;

           // readings of the last 11 seconds
           for (int j = 0; j < b.size(); j++)
           {
             if (b.get(j).getSignalStrength() == 0)
               break;
             if (b.get(j).getSignalStrength() == 0)
                break;
             // Each scan loop stops at the first zero reading or the first entry older than its
             // window, so it only counts entries ahead of that point.
             if (positions.get(0).getAge().getDelta(
                 b.get(j).getAge()) > 11000)
                break;

               count++;

               double tmpRSSI = b.get(j).getSignalStrength();

               tmpSum += (tmpRSSI * tmpRSSI);
               rssiSum += tmpRSSI;
           }

           if (count != 0)
           {
             // STD of RSSI of AP, weighted by the number of readings
             chunkVariance += Math.sqrt(tmpSum / count
                 - rssiSum * rssiSum / count / count) * count;
           }

           // chunkCount totals the 11 s readings over all buckets and weights the mean deviation
           // tested below.
           chunkCount += count;

           // number of readings of the last 21 seconds
           for (int j2 = 0; j2 < b.size(); j2++)
           {
             if (b.get(j2).getSignalStrength() == 0)
               break;
             if (b.get(j2).getSignalStrength() == 0)
               break;
             // The second pass uses a wider 21 s window and only counts readings, across all
             // buckets, for apTestInfo.
             if (positions.get(0).getAge().getDelta(
                 b.get(j2).getAge()) > 21000)
                break;

             apCount += 1.0;
           }

         } // for each bucket

         double maxSpeed;

         // The RSS limits are applied only when there are buckets and at least four readings in
         // the 11 s window.
         if (!buckets.isEmpty()
             && chunkCount >= 4)
         {
            // Mean number of readings per bucket in the last 21 s.
            double apTestInfo = apCount / buckets.size();

            // A mean per-AP RSS deviation below 2 dB is taken as standing still, so the speed is
            // 0.0.
            if (chunkVariance / chunkCount < 2.0)
              return 0.0;

            if (apTestInfo > 8.0)
              return 0.0;

            // Between 7.5 and 8 readings per bucket, the speed is limited to 2 m/s.
            if (apTestInfo > 7.5)
              maxSpeed = 2.0;
            else
              maxSpeed = MAXIMUM_SPEED;
         }
         else
         {
           maxSpeed = MAXIMUM_SPEED;
         }


          // Clamps the estimate to [0, maxSpeed].
          if (speedEst > maxSpeed)
            estimatedSpeed = maxSpeed;
          else if (speedEst < 0.0)
            estimatedSpeed = 0.0;
          else
            estimatedSpeed = speedEst;
         }
      return estimatedSpeed;
    }

    /**
     * Returns an accuracy radius in meters, clamped to [10, 450]. It is built from four inputs:
     * the lowest CFc among the located APs, the strongest signal in the scan, the AP count and the
     * spread of the AP coordinates. The formula used depends on whether a fresh history entry
     * exists and on how many APs are located. Callers pass lists paired by MAC, and locatedAPs
     * must not be empty.
     */
    private static int estimateAccuracy(final ArrayList<AccessPoint>
        scannedAPs, final ArrayList<ApLocation> locatedAPs,
        final PositionHistory positionHistory,
        final Ticks now)
    {
        assert !(locatedAPs.isEmpty());
        assert ListUtils.distance(scannedAPs, locatedAPs,
            HasMac.COMPARATOR) == 0;

        // cFc minimum
        double minCFcCoeff = locatedAPs.get(0).getCFc();

        // signal strength maximum
        int maxSigStrCoeff = scannedAPs.get(0).getSignalStrength();

        double yCoordinate = 0.0;
        double xCoordinate = 0.0;

        double yCoordinateSquare = 0.0;
        double xCoordinateSquare = 0.0;


        for (int i = 0; i < locatedAPs.size(); i++)
        {
          // minimum cFc coefficent
          if (locatedAPs.get(i).getCFc() < minCFcCoeff)
            minCFcCoeff = locatedAPs.get(i).getCFc();

          yCoordinate += locatedAPs.get(i).getLatitude();
          xCoordinate += locatedAPs.get(i).getLongitude();

          yCoordinateSquare += locatedAPs.get(i).getLatitude() *
            locatedAPs.get(i).getLatitude();

          xCoordinateSquare += locatedAPs.get(i).getLongitude() *
            locatedAPs.get(i).getLongitude();

        }

        // signal strength maximum
        for (int j = 0; j < scannedAPs.size(); j++)
        {
          if (scannedAPs.get(j).getSignalStrength() > maxSigStrCoeff)
            maxSigStrCoeff = scannedAPs.get(j).getSignalStrength();
        }


        // From here apCount is the number of located APs as a double, used both as a divisor and
        // in the exact 1.0 and 2.0 comparisons below.
        double apCount = locatedAPs.size();

        // spread of the AP coordinates
        double meanSquaredDistanceAPs =
          (xCoordinateSquare / apCount)
           + ((yCoordinateSquare / apCount)
           - (yCoordinate * yCoordinate) / (apCount * apCount))
           - (xCoordinate * xCoordinate) / (apCount * apCount);

        double hpeVal = 0.0;

        // Exponential in the lowest CFc: a CFc of 0.16667 gives 11^0 = 1, and 0.5 gives about 11^1
        // = 11.
        final double cFcFactor =
          Math.pow(11.0, (minCFcCoeff - 0.16667) / 0.3334);


        // The 20000 window matches the freshness test in clusterLocated and
        // computeWeightedLocation.
        if (positionHistory.getFresh(now, 20000L) != null)
        {
          // recent history available
          hpeVal = 47.0 * (0.5 * (cFcFactor - 4.7) / 3.15
              + 0.3 * (Math.sqrt(1.0 / apCount) - 0.45) / 0.18
              + 0.25 * (1E07 * meanSquaredDistanceAPs - 2.7) / 5.0
              + 0.2 * (-maxSigStrCoeff - 75) / 7.0) / 1.25 + 118.0;
        }

        // Reached when there is no fresh history, or when the history formula gives exactly 0.0;
        // the formula is then chosen by AP count.
        if (hpeVal == 0.0)
        {
          if (apCount == 1.0)
          {
            hpeVal = 150.0 * (0.35 * (cFcFactor - 6.5) / 2.69 + 0.1862
                + 0.15 * (-maxSigStrCoeff - 80) / 8.17) / 0.65 + 230.0;
          }
          else if (apCount == 2.0)
          {
            hpeVal = 150.0 * ((meanSquaredDistanceAPs * 1E06 - 1.3) * 0.4 / 3.7
                + (0.35 * (cFcFactor - 6.5) / 2.69 - 0.1168)
                + 0.15 * (-maxSigStrCoeff - 80) / 8.17) / 1.05 + 230.0;
          }
          else
          {
            hpeVal = 42.4 * ((meanSquaredDistanceAPs * 1E07 - 2.0) * 0.17 / 5.0
                + (0.59 * (cFcFactor - 3.9) / 2.0
                + 0.2 * (Math.sqrt(1.0 / apCount) - 0.32) / 0.12)
                + 0.15 * (-maxSigStrCoeff - 75) / 10.0) / 1.11 + 68.0;
          }
        }

        // keep the accuracy between 10 and 450 meters
        if (hpeVal < 10.0)
          hpeVal = 10.0;
        else if (hpeVal > 450.0)
          hpeVal = 450.0;

      // Truncates toward zero after the clamp, so the result stays within 10 to 450.
      return (int) (hpeVal);
    }

    /**
     * Removes, in place, every entry with no other entry closer than maxDistance in Manhattan
     * degrees. A one-element list therefore becomes empty. An entry kept earlier is not checked
     * again after a later neighbour is removed.
     */
    private static void removeIsolated(final ArrayList<? extends Location>
        aps,
        double maxDistance)
    {
        int i = 0;

        loop: while (i < aps.size())
        {
            Location ap1 = aps.get(i);

            for (int j = 0; j < aps.size(); ++j)
            {
                // An entry must not count itself as its own neighbour.
                if (i == j) continue;

                Location ap2 = aps.get(j);

                if (manhattanDistance(ap1, ap2) < maxDistance)
                {

                    ++i;

                    continue loop;
                }
            }

            // i is not advanced, so the next entry that shifts into slot i is checked next.
            aps.remove(i);
        }
    }

    /**
     * Removes, in place, every AP whose scan age relative to now exceeds maxAge; calculateLocation
     * passes 5000.
     */
    private void removeOldAps(final ArrayList<AccessPoint> aps,
        final Ticks now, long maxAge)
    {
        Iterator<AccessPoint> iter = aps.iterator();

        while (iter.hasNext())
        {
            AccessPoint ap = iter.next();

            long age = now.getDelta(ap.getAge());

            if (age > maxAge)
            {
                if (log.isEnabled(Level.DEBUG))
                {
                    log.debug("filtered old AP " + ap);
                }

                iter.remove();
            }
        }
    }

    /**
     * Narrows allLocated, in place, to the APs near a chosen center. The center is the newest
     * computed history fix if the history is fresh. Otherwise it is a median point, one AP's
     * position, or the stale history fix, depending on how many APs there are. APs are then taken
     * in growing rings around the center until at least three are found. The list is left empty
     * when no center can be chosen.
     */
    @SuppressWarnings("unchecked")
    private void clusterLocated(final ArrayList<ApLocation> allLocated,
        PositionHistory positionHistory, Ticks now)
    {
        // cluster location around center point

        ExtendedLocation history = positionHistory.newestComputed();

        // Null means no fresh history is available, so a center must be derived from the APs
        // themselves.
        Location center = null;

        // use the history as center only if it is recent

        if (history != null && positionHistory.getFresh(now,
            20000L) != null)
        {
           center = history;
        }

        if (center == null)
        {
            if (allLocated.size() >= 3)
            {
                // remove any isolated locations

                removeIsolated(allLocated,
                	0.05);


                // removeIsolated leaves either zero or at least two entries, because two entries
                // within range keep each other.
                int numLocated = allLocated.size();

                assert (numLocated != 1);


                if (numLocated <= 1)
                {
                    assert (numLocated == 0);

                    log.debug("No cluster found.");
                    allLocated.clear();

                    return;
                }


                // Sort latitudes.

                ArrayList<ApLocation> latLocated =
                    (ArrayList<ApLocation>) allLocated.clone();
                // Latitude and longitude are sorted separately, so the center may not match any
                // single AP.
                Collections.sort(latLocated, Location.latitudeComparator);

                // Sort longitudes.

                ArrayList<ApLocation> lonLocated =
                    (ArrayList<ApLocation>) allLocated.clone();
                Collections.sort(lonLocated, Location.longitudeComparator);

                // Use median latitude and longitude as estimate.

                int medLatLocIdx = (latLocated.size() - 1) / 2;
                // Lower median; with four APs both indices are 1.
                int medLonLocIdx = (lonLocated.size() - 1) / 2;

                double latEst = latLocated.get(medLatLocIdx).getLatitude();
                double lonEst = lonLocated.get(medLonLocIdx).getLongitude();

                center = new Location(latEst, lonEst);

            } else
            if (allLocated.size() == 2)
            {
                Location p1 = allLocated.get(0);
                Location p2 = allLocated.get(1);

                double distance = GeoUtils.distance(p1, p2);


                // Two APs closer than 300 m are treated as one cluster, and the center is placed
                // on the first of them, not between them.
                if (distance < 300.0)
                {
                    double latEst = p1.getLatitude();

                    double lonEst = p1.getLongitude();

                    center = new Location(latEst, lonEst);
                } else if (history != null)
                {
                    center = history;
                } else
                {
                    log.debug("No cluster found.");
                    allLocated.clear();

                    return;
                }
            } else
            if (allLocated.size() == 1)
            {
                // A single AP yields to even stale history as the center; without history, the
                // AP's own position is used.
                if (history != null)
                {
                    center = history;
                } else
                {
                    Location p = allLocated.get(0);

                    double latEst = p.getLatitude();
                    double lonEst = p.getLongitude();

                    center = new Location(latEst, lonEst);
                }
            } else
            {
                assert (allLocated.isEmpty());

                log.debug("No APs to cluster.");

                return;
            }
        }

        // distances[i] belongs to the AP at index i of the list before it is cleared below, and
        // tempLocated keeps that same order.
        double[] distances = new double[allLocated.size()];

        for (int i = 0; i < distances.length; ++i)
        {
            distances[i] = GeoUtils.distance(center, allLocated.get(i));
        }


        ArrayList<ApLocation> tempLocated =
            (ArrayList<ApLocation>) allLocated.clone();

        allLocated.clear();

        // With no history, historyAge stays 0 and the rings keep their base radii.
        long historyAge = 0;

        if (history != null)
          historyAge = now.getDelta(history.getAge());

        double historyFeedBack = 0.0;

        // widen the radius by 10 meters per second of history age
        if (historyAge <= 20000L)
        {
          historyFeedBack = historyAge / 1000.0;
          historyFeedBack *= 10.0;
        }

        int metersDistance = 75;
        double minDistance = -1.0;

        // add APs in growing rings around the center until at
        // least three are found, doubling the radius each time

        for (int i = 0; i < 3; ++i)
        {
            // Example with history 5000 ms old (feedback 50 m): the rings are below 125 m, then
            // 125 to 200 m, then 200 to 350 m; APs beyond the last ring are dropped.
            final double nextDistance =
                (metersDistance + historyFeedBack);

            for (int idx = 0; idx < distances.length; ++idx)
            {
                // Half-open rings, so an AP exactly on a boundary is added only once, in the outer
                // ring.
                if (distances[idx] >= minDistance &&
                    distances[idx] < nextDistance)
                    allLocated.add(tempLocated.get(idx));
            }

            // Also stops once every AP has been taken, so no extra rings are tried.
            if ((allLocated.size() >= 3) ||
                (allLocated.size() == distances.length))
                break;

            minDistance = nextDistance;
            metersDistance *= 2;
        }


        // The rings add APs in distance order, so the list is sorted again before trimToMatched
        // pairs it with the scanned list.
        Collections.sort(allLocated);


        if (allLocated.isEmpty())
        {
          log.debug("No cluster found.");
        }
    }


    /**
     * Keeps only the entries whose MAC appears in both sorted lists, packed at the front in
     * matching order. After the call both lists have the same length, and index i of each refers
     * to the same MAC. computeWeightedLocation and estimateAccuracy depend on that pairing.
     */
    private static void trimToMatched(ArrayList<AccessPoint> aps,
        ArrayList<ApLocation> locations)
    {
        // Each inBoth call copies the matched pair down to slot matched; the asserts check that
        // this write index never passes the indices still to be read.
        class MyCallback implements ListUtils.DiffCallback
        {
            public int matched;

            public void inFirstOnly(int index1, int index2)
            {
            }

            public void inSecondOnly(int index1, int index2)
            {
            }

            public void inBoth(int index1, int index2)
            {
                assert (matched <= index1);
                assert (matched <= index2);

                aps.set(matched, aps.get(index1));
                locations.set(matched, locations.get(index2));
                ++matched;
            }
        }

        MyCallback callback = new MyCallback();

        ListUtils.diffLists(aps, locations, callback,
            HasMac.COMPARATOR);

        // Cuts the unmatched tails from the end, so no elements need to shift.
        while (aps.size() > callback.matched)
            aps.remove(aps.size() - 1);

        while (locations.size() > callback.matched)
            locations.remove(locations.size() - 1);

        assert (aps.size() == locations.size());
    }

    /**
     * Returns a signal-weighted mean of the located AP positions. When none are left it carries
     * the fresh history fix forward, and it returns null when there is neither. allAps and
     * allLocated must already be paired by index.
     */
    private ExtendedLocation computeWeightedLocation(
       ArrayList<AccessPoint> allAps,
        ArrayList<ApLocation> allLocated,
        PositionHistory positionHistory, Ticks now)
    {
        ExtendedLocation result = null;

        // posEntry is non-null only when some history entry lies within 20000 of now; only then is
        // the newest computed fix used as feedback.
        ExtendedLocation posEntry =
          positionHistory.getFresh(now, 20000L);

        ExtendedLocation historyFeedback = null;

        if (posEntry != null)
        {
          historyFeedback = positionHistory.newestComputed();
        }

        if (allLocated.isEmpty())
        {
            if (historyFeedback == null)
            {
                assert (result == null);
            } else
            {
                // carry the last position on with a growing error

                result = historyFeedback.clone();

                // The error grows by 0.004 per time unit of age; e.g. HPE 100 and an age of 10000
                // give 140, and the result is capped at 450.
                int pointComponent = (int) (result.getHPE()
                    + 0.004 * now.getDelta(result.getAge()) );

                // keep accuracy under control

                int knownValue = Math.min(pointComponent, 450);

                result.setHPE(knownValue);

                result.setNAP(0);

                // The age comes from the fresh entry found above, which need not be the newest
                // computed fix that was cloned.
                result.setAge(posEntry.getAge());
            }
        } else
        {
            // weight[i] matches allLocated.get(i) and is normalized by wSum when the mean is
            // formed.
            double[] weight = new double[allLocated.size()];
            double wSum = 0.0; // sum normalizer

            for (int i = 0; i < allLocated.size(); ++i)
            {
                final AccessPoint ap = allAps.get(i);
                final ApLocation loc = allLocated.get(i);

                assert (loc.getMAC().equals(ap.getMAC()));

                double rss = ap.getSignalStrength();

                // trim unphysical received power
                if (rss >= -20.0)
                {
                    rss = -90.0;

                    log.warn(ap + " RSS was limited to " +
                        "-90dBm");
                }

                // Smoothing is skipped once the last known speed is at or above about 58 km/h,
                // where older readings would describe a different place.
                if ((historyFeedback != null ?
                           historyFeedback.getSpeed() : 0.0) <
                           MAX_RSSI_SMOOTHING_SPEED)
                {
                    // average with the previous readings of this AP
                    List<AccessPoint> bucket = buckets.findTrace(ap);

                    assert (bucket != null);

                    // n starts at 1 for the current reading already in rss; up to four bucket
                    // entries from index 1 are added, skipping zero readings. For example -70 with
                    // -74 and -72 gives -72.
                    int n = 1;

                    for (int i2 = 1; i2 < bucket.size() && i2 < 5; ++i2 )
                    {
                      if (bucket.get(i2).getSignalStrength() == 0)
                        continue;

                      rss += bucket.get(i2).getSignalStrength();
                      n++;
                    }

                    rss /= n;
                }

                double cFc = loc.getCFc();

                // constrain control factor
                if (cFc > 0.5)
                {
                    if (log.isEnabled(Level.DEBUG))
                    {
                        log.debug(loc
                                + " CFc out of range");
                    }

                    cFc = 0.5;

                } else if (cFc < 0.16666666666666666)
                {
                    if (log.isEnabled(Level.DEBUG))
                    {
                        log.debug(loc
                                + " CFc out of range");
                    }

                    cFc = 0.16666666666666666;
                }

                final double cfn = loc.getCFn();

                final double cfnWeight;

                // map CFn from [18, 49] logarithmically to [0.001, 1]
                if (cfn < 18.0)
                {
                    if (log.isEnabled(Level.DEBUG))
                    {
                        log.debug(loc
                                + " CFn out of range");
                    }

                    cfnWeight = 0.001;

                } else if (cfn > 49.0)
                {
                    if (log.isEnabled(Level.DEBUG))
                    {
                        log.debug(loc
                                + " CFn out of range");
                    }

                    cfnWeight = 1.0;

                } else
                {

                   // Log scale: cfn 18 maps to 0.001, 49 to 1.0, and about 29.7 (the geometric
                   // mean of 18 and 49) to about 0.5.
                   cfnWeight =
                     0.999 * (Math.log10(cfn) - Math.log10(18.0))
                       / (Math.log10(49.0) - Math.log10(18.0))
                     + 0.001;
                }


                // dBm to milliwatts: -60 dBm gives 1e-6 mW.
                final double mWatt = Math.pow(10.0, rss / 10.0);

                // The CFc exponent compresses signal differences: 1e-6 mW becomes 1e-3 with CFc
                // 0.5 and 0.1 with CFc 1/6, so a low CFc makes weak and strong APs count more
                // evenly.
                final double weightAdd = cfnWeight * Math.pow(mWatt, cFc);

                wSum += weightAdd;
                weight[i] = weightAdd; // map it back to location

            } // for each located ap


            double latEst = 0.0;
            double lonEst = 0.0;

            for (int i = 0, sCounter =
                allLocated.size(); i < sCounter; ++i)
            {
                // The weights are normalized to sum to 1, so the estimate is a convex combination
                // of the AP coordinates.
                double factor = (weight[i] / wSum);

                latEst += allLocated.get(i).getLatitude() * factor;
                lonEst += factor * allLocated.get(i).getLongitude();
            }

            // The accuracy depends only on the AP set, the signals and the history, not on the
            // weights computed above.
            int accuracyEstimate = estimateAccuracy(allAps,
                allLocated, positionHistory, now);

            result = new ExtendedLocation();

            result.setLatitude(latEst);
            result.setLongitude(lonEst);
            result.setHPE(accuracyEstimate);

            result.setNAP(allLocated.size());
            result.setAge(now);

            if (log.isEnabled(Level.DEBUG))
            {
                log.debug("(pos) WPS location. " + result);
            }
        }

        return result;
    }


    /**
     * Returns a bearing in degrees in [0, 360), or 0.0 when the fix is at latitude and longitude
     * 0, when there are fewer than three fixes, or when the fixes span more than 41000. During
     * standstill it returns the newest reported bearing instead. calculateLocation does not set a
     * result of 0.0.
     */
    double estimateBearing(ExtendedLocation location,
        PositionHistory positionHistory)
    {
      double estimatedBearing = 0.0;

      if (!(location.getLatitude() == 0.0
            && location.getLongitude() == 0.0))
      {
        // current location followed by up to twenty history entries
        ArrayList<ExtendedLocation> positions = new ArrayList<ExtendedLocation>(21);

        positions.add(location);

        for(ExtendedLocation p : positionHistory.computedLocations())
        {
          if (positions.size() >= 21)
            break;

          positions.add(p);
        }

         // Up to twenty history fixes are used, within 41000 of the new fix.
         if (positions.size() >= 3
            && location.getAge().getDelta
              (positions.get(positions.size() - 1).getAge())
            <= 41000)
         {
          // A zero speed on any of the first four fixes counts as standstill.
          if (positions.get(0).getSpeed() == 0.0
            || positions.get(1).getSpeed() == 0.0
            || positions.get(2).getSpeed() == 0.0
            || (positions.size() > 3
              && positions.get(3).getSpeed() == 0.0) )
          {
            // don't change bearing during standstill
            ExtendedLocation result = positionHistory.newestReported();

            if (result != null)
            {
              return result.getBearing();

            }
            else
              return 0.0;
          }

          // initial bearing from each history position to the current one:
          // atan2(sin(lon2-lon1)*cos(lat2),
          // cos(lat1)*sin(lat2)-sin(lat1)*cos(lat2)*cos(lon2-lon1))

          ArrayList<Double> bearings = new ArrayList<Double>(positions.size());

          for (int i = 1; i < positions.size(); i++)
          {
           // The factor converts degrees to radians; each value is the initial bearing from
           // history fix i to the new fix, in (-PI, PI].
           bearings.add(Math.atan2
            (Math.sin( 0.017453292519943278
              * (location.getLongitude())
              -  0.017453292519943278
              * (positions.get(i).getLongitude()))
              * Math.cos( 0.017453292519943278
                * (location.getLatitude()) ),
             Math.cos( 0.017453292519943278
                * positions.get(i).getLatitude())
              * Math.sin( 0.017453292519943278
                * (location.getLatitude()) ) -
              Math.sin( 0.017453292519943278
                * positions.get(i).getLatitude())
              * Math.cos( 0.017453292519943278
                *  (location.getLatitude()) )
              * Math.cos( 0.017453292519943278
                 * (location.getLongitude())
                 - 0.017453292519943278 *
                         (positions.get(i).getLongitude())) ) );
         }

         if (bearings.isEmpty())
         {
          return 0.0;
         }

         int epsilonCount = 0;

         for (int i = 0; i < bearings.size(); i++)
         {
           // Counts bearings whose direction has a southward component, beyond +-PI/2.
           if (bearings.get(i) > 1.570796326794895
            || bearings.get(i) < -1.570796326794895)
            epsilonCount++;
         }


         // if most angles point backwards, shift them to [0, 2 PI)
         // so they do not wrap around at +-PI

         if (epsilonCount > bearings.size() / 2)
         {
           for (int i = 0; i < bearings.size(); i++)
           {
             if (bearings.get(i) < 0)
               bearings.set(i, bearings.get(i)
                + 6.28318530717958);
           }
         }

         // Plain mean and variance of the angles in radians; after the shift above, bearings near
         // south no longer split between +PI and -PI.
         double var = 0.0;
         double mean = 0.0;

         for (int i = 0; i < bearings.size(); i++)
         {
           var += bearings.get(i) *
           bearings.get(i);

           mean += bearings.get(i) ;
         }

         mean /= bearings.size();

         var /= bearings.size();

         // E[x^2] minus E[x]^2.
         var = var - mean * mean;

         // the larger the variance, the fewer recent bearings are used
         int counter;

         // A high variance means erratic directions, so only the bearings to the most recent
         // history fixes are kept.
         if (var > 2.8)
           counter = 2;
         else if (var > 2.5)
           counter = 3;
         else if (var > 2.3)
           counter = 5;
         else
           counter = 21;


         // counter is limited to the available bearings, so subList cannot go out of range.
         if (counter > bearings.size())
            counter = bearings.size();

         // Only the first counter bearings are sorted, and the pick below stays within that sorted
         // prefix.
         Collections.sort(bearings.subList(0, counter));

         // After the increment the pick uses index counter / 2; e.g. with counter 5 it becomes 6,
         // and index 3 is read.
         counter++;

         // radians to degrees
         estimatedBearing = bearings.get(counter / 2)
           * 57.29577951308238;

         // Angles left negative are wrapped into [0, 360); shifted angles are already positive.
         if (estimatedBearing < 0.0)
           estimatedBearing += 360.0;

        }
         else
           estimatedBearing = 0.0;
      }
      else
        estimatedBearing = 0.0;

     return estimatedBearing;
    }

    /**
     * Calculates location, given AP information.
     *
     * @param allScanned  list of all scanned BSSIDs
     * @param allLocated  list of located BSSID positions
     * @param positionHistory history position sample
     * @param now   when scan occured
     */
    @SuppressWarnings("unchecked")
    public Pair<WPSReturnCode, ExtendedLocation>
        calculateLocation(ArrayList<AccessPoint> allScanned,
    	    ArrayList<ApLocation> allLocated,
    	    PositionHistory positionHistory, Ticks now)
    {
        // Expects the located list to be no longer than the scanned list.
        assert allLocated.size() <= allScanned.size();

        // Taken from the caller's list before any filtering, so a scan whose APs are all dropped
        // later still reports cannot be determined, not no Wi-Fi in range.
        boolean noAps = allScanned.isEmpty();

        // work on sorted copies of the lists

        allScanned = (ArrayList<AccessPoint>)
        allScanned.clone();

        // Shallow copies: the caller's lists keep their order and length, but the elements are
        // shared.
        allLocated = (ArrayList<ApLocation>)
        allLocated.clone();


        // trimToMatched walks both lists as sorted sequences under HasMac.COMPARATOR.
        Collections.sort(allScanned);
        Collections.sort(allLocated);

        // Every scanned AP goes into the buckets, even those filtered as old just below.
        buckets.update(allScanned);

        if (log.isEnabled(Level.TRACE))
        {
            log.trace(buckets.toString());
        }

        removeOldAps(allScanned, now,
            5000L);

        // Pairs the lists before clustering, so clustering sees only located APs that are in the
        // fresh scan.
        trimToMatched(allScanned, allLocated);

        clusterLocated(allLocated, positionHistory, now);

        // Clustering may remove located APs, so the scanned list is paired again to keep indices
        // matched.
        trimToMatched(allScanned, allLocated);


        ExtendedLocation outputLoc =
            computeWeightedLocation(allScanned, allLocated,
            positionHistory, now);

        Pair<WPSReturnCode, ExtendedLocation> result;

        if (outputLoc != null)
        {
          // An empty located list here means the result was carried forward from history, so its
          // stored speed and bearing are kept.
          if (!allLocated.isEmpty())
          {
           double testSpeed = estimateSpeed(outputLoc, positionHistory);

           // A zero speed or bearing leaves the value already on the fix unchanged.
           if (testSpeed != 0)
           {
              outputLoc.setSpeed(testSpeed);
           }

           double bearing = estimateBearing(outputLoc, positionHistory);

           if (bearing != 0.0)
            outputLoc.setBearing(bearing);
         }

          result = Pair.create(
              WPSReturnCode.WPS_OK, outputLoc);
        }
        else
        {
          // Without a position, the code reports no Wi-Fi in range when the scan was empty, and
          // cannot be determined otherwise.
          result =
            noAps ? Pair.create(
            WPSReturnCode.WPS_ERROR_NO_WIFI_IN_RANGE, null)
                : Pair.<WPSReturnCode,
                ExtendedLocation> create
                (WPSReturnCode.
                    WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED,
                    null);
        }


        return result;
    }
}
