/*
 * Declares the four FTP server calls and the Binder plumbing that carries them between processes.
 * A caller gets an IBluetoothFTP from asInterface: inside the server's own process that is the
 * Stub itself, and elsewhere it is a Proxy that packs the arguments into a Parcel and sends them
 * under a transaction code. On the server side, onTransact reads the Parcel back and calls the
 * Stub subclass's method. Each Proxy method and its onTransact case must therefore write and read
 * the same types in the same order.
 */
package com.elberen.bt.service.ftp;

import android.bluetooth.BluetoothDevice;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the FTP server (implemented by BluetoothFTPServiceStub).
 */
public interface IBluetoothFTP extends IInterface {
    abstract class Stub extends Binder implements IBluetoothFTP {
        private static final String DESCRIPTOR = "com.elberen.bt.service.ftp.IBluetoothFTP";
        /**
         * Proxy sends these codes and onTransact switches on them, so both sides must use the same
         * numbers. Renumbering only one side routes calls to the wrong method or drops them into
         * Binder's default handling.
         */
        static final int TRANSACTION_ftpServerAuthenRsp = 1;
        static final int TRANSACTION_ftpServerAccessRsp = 2;
        static final int TRANSACTION_getConnectedDevice = 3;
        static final int TRANSACTION_closeFtpServer = 4;

        private static class Proxy implements IBluetoothFTP {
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

            public void ftpServerAuthenRsp(String password, String userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(password);
                    _data.writeString(userId);
                    // Flags 0 makes this a two-way call: the caller blocks until the server's
                    // onTransact returns. readException then rethrows any exception the server
                    // wrote into the reply.
                    this.mRemote.transact(TRANSACTION_ftpServerAuthenRsp, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void ftpServerAccessRsp(byte op_code, boolean access, String fileName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(op_code);
                    // The boolean travels as an int, 1 for true and 0 for false. The reader treats
                    // any non-zero value as true.
                    _data.writeInt(access ? 1 : 0);
                    _data.writeString(fileName);
                    this.mRemote.transact(TRANSACTION_ftpServerAccessRsp, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public BluetoothDevice getConnectedDevice() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getConnectedDevice, _data, _reply, 0);
                    _reply.readException();
                    // A presence flag comes before the device. A flag of 0 yields null; a non-zero
                    // flag means a BluetoothDevice follows and is rebuilt from the reply.
                    return _reply.readInt() != 0 ? BluetoothDevice.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void closeFtpServer() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_closeFtpServer, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, so
            // callers in the same process skip marshalling.
            attachInterface(this, DESCRIPTOR);
        }

        public static IBluetoothFTP asInterface(IBinder obj) {
            // A null binder gives a null interface rather than a Proxy.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IBluetoothFTP)) {
                return new Proxy(obj);
            }
            return (IBluetoothFTP) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_ftpServerAuthenRsp:
                    // enforceInterface throws SecurityException when the parcel's interface token
                    // is not DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the first string read is the
                    // password and the second the user ID, matching the Proxy's write order.
                    ftpServerAuthenRsp(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_ftpServerAccessRsp:
                    data.enforceInterface(DESCRIPTOR);
                    ftpServerAccessRsp(data.readByte(), data.readInt() != 0, data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getConnectedDevice:
                    data.enforceInterface(DESCRIPTOR);
                    BluetoothDevice device = getConnectedDevice();
                    reply.writeNoException();
                    // This mirrors the Proxy's presence flag: it writes 1 followed by the device,
                    // or 0 alone when there is no device.
                    if (device != null) {
                        reply.writeInt(1);
                        device.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_closeFtpServer:
                    data.enforceInterface(DESCRIPTOR);
                    closeFtpServer();
                    reply.writeNoException();
                    return true;
                // This system query carries no interface token, so it is answered without
                // enforceInterface.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void ftpServerAuthenRsp(String password, String userId) throws RemoteException;

    void ftpServerAccessRsp(byte op_code, boolean access, String fileName) throws RemoteException;

    BluetoothDevice getConnectedDevice() throws RemoteException;

    void closeFtpServer() throws RemoteException;
}
