/*
 * Carries FM radio events across Binder from the service to a client. On the sending side the
 * event object is usually a Proxy, which flattens each event's arguments into a Parcel and sends
 * them under a fixed transaction code. The client's Stub subclass reads the same values back in
 * the same order in onTransact and calls its own version of the matching event method. The
 * receiver reads fields only by position, so the codes, the argument order and the descriptor must
 * agree on both ends. Every call waits for the receiver and rethrows an exception it reported.
 */
package com.elberen.bt.service.fm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback of the FM receiver service: FmReceiverEventLoop reports the radio's events to each
 * registered client.
 */
public interface IFmReceiverCallback extends IInterface {
    /**
     * Base class a client extends to receive events. Its constructor registers the object under
     * DESCRIPTOR, so asInterface in the same process finds it directly. Its onTransact turns each
     * incoming Parcel into a call of one of the abstract event methods.
     */
    abstract class Stub extends Binder implements IFmReceiverCallback {
        /**
         * Names the interface in every request. The Proxy writes it first and onTransact checks it
         * with enforceInterface, so both ends must use exactly this string.
         */
        private static final String DESCRIPTOR = "com.elberen.bt.service.fm.IFmReceiverCallback";
        /**
         * One code per event method. A Proxy and a Stub agree on which method a transaction means
         * only through these numbers, so each value must be the same on both ends. A mismatch
         * would deliver data to the wrong method or to super.onTransact.
         */
        static final int TRANSACTION_onStatusEvent = 1;
        static final int TRANSACTION_onSeekCompleteEvent = 2;
        static final int TRANSACTION_onRdsModeEvent = 3;
        static final int TRANSACTION_onRdsDataEvent = 4;
        static final int TRANSACTION_onAudioModeEvent = 5;
        static final int TRANSACTION_onAudioPathEvent = 6;
        static final int TRANSACTION_onWorldRegionEvent = 7;
        static final int TRANSACTION_onEstimateNflEvent = 8;
        static final int TRANSACTION_onLiveAudioQualityEvent = 9;
        static final int TRANSACTION_onVolumeEvent = 10;

        /**
         * Sender for a callback object that lives in another process. Each method marshals its
         * arguments and blocks in transact until the remote Stub has handled the event.
         */
        private static class Proxy implements IFmReceiverCallback {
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

            /**
             * Writes the status fields in the order onTransact reads them: freq, rssi, radioIsOn
             * as 1 or 0, rdsProgramType, the three RDS strings, then isMute as 1 or 0. For
             * example, radioIsOn true and isMute false travel as the ints 1 and 0 and are read
             * back as true and false.
             */
            public void onStatusEvent(int freq, int rssi, boolean radioIsOn, int rdsProgramType, String rdsProgramService, String rdsRadioText, String rdsProgramTypeName, boolean isMute) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // Goes first so that enforceInterface on the receiving side can reject a
                    // Parcel built for a different interface.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(freq);
                    _data.writeInt(rssi);
                    _data.writeInt(radioIsOn ? 1 : 0);
                    _data.writeInt(rdsProgramType);
                    _data.writeString(rdsProgramService);
                    _data.writeString(rdsRadioText);
                    _data.writeString(rdsProgramTypeName);
                    _data.writeInt(isMute ? 1 : 0);
                    // Flags 0 makes this a two-way call. The thread waits until the receiver's
                    // onTransact has returned and filled _reply.
                    this.mRemote.transact(TRANSACTION_onStatusEvent, _data, _reply, 0);
                    // Rethrows here an exception the receiver reported instead of a success
                    // header; without an error it only consumes that header.
                    _reply.readException();
                } finally {
                    // Both Parcels go back to the pool in finally, so they are released even when
                    // transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends freq, rssi and seekSuccess (as 1 or 0), the same order in which case
             * TRANSACTION_onSeekCompleteEvent reads them.
             */
            public void onSeekCompleteEvent(int freq, int rssi, boolean seekSuccess) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(freq);
                    _data.writeInt(rssi);
                    _data.writeInt(seekSuccess ? 1 : 0);
                    this.mRemote.transact(TRANSACTION_onSeekCompleteEvent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends rdsMode and then alternateFreqMode. Swapping them here or in onTransact would
             * swap the values the client sees.
             */
            public void onRdsModeEvent(int rdsMode, int alternateFreqMode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(rdsMode);
                    _data.writeInt(alternateFreqMode);
                    this.mRemote.transact(TRANSACTION_onRdsModeEvent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends the RDS data type, then the index, then the string. writeString can also carry
             * a null, which readString returns as null on the other side.
             */
            public void onRdsDataEvent(int rdsDataType, int rdsDataIndex, String rdsDataString) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(rdsDataType);
                    _data.writeInt(rdsDataIndex);
                    _data.writeString(rdsDataString);
                    this.mRemote.transact(TRANSACTION_onRdsDataEvent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The single-value events from here on share one pattern: token, the int, transact
             * with that event's own code, then readException.
             */
            public void onAudioModeEvent(int audioMode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(audioMode);
                    this.mRemote.transact(TRANSACTION_onAudioModeEvent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onAudioPathEvent(int audioPath) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(audioPath);
                    this.mRemote.transact(TRANSACTION_onAudioPathEvent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onWorldRegionEvent(int regionId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(regionId);
                    this.mRemote.transact(TRANSACTION_onWorldRegionEvent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onEstimateNflEvent(int nfl) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(nfl);
                    this.mRemote.transact(TRANSACTION_onEstimateNflEvent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The int is named rssi here but travels under the live-audio-quality code, and the
             * receiver's case reads exactly one int.
             */
            public void onLiveAudioQualityEvent(int rssi) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(rssi);
                    this.mRemote.transact(TRANSACTION_onLiveAudioQualityEvent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends status before volume, matching the order in which onTransact reads them.
             */
            public void onVolumeEvent(int status, int volume) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(status);
                    _data.writeInt(volume);
                    this.mRemote.transact(TRANSACTION_onVolumeEvent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Attaches this object under DESCRIPTOR, so queryLocalInterface on it returns the object
         * itself and asInterface can skip the Proxy within one process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Turns a binder received from elsewhere into an IFmReceiverCallback. A null binder gives
         * null. A binder whose local interface is this type is returned as is, so calls stay
         * direct. Any other binder is wrapped in a new Proxy that sends each call as a
         * transaction.
         */
        public static IFmReceiverCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IFmReceiverCallback)) {
                return new Proxy(obj);
            }
            return (IFmReceiverCallback) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Receiving side of the Proxy. It picks the case by code, checks the interface token,
         * reads the arguments in the order the Proxy wrote them, calls the event method on this
         * object, then writes an empty success reply. Returning true tells Binder the code was
         * handled.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onStatusEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    int _freq = data.readInt();
                    int _rssi = data.readInt();
                    // Any nonzero int reads as true, so the 1 and 0 the Proxy writes come back
                    // exactly as true and false.
                    boolean _radioIsOn = (data.readInt() != 0);
                    int _rdsProgramType = data.readInt();
                    String _rdsProgramService = data.readString();
                    String _rdsRadioText = data.readString();
                    String _rdsProgramTypeName = data.readString();
                    boolean _isMute = (data.readInt() != 0);
                    onStatusEvent(_freq, _rssi, _radioIsOn, _rdsProgramType, _rdsProgramService, _rdsRadioText, _rdsProgramTypeName, _isMute);
                    // Written only after the event method returns normally, so a thrown exception
                    // never produces a success reply.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onSeekCompleteEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    int _freq = data.readInt();
                    int _rssi = data.readInt();
                    boolean _seekSuccess = (data.readInt() != 0);
                    onSeekCompleteEvent(_freq, _rssi, _seekSuccess);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onRdsModeEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    int _rdsMode = data.readInt();
                    int _alternateFreqMode = data.readInt();
                    onRdsModeEvent(_rdsMode, _alternateFreqMode);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onRdsDataEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    int _rdsDataType = data.readInt();
                    int _rdsDataIndex = data.readInt();
                    String _rdsDataString = data.readString();
                    onRdsDataEvent(_rdsDataType, _rdsDataIndex, _rdsDataString);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onAudioModeEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    int _audioMode = data.readInt();
                    onAudioModeEvent(_audioMode);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onAudioPathEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    int _audioPath = data.readInt();
                    onAudioPathEvent(_audioPath);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onWorldRegionEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    int _regionId = data.readInt();
                    onWorldRegionEvent(_regionId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onEstimateNflEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    int _nfl = data.readInt();
                    onEstimateNflEvent(_nfl);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onLiveAudioQualityEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    int _rssi = data.readInt();
                    onLiveAudioQualityEvent(_rssi);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onVolumeEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    int _status = data.readInt();
                    int _volume = data.readInt();
                    onVolumeEvent(_status, _volume);
                    reply.writeNoException();
                    return true;
                }
                // Answers the standard descriptor query with DESCRIPTOR, without checking an
                // interface token first.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                // Any other code is left to Binder's own onTransact and never reaches the event
                // methods.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /**
     * Implemented by the client. Through a Proxy it runs on a Binder thread of the client's
     * process; when asInterface found the local object, it runs directly on the caller's thread.
     */
    void onStatusEvent(int freq, int rssi, boolean radioIsOn, int rdsProgramType, String rdsProgramService, String rdsRadioText, String rdsProgramTypeName, boolean isMute) throws RemoteException;

    void onSeekCompleteEvent(int freq, int rssi, boolean seekSuccess) throws RemoteException;

    void onRdsModeEvent(int rdsMode, int alternateFreqMode) throws RemoteException;

    void onRdsDataEvent(int rdsDataType, int rdsDataIndex, String rdsDataString) throws RemoteException;

    void onAudioModeEvent(int audioMode) throws RemoteException;

    void onAudioPathEvent(int audioPath) throws RemoteException;

    void onWorldRegionEvent(int regionId) throws RemoteException;

    void onEstimateNflEvent(int nfl) throws RemoteException;

    void onLiveAudioQualityEvent(int rssi) throws RemoteException;

    void onVolumeEvent(int status, int volume) throws RemoteException;
}
