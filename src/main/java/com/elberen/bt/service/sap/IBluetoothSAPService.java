/*
 * Binder interface through which a client controls the SIM access server. A client registers or
 * unregisters a callback, enables or disables the server, and asks for a disconnect of a given
 * type. Proxy turns each call into a synchronous transaction whose Parcel carries the interface
 * token and then the arguments in a fixed order. Stub.onTransact reads them back in that order and
 * calls the implementation. asInterface returns the local object when caller and service share a
 * process, so those calls skip parcelling.
 */
package com.elberen.bt.service.sap;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the SIM access server (implemented by BluetoothSAPService, used by the
 * BluetoothSAP proxy).
 */
public interface IBluetoothSAPService extends IInterface {
    abstract class Stub extends Binder implements IBluetoothSAPService {
        private static final String DESCRIPTOR = "com.elberen.bt.service.sap.IBluetoothSAPService";
        /**
         * Codes 1 to 5 pair each Proxy method with one onTransact case. Both sides must use the
         * same numbers.
         */
        static final int TRANSACTION_registerCallback = 1;
        static final int TRANSACTION_unregisterCallback = 2;
        static final int TRANSACTION_enable = 3;
        static final int TRANSACTION_disable = 4;
        static final int TRANSACTION_disconnect = 5;

        private static class Proxy implements IBluetoothSAPService {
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

            public void registerCallback(IBluetoothSAPCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder, and the receiving asInterface
                    // turns it back into null.
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    this.mRemote.transact(TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void unregisterCallback(IBluetoothSAPCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // asInterface builds a new Proxy on each remote call. An implementation
                    // matching this against an earlier registerCallback therefore has to compare
                    // asBinder() results, not the callback objects.
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    this.mRemote.transact(TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void enable() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments are sent, so the parcel holds only the token.
                    this.mRemote.transact(TRANSACTION_enable, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void disable() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_disable, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void disconnect(byte type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The type travels as a single byte, and its meaning is left to the
                    // implementation.
                    _data.writeByte(type);
                    this.mRemote.transact(TRANSACTION_disconnect, _data, _reply, 0);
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
         * Null gives null. A binder in this process returns its own IBluetoothSAPService; any
         * other binder is wrapped in a Proxy.
         */
        public static IBluetoothSAPService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IBluetoothSAPService)) {
                return new Proxy(obj);
            }
            return (IBluetoothSAPService) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // Rebuilds the callback from the binder. The result is a Proxy when the
                    // callback lives in another process.
                    IBluetoothSAPCallback _cb = IBluetoothSAPCallback.Stub.asInterface(data.readStrongBinder());
                    registerCallback(_cb);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IBluetoothSAPCallback _cb = IBluetoothSAPCallback.Stub.asInterface(data.readStrongBinder());
                    unregisterCallback(_cb);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_enable: {
                    data.enforceInterface(DESCRIPTOR);
                    enable();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_disable: {
                    data.enforceInterface(DESCRIPTOR);
                    disable();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_disconnect: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads back the single byte written by Proxy.disconnect.
                    byte _type = data.readByte();
                    disconnect(_type);
                    // Reached only if disable returned normally, that is, without throwing.
                    reply.writeNoException();
                    return true;
                }
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void registerCallback(IBluetoothSAPCallback cb) throws RemoteException;

    void unregisterCallback(IBluetoothSAPCallback cb) throws RemoteException;

    void enable() throws RemoteException;

    void disable() throws RemoteException;

    void disconnect(byte type) throws RemoteException;
}
