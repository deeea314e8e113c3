/*
 * Defines the Binder contract through which a location service pushes fixes and error messages
 * back to a client. Callers get an IXpsListener from Stub.asInterface. An object in the same
 * process is used directly; otherwise a Proxy packs each call into a Parcel and sends it one-way.
 * On the receiving side Stub.onTransact reads the same fields in the same order and passes them to
 * the abstract methods a subclass implements. Proxy and Stub must agree on the descriptor, the
 * transaction codes and the field order.
 */
package com.fenbetia.wps;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which the XPS service reports locations and errors.
 */
public interface IXpsListener
        extends IInterface
{
    /**
     * Local-side IPC implementation stub class.
     */
    public abstract class Stub
            extends Binder
            implements IXpsListener
    {
        private static class Proxy
                implements IXpsListener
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

            public void onError(final String error)
                    throws RemoteException
            {
                // Parcels come from a shared pool and go back to it through recycle in the finally
                // block, even when transact throws.
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(error);

                    // FLAG_ONEWAY with a null reply returns without waiting, so exceptions thrown
                    // by the remote handler never reach this caller.
                    mRemote.transact(Stub.TRANSACTION_onError, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void onLocationChanged(final CachedLocationParcel location)
                    throws RemoteException
            {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    // A leading 1 or 0 marks whether a location follows; onTransact reads this
                    // flag before unparcelling, so a null location travels as just the 0.
                    if(location != null) {
                        data.writeInt(1);
                        location.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    mRemote.transact(Stub.TRANSACTION_onLocationChanged, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and must match between Proxy and
         * onTransact; changing only one side sends calls to the wrong method.
         */
        static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onLocationChanged = IBinder.FIRST_CALL_TRANSACTION + 0;

        /**
         * Each Proxy call writes this as its interface token and enforceInterface checks it, so
         * both ends must use the same string.
         */
        private static final String DESCRIPTOR = "com.fenbetia.wps.IXpsListener";

        /**
         * Cast an IBinder object into an com.fenbetia.wps.IXpsListener interface, generating a proxy if needed.
         */
        public static IXpsListener asInterface(final IBinder obj)
        {
            IXpsListener ret;

            if(obj == null) {
                ret = null;
            } else {
                // queryLocalInterface returns the object registered by attachInterface only when
                // the binder lives in this process; the instanceof check guards the cast.
                final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                if((iin != null) && (iin instanceof IXpsListener)) {
                    ret = (IXpsListener)iin;
                } else {
                    ret = new Proxy(obj);
                }
            }

            return ret;
        }

        public Stub()
        {
            // Registers this object under DESCRIPTOR, so asInterface in the same process returns
            // it and skips the Proxy.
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
                // Answers the framework's query for this interface's descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    ret = true;
                    break;
                case TRANSACTION_onLocationChanged:
                    // Checks the token written by the Proxy before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // Mirrors the Proxy's flag: nonzero means a CachedLocationParcel follows, and
                    // zero gives null.
                    final CachedLocationParcel location =
                            (data.readInt() != 0) ? CachedLocationParcel.CREATOR.createFromParcel(data) : null;

                    onLocationChanged(location);

                    ret = true;
                    break;
                case TRANSACTION_onError:
                    data.enforceInterface(DESCRIPTOR);
                    final String error = data.readString();

                    onError(error);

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
     * Receives a fix, or null when the sender passed none.
     */
    public void onLocationChanged(final CachedLocationParcel location)
            throws RemoteException;

    public void onError(final String error)
            throws RemoteException;
}
