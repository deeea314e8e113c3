package com.fenbetia.wps;

import com.fenbetia.Ticks;

import java.util.ArrayList;

abstract class LocationSmoother
{
    enum Mode
    {
        POSITION,

        VELOCITY,

        BEARING
    };

    /**
     * Returns null when either input is null or there are too few recent samples. Returns location
     * unchanged when nothing is saved or the time gap is too large. Otherwise location is modified
     * in place and returned.
     */
    static ExtendedLocation smooth(final PositionHistory history,
                               ExtendedLocation currentLocation,
                               ExtendedLocation location,
                               final Mode mode,
                               final Ticks age)
    {
        if (currentLocation == null || location == null) return null;

        // get the most recent saved location
        final ExtendedLocation mostRecent = history.newestComputed();
        if (mostRecent == null) return location;

        final Ticks age1 = currentLocation.getAge();
        final Ticks age2 = mostRecent.getAge();

        // The speed of the new fix, not currentLocation, decides the slow case and so the POSITION
        // interval and weighting.
        final boolean slow = isSlow(location);                // are we moving slowly?

	// Do not average locations over too large a time interval
	if (age1.getDelta(age2) > 20000) return location;

        // if mostRecent is too old, there are not enough samples to do the smoothing
        if (age2.getDelta(age1) > 20000) return null;

        int interval;

        // How far back do we obtain samples for smoothing?

        switch (mode)
        {
            case POSITION:
                interval = (slow ? 10000 : 8000);
                break;

            case VELOCITY:
                interval = 10000;
                break;

            case BEARING:
                interval = 6000;
                break;

            default:
                interval = 0;
                break;
        }

        // If the gap exceeds this mode's window, no saved sample could fall inside it, so no
        // smoothing is done.
        if (age1.getDelta(age2) > interval) return location;

        final ArrayList<ExtendedLocation> locations = new ArrayList<ExtendedLocation>();

        // We include the current location in the set of locations to be smoothed
        locations.add(currentLocation);

        for (final ExtendedLocation l : history.iterateWithin(age, interval))
        {
            // A bearing of exactly 0 is treated as absent and skipped. currentLocation is always
            // kept, even with bearing 0.
            if (mode == Mode.BEARING && l.getBearing() == 0) continue;

            locations.add(l);
        }

        // With only currentLocation left, a copy of it is returned rather than location.
        if (locations.size() < 2) return currentLocation.clone();

        // now we do the smoothing

        // if most bearings are near north (below 90 or above 270 degrees), bearings
        // above 180 are shifted to the range -180 to 0 so that they average correctly
        if (mode == Mode.BEARING)
        {
            int count = 0;

            for (int i = 0; i < locations.size(); i++)
            {
                if (locations.get(i).getBearing() < 90 ||
                    locations.get(i).getBearing() > 270) count++;
            }

            // A majority, rounded up, must be near north: 3 of 5 or 2 of 3. The shift changes the
            // listed objects themselves, currentLocation among them. For example, 350 and 10
            // become -10 and 10, which average to 0 instead of 180.
            if (count >= (locations.size() + 1) / 2)
            {
                for (int i = 0; i < locations.size(); i++)
                {
                    final WPSLocation loc = locations.get(i);

                    if (loc.getBearing() > 180) loc.setBearing(loc.getBearing() - 360);
                }
            }
        }

        double latSum = 0;
        double lngSum = 0;
        double bearingSum = 0;
        double denom = 0;

        final Ticks now = age;

        switch (mode)
        {
            case POSITION:
                if (slow)
                {
                    // if you're moving slowly, do a standard average
                    for (int i = 0; i < locations.size(); i++)
                    {
                        latSum += locations.get(i).getLatitude();
                        lngSum += locations.get(i).getLongitude();

                        // sum of weights is just counting the number of locations
                        denom++;
                    }
                }
                else
                {
                    for (int i = 0; i < locations.size(); i++)
                    {
                        // Ages are measured from the age argument, not from currentLocation.
                        final long t = now.getDelta(locations.get(i).getAge());

                        final double weight;

                        // the weight rises linearly from 0.08 at t=0 (now) to its peak
                        // at t=interval/2, then falls again with the same slope
                        if (t <= interval / 2)
                        {
                            // These constants fit the 8000 ms window, the only one used when not
                            // slow. The weight is 0.08 at t=0, 0.24 at 4000, and falls back toward
                            // 0.08 at 8000. The break ends the whole loop, so every sample after
                            // the first out-of-range one is skipped too.
                            weight = .04 * t / 1000.0 + 0.08;
                        }
                        else if (t > interval / 2 && t < interval)
                        {
                            weight = -.04 * t / 1000.0 + 0.4;
                        }
                        else
                        {
                            // we're outside of our smoothing time range, so we break
                            break;
                        }

                        latSum += locations.get(i).getLatitude() * weight;
                        lngSum += locations.get(i).getLongitude() * weight;

                        denom += weight;
                    }
                }

                // If no weight was added, location keeps its own coordinates.
                if (denom != 0)
                {
                    location.setLatitude(latSum / denom);
                    location.setLongitude(lngSum / denom);
                }
                break;

            case BEARING:
                for (int i = 0; i < locations.size(); i++)
                {
                    final long t = now.getDelta(locations.get(i).getAge());
                    final double weight;

                    // the weight rises linearly from 0 at t=0 (now) to its peak at
                    // t=interval/2, then falls again with the same slope
                    if (t <= interval / 2)
                    {
                        // This is for the 6000 ms window: 0 at t=0, 0.33 at 3000, then 0 again at
                        // 6000. A sample aged exactly 0 adds nothing.
                        weight = .11 * t / 1000.0;
                    }
                    else if (t > interval / 2 && t < interval)
                    {
                        weight = -.11 * t / 1000.0 + 0.66;
                    }
                    else
                    {
                         // we're outside of our smoothing time range, so we break
                         break;
                    }

                    bearingSum += locations.get(i).getBearing() * weight;
                    denom += weight;
                }

                if (denom != 0)
                {
                    double bearing = bearingSum / denom;

                    // For example, -10 becomes 350.01.
                    if (bearing < 0) bearing += .01 + 360;

                    location.setBearing(bearing);
                }
                break;

            default:
                break;
        }

        return location;
    }

    static boolean isSlow(final ExtendedLocation l)
    {
        // A fix without a speed never counts as slow.
        return l.hasSpeed() && l.getSpeed() <= 2.22222222222222222;
    }
}
