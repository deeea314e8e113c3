/*
 * Binder plumbing for the data gateway calls, in two halves that must stay in step. On the client,
 * Stub.asInterface wraps a remote IBinder in Proxy, which writes the interface token and the
 * arguments into a Parcel, sends it under the method's transaction code and reads the reply. On
 * the service, Stub.onTransact matches that code, checks the token, reads the arguments in the
 * same order and calls the subclass's method, then writes a no-exception header and the result.
 * Any change to an argument's order, type or code must be made on both sides at once.
 */
package com.elberen.android.bluetooth;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the Bluetooth stack's data gateway service ("bluetooth_dg_service"): serial
 * ports over RFCOMM, used by the BluetoothDataGateway proxy.
 */
public interface IBluetoothDataGateway extends IInterface {
    /**
     * Base class of the service side: a subclass implements the twelve interface methods and the
     * binder calls reach them through onTransact.
     */
    abstract class Stub extends Binder implements IBluetoothDataGateway {
        /**
         * Written as the interface token by every Proxy call, checked by enforceInterface in every
         * onTransact case, and used as the key in attachInterface and queryLocalInterface.
         */
        private static final String DESCRIPTOR = "com.elberen.android.bluetooth.IBluetoothDataGateway";
        /**
         * Client and service must use the same number for each method; onTransact dispatches on
         * these values alone.
         */
        static final int TRANSACTION_getFirstAvailableSerialPort = 1;
        static final int TRANSACTION_getSerialPortStatus = 2;
        static final int TRANSACTION_setSerialPortStatus = 3;
        static final int TRANSACTION_registerSppCallback = 4;
        static final int TRANSACTION_unregisterSppCallback = 5;
        static final int TRANSACTION_dataGatewayListen = 6;
        static final int TRANSACTION_dataGatewayShutdown = 7;
        static final int TRANSACTION_dataGatewayOpen = 8;
        static final int TRANSACTION_dataGatewayClose = 9;
        static final int TRANSACTION_sppWrite = 10;
        static final int TRANSACTION_sppRead = 11;
        static final int TRANSACTION_waitForDataOnPort = 12;

        /**
         * Client side for a binder in another process. It holds no state besides the remote
         * binder, so every call is one round trip.
         */
        private static class Proxy implements IBluetoothDataGateway {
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
             * Each Proxy method follows one shape: obtain request and reply parcels, write the
             * token and arguments, transact, read the exception header, then the result. The
             * finally block recycles both parcels even when transact or readException throws.
             */
            public byte getFirstAvailableSerialPort() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes the call synchronous, so the caller waits until the service's
                    // reply has been written.
                    this.mRemote.transact(TRANSACTION_getFirstAvailableSerialPort, _data, _reply, 0);
                    // Must come before reading the result, because onTransact writes the
                    // no-exception header ahead of it. When the service sent an exception, this
                    // rethrows it and no result is read.
                    _reply.readException();
                    return _reply.readByte();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int getSerialPortStatus(byte id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The id goes first, matching onTransact, which reads it first.
                    _data.writeByte(id);
                    this.mRemote.transact(TRANSACTION_getSerialPortStatus, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setSerialPortStatus(byte id, int status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(id);
                    // The byte id, then the int status; swapping these writes would make the
                    // service read the wrong values.
                    _data.writeInt(status);
                    this.mRemote.transact(TRANSACTION_setSerialPortStatus, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void registerSppCallback(byte appId, IBluetoothSPPCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(appId);
                    // A null callback goes over as a null binder and reaches the service as null.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.mRemote.transact(TRANSACTION_registerSppCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void unregisterSppCallback(byte appId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(appId);
                    this.mRemote.transact(TRANSACTION_unregisterSppCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void dataGatewayListen(byte serviceType, byte secMask, String serviceName, byte appId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(serviceType);
                    _data.writeByte(secMask);
                    // The service name goes between the two bytes around it, so its order relative
                    // to them matters as much as theirs.
                    _data.writeString(serviceName);
                    _data.writeByte(appId);
                    this.mRemote.transact(TRANSACTION_dataGatewayListen, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void dataGatewayShutdown(byte serviceType, byte appId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(serviceType);
                    _data.writeByte(appId);
                    this.mRemote.transact(TRANSACTION_dataGatewayShutdown, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void dataGatewayOpen(String address, byte serviceType, byte secMask, String serviceName, byte appId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The address is written first, ahead of the same fields dataGatewayListen
                    // sends; onTransact reads it first too.
                    _data.writeString(address);
                    _data.writeByte(serviceType);
                    _data.writeByte(secMask);
                    _data.writeString(serviceName);
                    _data.writeByte(appId);
                    this.mRemote.transact(TRANSACTION_dataGatewayOpen, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void dataGatewayClose(byte serviceType, byte appId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(serviceType);
                    _data.writeByte(appId);
                    this.mRemote.transact(TRANSACTION_dataGatewayClose, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int sppWrite(byte appId, int length, byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(appId);
                    // length travels as its own int, apart from the array length that
                    // writeByteArray writes itself; nothing here compares the two, and the service
                    // gets both.
                    _data.writeInt(length);
                    _data.writeByteArray(data);
                    this.mRemote.transact(TRANSACTION_sppWrite, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public byte[] sppRead(byte appId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(appId);
                    this.mRemote.transact(TRANSACTION_sppRead, _data, _reply, 0);
                    _reply.readException();
                    // Yields null when the service wrote a null array.
                    return _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void waitForDataOnPort(byte appId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(appId);
                    // Stays blocked here for as long as the service's waitForDataOnPort blocks,
                    // because the transact is synchronous.
                    this.mRemote.transact(TRANSACTION_waitForDataOnPort, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Registers this object under DESCRIPTOR, so asInterface called in the same process finds
         * it through queryLocalInterface.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Chooses how calls travel. A null binder gives null. A binder whose local interface is an
         * IBluetoothDataGateway is returned itself, so calls run directly with no parceling. Any
         * other binder is wrapped in a new Proxy.
         */
        public static IBluetoothDataGateway asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IBluetoothDataGateway)) {
                return new Proxy(obj);
            }
            return (IBluetoothDataGateway) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case first checks the token with enforceInterface, then reads the arguments in the
         * order Proxy wrote them. After the implementation returns, it writes the no-exception
         * header and then any result; returning true tells Binder the code was handled.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_getFirstAvailableSerialPort: {
                    data.enforceInterface(DESCRIPTOR);
                    byte _result = getFirstAvailableSerialPort();
                    reply.writeNoException();
                    reply.writeByte(_result);
                    return true;
                }
                case TRANSACTION_getSerialPortStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    // A single byte read back, matching the single byte Proxy.getSerialPortStatus
                    // writes.
                    byte _id = data.readByte();
                    int _result = getSerialPortStatus(_id);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setSerialPortStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    byte _id = data.readByte();
                    int _status = data.readInt();
                    setSerialPortStatus(_id, _status);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerSppCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    byte _appId = data.readByte();
                    // Turns the received binder into a callback object; a null binder sent for a
                    // null callback comes through here as well.
                    IBluetoothSPPCallback _callback = IBluetoothSPPCallback.Stub.asInterface(data.readStrongBinder());
                    registerSppCallback(_appId, _callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterSppCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    byte _appId = data.readByte();
                    unregisterSppCallback(_appId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_dataGatewayListen: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read in the order serviceType, secMask, serviceName, appId, exactly as
                    // Proxy.dataGatewayListen writes them.
                    byte _serviceType = data.readByte();
                    byte _secMask = data.readByte();
                    String _serviceName = data.readString();
                    byte _appId = data.readByte();
                    dataGatewayListen(_serviceType, _secMask, _serviceName, _appId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_dataGatewayShutdown: {
                    data.enforceInterface(DESCRIPTOR);
                    byte _serviceType = data.readByte();
                    byte _appId = data.readByte();
                    dataGatewayShutdown(_serviceType, _appId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_dataGatewayOpen: {
                    data.enforceInterface(DESCRIPTOR);
                    // The address is read before the bytes, as Proxy.dataGatewayOpen writes it
                    // first.
                    String _address = data.readString();
                    byte _serviceType = data.readByte();
                    byte _secMask = data.readByte();
                    String _serviceName = data.readString();
                    byte _appId = data.readByte();
                    dataGatewayOpen(_address, _serviceType, _secMask, _serviceName, _appId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_dataGatewayClose: {
                    data.enforceInterface(DESCRIPTOR);
                    byte _serviceType = data.readByte();
                    byte _appId = data.readByte();
                    dataGatewayClose(_serviceType, _appId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sppWrite: {
                    data.enforceInterface(DESCRIPTOR);
                    byte _appId = data.readByte();
                    int _length = data.readInt();
                    // Rebuilds the array from the length that writeByteArray put ahead of it; the
                    // separate _length read just before is passed on as sent.
                    byte[] _data = data.createByteArray();
                    int _result = sppWrite(_appId, _length, _data);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_sppRead: {
                    data.enforceInterface(DESCRIPTOR);
                    byte _appId = data.readByte();
                    byte[] _result = sppRead(_appId);
                    reply.writeNoException();
                    // A null result is written so that the client's createByteArray gives null.
                    reply.writeByteArray(_result);
                    return true;
                }
                case TRANSACTION_waitForDataOnPort: {
                    data.enforceInterface(DESCRIPTOR);
                    byte _appId = data.readByte();
                    waitForDataOnPort(_appId);
                    reply.writeNoException();
                    return true;
                }
                // Answers the descriptor query without enforceInterface, as that request carries
                // no token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Unknown codes go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /**
     * Implemented on the service by a Stub subclass and on the client by Proxy; each method below
     * has one transaction code in Stub.
     */
    byte getFirstAvailableSerialPort() throws RemoteException;

    int getSerialPortStatus(byte id) throws RemoteException;

    void setSerialPortStatus(byte id, int status) throws RemoteException;

    void registerSppCallback(byte appId, IBluetoothSPPCallback callback) throws RemoteException;

    void unregisterSppCallback(byte appId) throws RemoteException;

    void dataGatewayListen(byte serviceType, byte secMask, String serviceName, byte appId) throws RemoteException;

    void dataGatewayShutdown(byte serviceType, byte appId) throws RemoteException;

    void dataGatewayOpen(String address, byte serviceType, byte secMask, String serviceName, byte appId) throws RemoteException;

    void dataGatewayClose(byte serviceType, byte appId) throws RemoteException;

    /**
     * Takes the length and the array as two separate values; both reach the implementation
     * unchanged.
     */
    int sppWrite(byte appId, int length, byte[] data) throws RemoteException;

    byte[] sppRead(byte appId) throws RemoteException;

    /**
     * On the client this call lasts as long as the service's implementation takes to return.
     */
    void waitForDataOnPort(byte appId) throws RemoteException;
}
