/*
 * Tracks the GSM serving cell through telephony callbacks and hands out cell readings to a caller
 * that polls getScannedCellTowers. open() runs initTask on the Dispatcher looper and waits up to
 * two seconds for it to build the listener and fetch the TelephonyManager, then registers the
 * listener. Signal strength events build or refresh the main cell with its signal in dBm, its age
 * and its neighbours, and when the serving cell changes or is lost the previous reading moves into
 * cachedCells. Shared state is guarded by the adapter's own lock, and a null telephonyManager
 * marks the adapter as closed to both the callbacks and open().
 */
package com.fenbetia;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

final class GsmAdapterImpl extends CellAdapter
{
    /**
     * Runs on the Dispatcher looper thread via open(). It builds the listener there, then, under
     * the adapter lock, fetches the TelephonyManager and rejects any phone type other than GSM by
     * nulling it and throwing AdapterException, which open() wraps again.
     */
    private final Callable<Boolean> initTask = new Callable<Boolean>()
    {
        @Override
        public Boolean call() throws Exception
        {
            // Created inside the task, so it is constructed on the Dispatcher thread rather than
            // on the thread that calls open(); it is registered with the TelephonyManager only
            // later, in open().
            final PhoneStateListener listener = new PhoneStateListener()
            {
                @Override
                public void onCellLocationChanged(CellLocation location)
                {
                    try
                    {
                        if (log.isDebugEnabled())
                        {
                            log.debug("onCellLocationChanged(" + location + ")");
                        }

                        final GsmCellLocation cellLocation;

                        try
                        {
                            // A CellLocation that is not a GsmCellLocation is logged and ignored;
                            // a null location passes the cast and is handled below as a lost cell.
                            cellLocation = (GsmCellLocation) location;
                        }
                        catch (final ClassCastException e)
                        {
                            // ever happen? docs don't say
                            log.info("got unknown CellLocation subclass", e);

                            return;
                        }

                        synchronized (GsmAdapterImpl.this)
                        {
                            // A null telephonyManager means close() ran, so a late callback
                            // changes nothing.
                            if (telephonyManager == null)
                            {
                                log.debug("got event while closed");

                                return;
                            }

                            // Only loss of the cell is handled here: a valid new cell is picked up
                            // by the next signal strength event, which also supplies the signal
                            // value that a complete reading needs.
                            if (cellLocation == null || cellLocation.getCid() == -1 || cellLocation.getLac() == -1)
                            {
                                resetServingCell();
                            }
                        }
                    }
                    catch (final Throwable e)
                    {
                        // just to be safe
                        log.error("exception in onCellLocationChanged", e);
                    }
                }

                @Override
                public void onServiceStateChanged(ServiceState serviceState)
                {
                    try
                    {
                        if (log.isDebugEnabled())
                        {
                            log.debug("onServiceStateChanged(" + serviceState + ")");
                        }

                        // Out of service and power off drop the serving cell, and every other
                        // state leaves it as is; resetServingCell takes the lock itself.
                        switch (serviceState.getState())
                        {
                        case ServiceState.STATE_OUT_OF_SERVICE:
                        case ServiceState.STATE_POWER_OFF:
                            resetServingCell();
                        }
                    }
                    catch (final Throwable e)
                    {
                        // just to be safe
                        log.error("exception in onServiceStateChanged()", e);
                    }
                }

                @Override
                public void onSignalStrengthChanged(int asu)
                {
                    try
                    {

                        if (log.isDebugEnabled())
                        {
                            log.debug("onSignalStrengthChanged(" + asu + ")");
                        }

                        synchronized (GsmAdapterImpl.this)
                        {
                            if (telephonyManager == null)
                            {
                                log.debug("got event while closed");

                                return;
                            }

                            // This cast is not wrapped as in onCellLocationChanged, so a
                            // ClassCastException here reaches the outer catch and the event is
                            // dropped.
                            final GsmCellLocation cellLocation = (GsmCellLocation) telephonyManager.getCellLocation();

                            // Before the serving cell is replaced, a complete reading for the old
                            // one is moved to the cache. The CID is masked to 16 bits because
                            // CellId stores it masked: a CID of 0x1A2B3C is held as 0x2B3C, so
                            // comparing the raw value would always see a change.
                            if (mainCell != null && mainCellSignal != null && mainCellAge != null
                                    && (cellLocation == null || mainCell.getLac() != cellLocation.getLac()
                                            || mainCell.getCi() != (cellLocation.getCid() & 0xffff)))
                            {
                                cacheMainCell();
                            }

                            // A missing location, or a CID or LAC of -1, means there is no serving
                            // cell; resetServingCell then caches any complete reading left and
                            // clears the main cell state.
                            if (cellLocation == null || cellLocation.getCid() == -1 || cellLocation.getLac() == -1)
                            {
                                resetServingCell();

                                return;
                            }

                            // A new CellId and a fresh neighbour list are built only when the cell
                            // changes; for the same cell only the signal and age below are
                            // updated, and the neighbours are kept.
                            if (mainCell == null || mainCell.getLac() != cellLocation.getLac()
                                    || mainCell.getCi() != (cellLocation.getCid() & 0xffff))
                            {
                                mainCell = createCellId(cellLocation);

                                log.debug("new main cell: " + mainCell);

                                // createCellId returns null when the operator string can't be
                                // parsed; signal and age are still set, but addCurrentCells skips
                                // the reading, and the next event tries again because mainCell
                                // stays null.
                                if (mainCell != null)
                                {
                                    neighbourCells = getNeighborCells(mainCell);
                                }
                            }

                            // An out-of-range ASU is recorded as CellMeasurement.MIN_DBM instead
                            // of being dropped, so the reading still gets a signal.
                            if (!CellMeasurement.isAsuOutOfBounds(asu))
                            {
                                mainCellSignal = CellMeasurement.asuToDbm(asu);
                            }
                            else
                            {
                                log.warn("asu out of bounds, clamping to minimum");

                                mainCellSignal = CellMeasurement.MIN_DBM;
                            }

                            // The age is stamped on every signal event, so it follows the latest
                            // signal value, not the time the cell was first seen.
                            mainCellAge = Ticks.getInstance();

                            // notify main worker loop that main cell has new information
                            // if the user of this class wants to

                            event();
                        }
                    }
                    catch (final Throwable e)
                    {
                        // just to be safe
                        log.error("exception in onSignalStrengthChanged", e);
                    }
                }
            };

            synchronized (GsmAdapterImpl.this)
            {
                // Set under the lock so that close() on another thread sees either the old value
                // or the new one.
                telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                final int phoneType = telephonyManager.getPhoneType();
                if (phoneType != TelephonyManager.PHONE_TYPE_GSM)
                {
                    log.debug("phone type = " + phoneType);

                    telephonyManager = null;

                    throw new AdapterException("No GSM Adapter found");
                }

                // Only stored here; open() registers it after the task returns, once it has
                // checked that close() did not run in between.
                phoneStateListener = listener;
            }

            return true;
        }
    };

    private final Context context;

    private final SkyhookLogger log = SkyhookLogger.getLogger(GsmAdapterImpl.class);

    /**
     * Null both before open() and after close(); the callbacks and open() treat null as closed.
     */
    private TelephonyManager telephonyManager = null;

    private PhoneStateListener phoneStateListener;

    /**
     * The main cell reading is complete only when mainCell, mainCellSignal and mainCellAge are all
     * non-null; cacheMainCell and addCurrentCells ignore it otherwise.
     */
    private CellId mainCell = null;

    private Ticks mainCellAge = null;

    /**
     * Signal in dBm, converted from ASU in onSignalStrengthChanged.
     */
    private Integer mainCellSignal = null;

    /**
     * Null when none were fetched or after they were cached, and also when the reflective helper
     * itself returns null.
     */
    private List<CellMeasurement> neighbourCells = null;

    /**
     * Readings from earlier serving cells, kept until getScannedCellTowers hands them out once and
     * clears the list.
     */
    private final ArrayList<CellMeasurement> cachedCells;

    /**
     * Chosen by the static initializer; when it stays null, getNeighborCells returns an empty
     * list.
     */
    private static Method neighborCellsMethod = null;

    public GsmAdapterImpl(Environment environment)
    {
        super();

        // Any Environment other than AndroidEnvironment fails this cast with ClassCastException.
        context = ((AndroidEnvironment) environment).getContext();

        cachedCells = new ArrayList<CellMeasurement>();
    }

    private CellId createCellId(GsmCellLocation location)
    {
        CellId cellId = null;

        final String networkOperator = telephonyManager.getNetworkOperator();

        // Fewer than four characters can't hold a three-digit MCC followed by an MNC, so null is
        // returned.
        if (networkOperator.length() < 4)
        {
            if (log.isDebugEnabled())
            {
                log.debug("unable to parse getNetworkOperator() result:" + networkOperator);
            }
        }
        else
        {
            final int mcc;
            final int mnc;

            try
            {
                // The first three characters are the MCC and the rest is the MNC: "310260" gives
                // MCC 310 and MNC 260, and "23401" gives MCC 234 and MNC 1, because leading zeros
                // are lost when parsing.
                mcc = Integer.valueOf(networkOperator.substring(0, 3));
                mnc = Integer.valueOf(networkOperator.substring(3));
            }
            catch (NumberFormatException e)
            {
                log.error("couldn't parse mcc/mnc", e);

                // returning null for now; not completely sure whether we
                // should do this or not

                return cellId;
            }

            if (log.isDebugEnabled())
            {
                log.debug("main cell mcc: " + mcc + " mnc: " + mnc);
            }

            // The CellId constructor masks the CID to 16 bits unless it is -1.
            cellId = new CellId(mcc, mnc, location.getCid(), location.getLac());
        }

        return cellId;
    }

    // looks up the static neighbor cell helper in the named class; throws if it isn't there
    private static Method findMethod(String name) throws ClassNotFoundException, SecurityException, NoSuchMethodException
    {
        // getDeclaredMethod finds only a method declared in that class itself with exactly these
        // three parameter types; getNeighborCells invokes it with a null target, so it has to be
        // static.
        return Class.forName(name).getDeclaredMethod("parse", new Class[]
        {
                TelephonyManager.class, SkyhookLogger.class, CellId.class
        });
    }

    private List<CellMeasurement> getNeighborCells(CellId mainCellId)
    {
        // if provided, call the neighborCellsMethod
        if (neighborCellsMethod != null)
        {
            try
            {
                // Any failure here, such as a method that isn't static or can't be accessed, is
                // logged, and the empty list below is returned instead.
                @SuppressWarnings("unchecked")
                List<CellMeasurement> neighbors = (List<CellMeasurement>) neighborCellsMethod.invoke(null, new Object[]
                {
                        telephonyManager, log, mainCellId
                });

                return neighbors;
            }
            catch (final Throwable e)
            {
                // and log errors
                log.error("couldn't invoke getNeighborCells()", e);
            }
        }

        // else simply return empty list
        return Collections.emptyList();
    }

    /**
     * Does nothing unless main cell, signal and age are all set. mainCell itself is left in place,
     * and callers that replace or clear it do so afterwards; its signal is cleared.
     */
    private synchronized void cacheMainCell()
    {
        if (mainCell == null || mainCellSignal == null || mainCellAge == null)
        {
            log.debug("no previous scanned cells to cache");

            return;
        }

        final CellMeasurement cachedMainCell = new CellMeasurement(mainCell, 0, mainCellSignal, mainCellAge);

        cachedCells.add(cachedMainCell);

        // Cleared so a second call for the same reading does not cache the main cell again.
        mainCellSignal = null;

        // Neighbours move to the cache together with the main cell and are then nulled, so they
        // too are cached only once.
        if (neighbourCells != null)
        {
            cachedCells.addAll(neighbourCells);

            neighbourCells = null;
        }

        if (log.isDebugEnabled())
        {
            log.debug("cached previous cells, cache is now: " + cachedCells);
        }
    }

    /**
     * Unlike cacheMainCell, this copies the current reading without clearing it, so each call to
     * getScannedCellTowers reports the current cell again until it changes or is lost.
     */
    private synchronized void addCurrentCells(ArrayList<CellMeasurement> scannedCellTowers)
    {
        if (mainCell == null || mainCellSignal == null || mainCellAge == null)
        {
            return;
        }

        scannedCellTowers.add(new CellMeasurement(mainCell, 0, mainCellSignal, mainCellAge));

        if (neighbourCells != null)
        {
            scannedCellTowers.addAll(neighbourCells);
        }
    }

    /**
     * Caches the last complete reading before clearing it, so a lost cell is still reported once
     * by getScannedCellTowers. The lock is reentrant, so callers that already hold it can call
     * this.
     */
    private void resetServingCell()
    {
        log.debug("lost serving cell");

        synchronized (GsmAdapterImpl.this)
        {
            cacheMainCell();

            mainCell = null;
            mainCellSignal = null;
            mainCellAge = null;
            neighbourCells = null;
        }
    }

    @Override
    protected CellAdapter newInstance(Environment env)
    {
        // Builds a separate, unopened adapter for the given environment; it shares only the static
        // neighbour method with this one.
        return new GsmAdapterImpl(env);
    }

    @Override
    public synchronized void close()
    {
        if (telephonyManager != null)
        {
            // The reflective disableLocationUpdates is tried only when CONTROL_LOCATION_UPDATES is
            // granted, as in open(); any failure is only logged, so close() always goes on to
            // unregister.
            if (context.checkCallingOrSelfPermission("android.permission.CONTROL_LOCATION_UPDATES")
                    == PackageManager.PERMISSION_GRANTED)
            {
                try
                {
                    final Method disableLocationUpdatesMethod = telephonyManager.getClass().getMethod("disableLocationUpdates");

                    if (!disableLocationUpdatesMethod.isAccessible())
                    {
                        disableLocationUpdatesMethod.setAccessible(true);
                    }

                    disableLocationUpdatesMethod.invoke(telephonyManager);
                }
                catch (final Throwable e)
                {
                    log.debug("can't disable location updates: " + e);
                }
            }

            if (phoneStateListener != null)
            {
                // LISTEN_NONE unregisters the listener from every event.
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        }

        phoneStateListener = null;

        // Nulling this marks the adapter closed for callbacks already queued and for an open()
        // still waiting on initTask.
        telephonyManager = null;

        cachedCells.clear();

        resetServingCell();
    }

    @Override
    public String description()
    {
        return "androidNative:GSMAdapterImpl";
    }

    @Override
    public synchronized void getScannedCellTowers(ArrayList<CellMeasurement> scannedCellTowers)
    {
        // The current reading comes first, then the cached readings from earlier cells, all under
        // this lock so no callback can change the state in between.
        addCurrentCells(scannedCellTowers);

        scannedCellTowers.addAll(cachedCells);

        // clear out cached cells
        cachedCells.clear();
    }

    @Override
    public void open()
    {
        // throws exception in case of failure

        try
        {
            // Waits at most 2000 ms. A timeout, an AdapterException for a non-GSM phone, or a null
            // future while the Dispatcher is quitting all become AdapterException; when called on
            // the looper thread itself, get() runs the task inline instead of deadlocking.
            Dispatcher.submit(initTask).get(2000L, TimeUnit.MILLISECONDS);
        }
        catch (final Throwable e)
        {
            throw new AdapterException("could not get phone stuff", e);
        }

        synchronized (GsmAdapterImpl.this)
        {
            if (telephonyManager == null)
            {
                // close() was called (and probably timed out)

                throw new AdapterException("telephony manager null, close() probably was called in another thread");
            }

            // Registers for the events behind the three callbacks; only the signal strength
            // callback creates readings.
            telephonyManager.listen(phoneStateListener,
                    PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SIGNAL_STRENGTH
                            | PhoneStateListener.LISTEN_SERVICE_STATE);

            // InvocationTargetException is unwrapped for the log; every failure is only logged,
            // and open() still returns normally.
            if (context.checkCallingOrSelfPermission("android.permission.CONTROL_LOCATION_UPDATES")
                    == PackageManager.PERMISSION_GRANTED)
            {
                try
                {
                    final Method enableLocationUpdatesMethod = telephonyManager.getClass().getMethod("enableLocationUpdates");

                    if (!enableLocationUpdatesMethod.isAccessible())
                    {
                        enableLocationUpdatesMethod.setAccessible(true);
                    }

                    enableLocationUpdatesMethod.invoke(telephonyManager);

                    log.debug("location updates enabled");
                }
                catch (final InvocationTargetException e)
                {
                    log.debug("couldn't enable location updates: " + e.getTargetException());
                }
                catch (final Throwable e)
                {
                    log.debug("couldn't enable location updates: " + e);
                }
            }
            else
            {
                log.debug("not allowed to enable/disable location updates");
            }
        }
    }

    @Override
    public boolean startScan()
    {
        // Only asks the platform for a fresh cell location; any result arrives through the
        // listener, and this always reports true.
        CellLocation.requestLocationUpdate();

        return true;
    }

    @Override
    public String toString()
    {
        return description();
    }

    static
    {
        // Picks the neighbour helper once, when the class is loaded: NeighborCellsPerCell is tried
        // first and NeighborCellsByNetworkType only if that failed, and failures are only logged
        // at debug level.
        final SkyhookLogger logger = SkyhookLogger.getLogger(GsmAdapterImpl.class);

        // look for NeighborCellsPerCell
        try
        {
            neighborCellsMethod = findMethod("com.fenbetia.NeighborCellsPerCell");
        }
        catch (final Throwable e)
        {
            logger.debug(e.toString());
        }

        // didn't find NeighborCellsPerCell; try NeighborCellsByNetworkType
        if (neighborCellsMethod == null)
        {
            try
            {
                neighborCellsMethod = findMethod("com.fenbetia.NeighborCellsByNetworkType");
            }
            catch (final Throwable e)
            {
                logger.debug(e.toString());
            }
        }

        if (neighborCellsMethod == null)
        {
            logger.debug("couldn't get getNeighborCells()");
        }
        else
        {
            logger.debug("using " + neighborCellsMethod);
        }
    }
}
