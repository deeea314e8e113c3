/*
 * Carries the serial port events of the data gateway service across a binder. In another process
 * the callback is a Proxy: it packs the port's application id, and for a connection the peer
 * string, behind the interface token into a Parcel and sends a blocking transaction. In the
 * receiving process Stub.onTransact checks the token, reads the arguments back in the same order
 * and calls the matching method of the concrete subclass. Each event has its own transaction code,
 * and both ends must agree on those codes and on the argument order. An exception the receiver
 * reports comes back to the caller through the reply.
 */
package com.elberen.android.bluetooth;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback of the data gateway service: events of the serial port with the given application id.
 */
public interface IBluetoothSPPCallback extends IInterface {
    abstract class Stub extends Binder implements IBluetoothSPPCallback {
        /**
         * Interface token written first into every request and checked by enforceInterface in
         * onTransact; a Parcel carrying a different token is rejected there, so both ends must use
         * this same string.
         */
        private static final String DESCRIPTOR = "com.elberen.android.bluetooth.IBluetoothSPPCallback";
        /**
         * Codes 1 to 7 identify the events on the wire, starting at the value of
         * IBinder.FIRST_CALL_TRANSACTION. A code outside this set falls through onTransact to
         * Binder's default handling, and renumbering only one side would invoke the wrong method.
         */
        static final int TRANSACTION_onSppServerPortEnabled = 1;
        static final int TRANSACTION_onPortConnected = 2;
        static final int TRANSACTION_onPortDisconnected = 3;
        static final int TRANSACTION_onPortConnectingToHost = 4;
        static final int TRANSACTION_onPortConnectingToHostFailed = 5;
        static final int TRANSACTION_onPortDataSent = 6;
        static final int TRANSACTION_onPortDataArrived = 7;

        /**
         * Stands in for a callback living in another process: each method turns the call into a
         * transaction on mRemote and waits for the reply.
         */
        private static class Proxy implements IBluetoothSPPCallback {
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
             * Blocks until the receiver has handled the event, because the transaction flags are 0
             * rather than one-way; readException then rethrows here an exception the receiver
             * wrote into the reply. Both Parcels go back to the pool in the finally block whether
             * the call succeeds or throws.
             */
            public void onSppServerPortEnabled(byte id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(id);
                    this.mRemote.transact(TRANSACTION_onSppServerPortEnabled, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes the id before the peer string, the order in which case 2 of onTransact reads
             * them; a null peer is written as a null string and arrives as null. For id 5 the
             * request holds the token, the byte 5 and the peer, and it is sent under code 2.
             */
            public void onPortConnected(byte id, String peer) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(id);
                    _data.writeString(peer);
                    this.mRemote.transact(TRANSACTION_onPortConnected, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onPortDisconnected(byte id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(id);
                    this.mRemote.transact(TRANSACTION_onPortDisconnected, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onPortConnectingToHost(byte id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(id);
                    this.mRemote.transact(TRANSACTION_onPortConnectingToHost, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onPortConnectingToHostFailed(byte id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(id);
                    this.mRemote.transact(TRANSACTION_onPortConnectingToHostFailed, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onPortDataSent(byte id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(id);
                    this.mRemote.transact(TRANSACTION_onPortDataSent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onPortDataArrived(byte id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(id);
                    this.mRemote.transact(TRANSACTION_onPortDataArrived, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface finds
         * it when caller and callback share a process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object itself when the binder belongs to this
         * process and implements the interface, and otherwise a new Proxy that forwards calls over
         * the binder.
         */
        public static IBluetoothSPPCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IBluetoothSPPCallback)) {
                return new Proxy(obj);
            }
            return (IBluetoothSPPCallback) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Dispatches an incoming transaction to the subclass's method: each event case checks the
         * token, reads the arguments, calls the method and writes the no-exception marker that the
         * Proxy's readException expects. INTERFACE_TRANSACTION answers with the descriptor without
         * checking a token.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onSppServerPortEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    byte _id = data.readByte();
                    onSppServerPortEnabled(_id);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onPortConnected: {
                    data.enforceInterface(DESCRIPTOR);
                    byte _id = data.readByte();
                    // Read after the id, mirroring the write order of Proxy.onPortConnected.
                    String _peer = data.readString();
                    onPortConnected(_id, _peer);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onPortDisconnected: {
                    data.enforceInterface(DESCRIPTOR);
                    byte _id = data.readByte();
                    onPortDisconnected(_id);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onPortConnectingToHost: {
                    data.enforceInterface(DESCRIPTOR);
                    byte _id = data.readByte();
                    onPortConnectingToHost(_id);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onPortConnectingToHostFailed: {
                    data.enforceInterface(DESCRIPTOR);
                    byte _id = data.readByte();
                    onPortConnectingToHostFailed(_id);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onPortDataSent: {
                    data.enforceInterface(DESCRIPTOR);
                    byte _id = data.readByte();
                    onPortDataSent(_id);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onPortDataArrived: {
                    data.enforceInterface(DESCRIPTOR);
                    byte _id = data.readByte();
                    onPortDataArrived(_id);
                    reply.writeNoException();
                    return true;
                }
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Codes not listed above go to Binder, which handles its own system codes and
                    // returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /**
     * Each method receives the port's application id as a Java byte, so ids range from -128 to
     * 127.
     */
    void onSppServerPortEnabled(byte id) throws RemoteException;

    void onPortConnected(byte id, String peer) throws RemoteException;

    void onPortDisconnected(byte id) throws RemoteException;

    void onPortConnectingToHost(byte id) throws RemoteException;

    void onPortConnectingToHostFailed(byte id) throws RemoteException;

    void onPortDataSent(byte id) throws RemoteException;

    void onPortDataArrived(byte id) throws RemoteException;
}
