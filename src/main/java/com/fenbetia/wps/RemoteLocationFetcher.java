package com.fenbetia.wps;

import com.fenbetia._firmwarep;
import com.fenbetia._firmwarerb;
import com.fenbetia._firmwaresb;
import com.fenbetia._firmwaret;
import com.fenbetia._firmwaretb;
import com.fenbetia._firmwareu;
import com.fenbetia._firmwarewb;
import com.fenbetia._firmwarex;
import com.fenbetia._firmwarezb;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.w3c.dom.Document;

/**
 * Sends location, registration and tuning requests through the REST client and turns the HTTP
 * status and XML reply into a WPSReturnCode.
 */
final class RemoteLocationFetcher extends _firmwareeb
{
    RemoteLocationFetcher()
    {
        restClient = _firmwareu.getRESTClient();
    }
    
    /**
     * clas picks both the endpoint and the result type. The location is null unless the code is
     * WPS_OK.
     */
    private <T extends Location> _firmwarewb<WPSReturnCode,T> fetchLocation(String uri, WPSStreetAddressLookup addressLookup, Class<T> clas)
    {
        assert clas == IPLocation.class || clas == _firmwarew.class;

        _firmwaret response = null;

        WPSReturnCode rc;
        Location loc = null;

        try
        {
            // get current time
            final long now = System.currentTimeMillis();
            // Both the timestamp and the age are taken before the request, so they mark when the
            // request started rather than when the reply arrived.
            final _firmwarex age = _firmwarex.getInstance();
            
            // make a REST call to the server
            response = restClient.post(clas == IPLocation.class ? "/ip-location" : "/location", uri);

            // check the response status code
            if(log.isDebugEnabled()) log.debug("status code: " + response.getStatusCode());

            switch(response.getStatusCode())
            {
                case 200:
                    // parse response
                    final Document doc = xmlParser.parse(response.getContent());

                    // A 200 reply can still carry an error element. It is reported as
                    // WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED with no location.
                    final String error = _firmwarezb.getString(doc, "error");
                    if(error != null)
                    {
                        rc = WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED;
                    }
                    else
                    {
                        // round coordinates to 7 decimal places
                        final double lat = Math.round(_firmwarezb.getDouble(doc, "latitude") * 1e7) / 1e7;
                        // For example, 42.36412345678 becomes round(423641234.5678) / 1e7 =
                        // 42.3641235.
                        final double lon = Math.round(_firmwarezb.getDouble(doc, "longitude") * 1e7) / 1e7;

                        StreetAddress address = null;
                        // The address is built only when a lookup was asked for. Full lookup adds
                        // the street number, address lines and county to the city, postal and
                        // state/country fields.
                        if(addressLookup != WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP)
                        {
                            address = new StreetAddress();
                            address._firmwareb = _firmwarezb.getString(doc, "city");
                            address._firmwarec = _firmwarezb.getString(doc, "postal-code");
                            address._firmwareh = _firmwarezb.getString(doc, "state", "code");
                            address._firmwareg = _firmwarezb.getString(doc, "state");
                            address._firmwarej = _firmwarezb.getString(doc, "country", "code");
                            address._firmwarei = _firmwarezb.getString(doc, "country");

                            if(addressLookup == WPSStreetAddressLookup.WPS_FULL_STREET_ADDRESS_LOOKUP)
                            {
                                address._firmwarea = _firmwarezb.getString(doc, "street-number");
                                address._firmwarek = _firmwarezb.getStrings(doc, "address-line");
                                address._firmwared = _firmwarezb.getString(doc, "county");
                            }
                        }

                        if(clas == IPLocation.class)
                        {
                            final String ip = _firmwarezb.getString(doc, "ip");
                            if(ip == null)
                            {
                                // no IP in the response
                                rc = WPSReturnCode.WPS_ERROR_SERVER_UNAVAILABLE;
                                // This leaves the switch with loc still null, so no IP location is
                                // returned without an IP.
                                break;
                            }
                            loc = new IPLocation(lat, lon, now, ip, address);
                        }
                        else
                        {
                            int hpe = _firmwarezb.getInteger(doc, "hpe");
                            // nap is unboxed to int, so a missing value throws and ends as
                            // WPS_ERROR, while a missing ncell falls back to 0.
                            int nap = _firmwarezb.getInteger(doc, "location", "nap");
                            Integer ncell = _firmwarezb.getInteger(doc, "location", "ncell");
                            if(ncell == null) ncell = 0;
    
                            _firmwarew l = new _firmwarew();
                            l.setLatitude(lat);
                            l.setLongitude(lon);
                            l.setTime(now);
                            l.setAge(age);
                            l.setHPE(hpe);
                            l.setNAP(nap);
                            l._firmwarea(ncell);
                            l.setStreetAddress(address);
                            loc = l;
                        }

                        rc = WPSReturnCode.WPS_OK;
                    }
                    break;

                // 401 and 403 both map to unauthorized. Every other status counts as the server
                // being unavailable.
                case 401:
                case 403:
                    rc = WPSReturnCode.WPS_ERROR_UNAUTHORIZED;
                    break;

                default:
                    rc = WPSReturnCode.WPS_ERROR_SERVER_UNAVAILABLE;
                    break;
            }
        }
        catch(InterruptedIOException e)
        {
            log.info("getRemotely() interrupted");
            rc = WPSReturnCode.WPS_ERROR;
        }
        catch(IOException e)
        {
            log.error("getRemotely() failed", e);
            rc = WPSReturnCode.WPS_ERROR_SERVER_UNAVAILABLE;
        }
        catch(Throwable e)
        {
            log.error("getRemotely() failed", e);
            rc = WPSReturnCode.WPS_ERROR;
        }
        finally
        {
            // A failure while closing is only logged, so it never replaces the code already
            // chosen.
            if(response != null)
            {
                try
                {
                    response.close();
                }
                catch(final Throwable e)
                {
                    log.error("exception while closing response", e);
                }
            }
        }
        
        // The cast checks the type. A null loc passes through as null.
        return _firmwarewb.create(rc, clas.cast(loc));
    }

    _firmwarewb<WPSReturnCode,IPLocation> getIPLocation(WPSAuthentication authentication, WPSStreetAddressLookup addressLookup)
    {
        return fetchLocation(getIPLocationRQ(authentication, addressLookup), addressLookup, IPLocation.class);
    }
	    
    _firmwarewb<WPSReturnCode,_firmwarew> getLocation(WPSAuthentication authentication, WPSStreetAddressLookup addressLookup, _firmwaregb scanResults)
    {
        // Without beacons no request is made.
        if(!scanResults.hasBeacons()) return _firmwarewb.create(WPSReturnCode.WPS_ERROR_NO_WIFI_IN_RANGE, null);
        return fetchLocation(getLocationRQ(authentication, addressLookup, scanResults.getLatestBeacons()), addressLookup, _firmwarew.class);
    }

    /**
     * Uses the same status mapping as fetchLocation, including an error element becoming
     * WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED. Only Exception is caught, so Errors propagate.
     * Interrupted I/O falls into the IOException branch.
     */
    WPSReturnCode registerUser(WPSAuthentication authentication, WPSAuthentication newUser)
    {
        _firmwaret response = null;

        WPSReturnCode rc;

        try
        {
            // make a REST call to the server
            response = restClient.post("/registration", getRegistrationRQ(authentication, newUser));

            // check the response status code
            if(log.isDebugEnabled()) log.debug("status code: " + response.getStatusCode());

            switch(response.getStatusCode())
            {
                case 200:
                    // parse response
                    final Document doc = xmlParser.parse(response.getContent());

                    final String error = _firmwarezb.getString(doc, "error");
                    if(error != null)
                    {
                        rc = WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED;
                    }
                    else
                    {
                        rc = WPSReturnCode.WPS_OK;
                    }
                    break;

                case 401:
                case 403:
                    rc = WPSReturnCode.WPS_ERROR_UNAUTHORIZED;
                    break;

                default:
                    rc = WPSReturnCode.WPS_ERROR_SERVER_UNAVAILABLE;
                    break;
            }
        }
        catch(IOException e)
        {
            log.error("registerUser() failed", e);
            rc = WPSReturnCode.WPS_ERROR_SERVER_UNAVAILABLE;
        }
        catch(Exception e)
        {
            log.error("registerUser() failed", e);
            rc = WPSReturnCode.WPS_ERROR;
        }
        finally
        {
            if(response != null)
            {
                try
                {
                    response.close();
                }
                catch(final Exception e)
                {
                    log.error("exception while closing response", e);
                }
            }
        }

        return rc;
    }

    /**
     * Follows the same status and exception mapping as registerUser.
     */
    WPSReturnCode tuneLocation(WPSAuthentication authentication, WPSLocation location)
    {
        _firmwaret response = null;

        WPSReturnCode rc;

        try
        {
            // make a REST call to the server
            response = restClient.post("/user-location", getUserLocationRQ(authentication, location));

            // check the response status code
            if(log.isDebugEnabled()) log.debug("status code: " + response.getStatusCode());

            switch(response.getStatusCode())
            {
                case 200:
                    // parse response
                    final Document doc = xmlParser.parse(response.getContent());

                    final String error = _firmwarezb.getString(doc, "error");
                    if(error != null)
                    {
                        rc = WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED;
                    }
                    else
                    {
                        rc = WPSReturnCode.WPS_OK;
                    }
                    break;

                case 401:
                case 403:
                    rc = WPSReturnCode.WPS_ERROR_UNAUTHORIZED;
                    break;

                default:
                    rc = WPSReturnCode.WPS_ERROR_SERVER_UNAVAILABLE;
                    break;
            }
        }
        catch(IOException e)
        {
            log.error("tuneLocation() failed", e);
            rc = WPSReturnCode.WPS_ERROR_SERVER_UNAVAILABLE;
        }
        catch(Exception e)
        {
            log.error("tuneLocation() failed", e);
            rc = WPSReturnCode.WPS_ERROR;
        }
        finally
        {
            if(response != null)
            {
                try
                {
                    response.close();
                }
                catch(final Exception e)
                {
                    log.error("exception while closing response", e);
                }
            }
        }

        return rc;
    }

    /**
     * A FutureTask that reports to its sink when it finishes, whether the outcome is a normal
     * result, an exception or a cancellation. The sink is fixed when the task is built.
     */
    private static class EventFutureTask<T> extends FutureTask<T> implements _firmwaretb
    {
        private final _firmwaresb sink;

        public EventFutureTask(_firmwaresb sink, Callable<T> callable)
        {
            super(callable);
            this.sink = sink;
        }

        @Override
        protected void done()
        {
            // This runs on whichever thread completes the task, which is the worker thread, or the
            // caller of cancel when the task is cancelled.
            sink.onEvent(this);
        }

        public void setEventSink(_firmwaresb sink)
        {
            // Reassignment is refused so the sink given at construction is the only one ever
            // notified.
            throw new UnsupportedOperationException("can't reassign the EventSink");
        }
    }

    /**
     * Each call starts its own thread. The returned Future can be cancelled, and the event sink is
     * told when the task is done.
     */
    Future<_firmwarewb<WPSReturnCode,_firmwarew>> getLocationAsync(WPSAuthentication authentication, WPSStreetAddressLookup addressLookup, _firmwaregb scanResults, _firmwarerb eventSink)
    {
        final EventFutureTask<_firmwarewb<WPSReturnCode,_firmwarew>> task =
            new EventFutureTask<_firmwarewb<WPSReturnCode,_firmwarew>>(
                eventSink,
                new LocationCallable(this, authentication, addressLookup, scanResults));

        final Thread thread = new Thread(task);
        // One step above normal priority.
        thread.setPriority(Thread.NORM_PRIORITY + 1);
        thread.start();
        return task;
    }

    void abort()
    {
        restClient.abort();
    }

    protected final _firmwarep log = _firmwarep.getLogger(RemoteLocationFetcher.class);

    protected final _firmwareu restClient;
    protected final _firmwarezb xmlParser = new _firmwarezb();
}
