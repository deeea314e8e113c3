/*
 * Binder interface the test mode service uses to report results to a client. It carries mode
 * changes, DUT mode status, the transmit and receive test statuses, and the reply to a raw
 * command. A client passes an implementation to createTestMode, and the sender holds a Proxy
 * obtained from asInterface. Each Proxy method writes the interface token and then its ints, or
 * ints and a byte array, into a Parcel and transacts synchronously. onTransact reads them back in
 * the same order before calling the matching method.
 */
package com.elberen.bt.service.test;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback of the Bluetooth test mode service: BluetoothTestModeEventLoop reports the stack's
 * answers.
 */
public interface IBluetoothTestModeCallback extends IInterface {
    abstract class Stub extends Binder implements IBluetoothTestModeCallback {
        /**
         * Written first by every Proxy call and checked by every onTransact case. Sender and
         * receiver must use the identical string, or enforceInterface rejects the call.
         */
        private static final String DESCRIPTOR = "com.elberen.bt.service.test.IBluetoothTestModeCallback";
        /**
         * Codes 1 to 8, one per method. Proxy and onTransact must map the same number to the same
         * method, so a new method needs the next free code on both sides.
         */
        static final int TRANSACTION_onSetTestMode = 1;
        static final int TRANSACTION_onGetTestMode = 2;
        static final int TRANSACTION_onEnterTestMode = 3;
        static final int TRANSACTION_onExitTestMode = 4;
        static final int TRANSACTION_onEnterDUTMode = 5;
        static final int TRANSACTION_onExitDUTMode = 6;
        static final int TRANSACTION_onTx_Rx_Test = 7;
        static final int TRANSACTION_onBtldApiCmdInd = 8;

        private static class Proxy implements IBluetoothTestModeCallback {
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
             * Flags 0 make the call synchronous. In the remote case the sender waits until the
             * client's onSetTestMode returns.
             */
            public void onSetTestMode(int mode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(mode);
                    this.mRemote.transact(TRANSACTION_onSetTestMode, _data, _reply, 0);
                    // Rethrows an exception the client wrote into the reply, after the transaction
                    // itself has succeeded.
                    _reply.readException();
                } finally {
                    // Both parcels are recycled whether or not transact or readException threw.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same layout as onSetTestMode: the token followed by one int.
             */
            public void onGetTestMode(int mode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(mode);
                    this.mRemote.transact(TRANSACTION_onGetTestMode, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onEnterTestMode(int mode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(mode);
                    this.mRemote.transact(TRANSACTION_onEnterTestMode, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onExitTestMode(int mode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(mode);
                    this.mRemote.transact(TRANSACTION_onExitTestMode, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The single int here is a status and is read back with readInt like the mode values.
             */
            public void onEnterDUTMode(int status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(status);
                    this.mRemote.transact(TRANSACTION_onEnterDUTMode, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onExitDUTMode(int status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(status);
                    this.mRemote.transact(TRANSACTION_onExitDUTMode, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Two ints in fixed order, tx first and then rx. onTransact reads them in the same
             * order, so swapping either side swaps the values.
             */
            public void onTx_Rx_Test(int status_tx, int status_rx) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(status_tx);
                    _data.writeInt(status_rx);
                    this.mRemote.transact(TRANSACTION_onTx_Rx_Test, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * A null response is written as a null array and comes back as null from
             * createByteArray. A 3-byte array comes back as a new 3-byte array.
             */
            public void onBtldApiCmdInd(int cmdResponse, int status, byte[] response) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(cmdResponse);
                    _data.writeInt(status);
                    _data.writeByteArray(response);
                    this.mRemote.transact(TRANSACTION_onBtldApiCmdInd, _data, _reply, 0);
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
         * Null gives null. A binder in this process returns the implementation itself; any other
         * binder is wrapped in a new Proxy.
         */
        public static IBluetoothTestModeCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IBluetoothTestModeCallback)) {
                return new Proxy(obj);
            }
            return (IBluetoothTestModeCallback) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Dispatches on the code written by Proxy. Each case runs the method on the receiving
            // thread and then writes an empty success reply.
            switch (code) {
                case TRANSACTION_onSetTestMode: {
                    // enforceInterface throws SecurityException if the parcel's token is not this
                    // DESCRIPTOR, so a parcel from another interface is rejected before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    int _mode = data.readInt();
                    onSetTestMode(_mode);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onGetTestMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int _mode = data.readInt();
                    onGetTestMode(_mode);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onEnterTestMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int _mode = data.readInt();
                    onEnterTestMode(_mode);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onExitTestMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int _mode = data.readInt();
                    onExitTestMode(_mode);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onEnterDUTMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int _status = data.readInt();
                    onEnterDUTMode(_status);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onExitDUTMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int _status = data.readInt();
                    onExitDUTMode(_status);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onTx_Rx_Test: {
                    data.enforceInterface(DESCRIPTOR);
                    // tx is read before rx, matching the write order in Proxy.onTx_Rx_Test.
                    int _status_tx = data.readInt();
                    int _status_rx = data.readInt();
                    onTx_Rx_Test(_status_tx, _status_rx);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onBtldApiCmdInd: {
                    data.enforceInterface(DESCRIPTOR);
                    int _cmdResponse = data.readInt();
                    int _status = data.readInt();
                    // Allocates a fresh array of the written length, or returns null if a null
                    // array was sent.
                    byte[] _response = data.createByteArray();
                    onBtldApiCmdInd(_cmdResponse, _status, _response);
                    // Reached only if onBtldApiCmdInd returned without throwing.
                    reply.writeNoException();
                    return true;
                }
                case INTERFACE_TRANSACTION:
                    // Answers the binder framework's descriptor query with the same string the
                    // token uses.
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Any other code falls back to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void onSetTestMode(int mode) throws RemoteException;

    void onGetTestMode(int mode) throws RemoteException;

    void onEnterTestMode(int mode) throws RemoteException;

    void onExitTestMode(int mode) throws RemoteException;

    void onEnterDUTMode(int status) throws RemoteException;

    void onExitDUTMode(int status) throws RemoteException;

    void onTx_Rx_Test(int status_tx, int status_rx) throws RemoteException;

    void onBtldApiCmdInd(int cmdResponse, int status, byte[] response) throws RemoteException;
}
