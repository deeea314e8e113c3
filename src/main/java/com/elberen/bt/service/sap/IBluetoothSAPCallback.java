/*
 * Binder plumbing for the SAP callback. Stub is the receiving side that a listener subclasses.
 * Proxy is the sending side used when the binder lives elsewhere. asInterface picks between them.
 * Each call writes the interface token and its arguments into a Parcel, transacts synchronously
 * with flags 0, and rethrows any exception the receiver wrote into the reply.
 */
package com.elberen.bt.service.sap;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback of the SIM access server: BluetoothSAPEventLoop reports a remote client connecting and
 * disconnecting.
 */
public interface IBluetoothSAPCallback extends IInterface {
    abstract class Stub extends Binder implements IBluetoothSAPCallback {
        /**
         * Written first in every call and checked by enforceInterface on receipt. Both sides must
         * use the same string.
         */
        private static final String DESCRIPTOR = "com.elberen.bt.service.sap.IBluetoothSAPCallback";
        /**
         * Proxy and onTransact must agree on these codes. Renumbering one side sends calls to the
         * wrong method.
         */
        static final int TRANSACTION_onConnected = 1;
        static final int TRANSACTION_onDisconnected = 2;

        private static class Proxy implements IBluetoothSAPCallback {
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

            public void onConnected(String deviceAddr) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(deviceAddr);
                    this.mRemote.transact(TRANSACTION_onConnected, _data, _reply, 0);
                    // Rethrows an exception that the remote side reported. The finally block still
                    // returns both parcels to the pool.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onDisconnected() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_onDisconnected, _data, _reply, 0);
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
         * Null gives null. A binder belonging to this process returns its own object, so calls
         * skip parcelling. Any other binder is wrapped in a new Proxy.
         */
        public static IBluetoothSAPCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IBluetoothSAPCallback)) {
                return new Proxy(obj);
            }
            return (IBluetoothSAPCallback) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onConnected: {
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order Proxy wrote them.
                    String _deviceAddr = data.readString();
                    onConnected(_deviceAddr);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onDisconnected: {
                    data.enforceInterface(DESCRIPTOR);
                    onDisconnected();
                    reply.writeNoException();
                    return true;
                }
                // Answers the binder framework's descriptor query.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Unknown codes fall back to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void onConnected(String deviceAddr) throws RemoteException;

    void onDisconnected() throws RemoteException;
}
