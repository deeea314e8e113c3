/*
 * Defines a Binder IPC contract for reading and saving three GATE settings: an enabled flag, an
 * LCD text flag and a trace filter string. A service implements it by subclassing Stub, whose
 * onTransact unpacks each incoming call and invokes the matching method. Clients get a Proxy from
 * Stub.asInterface, which packs arguments into a Parcel and sends them with transact.
 * GateAgentSettings looks up the binder registered as "gateloggersettings" and goes through
 * asInterface. Both sides rely on the same descriptor string, transaction codes and argument
 * order.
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
public interface IGateLoggerSettingsService extends IInterface {

    boolean isGateLoggerEnabled() throws RemoteException;

    String getGateFilter() throws RemoteException;
    
    boolean isLcdTextOn() throws RemoteException;

    /**
     * Arguments travel in the order enabled, LCD flag, filter. Proxy writes them and onTransact
     * reads them in the same sequence, so reordering one side alone would mix up the values.
     */
    void saveGateSettings(boolean gateLoggerEnabled, boolean lcdTextOn, String filter) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IGateLoggerSettingsService {
        /**
         * Written by the caller as an interface token and checked by enforceInterface on receipt,
         * so a Parcel built for another interface is refused; it also keys the local lookup in
         * asInterface.
         */
        private static final String DESCRIPTOR = "android.util.IGateLoggerSettingsService";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registers this object under the descriptor so that queryLocalInterface on it returns
            // the stub itself when caller and service share a process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an android.util.IGateLoggerSettingsService interface,
         * generating a proxy if needed.
         */
        public static IGateLoggerSettingsService asInterface(IBinder obj) {
            // A null binder yields null; GateAgentSettings checks for null and then falls back to
            // defaults or skips saving.
            if ((obj == null)) {
                return null;
            }
            IInterface iin = (IInterface)obj.queryLocalInterface(DESCRIPTOR);
            // In the same-process case, calls go straight to the implementation with no Parcel
            // marshalling; otherwise a Proxy wraps the remote binder.
            if (((iin != null) && (iin instanceof IGateLoggerSettingsService))) {
                return ((IGateLoggerSettingsService)iin);
            }
            return new IGateLoggerSettingsService.Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean _result;
            switch (code) {
                // Answers the standard descriptor query without checking the token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_isGateLoggerEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    _result = this.isGateLoggerEnabled();
                    reply.writeNoException();
                    // Booleans cross as ints, 1 for true and 0 for false; the proxy reads any
                    // nonzero value as true.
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
                case TRANSACTION_saveGateSettings:{
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the two flags as ints, any nonzero value giving true, then the filter
                    // string, which comes back null if the caller wrote null.
                    boolean gateLoggerEnabled = data.readInt() != 0;
                    boolean lcdTextOn = data.readInt() != 0;
                    String filter = data.readString();
                    this.saveGateSettings(gateLoggerEnabled, lcdTextOn, filter);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not listed here go to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IGateLoggerSettingsService {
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
             * Returns whether GATE logging is enabled
             */
            public boolean isGateLoggerEnabled() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isGateLoggerEnabled, _data, _reply, 0);
                    // Rethrows on this side any exception the service wrote in place of
                    // writeNoException, before the result is read.
                    _reply.readException();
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
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            /**
             * Saves the GATE settings
             */
            public void saveGateSettings(boolean gateLoggerEnabled, boolean lcdTextOn, String filter)
                throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((gateLoggerEnabled) ? (1) : (0)));
                    _data.writeInt(((lcdTextOn) ? (1) : (0)));
                    _data.writeString(filter);
                    mRemote.transact(Stub.TRANSACTION_saveGateSettings, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
        /**
         * Codes are FIRST_CALL_TRANSACTION plus 0 to 3. Client and service must agree on each one,
         * so renumbering requires rebuilding both sides.
         */
        static final int TRANSACTION_isGateLoggerEnabled = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getGateFilter       = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_isLcdTextOn         = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_saveGateSettings    = (IBinder.FIRST_CALL_TRANSACTION + 3);
    }
}
