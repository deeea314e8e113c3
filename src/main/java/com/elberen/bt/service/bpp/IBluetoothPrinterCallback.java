/*
 * Carries printer events from the service to its registered clients across a binder. The Proxy
 * packs each event's arguments behind the interface token and sends them as a one-way transaction,
 * so the service never waits for the client. On the client side Stub.onTransact checks the token,
 * unpacks the arguments in the same order and calls the concrete subclass. Because nothing is
 * returned, no reply Parcel is used, and an exception in the client does not travel back to the
 * service.
 */
package com.elberen.bt.service.bpp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which BluetoothPrinterService reports printer events (capabilities,
 * OBEX authentication requests) to the clients registered with registerClientCallback.
 */
public interface IBluetoothPrinterCallback extends IInterface {
    abstract class Stub extends Binder implements IBluetoothPrinterCallback {
        private static final String DESCRIPTOR = "com.elberen.bt.service.bpp.IBluetoothPrinterCallback";
        /**
         * Codes start at FIRST_CALL_TRANSACTION and must match between sender and receiver; any
         * other code goes to Binder's default handling.
         */
        static final int TRANSACTION_onGetPrinterCapabilities = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onAuthorizePrinter = IBinder.FIRST_CALL_TRANSACTION + 1;

        private static class Proxy implements IBluetoothPrinterCallback {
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

            public void onGetPrinterCapabilities(int services, int bppFeatures, int oppFeatures,
                    int bipFeatures, BipCapabilities bipCapabilities, BppAttributes bppAttributes)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(services);
                    data.writeInt(bppFeatures);
                    data.writeInt(oppFeatures);
                    data.writeInt(bipFeatures);
                    // writeTypedObject writes a presence marker before the object, so either
                    // capability object may be null and arrives as null through readTypedObject.
                    data.writeTypedObject(bipCapabilities, 0);
                    data.writeTypedObject(bppAttributes, 0);
                    // FLAG_ONEWAY makes transact return without waiting for the client to run the
                    // call, which is why the reply is null and no readException follows.
                    mRemote.transact(TRANSACTION_onGetPrinterCapabilities, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void onAuthorizePrinter(int realmIndex, int realmLength, int realmCharSet,
                    boolean required) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(realmIndex);
                    data.writeInt(realmLength);
                    data.writeInt(realmCharSet);
                    data.writeInt(required ? 1 : 0);
                    mRemote.transact(TRANSACTION_onAuthorizePrinter, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IBluetoothPrinterCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // instanceof is false for a null local interface, so a binder from another process
            // always gets a Proxy.
            if (iin instanceof IBluetoothPrinterCallback) {
                return (IBluetoothPrinterCallback) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onGetPrinterCapabilities:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the four readInt calls take
                    // services, bppFeatures, oppFeatures and bipFeatures in the order the Proxy
                    // wrote them, and the two typed objects follow.
                    onGetPrinterCapabilities(data.readInt(), data.readInt(), data.readInt(), data.readInt(),
                            data.readTypedObject(BipCapabilities.CREATOR),
                            data.readTypedObject(BppAttributes.CREATOR));
                    return true;
                case TRANSACTION_onAuthorizePrinter:
                    data.enforceInterface(DESCRIPTOR);
                    // The last int is the required flag, written as 1 or 0 and read back as true
                    // for any nonzero value.
                    onAuthorizePrinter(data.readInt(), data.readInt(), data.readInt(), data.readInt() != 0);
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void onGetPrinterCapabilities(int services, int bppFeatures, int oppFeatures, int bipFeatures,
            BipCapabilities bipCapabilities, BppAttributes bppAttributes) throws RemoteException;

    /**
     * The printer asks for OBEX authentication; the client answers with
     * BluetoothPrinter.obexAuthenticationResponse.
     */
    void onAuthorizePrinter(int realmIndex, int realmLength, int realmCharSet, boolean required)
            throws RemoteException;
}
