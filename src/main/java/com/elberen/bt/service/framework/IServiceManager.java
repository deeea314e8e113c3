/*
 * Lets another process query, enable and disable a Bluetooth service by name over Binder. The
 * Proxy writes the name after the interface token and sends it under one of three transaction
 * codes. The Stub's onTransact reads the name back and calls the matching method of its subclass.
 * Only getServiceState returns a result: an int written after the success header.
 */
package com.elberen.bt.service.framework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the Bluetooth service manager (implemented by ServiceManagerStub).
 */
public interface IServiceManager extends IInterface {
    abstract class Stub extends Binder implements IServiceManager {
        private static final String DESCRIPTOR = "com.elberen.bt.service.framework.IServiceManager";
        static final int TRANSACTION_getServiceState = 1;
        static final int TRANSACTION_enableService = 2;
        static final int TRANSACTION_disableService = 3;

        private static class Proxy implements IServiceManager {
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
             * Reads the state only after readException, mirroring onTransact, which calls
             * writeNoException before writeInt. Reversing the order on either side would read the
             * header as the state.
             */
            public int getServiceState(String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    this.mRemote.transact(TRANSACTION_getServiceState, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The two void requests differ only in their transaction code, so both go through
             * call.
             */
            public void enableService(String name) throws RemoteException {
                call(TRANSACTION_enableService, name);
            }

            public void disableService(String name) throws RemoteException {
                call(TRANSACTION_disableService, name);
            }

            /**
             * Shared body for the requests that send a name and expect no result: interface token,
             * name, a synchronous transact with the given code, then readException to rethrow a
             * failure reported by the service.
             */
            private void call(int code, String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    this.mRemote.transact(code, _data, _reply, 0);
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
         * A null binder gives null. A binder from the same process is used directly. Any other
         * binder is wrapped in a new Proxy that sends each call as a transaction.
         */
        public static IServiceManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IServiceManager)) {
                return new Proxy(obj);
            }
            return (IServiceManager) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_getServiceState:
                    data.enforceInterface(DESCRIPTOR);
                    // Runs the query before anything is written to reply, so an exception from
                    // getServiceState leaves no success header or state behind.
                    int state = getServiceState(data.readString());
                    reply.writeNoException();
                    reply.writeInt(state);
                    return true;
                case TRANSACTION_enableService:
                    data.enforceInterface(DESCRIPTOR);
                    enableService(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_disableService:
                    data.enforceInterface(DESCRIPTOR);
                    disableService(data.readString());
                    reply.writeNoException();
                    return true;
                // Answers the standard descriptor query with DESCRIPTOR, without an interface
                // check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    int getServiceState(String name) throws RemoteException;

    void enableService(String name) throws RemoteException;

    void disableService(String name) throws RemoteException;
}
