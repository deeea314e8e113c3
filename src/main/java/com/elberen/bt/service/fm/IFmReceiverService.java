/*
 * Carries client requests to the FM receiver service over Binder. The client's Proxy sends each
 * request as a numbered transaction, and the service's Stub subclass decodes it in onTransact and
 * runs its own implementation. A callback is passed as its binder, and the service rebuilds it
 * with IFmReceiverCallback.Stub.asInterface, so events it later sends through that object travel
 * back the opposite way. Each call waits for the service to finish and rethrows any exception the
 * service reported.
 */
package com.elberen.bt.service.fm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the FM receiver service (implemented by FmReceiverService, used by the
 * FmReceiver proxy).
 */
public interface IFmReceiverService extends IInterface {
    abstract class Stub extends Binder implements IFmReceiverService {
        private static final String DESCRIPTOR = "com.elberen.bt.service.fm.IFmReceiverService";
        /**
         * These codes must match between this Proxy and the Stub that receives them. They are
         * separate from the callback interface's numbering, which reuses the same small values
         * under a different descriptor.
         */
        static final int TRANSACTION_registerCallback = 1;
        static final int TRANSACTION_unregisterCallback = 2;
        static final int TRANSACTION_turnOnRadio = 3;
        static final int TRANSACTION_turnOffRadio = 4;

        private static class Proxy implements IFmReceiverService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Sends the callback as its binder via writeStrongBinder, or a null binder for a null
             * cb; the service side turns it back into an IFmReceiverCallback.
             */
            public void registerCallback(IFmReceiverCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    this.mRemote.transact(TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void unregisterCallback(IFmReceiverCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    this.mRemote.transact(TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends the functionality mask as a single int, the only argument case
             * TRANSACTION_turnOnRadio reads.
             */
            public void turnOnRadio(int functionalityMask) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(functionalityMask);
                    this.mRemote.transact(TRANSACTION_turnOnRadio, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Carries nothing beyond the interface token.
             */
            public void turnOffRadio() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_turnOffRadio, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder from the same process is used directly as the service
         * object. Any other binder is wrapped in a new Proxy.
         */
        public static IFmReceiverService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IFmReceiverService)) {
                return new Proxy(obj);
            }
            return (IFmReceiverService) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // Rebuilds the callback. A null binder gives null, a callback from the
                    // service's own process is used directly, and a remote one becomes a new
                    // IFmReceiverCallback Proxy on each call. So registerCallback and
                    // unregisterCallback receive different Proxy objects for the same client.
                    IFmReceiverCallback _cb = IFmReceiverCallback.Stub.asInterface(data.readStrongBinder());
                    registerCallback(_cb);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IFmReceiverCallback _cb = IFmReceiverCallback.Stub.asInterface(data.readStrongBinder());
                    unregisterCallback(_cb);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_turnOnRadio: {
                    data.enforceInterface(DESCRIPTOR);
                    int _functionalityMask = data.readInt();
                    turnOnRadio(_functionalityMask);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_turnOffRadio: {
                    data.enforceInterface(DESCRIPTOR);
                    turnOffRadio();
                    reply.writeNoException();
                    return true;
                }
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                // Unknown codes fall through to Binder's own onTransact.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void registerCallback(IFmReceiverCallback cb) throws RemoteException;

    void unregisterCallback(IFmReceiverCallback cb) throws RemoteException;

    void turnOnRadio(int functionalityMask) throws RemoteException;

    void turnOffRadio() throws RemoteException;
}
