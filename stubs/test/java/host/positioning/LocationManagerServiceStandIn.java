/*
 * Stand-in for the platform's location manager service (android.location.ILocationManager) as the
 * positioning system service (XpsService) meets it. Robolectric's ILocationManager drops every
 * call; here injectLocation, the form android-all 15 gives the old reportLocation, hands the fix to
 * the platform's LocationManager the apps see (Robolectric's ShadowLocationManager), which keeps
 * it as its provider's last location and passes it to the provider's listeners. Every other call
 * goes to Robolectric's ILocationManager. As the platform's service does, it also drives the NETWORK
 * provider from the apps' NETWORK requests, which that LocationManager keeps.
 */
package host.positioning;

import android.content.Context;
import android.location.ILocationManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Handler;
import android.os.Looper;
import android.os.ServiceManager;
import android.os.SystemClock;

import com.fenbetia.wps.WpsLocationProvider;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLocationManager;

public final class LocationManagerServiceStandIn {
    private LocationManagerServiceStandIn() {
    }

    /** The location manager service of the platform that the given context's apps use. */
    public static ILocationManager create(Context context) {
        final ILocationManager platform = ILocationManager.Stub.asInterface(
                ServiceManager.getService(Context.LOCATION_SERVICE));
        final LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return (ILocationManager) Proxy.newProxyInstance(ILocationManager.class.getClassLoader(),
                new Class<?>[] {ILocationManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("injectLocation")) {
                        Location fix = new Location((Location) args[0]);
                        // the time it came in, which the old fixes lack and the LocationManager spaces them by
                        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                        Shadows.shadowOf(locationManager).simulateLocation(fix);
                        return null;
                    }
                    try {
                        return method.invoke(platform, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    /**
     * Drives the enabled NETWORK provider by the apps' NETWORK requests, looked at each second of the
     * phone's clock on the main looper: tracking at the shortest interval asked for, off when the
     * last request goes.
     */
    public static void driveNetworkProvider(Context context, WpsLocationProvider provider) {
        ShadowLocationManager apps = Shadows.shadowOf(
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            private long minTime = -1;

            @Override
            public void run() {
                long shortest = provider.isEnabled() ? apps.getLocationRequests(LocationManager.NETWORK_PROVIDER)
                        .stream().mapToLong(LocationRequest::getIntervalMillis).min().orElse(-1) : -1;
                if (shortest != minTime) {
                    if (shortest >= 0) provider.setMinTime(shortest);
                    provider.enableLocationTracking(shortest >= 0);
                    minTime = shortest;
                }
                handler.postDelayed(this, 1000);
            }
        });
    }
}
