/*
 * Declares the printer service's binder contract and carries each call across processes. The Proxy
 * packs the arguments into a Parcel behind the interface token, sends a blocking transaction and
 * unpacks the reply. Stub.onTransact reads the same arguments in the same order and calls the
 * service's implementation. Transaction codes run contiguously from FIRST_CALL_TRANSACTION to
 * FIRST_CALL_TRANSACTION + 14, and both sides depend on that numbering and on matching argument
 * order. Results come back in the reply after an exception marker, and callbacks travel as strong
 * binders that are rewrapped with their Stub.asInterface on arrival.
 */
package com.elberen.bt.service.bpp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface of the Bluetooth printer service (implemented by BluetoothPrinterService,
 * used through the BluetoothPrinter proxy).
 */
public interface IBluetoothPrinterService extends IInterface {
    abstract class Stub extends Binder implements IBluetoothPrinterService {
        /**
         * Interface token prefixed to every request by start and checked by enforceInterface in
         * onTransact.
         */
        private static final String DESCRIPTOR = "com.elberen.bt.service.bpp.IBluetoothPrinterService";
        /**
         * The fifteen codes must stay contiguous: onTransact treats every code from
         * registerClientCallback's through removeAllPrintJobHistory's as its own, and it leaves
         * the last one to the switch's default branch.
         */
        static final int TRANSACTION_registerClientCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unregisterClientCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getCapabilities = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_print = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_abort = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_obexAuthenticationResponse = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_cancelAll = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_cancelBppStatus = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_cancelTask = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_partialImageResponse = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_refObjectResponse = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_getPrintJobHistory = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_getAllPrintJobHistory = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_removePrintJobHistory = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_removeAllPrintJobHistory = IBinder.FIRST_CALL_TRANSACTION + 14;

        private static class Proxy implements IBluetoothPrinterService {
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
             * Every request begins with the interface token; callers then append their arguments
             * and pass the Parcel to call, which recycles it.
             */
            private static Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /** Sends the call and returns the reply (the caller recycles it), past its exception. */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    // The request Parcel is recycled whatever happens, so a caller must not touch
                    // data after passing it to call.
                    data.recycle();
                }
            }

            private void callVoid(int code, Parcel data) throws RemoteException {
                call(code, data).recycle();
            }

            private boolean callBoolean(int code, Parcel data) throws RemoteException {
                Parcel reply = call(code, data);
                try {
                    // The service side writes 1 for true and 0 for false after the no-exception
                    // marker.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            public boolean registerClientCallback(IBluetoothPrinterCallback cb) throws RemoteException {
                Parcel data = start();
                // The callback travels as a strong binder. The service side rewraps it with
                // IBluetoothPrinterCallback.Stub.asInterface and gets the object itself in the
                // same process, a Proxy otherwise, and null for a null callback.
                data.writeStrongInterface(cb);
                return callBoolean(TRANSACTION_registerClientCallback, data);
            }

            public boolean unregisterClientCallback(IBluetoothPrinterCallback cb) throws RemoteException {
                Parcel data = start();
                data.writeStrongInterface(cb);
                return callBoolean(TRANSACTION_unregisterClientCallback, data);
            }

            public void getCapabilities(String bluetoothAddress, int printerServiceMask) throws RemoteException {
                Parcel data = start();
                data.writeString(bluetoothAddress);
                data.writeInt(printerServiceMask);
                callVoid(TRANSACTION_getCapabilities, data);
            }

            public long print(String bluetoothAddress, int printerServiceMask, int fileFormat,
                    String header, String refObject, int template, BipParameters bipParams,
                    BppParameters bppParams, BppObjectResolver objectResolver,
                    IBluetoothPrinterTaskCallback cb) throws RemoteException {
                // Writes ten arguments in the exact order that the print case of onTransact reads
                // them; each of the three parameter objects may be null because of the
                // typed-object presence marker. The returned long is read from the reply after the
                // exception marker.
                Parcel data = start();
                data.writeString(bluetoothAddress);
                data.writeInt(printerServiceMask);
                data.writeInt(fileFormat);
                data.writeString(header);
                data.writeString(refObject);
                data.writeInt(template);
                data.writeTypedObject(bipParams, 0);
                data.writeTypedObject(bppParams, 0);
                data.writeTypedObject(objectResolver, 0);
                data.writeStrongInterface(cb);
                Parcel reply = call(TRANSACTION_print, data);
                try {
                    return reply.readLong();
                } finally {
                    reply.recycle();
                }
            }

            public void abort() throws RemoteException {
                // Calls without arguments send only the interface token.
                callVoid(TRANSACTION_abort, start());
            }

            public void obexAuthenticationResponse(String password, String userId) throws RemoteException {
                Parcel data = start();
                data.writeString(password);
                data.writeString(userId);
                callVoid(TRANSACTION_obexAuthenticationResponse, data);
            }

            public void cancelAll() throws RemoteException {
                callVoid(TRANSACTION_cancelAll, start());
            }

            public void cancelBppStatus() throws RemoteException {
                callVoid(TRANSACTION_cancelBppStatus, start());
            }

            public void cancelTask(int handle) throws RemoteException {
                Parcel data = start();
                data.writeInt(handle);
                callVoid(TRANSACTION_cancelTask, data);
            }

            public void partialImageResponse(String imagePath) throws RemoteException {
                Parcel data = start();
                data.writeString(imagePath);
                callVoid(TRANSACTION_partialImageResponse, data);
            }

            public void refObjectResponse(String refObjectPath) throws RemoteException {
                Parcel data = start();
                data.writeString(refObjectPath);
                callVoid(TRANSACTION_refObjectResponse, data);
            }

            public PrintJob getPrintJobHistory(long jobId) throws RemoteException {
                Parcel data = start();
                data.writeLong(jobId);
                Parcel reply = call(TRANSACTION_getPrintJobHistory, data);
                try {
                    // Null when the service returned no job, since the typed-object marker records
                    // its absence.
                    return reply.readTypedObject(PrintJob.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            public PrintJob[] getAllPrintJobHistory() throws RemoteException {
                Parcel reply = call(TRANSACTION_getAllPrintJobHistory, start());
                try {
                    // The service writes the array with writeTypedArray; a null array comes back
                    // as null, and null elements come back as null entries.
                    return reply.createTypedArray(PrintJob.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            public void removePrintJobHistory(long jobId) throws RemoteException {
                Parcel data = start();
                data.writeLong(jobId);
                callVoid(TRANSACTION_removePrintJobHistory, data);
            }

            public void removeAllPrintJobHistory() throws RemoteException {
                callVoid(TRANSACTION_removeAllPrintJobHistory, start());
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IBluetoothPrinterService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IBluetoothPrinterService) {
                return (IBluetoothPrinterService) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Dispatches a request in three steps: the descriptor query is answered first without a
         * token check, codes outside this interface's range go to Binder, and only then is the
         * token enforced and the matching method called. Methods with a result write the exception
         * marker and the result and return at once; the others break out to the shared
         * writeNoException at the end.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // For example, FIRST_CALL_TRANSACTION + 15 fails this test and goes to Binder's
            // default handling, while + 14 passes and reaches the default branch below.
            if (code < TRANSACTION_registerClientCallback || code > TRANSACTION_removeAllPrintJobHistory) {
                return super.onTransact(code, data, reply, flags);
            }
            // Checked once here for every code in range instead of in each case.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_registerClientCallback: {
                    boolean result = registerClientCallback(
                            IBluetoothPrinterCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_unregisterClientCallback: {
                    boolean result = unregisterClientCallback(
                            IBluetoothPrinterCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getCapabilities:
                    getCapabilities(data.readString(), data.readInt());
                    break;
                case TRANSACTION_print: {
                    // The reads follow the Proxy's write order: address, service mask, file
                    // format, header, reference object, template, the three parameter objects and
                    // finally the task callback binder.
                    long jobId = print(data.readString(), data.readInt(), data.readInt(),
                            data.readString(), data.readString(), data.readInt(),
                            data.readTypedObject(BipParameters.CREATOR),
                            data.readTypedObject(BppParameters.CREATOR),
                            data.readTypedObject(BppObjectResolver.CREATOR),
                            IBluetoothPrinterTaskCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeLong(jobId);
                    return true;
                }
                case TRANSACTION_abort:
                    abort();
                    break;
                case TRANSACTION_obexAuthenticationResponse:
                    obexAuthenticationResponse(data.readString(), data.readString());
                    break;
                case TRANSACTION_cancelAll:
                    cancelAll();
                    break;
                case TRANSACTION_cancelBppStatus:
                    cancelBppStatus();
                    break;
                case TRANSACTION_cancelTask:
                    cancelTask(data.readInt());
                    break;
                case TRANSACTION_partialImageResponse:
                    partialImageResponse(data.readString());
                    break;
                case TRANSACTION_refObjectResponse:
                    refObjectResponse(data.readString());
                    break;
                case TRANSACTION_getPrintJobHistory: {
                    PrintJob job = getPrintJobHistory(data.readLong());
                    reply.writeNoException();
                    // PARCELABLE_WRITE_RETURN_VALUE tells the object's writeToParcel that it is
                    // being written as a return value.
                    reply.writeTypedObject(job, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getAllPrintJobHistory: {
                    PrintJob[] jobs = getAllPrintJobHistory();
                    reply.writeNoException();
                    reply.writeTypedArray(jobs, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_removePrintJobHistory:
                    removePrintJobHistory(data.readLong());
                    break;
                // Only removeAllPrintJobHistory's code can reach this branch, because the range
                // check above has already turned away every code outside the fifteen handled ones
                // and the other fourteen have their own cases.
                default:
                    removeAllPrintJobHistory();
                    break;
            }
            // Shared ending for the methods without a result: the Proxy's call still reads this
            // marker through readException, so it must be written even though nothing else
            // follows.
            reply.writeNoException();
            return true;
        }
    }

    /**
     * The boolean result crosses the binder as an int, 1 for true and 0 for false.
     */
    boolean registerClientCallback(IBluetoothPrinterCallback cb) throws RemoteException;

    boolean unregisterClientCallback(IBluetoothPrinterCallback cb) throws RemoteException;

    /** Asks the printer for its capabilities; answered by onGetPrinterCapabilities. */
    void getCapabilities(String bluetoothAddress, int printerServiceMask) throws RemoteException;

    /** Prints a file; returns the job id the task callback's calls carry. */
    long print(String bluetoothAddress, int printerServiceMask, int fileFormat, String header,
            String refObject, int template, BipParameters bipParams, BppParameters bppParams,
            BppObjectResolver objectResolver, IBluetoothPrinterTaskCallback cb) throws RemoteException;

    void abort() throws RemoteException;

    void obexAuthenticationResponse(String password, String userId) throws RemoteException;

    void cancelAll() throws RemoteException;

    void cancelBppStatus() throws RemoteException;

    void cancelTask(int handle) throws RemoteException;

    void partialImageResponse(String imagePath) throws RemoteException;

    void refObjectResponse(String refObjectPath) throws RemoteException;

    /**
     * Answered with a typed object, so the result may be null.
     */
    PrintJob getPrintJobHistory(long jobId) throws RemoteException;

    PrintJob[] getAllPrintJobHistory() throws RemoteException;

    void removePrintJobHistory(long jobId) throws RemoteException;

    void removeAllPrintJobHistory() throws RemoteException;
}
