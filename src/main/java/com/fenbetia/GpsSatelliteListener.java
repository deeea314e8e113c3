/*
 * Tracks how many satellites are in view and how many are used in the position fix.
 * startListening() registers a GnssStatus callback on the Dispatcher thread's looper and waits at
 * most 2 seconds for the result, while stopListening() unregisters it and sets both counts to
 * zero. The callback and the legacy GpsStatus listener method each recount from scratch on every
 * update while holding this object's monitor. Both ignore updates unless listening is set, and the
 * getters read the counts under the same monitor.
 */
package com.fenbetia;

import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class GpsSatelliteListener implements GpsStatus.Listener
{
    private final LocationManager locationManager;
    /**
     * Set only by startListening() from the registration result and cleared by stopListening();
     * both update paths check it before counting.
     */
    private boolean listening;
    private int satsInUse;
    private int satsInView;

    private final SkyhookLogger log = SkyhookLogger.getLogger(GpsSatelliteListener.class);

    /**
     * android-all 15 gives the satellite status as GnssStatus only (its GpsStatus listener calls
     * throw UnsupportedOperationException), so the counts come from this callback.
     */
    private final GnssStatus.Callback gnssCallback = new GnssStatus.Callback()
    {
        @Override
        public void onSatelliteStatusChanged(final GnssStatus status)
        {
            synchronized (GpsSatelliteListener.this)
            {
                if (!listening)
                {
                    log.debug("not listening for updates");
                    return;
                }

                // The counts are rebuilt on every update. For example, a status with 9 satellites,
                // 6 of them used in the fix, yields 6/9 whatever the earlier values were.
                satsInUse = 0;
                satsInView = status.getSatelliteCount();

                for (int i = 0; i < satsInView; i++)
                {
                    if (status.usedInFix(i))
                    {
                        satsInUse++;
                    }
                }

                if (log.isDebugEnabled())
                {
                    log.debug("satellite count is now " + satsInUse + "/" + satsInView);
                }
            }
        }
    };

    public GpsSatelliteListener(final LocationManager locationManager)
    {
        this.locationManager = locationManager;
    }

    /**
     * Zero until the first update after startListening(), and zero again after stopListening().
     */
    public synchronized int getSatsInUse()
    {
        return satsInUse;
    }

    public synchronized int getSatsInView()
    {
        return satsInView;
    }

    // from GpsStatus.Listener
    public void onGpsStatusChanged(final int event)
    {
        if (log.isDebugEnabled())
        {
            log.debug("onGpsStatusChanged(" + event + ")");
        }

        // Only satellite-status events carry counts; started, stopped and first-fix events are
        // logged and ignored.
        if (event != GpsStatus.GPS_EVENT_SATELLITE_STATUS)
        {
            return;
        }

        synchronized (this)
        {
            if (!listening)
            {
                log.debug("not listening for updates");
            }
            else if (locationManager == null)
            {
                log.debug("no LocationManager instance available");
            }
            else
            {
                // Performs the same recount as the GNSS callback, but walks the satellites of the
                // legacy status and checks usedInFix() on each one.
                satsInUse = 0;
                satsInView = 0;

                final GpsStatus status = locationManager.getGpsStatus(null);

                for (final GpsSatellite satellite : status.getSatellites())
                {
                    satsInView++;

                    if (satellite.usedInFix())
                    {
                        satsInUse++;
                    }
                }

                if (log.isDebugEnabled())
                {
                    log.debug("satellite count is now " + satsInUse + "/" + satsInView);
                }
            }
        }
    }

    public synchronized boolean startListening()
    {
        if (!listening)
        {
            try
            {
                // Registration runs on the Dispatcher thread, and the callback's Handler is bound
                // to that thread's looper. The get below waits for the boolean result.
                final Future<Boolean> res =
                    Dispatcher.submit(new Callable<Boolean>()
                    {
                        public Boolean call() throws Exception
                        {
                            return locationManager.registerGnssStatusCallback(gnssCallback,
                                new Handler(Dispatcher.getLooper()));
                        }
                    });

                // This can block, so give it a timeout

                listening = res.get(2, TimeUnit.SECONDS);

                if (listening)
                {
                    log.debug("added gps status (satellite) listener");
                }
                else
                {
                    log.warn("couldn't add gps status listener (returned false)");
                }
            }
            catch (final Throwable e)
            {
                // A timeout, an interruption or a registration error leaves listening false, so a
                // later call tries to register again.
                log.warn("couldn't add gps status listener", e);
            }
        }

        return listening;
    }

    public synchronized void stopListening()
    {
        // Does nothing when not listening. The counts are reset even if unregistering throws.
        if (listening)
        {
            try
            {
                // Unregistration runs on the calling thread, unlike registration, which is sent
                // through the Dispatcher.
                locationManager.unregisterGnssStatusCallback(gnssCallback);

                log.debug("removed gps status (satellite) listener");
            }
            catch (final Throwable e)
            {
                log.warn("couldn't remove gps status listener", e);
            }

            listening = false;
            satsInUse = 0;
            satsInView = 0;
        }
    }
}
