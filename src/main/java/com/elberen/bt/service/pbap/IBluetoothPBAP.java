/*
 * Defines a Binder interface that carries a PBAP server's authentication reply (password and user
 * id) and its access reply (op code, allow flag, file name). A caller gets an IBluetoothPBAP
 * through Stub.asInterface. Inside the same process that is the local Stub itself. Across
 * processes it is a Proxy that packs the arguments into a Parcel and sends them with transaction
 * code 1 or 2. On the receiving side Stub.onTransact checks the interface token, unpacks the
 * arguments in the same order and calls the abstract methods that a subclass implements.
 */
package com.elberen.bt.service.pbap;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBluetoothPBAP extends IInterface {
    abstract class Stub extends Binder implements IBluetoothPBAP {
        private static final String DESCRIPTOR = "com.elberen.bt.service.pbap.IBluetoothPBAP";
        static final int TRANSACTION_pbapServerAccessRsp = 2;
        static final int TRANSACTION_pbapServerAuthenRsp = 1;

        private static class Proxy implements IBluetoothPBAP {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.elberen.bt.service.pbap.IBluetoothPBAP";
            }

            public void pbapServerAuthenRsp(String password, String userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token written first is what enforceInterface checks on the receiving
                    // side, so both sides must use the same descriptor string.
                    _data.writeInterfaceToken("com.elberen.bt.service.pbap.IBluetoothPBAP");
                    _data.writeString(password);
                    _data.writeString(userId);
                    // Code 1 selects the authentication branch of onTransact. Flags 0 makes the
                    // call wait for the reply, and readException then rethrows any exception the
                    // service reported.
                    this.mRemote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void pbapServerAccessRsp(byte op_code, boolean access, String filename) throws RemoteException {
                int i = 0;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.elberen.bt.service.pbap.IBluetoothPBAP");
                    _data.writeByte(op_code);
                    // The boolean goes over the wire as an int, 1 for true and 0 for false.
                    // onTransact turns any nonzero value back into true.
                    if (access) {
                        i = 1;
                    }
                    _data.writeInt(i);
                    _data.writeString(filename);
                    this.mRemote.transact(2, _data, _reply, 0);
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
         * Returns null for a null binder, the local object when the binder lives in this process,
         * and otherwise a new Proxy wrapping the binder.
         */
        public static IBluetoothPBAP asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IBluetoothPBAP)) {
                return new Proxy(obj);
            }
            return (IBluetoothPBAP) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order the Proxy wrote them, password then user id.
                    // Changing the order on one side alone swaps the two strings.
                    pbapServerAuthenRsp(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    pbapServerAccessRsp(data.readByte(), data.readInt() != 0, data.readString());
                    reply.writeNoException();
                    return true;
                // This code is answered by writing DESCRIPTOR into the reply, with no interface
                // check on the incoming data.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void pbapServerAccessRsp(byte op_code, boolean access, String filename) throws RemoteException;

    void pbapServerAuthenRsp(String password, String userId) throws RemoteException;
}
