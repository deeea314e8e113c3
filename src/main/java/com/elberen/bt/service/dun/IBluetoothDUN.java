/*
 * Holds only the Binder plumbing for the DUN service. Stub is the class to extend on the service
 * side, and Proxy wraps a remote binder. Neither declares any transaction, so calls through either
 * reach no service method.
 */
package com.elberen.bt.service.dun;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder interface of the dial-up networking service. Its callers use no operations yet.
 */
public interface IBluetoothDUN extends IInterface {
    abstract class Stub extends Binder implements IBluetoothDUN {
        private static final String DESCRIPTOR = "com.elberen.bt.service.dun.IBluetoothDUN";

        private static class Proxy implements IBluetoothDUN {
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
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. Returns the local object when the binder is in this
         * process and implements the interface. Otherwise returns a Proxy around the binder.
         */
        public static IBluetoothDUN asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IBluetoothDUN)) {
                return new Proxy(obj);
            }
            return (IBluetoothDUN) iin;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
