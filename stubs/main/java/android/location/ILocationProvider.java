// Stand-in for the old host AIDL interface android.location.ILocationProvider, which android-all
// 15 lacks: the members the positioning library calls on a provider, and the Stub it extends.
package android.location;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ILocationProvider extends IInterface
{
    void enable() throws RemoteException;

    void disable() throws RemoteException;

    boolean isEnabled() throws RemoteException;

    void enableLocationTracking(boolean enable) throws RemoteException;

    void setMinTime(long minTime) throws RemoteException;

    abstract class Stub extends Binder implements ILocationProvider
    {
        private static final String DESCRIPTOR = "android.location.ILocationProvider";

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder()
        {
            return this;
        }
    }
}
