/*
 * Stand-in for the platform's location manager service (android.location.ILocationManager) as the
 * positioning system service (XpsService) meets it. Robolectric's ILocationManager drops every
 * call; here injectLocation, the form android-all 15 gives the old reportLocation, hands the fix to
 * the platform's LocationManager the apps see (Robolectric's ShadowLocationManager), which keeps
 * it as its provider's last location and passes it to the provider's listeners. Every other call
 * goes to Robolectric's ILocationManager.
 */
package host.positioning;

import android.content.Context;
import android.location.ILocationManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.ServiceManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.robolectric.Shadows;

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
                        Shadows.shadowOf(locationManager)
                                .simulateLocation(new Location((Location) args[0]));
                        return null;
                    }
                    try {
                        return method.invoke(platform, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }
}
