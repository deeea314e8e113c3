/*
 * Sends location requests to the XPS system service taken from the Context and relays the
 * service's answers to a WPSPeriodicLocationCallback. start() aborts any earlier request, builds a
 * fresh listener, stores the callback and asks the service for locations. abort() unregisters that
 * listener, calls done() on the callback and clears both fields. The listener and callback fields
 * are guarded by this object's monitor. Each listener ignores calls once it is no longer the
 * current one, so late replies to a replaced or aborted request are only logged.
 */
package com.fenbetia.wps;

import android.content.Context;
import android.os.RemoteException;

import com.fenbetia.SkyhookLogger;

class XpsClient {
    final SkyhookLogger log = SkyhookLogger.getLogger(XpsClient.class);

    private final IXpsService xps;
    WPSPeriodicLocationCallback callback;
    IXpsListener listener;

    XpsClient(final Context context) {
        // A null lookup result makes construction fail with IllegalStateException, so every
        // instance holds a non-null xps.
        xps = (IXpsService) context.getSystemService(XpsService.ID);

        if (xps == null) {
            throw new IllegalStateException("XPS service not found");
        } else {
            log.debug("found built-in XPS service");
        }
    }

    protected final synchronized void start(final int gpsTimeout, final int xpsFlags,
        final WPSPeriodicLocationCallback callback) {
        // Abort the old request (if any)
        abort();

        assert listener == null;

        // The service may call these methods on another thread, so each one takes the XpsClient
        // lock before checking whether it is still the active listener.
        listener = new IXpsListener.Stub() {
                @Override
                public void onError(final String message) {
                    if (log.isDebugEnabled()) {
                        log.debug("onError(" + message + ")");
                    }

                    synchronized (XpsClient.this) {
                        if (listener != this) {
                            log.debug("callback is not for this listener.");
                        } else if (XpsClient.this.callback == null) {
                            log.debug("callback is null, " +
                                "we must have aborted already");
                        } else if (XpsClient.this.callback
                            .handleError(WPSReturnCode.valueOf(message))
                            == WPSContinuation.WPS_STOP) {
                            log.debug("stopping");
                            abort();
                        }
                    }
                }

                @Override
                public void onLocationChanged(final CachedLocationParcel event) {
                    if (log.isDebugEnabled()) {
                        log.debug("onLocationChanged(" + event.location + ")");
                    }

                    synchronized (XpsClient.this) {
                        if (listener != this) {
                            log.debug("callback is not for this listener.");
                        } else if (XpsClient.this.callback == null) {
                            log.debug("callback is null, we must have aborted");
                        } else if (XpsClient.this.callback.handleWPSPeriodicLocation(event.location)
                            == WPSContinuation.WPS_STOP) {
                            log.debug("stopping");
                            // The monitor is reentrant, so abort() can run inside this
                            // synchronized block; it unregisters this listener and calls done().
                            abort();
                        }
                    }
                }
            };

        // The callback is stored before the service call so that abort() in the catch block finds
        // it and calls done() after WPS_ERROR is reported.
        this.callback = callback;

        try {
            xps.getLocation(xpsFlags, gpsTimeout, listener);
        } catch (Throwable e) {
            log.error("couldn't connect to service", e);
            callback.handleError(WPSReturnCode.WPS_ERROR);
            abort();
        }
    }

    public synchronized void abort() {
        // With no active request nothing happens, so a second abort() does nothing.
        if (callback != null) {
            assert listener != null;

            log.debug("unregistering listener");

            try {
                xps.stop(listener);
            } catch (RemoteException e) {
                log.error("couldn't unregister listener", e);
            } finally {
                // The finally blocks clear both fields even if stop() throws something other than
                // RemoteException or if done() throws.
                listener = null;

                try {
                    callback.done();
                } finally {
                    log.debug("done unregistering listener and " +
                        "calling callback");
                    callback = null;
                }
            }
        }
    }
}
