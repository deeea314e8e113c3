/*
 * Declares a second Binder contract with the same shape as IGateLoggerSettingsService: query the
 * enabled flag, the trace filter and the LCD text flag, or save all three in one call. Stub turns
 * incoming transactions into calls on a service implementation, and Proxy turns client calls into
 * transactions on a remote binder. Its descriptor differs from the other interface's, so a binder
 * of one cannot be used through the other even though the transaction numbers coincide.
 */
package android.util;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Internal interface used to control the GATE service.
 *
 * {@hide}
 */
public interface IGateSettingsService extends IInterface {

    boolean isGateEnabled() throws RemoteException;

    String getGateFilter() throws RemoteException;
    
    boolean isLcdTextOn() throws RemoteException;

    /**
     * Saves all three values in a single transaction; there is no call that changes one setting
     * alone.
     */
    void saveSettings(boolean gateEnabled, boolean lcdTextOn, String filter) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IGateSettingsService {
        /**
         * Sent first in every request Parcel and checked with enforceInterface; it differs from
         * the descriptor of IGateLoggerSettingsService.
         */
        private static final String DESCRIPTOR = "android.util.IGateSettingsService";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an android.util.IGateSettingsService interface,
         * generating a proxy if needed.
         */
        public static IGateSettingsService asInterface(IBinder obj) {
            // Passing null returns null rather than throwing, so callers must check the result.
            if ((obj == null)) {
                return null;
            }
            // Returns the local Stub when the binder lives in this process, so method calls run
            // directly; a remote binder is wrapped in a new Proxy.
            IInterface iin = (IInterface)obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IGateSettingsService))) {
                return ((IGateSettingsService)iin);
            }
            return new IGateSettingsService.Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each handled case checks the token, calls the matching abstract method, writes an empty
         * exception marker and then any result, and returns true to mark the call as handled.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean _result;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_isGateEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    _result = this.isGateEnabled();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_getGateFilter: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result2 = this.getGateFilter();
                    reply.writeNoException();
                    reply.writeString(_result2);
                    return true;
                }
                case TRANSACTION_isLcdTextOn: {
                    data.enforceInterface(DESCRIPTOR);
                    _result = this.isLcdTextOn();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_saveSettings:{
                    data.enforceInterface(DESCRIPTOR);
                    // Reads fields in the order the Proxy wrote them in saveSettings: enabled
                    // flag, LCD flag, filter.
                    boolean gateEnabled = data.readInt() != 0;
                    boolean lcdTextOn = data.readInt() != 0;
                    String filter = data.readString();
                    this.saveSettings(gateEnabled, lcdTextOn, filter);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unrecognised codes fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IGateSettingsService {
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
             * Returns whether GATE is enabled
             */
            public boolean isGateEnabled() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The last argument 0 makes this a blocking call that waits for the reply.
                    mRemote.transact(Stub.TRANSACTION_isGateEnabled, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int decodes as true, matching the 1 or 0 the stub writes.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Returns the GATE trace filter
             */
             public String getGateFilter() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getGateFilter, _data, _reply, 0);
                    _reply.readException();
                    // The filter returned may be null if the service wrote null.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            
            /**
             * Returns whether LCD text is on
             */
            public boolean isLcdTextOn() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isLcdTextOn, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    // The Parcels are recycled here whether or not the transaction succeeded, so
                    // neither may be used after this method returns.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            /**
             * Saves the GATE settings
             */
            public void saveSettings(boolean gateEnabled, boolean lcdTextOn, String filter)
                throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((gateEnabled) ? (1) : (0)));
                    _data.writeInt(((lcdTextOn) ? (1) : (0)));
                    _data.writeString(filter);
                    mRemote.transact(Stub.TRANSACTION_saveSettings, _data, _reply, 0);
                    // An exception the service reported is rethrown here; for saveSettings nothing
                    // else is read from the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
        /**
         * Numbered from FIRST_CALL_TRANSACTION in declaration order, 0 to 3; the service and every
         * client must be built with the same numbers.
         */
        static final int TRANSACTION_isGateEnabled = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getGateFilter = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_isLcdTextOn   = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_saveSettings  = (IBinder.FIRST_CALL_TRANSACTION + 3);
    }
}
