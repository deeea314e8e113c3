/*
 * Talks to the location server over REST: each operation builds a request body with the inherited
 * request builders, posts it to a fixed path, and maps the HTTP status and the parsed XML reply to
 * a WPSReturnCode. Location fetches go through fetchLocation, which also turns the reply into an
 * IPLocation or ExtendedLocation, while registration and location tuning report only the code.
 * getLocationAsync runs getLocation on a new thread through LocationCallable and notifies an event
 * sink when that task finishes. Every request uses the one REST client and XML parser held in
 * fields, and abort is passed on to that client.
 */
package com.fenbetia.wps;

import com.fenbetia.SkyhookLogger;
import com.fenbetia.EventQueue;
import com.fenbetia.EventSink;
import com.fenbetia.Response;
import com.fenbetia.EventSource;
import com.fenbetia.RESTClient;
import com.fenbetia.Pair;
import com.fenbetia.Ticks;
import com.fenbetia.XmlParser;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.w3c.dom.Document;

final class RemoteLocationFetcher extends RequestXml
{
    RemoteLocationFetcher()
    {
        restClient = RESTClient.getRESTClient();
    }
    
    /**
     * Shared by getIPLocation and getLocation: clas picks both the endpoint and the type of
     * location built, and the returned pair holds the code plus a location that stays null unless
     * the code is WPS_OK.
     */
    private <T extends Location> Pair<WPSReturnCode,T> fetchLocation(String uri, WPSStreetAddressLookup addressLookup, Class<T> clas)
    {
        assert clas == IPLocation.class || clas == ExtendedLocation.class;

        Response response = null;

        WPSReturnCode rc;
        Location loc = null;

        try
        {
            // get current time
            final long now = System.currentTimeMillis();
            // Time and age are captured before the request is sent, so the location is stamped
            // with when the request started, not when the reply arrived.
            final Ticks age = Ticks.getInstance();
            
            // make a REST call to the server
            response = restClient.post(clas == IPLocation.class ? "/ip-location" : "/location", uri);

            // check the response status code
            if(log.isDebugEnabled()) log.debug("status code: " + response.getStatusCode());

            // Only 200 can yield a location; 401 and 403 mean the credentials were rejected, and
            // every other status is treated as the server being unavailable.
            switch(response.getStatusCode())
            {
                case 200:
                    // parse response
                    final Document doc = xmlParser.parse(response.getContent());

                    final String error = XmlParser.getString(doc, "error");
                    // A 200 reply can still carry an error element, meaning the server could not
                    // place the device.
                    if(error != null)
                    {
                        rc = WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED;
                    }
                    else
                    {
                        // round coordinates to 7 decimal places
                        final double lat = Math.round(XmlParser.getDouble(doc, "latitude") * 1e7) / 1e7;
                        // For example, 42.36012345678 scales to 423601234.5678, Math.round gives
                        // 423601235, and dividing back gives 42.3601235.
                        final double lon = Math.round(XmlParser.getDouble(doc, "longitude") * 1e7) / 1e7;

                        StreetAddress address = null;
                        // Any lookup other than none fills city, postal code, state and country;
                        // only the full lookup also reads street number, address lines and county.
                        if(addressLookup != WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP)
                        {
                            address = new StreetAddress();
                            address.city = XmlParser.getString(doc, "city");
                            address.postalCode = XmlParser.getString(doc, "postal-code");
                            address.stateCode = XmlParser.getString(doc, "state", "code");
                            address.stateName = XmlParser.getString(doc, "state");
                            address.countryCode = XmlParser.getString(doc, "country", "code");
                            address.countryName = XmlParser.getString(doc, "country");

                            if(addressLookup == WPSStreetAddressLookup.WPS_FULL_STREET_ADDRESS_LOOKUP)
                            {
                                address.streetNumber = XmlParser.getString(doc, "street-number");
                                // address-line may repeat, so all of its values are read together.
                                address.addressLines = XmlParser.getStrings(doc, "address-line");
                                address.county = XmlParser.getString(doc, "county");
                            }
                        }

                        if(clas == IPLocation.class)
                        {
                            final String ip = XmlParser.getString(doc, "ip");
                            // Without an IP the reply cannot form an IPLocation, so it is reported
                            // like an unavailable server; the break leaves the switch with loc
                            // still null.
                            if(ip == null)
                            {
                                // no IP in the response
                                rc = WPSReturnCode.WPS_ERROR_SERVER_UNAVAILABLE;
                                break;
                            }
                            loc = new IPLocation(lat, lon, now, ip, address);
                        }
                        else
                        {
                            // hpe and nap are unboxed straight into int, while ncell, which may be
                            // absent, falls back to 0.
                            int hpe = XmlParser.getInteger(doc, "hpe");
                            int nap = XmlParser.getInteger(doc, "location", "nap");
                            Integer ncell = XmlParser.getInteger(doc, "location", "ncell");
                            if(ncell == null) ncell = 0;
    
                            ExtendedLocation l = new ExtendedLocation();
                            l.setLatitude(lat);
                            l.setLongitude(lon);
                            l.setTime(now);
                            l.setAge(age);
                            l.setHPE(hpe);
                            l.setNAP(nap);
                            l.setNCell(ncell);
                            l.setStreetAddress(address);
                            loc = l;
                        }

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
        catch(InterruptedIOException e)
        {
            // InterruptedIOException is a subclass of IOException, so it has to be caught first;
            // an interrupted request is logged without a stack trace and reported as a general
            // error rather than an unavailable server.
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
            // Any other failure inside the request or while parsing the reply becomes a general
            // error, so the method returns a pair instead of throwing.
            log.error("getRemotely() failed", e);
            rc = WPSReturnCode.WPS_ERROR;
        }
        finally
        {
            // response is still null if post itself threw; a failing close is only logged, so it
            // cannot replace the code already chosen.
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
        
        // Class.cast passes null through, so a failed call returns its code with a null location.
        return Pair.create(rc, clas.cast(loc));
    }

    Pair<WPSReturnCode,IPLocation> getIPLocation(WPSAuthentication authentication, WPSStreetAddressLookup addressLookup)
    {
        // The body built by the inherited request builder goes to the IP endpoint, and the same
        // lookup level decides which address fields are read back.
        return fetchLocation(getIPLocationRQ(authentication, addressLookup), addressLookup, IPLocation.class);
    }
	    
    Pair<WPSReturnCode,ExtendedLocation> getLocation(WPSAuthentication authentication, WPSStreetAddressLookup addressLookup, ScanData scanResults)
    {
        // With no beacons in the scan, no request is made at all.
        if(!scanResults.hasBeacons()) return Pair.create(WPSReturnCode.WPS_ERROR_NO_WIFI_IN_RANGE, null);
        return fetchLocation(getLocationRQ(authentication, addressLookup, scanResults.getLatestBeacons()), addressLookup, ExtendedLocation.class);
    }

    /**
     * Registers newUser using the caller's credentials with the same status mapping as
     * fetchLocation, returning only the code. Unlike fetchLocation, it and tuneLocation catch
     * Exception rather than Throwable and have no separate interrupt case, so an interrupted
     * request reads as an unavailable server and an Error reaches the caller.
     */
    WPSReturnCode registerUser(WPSAuthentication authentication, WPSAuthentication newUser)
    {
        Response response = null;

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

                    final String error = XmlParser.getString(doc, "error");
                    // An error element in a 200 reply maps to the same code the location fetches
                    // use.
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
     * Posts a user-supplied location to the server; the result says only whether the server
     * accepted it, using the same mapping and error handling as registerUser.
     */
    WPSReturnCode tuneLocation(WPSAuthentication authentication, WPSLocation location)
    {
        Response response = null;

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

                    final String error = XmlParser.getString(doc, "error");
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
     * FutureTask that reports its own completion to a sink fixed at construction.
     */
    private static class EventFutureTask<T> extends FutureTask<T> implements EventSource
    {
        private final EventSink sink;

        public EventFutureTask(EventSink sink, Callable<T> callable)
        {
            super(callable);
            this.sink = sink;
        }

        /**
         * FutureTask calls done once the task completes, throws or is cancelled, on the thread
         * that did so, so the sink hears of every outcome and receives the task itself, whose get
         * will then not block.
         */
        @Override
        protected void done()
        {
            sink.onEvent(this);
        }

        /**
         * The sink is final and set in the constructor, so reassignment is refused.
         */
        public void setEventSink(EventSink sink)
        {
            throw new UnsupportedOperationException("can't reassign the EventSink");
        }
    }

    /**
     * Each call starts its own thread, so several requests can run at once; the caller can wait on
     * the returned Future or react to the event posted to eventSink when the worker finishes.
     */
    Future<Pair<WPSReturnCode,ExtendedLocation>> getLocationAsync(WPSAuthentication authentication, WPSStreetAddressLookup addressLookup, ScanData scanResults, EventQueue eventSink)
    {
        final EventFutureTask<Pair<WPSReturnCode,ExtendedLocation>> task =
            new EventFutureTask<Pair<WPSReturnCode,ExtendedLocation>>(
                eventSink,
                new LocationCallable(this, authentication, addressLookup, scanResults));

        final Thread thread = new Thread(task);
        // The worker runs one step above normal priority.
        thread.setPriority(Thread.NORM_PRIORITY + 1);
        thread.start();
        return task;
    }

    void abort()
    {
        // Passed on to the REST client that every request from this fetcher uses.
        restClient.abort();
    }

    protected final SkyhookLogger log = SkyhookLogger.getLogger(RemoteLocationFetcher.class);

    /**
     * Obtained once in the constructor and used by every request, including those made on async
     * worker threads.
     */
    protected final RESTClient restClient;
    protected final XmlParser xmlParser = new XmlParser();
}
