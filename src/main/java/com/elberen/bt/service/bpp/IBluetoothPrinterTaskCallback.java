/*
 * Defines the per-job callback and its Binder plumbing. Stub.asInterface turns a client's IBinder
 * into either the local object or a Proxy. The Proxy packs each call into a Parcel that starts
 * with the interface token and the job id, then sends it one-way. Stub.onTransact unpacks the
 * Parcel in the same order and calls the matching method on the receiving side. The two sides
 * share nothing but this Parcel layout, so Proxy and onTransact must change together.
 */
package com.elberen.bt.service.bpp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which BluetoothPrinterService reports the course of one print job
 * to the client that submitted it; every call carries the job id print() returned.
 */
public interface IBluetoothPrinterTaskCallback extends IInterface {
    abstract class Stub extends Binder implements IBluetoothPrinterTaskCallback {
        private static final String DESCRIPTOR = "com.elberen.bt.service.bpp.IBluetoothPrinterTaskCallback";
        /**
         * The codes run consecutively from onPrinterTaskOpen to onPrinterTaskClosed, and
         * onTransact's range check relies on that block. Any new code needs its own case, because
         * the default branch treats every in-range code it has not matched as onPrinterTaskClosed.
         */
        static final int TRANSACTION_onPrinterTaskOpen = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onPrinterProgress = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onPrinterThumbnail = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onPrinterPartialImage = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onPrinterGetObject = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_onPrinterJobStatus = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_onPrinterBppDocComplete = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_onPrinterTaskClosed = IBinder.FIRST_CALL_TRANSACTION + 7;

        private static class Proxy implements IBluetoothPrinterTaskCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Writes the header that every transaction shares. The interface token goes first, and
             * the receiving side checks it with enforceInterface. The job id follows, and
             * onTransact reads it before switching on the code. The caller owns the returned
             * Parcel until send recycles it.
             */
            private Parcel start(long jobId) {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeLong(jobId);
                return data;
            }

            /**
             * Sends with FLAG_ONEWAY and no reply Parcel, so transact returns without waiting for
             * the receiver. Exceptions thrown inside the receiver's method do not come back here.
             * A RemoteException can still come up if the remote process is gone. The finally block
             * recycles the Parcel whether or not transact throws.
             */
            private void send(int code, Parcel data) throws RemoteException {
                try {
                    mRemote.transact(code, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void onPrinterTaskOpen(long jobId, int status) throws RemoteException {
                Parcel data = start(jobId);
                data.writeInt(status);
                send(TRANSACTION_onPrinterTaskOpen, data);
            }

            public void onPrinterProgress(long jobId, int totalSize, int done) throws RemoteException {
                Parcel data = start(jobId);
                data.writeInt(totalSize);
                data.writeInt(done);
                send(TRANSACTION_onPrinterProgress, data);
            }

            public void onPrinterThumbnail(long jobId) throws RemoteException {
                send(TRANSACTION_onPrinterThumbnail, start(jobId));
            }

            public void onPrinterPartialImage(long jobId, String imagePath) throws RemoteException {
                Parcel data = start(jobId);
                data.writeString(imagePath);
                send(TRANSACTION_onPrinterPartialImage, data);
            }

            public void onPrinterGetObject(long jobId, String refObjectFile) throws RemoteException {
                Parcel data = start(jobId);
                data.writeString(refObjectFile);
                send(TRANSACTION_onPrinterGetObject, data);
            }

            /**
             * writeTypedObject writes a presence marker before the fields, so a null jobStatus
             * arrives as null through readTypedObject.
             */
            public void onPrinterJobStatus(long jobId, JobStatus jobStatus) throws RemoteException {
                Parcel data = start(jobId);
                data.writeTypedObject(jobStatus, 0);
                send(TRANSACTION_onPrinterJobStatus, data);
            }

            public void onPrinterBppDocComplete(long jobId, int status) throws RemoteException {
                Parcel data = start(jobId);
                data.writeInt(status);
                send(TRANSACTION_onPrinterBppDocComplete, data);
            }

            public void onPrinterTaskClosed(long jobId, int status) throws RemoteException {
                Parcel data = start(jobId);
                data.writeInt(status);
                send(TRANSACTION_onPrinterTaskClosed, data);
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. Returns the object itself when the binder lives in this
         * process and carries this descriptor. Otherwise returns a Proxy that marshals calls
         * across processes.
         */
        public static IBluetoothPrinterTaskCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IBluetoothPrinterTaskCallback) {
                return (IBluetoothPrinterTaskCallback) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * INTERFACE_TRANSACTION answers the descriptor query, and codes outside this interface's
         * block go to Binder's default handling. For the remaining codes, enforceInterface rejects
         * a Parcel written for another descriptor. The job id is read once before the switch
         * because every Proxy method writes it first. Arguments are then read in the exact order
         * the Proxy wrote them; for example, onPrinterProgress reads totalSize and then done. No
         * reply is written, which matches the one-way sends.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_onPrinterTaskOpen || code > TRANSACTION_onPrinterTaskClosed) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            long jobId = data.readLong();
            switch (code) {
                case TRANSACTION_onPrinterTaskOpen:
                    onPrinterTaskOpen(jobId, data.readInt());
                    break;
                case TRANSACTION_onPrinterProgress:
                    onPrinterProgress(jobId, data.readInt(), data.readInt());
                    break;
                case TRANSACTION_onPrinterThumbnail:
                    onPrinterThumbnail(jobId);
                    break;
                case TRANSACTION_onPrinterPartialImage:
                    onPrinterPartialImage(jobId, data.readString());
                    break;
                case TRANSACTION_onPrinterGetObject:
                    onPrinterGetObject(jobId, data.readString());
                    break;
                case TRANSACTION_onPrinterJobStatus:
                    onPrinterJobStatus(jobId, data.readTypedObject(JobStatus.CREATOR));
                    break;
                case TRANSACTION_onPrinterBppDocComplete:
                    onPrinterBppDocComplete(jobId, data.readInt());
                    break;
                // Only TRANSACTION_onPrinterTaskClosed gets here: the range check excludes codes
                // outside the block, and the earlier cases take the other seven.
                default:
                    onPrinterTaskClosed(jobId, data.readInt());
                    break;
            }
            return true;
        }
    }

    void onPrinterTaskOpen(long jobId, int status) throws RemoteException;

    void onPrinterProgress(long jobId, int totalSize, int done) throws RemoteException;

    void onPrinterThumbnail(long jobId) throws RemoteException;

    /** The printer asks for (part of) an image; answered with partialImageResponse. */
    void onPrinterPartialImage(long jobId, String imagePath) throws RemoteException;

    /** The printer asks for a referenced object; answered with refObjectResponse. */
    void onPrinterGetObject(long jobId, String refObjectFile) throws RemoteException;

    void onPrinterJobStatus(long jobId, JobStatus jobStatus) throws RemoteException;

    void onPrinterBppDocComplete(long jobId, int status) throws RemoteException;

    void onPrinterTaskClosed(long jobId, int status) throws RemoteException;
}
