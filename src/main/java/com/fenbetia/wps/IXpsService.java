/*
 * Defines the Binder contract for asking a location service to start and stop reporting to an
 * IXpsListener. Clients wrap the service binder with Stub.asInterface, which returns the local
 * object in the same process or a Proxy otherwise. Each Proxy call is synchronous: it writes the
 * token and arguments, waits for the reply, and rethrows any exception the service recorded. On
 * the service side, onTransact unpacks the arguments, turns the listener binder back into an
 * IXpsListener, calls getLocation or stop, and writes a no-exception marker into the reply.
 */
package com.fenbetia.wps;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the XPS service.
 */
public interface IXpsService
        extends IInterface
{
    /**
     * Local-side IPC implementation stub class.
     */
    public abstract class Stub
            extends Binder
            implements IXpsService
    {
        private static class Proxy
                implements IXpsService
        {
            private IBinder mRemote;

            Proxy(final IBinder remote)
            {
                mRemote = remote;
            }

            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            public void getLocation(final int desired_accuracy,
                                    final int updateInterval,
                                    final IXpsListener callback)
                    throws RemoteException
            {
                // Two pooled parcels are used: data carries the arguments out and reply brings the
                // exception status back.
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Field order must match the reads in onTransact: accuracy, then interval,
                    // then the listener binder.
                    data.writeInt(desired_accuracy);
                    data.writeInt(updateInterval);
                    // The listener travels as its binder so the service can call it back; a null
                    // listener goes as a null binder, which asInterface turns back into null.
                    data.writeStrongBinder((callback != null) ? callback.asBinder() : null);

                    // Flags 0 makes this call wait until the service has finished onTransact.
                    mRemote.transact(Stub.TRANSACTION_getLocation, data, reply, 0);
                    // Rethrows an exception the service wrote into the reply; after
                    // writeNoException it returns normally.
                    reply.readException();
                } finally {
                    // Both parcels are recycled, reply first, even when transact or readException
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void stop(final IXpsListener callback)
                    throws RemoteException
            {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Across processes asInterface builds a new Proxy on each call, so the object
                    // the service receives here is not the one it got in getLocation; what the two
                    // calls share is the binder behind it.
                    data.writeStrongBinder((callback != null) ? callback.asBinder() : null);

                    mRemote.transact(Stub.TRANSACTION_stop, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }

        /**
         * These codes are shared with onTransact: getLocation uses the first call code and stop
         * the next one.
         */
        static final int TRANSACTION_getLocation = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 1;

        /**
         * Interface token that enforceInterface checks on every call.
         */
        private static final String DESCRIPTOR = "com.fenbetia.wps.IXpsService";

        /**
         * Cast an IBinder object into an com.fenbetia.wps.IXpsService interface, generating a
         * proxy if needed.
         */
        public static IXpsService asInterface(final IBinder obj)
        {
            IXpsService ret;

            if(obj == null) {
                ret = null;
            } else {
                // A binder from this process yields the Stub itself, so no parcels are built.
                final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                if((iin != null) && (iin instanceof IXpsService)) {
                    ret = (IXpsService)iin;
                } else {
                    ret = new Proxy(obj);
                }
            }

            return ret;
        }

        public Stub()
        {
            // Registers this object so queryLocalInterface finds it within the process.
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(final int code,
                                  final Parcel data,
                                  final Parcel reply,
                                  final int flags)
                throws RemoteException
        {
            boolean ret = false;

            switch(code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    ret = true;
                    break;
                case TRANSACTION_getLocation:
                    // Rejects a parcel whose interface token differs from DESCRIPTOR before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    final int desired_accuracy = data.readInt();
                    final int updateInterval = data.readInt();
                    // The listener becomes a direct reference in the same process or a one-way
                    // IXpsListener Proxy otherwise, so the service's callbacks to it do not wait
                    // for the client.
                    final IXpsListener callback = IXpsListener.Stub.asInterface(data.readStrongBinder());

                    getLocation(desired_accuracy, updateInterval, callback);

                    // Marks success in the reply, which the Proxy's readException then reads.
                    reply.writeNoException();
                    ret = true;
                    break;
                case TRANSACTION_stop:
                    data.enforceInterface(DESCRIPTOR);
                    // The name callback1 is needed because all cases of the switch share one scope
                    // with callback from the getLocation case.
                    final IXpsListener callback1 = IXpsListener.Stub.asInterface(data.readStrongBinder());

                    stop(callback1);

                    reply.writeNoException();
                    ret = true;
                    break;
                default:
                    // Codes not handled here go to Binder's own handling.
                    ret = super.onTransact(code, data, reply, flags);
                    break;
            }

            return ret;
        }
    }

    /**
     * Both ints are passed through unchanged; their units and ranges are set by the implementing
     * service.
     */
    public void getLocation(final int desired_accuracy,
                            final int updateInterval,
                            final IXpsListener callback)
            throws RemoteException;

    public void stop(final IXpsListener callback)
            throws RemoteException;
}
