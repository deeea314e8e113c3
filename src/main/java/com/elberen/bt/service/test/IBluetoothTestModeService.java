/*
 * Carries the Bluetooth test-mode calls across a Binder boundary. A client wraps the service's
 * IBinder with Stub.asInterface and gets a Proxy. Each Proxy method writes the interface token and
 * its arguments into a Parcel, then sends the call under a fixed transaction code. Stub.onTransact
 * on the service side checks the token, reads the arguments back in the same order and calls the
 * implementing subclass. It then writes an exception header and the int result, which the Proxy
 * reads back in that order.
 */
package com.elberen.bt.service.test;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the Bluetooth test and DUT mode service (implemented by
 * BluetoothTestModeService, used by the BluetoothTestMode proxy). Each call answers 1 when the
 * request went to the stack, -1 otherwise; createTestMode answers as the callback registration
 * did.
 */
public interface IBluetoothTestModeService extends IInterface {
    abstract class Stub extends Binder implements IBluetoothTestModeService {
        /**
         * The token every Proxy call writes first and every Stub case enforces; both sides must
         * use the same string or enforceInterface rejects the call.
         */
        private static final String DESCRIPTOR = "com.elberen.bt.service.test.IBluetoothTestModeService";
        /**
         * Transaction codes pair each Proxy method with its case in onTransact; the two sides must
         * agree, so renumbering one code means rebuilding both ends.
         */
        static final int TRANSACTION_createTestMode = 1;
        static final int TRANSACTION_enterTestMode = 2;
        static final int TRANSACTION_exitTestMode = 3;
        static final int TRANSACTION_getTestMode = 4;
        static final int TRANSACTION_setTraceLevel = 5;
        static final int TRANSACTION_exitCurrentTestMode = 6;
        static final int TRANSACTION_enterDUTMode = 7;
        static final int TRANSACTION_exitDUTMode = 8;
        static final int TRANSACTION_Set_Tx_Rx_Test = 9;
        static final int TRANSACTION_SendBtldApiCmd = 10;

        private static class Proxy implements IBluetoothTestModeService {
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
             * Sends the callback's binder so the service can call back into this process; a null
             * callback is sent as a null binder rather than failing here.
             */
            public int createTestMode(IBluetoothTestModeCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flags 0 makes this a synchronous call: transact blocks until the service has
                    // written the reply.
                    this.mRemote.transact(TRANSACTION_createTestMode, _data, _reply, 0);
                    // Reads the exception header written by the Stub and rethrows a remote
                    // exception here; only after it has passed is the int result read.
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    // Both parcels come from a shared pool and go back in finally, so a
                    // RemoteException from transact does not leak them.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int enterTestMode() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_enterTestMode, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int exitTestMode() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_exitTestMode, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int getTestMode() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getTestMode, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Packs two bytes for the service; nothing is range-checked on either side.
             */
            public int setTraceLevel(byte byLayerID, byte byTraceLevel) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Layer ID goes before trace level, and onTransact reads them in that same
                    // order; swapping either side would swap the two arguments.
                    _data.writeByte(byLayerID);
                    _data.writeByte(byTraceLevel);
                    this.mRemote.transact(TRANSACTION_setTraceLevel, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int exitCurrentTestMode() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_exitCurrentTestMode, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int enterDUTMode() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_enterDUTMode, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int exitDUTMode() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_exitDUTMode, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int Set_Tx_Rx_Test(TxRxTestParams txRxTestParam) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A leading int marks whether a parameter object follows: 1 then its two
                    // fields, or just 0 for null. For example, a test with mode 1 on channel 5
                    // goes out as 1, 1, 5.
                    if (txRxTestParam != null) {
                        _data.writeInt(1);
                        txRxTestParam.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.mRemote.transact(TRANSACTION_Set_Tx_Rx_Test, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The length argument is sent as its own int before the array and is not computed from
             * the array in this method, so the service receives whatever the caller passed.
             */
            public int SendBtldApiCmd(int cmd_code, int length, byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(cmd_code);
                    _data.writeInt(length);
                    // writeByteArray stores a length prefix before the bytes, and a null array as
                    // -1, which createByteArray on the service side reads back as null.
                    _data.writeByteArray(data);
                    this.mRemote.transact(TRANSACTION_SendBtldApiCmd, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Registering this object under the descriptor lets queryLocalInterface find it when a
         * caller in the same process looks it up.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the implementation itself when the binder lives in this
         * process (calls then skip marshalling), and otherwise a new Proxy around the remote
         * binder.
         */
        public static IBluetoothTestModeService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check guards against a local interface registered under the same
            // descriptor but of another type; such a binder is still wrapped in a Proxy.
            if (iin == null || !(iin instanceof IBluetoothTestModeService)) {
                return new Proxy(obj);
            }
            return (IBluetoothTestModeService) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs on a Binder thread of the service process and reads each call's arguments in the
         * order its Proxy method wrote them. It answers true for handled codes, so the caller's
         * transact completes with the reply.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_createTestMode: {
                    // Fails the transaction when the incoming token is not this interface's
                    // descriptor, before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // Turns the received binder back into a callback interface so the
                    // implementation can call the client.
                    IBluetoothTestModeCallback _callback = IBluetoothTestModeCallback.Stub.asInterface(data.readStrongBinder());
                    int _result = createTestMode(_callback);
                    // The no-exception header must precede the result, because the Proxy reads it
                    // first with readException.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_enterTestMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = enterTestMode();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_exitTestMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = exitTestMode();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getTestMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getTestMode();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setTraceLevel: {
                    data.enforceInterface(DESCRIPTOR);
                    byte _byLayerID = data.readByte();
                    byte _byTraceLevel = data.readByte();
                    int _result = setTraceLevel(_byLayerID, _byTraceLevel);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_exitCurrentTestMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = exitCurrentTestMode();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_enterDUTMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = enterDUTMode();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_exitDUTMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = exitDUTMode();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_Set_Tx_Rx_Test: {
                    data.enforceInterface(DESCRIPTOR);
                    // Mirrors the Proxy's presence flag: any non-zero int means the two fields
                    // follow and CREATOR rebuilds the object; 0 passes null to the implementation.
                    TxRxTestParams _txRxTestParam = (data.readInt() != 0 ? TxRxTestParams.CREATOR.createFromParcel(data) : null);
                    int _result = Set_Tx_Rx_Test(_txRxTestParam);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_SendBtldApiCmd: {
                    data.enforceInterface(DESCRIPTOR);
                    int _cmd_code = data.readInt();
                    int _length = data.readInt();
                    // Reads the length-prefixed array the Proxy wrote; the separately sent _length
                    // is handed on unchanged, not compared with the array's size.
                    byte[] _data = data.createByteArray();
                    int _result = SendBtldApiCmd(_cmd_code, _length, _data);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                // Answers the framework's descriptor query with the interface name, without
                // checking a token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Codes this interface does not define are left to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /**
     * Implemented by the service; a Stub subclass receives this call with the callback already
     * unwrapped from its binder.
     */
    int createTestMode(IBluetoothTestModeCallback callback) throws RemoteException;

    int enterTestMode() throws RemoteException;

    int exitTestMode() throws RemoteException;

    int getTestMode() throws RemoteException;

    int setTraceLevel(byte byLayerID, byte byTraceLevel) throws RemoteException;

    int exitCurrentTestMode() throws RemoteException;

    int enterDUTMode() throws RemoteException;

    int exitDUTMode() throws RemoteException;

    /**
     * The parameter object may arrive as null when the client passed none, since the presence flag
     * allows it.
     */
    int Set_Tx_Rx_Test(TxRxTestParams txRxTestParam) throws RemoteException;

    /**
     * Both data and the length beside it reach the implementation unchanged; data may be null.
     */
    int SendBtldApiCmd(int cmd_code, int length, byte[] data) throws RemoteException;
}
