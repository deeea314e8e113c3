/*
 * Carries fourteen event notifications between processes, in three families by prefix: onOpc,
 * onOps and onOp. The sending side holds a Proxy obtained from asInterface on a binder it was
 * given. Each Proxy method writes the interface token and its arguments, then performs a blocking
 * transaction. The receiving Stub subclass gets the same call through onTransact, which checks the
 * token, unpacks the arguments in write order, calls the matching abstract method and writes an
 * exception-free reply. Sender and receiver share no state beyond the binder, so the parcel layout
 * of each event is the whole contract between them.
 */
package com.elberen.bt.service.opp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback through which OppEventLoop hands OPP client and server events to BluetoothOPP.
 */
public interface IOppCallback extends IInterface {
    abstract class Stub extends Binder implements IOppCallback {
        private static final String DESCRIPTOR = "com.elberen.bt.service.opp.IOppCallback";
        /**
         * Codes start at IBinder.FIRST_CALL_TRANSACTION and rise by one in declaration order. Both
         * sides must be built from the same list, because inserting a code shifts every later
         * event onto a different method.
         */
        static final int TRANSACTION_onOpcEnable = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onOpcOpen = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onOpcProgress = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onOpcObjectReceived = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onOpcObjectPushed = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_onOpcClose = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_onOpsOpen = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_onOpsAccessRequest = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_onOpsProgress = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_onOpsObjectReceived = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_onOpsClose = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_onOpCreateVcard = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_onOpOwnerVcardNotSet = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_onOpStoreVcard = IBinder.FIRST_CALL_TRANSACTION + 13;

        public Stub() {
            // Attaching under DESCRIPTOR makes queryLocalInterface return this object, so a sender
            // in the same process calls the handler directly with no parcel.
            attachInterface(this, DESCRIPTOR);
        }

        public static IOppCallback asInterface(IBinder obj) {
            // A null binder gives back null, so a sender must check for null before dispatching
            // events.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // instanceof is false for null, so a binder with no local interface is wrapped in a
            // Proxy instead of being cast.
            if (iin instanceof IOppCallback) {
                return (IOppCallback) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // This case sits before the event cases and skips enforceInterface, because the
                // system descriptor query carries no interface token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onOpcEnable:
                    // enforceInterface throws SecurityException unless the token written by the
                    // Proxy equals DESCRIPTOR, and the handler is not called.
                    data.enforceInterface(DESCRIPTOR);
                    onOpcEnable();
                    // An empty reply marked with no exception lets the Proxy's readException
                    // return normally.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onOpcOpen:
                    data.enforceInterface(DESCRIPTOR);
                    onOpcOpen();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onOpcProgress:
                    data.enforceInterface(DESCRIPTOR);
                    // The first int read is bytesTransferred and the second is totalBytes, relying
                    // on left-to-right argument evaluation; a Proxy writing 512 then 2048 arrives
                    // as onOpcProgress(512, 2048).
                    onOpcProgress(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onOpcObjectReceived:
                    data.enforceInterface(DESCRIPTOR);
                    // The status int is read before the path string, the order the Proxy writes
                    // them.
                    onOpcObjectReceived(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onOpcObjectPushed:
                    data.enforceInterface(DESCRIPTOR);
                    onOpcObjectPushed(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onOpcClose:
                    data.enforceInterface(DESCRIPTOR);
                    // A single int reason follows the token.
                    onOpcClose(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onOpsOpen:
                    data.enforceInterface(DESCRIPTOR);
                    onOpsOpen();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onOpsAccessRequest:
                    data.enforceInterface(DESCRIPTOR);
                    // Six values are read in a fixed order: name, address, operation, type, path,
                    // size. Swapping the first two reads would still parse but would pass the
                    // address as the name, so both sides must change together.
                    onOpsAccessRequest(data.readString(), data.readString(), data.readInt(), data.readInt(), data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onOpsProgress:
                    data.enforceInterface(DESCRIPTOR);
                    onOpsProgress(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onOpsObjectReceived:
                    data.enforceInterface(DESCRIPTOR);
                    // The wire layout matches onOpcObjectReceived, int then string, so only the
                    // transaction code decides which handler gets the call.
                    onOpsObjectReceived(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onOpsClose:
                    data.enforceInterface(DESCRIPTOR);
                    onOpsClose();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onOpCreateVcard:
                    data.enforceInterface(DESCRIPTOR);
                    // The status int comes before the file path.
                    onOpCreateVcard(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onOpOwnerVcardNotSet:
                    data.enforceInterface(DESCRIPTOR);
                    // Only the path string follows the token.
                    onOpOwnerVcardNotSet(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onOpStoreVcard:
                    data.enforceInterface(DESCRIPTOR);
                    // Status, file path, contact name and store ID are read with the two strings
                    // between the two ints, exactly as the Proxy writes them.
                    onOpStoreVcard(data.readInt(), data.readString(), data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    // Codes not listed here go to Binder's own handling, which returns false for
                    // codes it does not know.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IOppCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public void onOpcEnable() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a two-way call: the sending thread waits until the
                    // receiver's handler has run, so a slow handler delays the sender.
                    mRemote.transact(TRANSACTION_onOpcEnable, _data, _reply, 0);
                    // If the receiver's token check or handler threw, that exception is rethrown
                    // here on the sender's thread.
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onOpcOpen() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments follow the token; the transaction code alone identifies the
                    // event.
                    mRemote.transact(TRANSACTION_onOpcOpen, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onOpcProgress(int bytesTransferred, int totalBytes) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Both counts travel as 32-bit ints, so neither can exceed 2147483647.
                    _data.writeInt(bytesTransferred);
                    _data.writeInt(totalBytes);
                    mRemote.transact(TRANSACTION_onOpcProgress, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onOpcObjectReceived(int status, String filePathName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Status is written before the path, the order the receiver reads them.
                    _data.writeInt(status);
                    _data.writeString(filePathName);
                    mRemote.transact(TRANSACTION_onOpcObjectReceived, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onOpcObjectPushed(int status, String filePathName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The layout is the same int-then-string as onOpcObjectReceived; the code
                    // TRANSACTION_onOpcObjectPushed keeps the two events apart.
                    _data.writeInt(status);
                    _data.writeString(filePathName);
                    mRemote.transact(TRANSACTION_onOpcObjectPushed, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onOpcClose(int reason) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The reason is the only argument.
                    _data.writeInt(reason);
                    mRemote.transact(TRANSACTION_onOpcClose, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onOpsOpen() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Takes no arguments, just like onOpcOpen, but is sent under its own code.
                    mRemote.transact(TRANSACTION_onOpsOpen, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onOpsAccessRequest(String remoteDeviceName, String remoteDeviceAddr, int operation, int type, String filePathName, int itemSize) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeString accepts null, and the receiver's readString returns null for it,
                    // so a missing name or address arrives as null.
                    _data.writeString(remoteDeviceName);
                    _data.writeString(remoteDeviceAddr);
                    _data.writeInt(operation);
                    _data.writeInt(type);
                    _data.writeString(filePathName);
                    // itemSize is written last and is read as the sixth value.
                    _data.writeInt(itemSize);
                    mRemote.transact(TRANSACTION_onOpsAccessRequest, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onOpsProgress(int bytesTransferred, int totalBytes) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same two-int layout as onOpcProgress, sent under TRANSACTION_onOpsProgress.
                    _data.writeInt(bytesTransferred);
                    _data.writeInt(totalBytes);
                    mRemote.transact(TRANSACTION_onOpsProgress, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onOpsObjectReceived(int format, String filePathName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // format takes the int slot that status takes in onOpcObjectReceived.
                    _data.writeInt(format);
                    _data.writeString(filePathName);
                    mRemote.transact(TRANSACTION_onOpsObjectReceived, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onOpsClose() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Unlike onOpcClose, this sends no reason int.
                    mRemote.transact(TRANSACTION_onOpsClose, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onOpCreateVcard(int status, String filePathName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The status int comes first and the path second.
                    _data.writeInt(status);
                    _data.writeString(filePathName);
                    mRemote.transact(TRANSACTION_onOpCreateVcard, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onOpOwnerVcardNotSet(String filePathName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The path string is the only value after the token.
                    _data.writeString(filePathName);
                    mRemote.transact(TRANSACTION_onOpOwnerVcardNotSet, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onOpStoreVcard(int status, String filePathName, String contactName, int storeId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The order is int, string, string, int. The receiver reads the two strings
                    // between the ints in this sequence, so adding a field means changing both
                    // sides at once.
                    _data.writeInt(status);
                    _data.writeString(filePathName);
                    _data.writeString(contactName);
                    _data.writeInt(storeId);
                    mRemote.transact(TRANSACTION_onOpStoreVcard, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    void onOpcEnable() throws RemoteException;

    void onOpcOpen() throws RemoteException;

    void onOpcProgress(int bytesTransferred, int totalBytes) throws RemoteException;

    void onOpcObjectReceived(int status, String filePathName) throws RemoteException;

    void onOpcObjectPushed(int status, String filePathName) throws RemoteException;

    void onOpcClose(int reason) throws RemoteException;

    void onOpsOpen() throws RemoteException;

    void onOpsAccessRequest(String remoteDeviceName, String remoteDeviceAddr, int operation, int type, String filePathName, int itemSize) throws RemoteException;

    void onOpsProgress(int bytesTransferred, int totalBytes) throws RemoteException;

    void onOpsObjectReceived(int format, String filePathName) throws RemoteException;

    void onOpsClose() throws RemoteException;

    void onOpCreateVcard(int status, String filePathName) throws RemoteException;

    void onOpOwnerVcardNotSet(String filePathName) throws RemoteException;

    void onOpStoreVcard(int status, String filePathName, String contactName, int storeId) throws RemoteException;
}
