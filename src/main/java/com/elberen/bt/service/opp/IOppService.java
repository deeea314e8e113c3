/*
 * Marshals thirteen commands from a client to the OPP service and unpacks them on the service
 * side. asInterface gives the caller either the local Stub or a Proxy around a remote binder. Each
 * Proxy method writes the interface token and its arguments into a Parcel and transacts
 * synchronously. The service's onTransact checks the token, reads the arguments back in the same
 * order and calls the abstract method. Events return through the IOppCallback passed to
 * registerCallback, which crosses processes as a binder reference rather than as copied data.
 */
package com.elberen.bt.service.opp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the OPP service (OppService) for the application-side proxy BluetoothOPP.
 */
public interface IOppService extends IInterface {
    abstract class Stub extends Binder implements IOppService {
        private static final String DESCRIPTOR = "com.elberen.bt.service.opp.IOppService";
        /**
         * Codes run from IBinder.FIRST_CALL_TRANSACTION upward in declaration order. Client and
         * service must share this exact list, since a shifted code runs a different command.
         */
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_enableOpcSession = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_closeOpcSession = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_closeOpsSession = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_pushObject = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_pullVcard = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_exchangeVcard = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_grantAccess = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_setOwnerVcard = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_setExchangeFolder = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_createVcard = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_storeVcard = IBinder.FIRST_CALL_TRANSACTION + 12;

        public Stub() {
            // Registering under DESCRIPTOR lets a client in the service's own process get this
            // Stub back from asInterface and call it directly.
            attachInterface(this, DESCRIPTOR);
        }

        public static IOppService asInterface(IBinder obj) {
            // A null binder, for example before a service connection completes, yields null
            // instead of a Proxy.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local object of another type fails instanceof and is wrapped in a Proxy, the same
            // as a remote binder.
            if (iin instanceof IOppService) {
                return (IOppService) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // This case is answered before any token check, because the system descriptor
                // query carries no interface token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_registerCallback:
                    data.enforceInterface(DESCRIPTOR);
                    // readStrongBinder returns the binder the client wrote. asInterface turns it
                    // into the callback object itself if it lives in this process, or into a Proxy
                    // that transacts back to the client. A null binder becomes a null callback
                    // that still reaches registerCallback.
                    registerCallback(IOppCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterCallback:
                    data.enforceInterface(DESCRIPTOR);
                    // For a remote callback, asInterface builds a new Proxy on each call, so the
                    // object passed here is not the one passed to registerCallback; the two are
                    // linked only by their asBinder() value.
                    unregisterCallback(IOppCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_enableOpcSession:
                    data.enforceInterface(DESCRIPTOR);
                    // Argument-free commands still go through enforceInterface, so a parcel with
                    // the wrong token never reaches the session methods.
                    enableOpcSession();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_closeOpcSession:
                    data.enforceInterface(DESCRIPTOR);
                    closeOpcSession();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_closeOpsSession:
                    data.enforceInterface(DESCRIPTOR);
                    closeOpsSession();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_pushObject:
                    data.enforceInterface(DESCRIPTOR);
                    // Peer address and file path are read in that order; left-to-right argument
                    // evaluation keeps this in step with the Proxy.
                    pushObject(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_pullVcard:
                    data.enforceInterface(DESCRIPTOR);
                    pullVcard(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_exchangeVcard:
                    data.enforceInterface(DESCRIPTOR);
                    exchangeVcard(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_grantAccess:
                    data.enforceInterface(DESCRIPTOR);
                    // Two ints, operation then status, are read before the path string.
                    grantAccess(data.readInt(), data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setOwnerVcard:
                    data.enforceInterface(DESCRIPTOR);
                    setOwnerVcard(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setExchangeFolder:
                    data.enforceInterface(DESCRIPTOR);
                    setExchangeFolder(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_createVcard:
                    data.enforceInterface(DESCRIPTOR);
                    createVcard(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_storeVcard:
                    data.enforceInterface(DESCRIPTOR);
                    // storeVcard reads a string then an int, the reverse of grantAccess's
                    // int-first layout, so each case follows its own Proxy and not a shared
                    // pattern.
                    storeVcard(data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    // Codes not handled here fall through to Binder's default handling, which
                    // returns false for unknown codes.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IOppService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public void registerCallback(IOppCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder. Otherwise its binder is sent; for
                    // a local Stub that is the Stub itself, which lets the service call back into
                    // this process.
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    // Flags 0 makes this a two-way call: the client waits until the service's
                    // registerCallback has returned.
                    mRemote.transact(TRANSACTION_registerCallback, _data, _reply, 0);
                    // If the service threw while handling the command, the exception is rethrown
                    // here on the client's thread.
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool on every path,
                    // including when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void unregisterCallback(IOppCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // To be matched on the service side, this must be the same callback whose
                    // binder was sent to registerCallback.
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    mRemote.transact(TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void enableOpcSession() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent; the code alone picks the command.
                    mRemote.transact(TRANSACTION_enableOpcSession, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void closeOpcSession() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_closeOpcSession, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void closeOpsSession() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_closeOpsSession, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void pushObject(String peerBDAddress, String filePathName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeString accepts null, so a null address or path arrives at the service
                    // as null.
                    _data.writeString(peerBDAddress);
                    _data.writeString(filePathName);
                    mRemote.transact(TRANSACTION_pushObject, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void pullVcard(String peerBDAddress) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(peerBDAddress);
                    mRemote.transact(TRANSACTION_pullVcard, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void exchangeVcard(String peerBDAddress) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(peerBDAddress);
                    mRemote.transact(TRANSACTION_exchangeVcard, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void grantAccess(int operation, int status, String filePathName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // operation and status are written as ints ahead of filePathName, the order
                    // onTransact reads them.
                    _data.writeInt(operation);
                    _data.writeInt(status);
                    _data.writeString(filePathName);
                    mRemote.transact(TRANSACTION_grantAccess, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setOwnerVcard(String fileName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(fileName);
                    mRemote.transact(TRANSACTION_setOwnerVcard, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setExchangeFolder(String exchangeFolder) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A single string is the entire payload.
                    _data.writeString(exchangeFolder);
                    mRemote.transact(TRANSACTION_setExchangeFolder, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void createVcard(String vCardUri, String filePathName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The URI string goes before the file path; the service reads them in that
                    // order.
                    _data.writeString(vCardUri);
                    _data.writeString(filePathName);
                    mRemote.transact(TRANSACTION_createVcard, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void storeVcard(String filePathName, int duplicateAction) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(filePathName);
                    // duplicateAction follows the path as an int.
                    _data.writeInt(duplicateAction);
                    mRemote.transact(TRANSACTION_storeVcard, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    void registerCallback(IOppCallback cb) throws RemoteException;

    void unregisterCallback(IOppCallback cb) throws RemoteException;

    void enableOpcSession() throws RemoteException;

    void closeOpcSession() throws RemoteException;

    void closeOpsSession() throws RemoteException;

    void pushObject(String peerBDAddress, String filePathName) throws RemoteException;

    void pullVcard(String peerBDAddress) throws RemoteException;

    void exchangeVcard(String peerBDAddress) throws RemoteException;

    void grantAccess(int operation, int status, String filePathName) throws RemoteException;

    void setOwnerVcard(String fileName) throws RemoteException;

    void setExchangeFolder(String exchangeFolder) throws RemoteException;

    void createVcard(String vCardUri, String filePathName) throws RemoteException;

    void storeVcard(String filePathName, int duplicateAction) throws RemoteException;
}
