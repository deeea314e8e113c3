package com.elberen.bt.service.test;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Request of a TX or RX radio test, handed by BluetoothTestModeService.Set_Tx_Rx_Test to the
 * stack. The stack answers with IBluetoothTestModeCallback.onTx_Rx_Test.
 */
public class TxRxTestParams implements Parcelable {
    /**
     * One of BluetoothTestModeService's ENABLE_TX_TEST_MODE, DISABLE_TX_TEST_MODE,
     * ENABLE_RX_TEST_MODE, DISABLE_RX_TEST_MODE.
     */
    public int mTestMode;

    /** Radio channel of the test. */
    public int mFrequency;

    public TxRxTestParams(int testMode, int frequency) {
        mTestMode = testMode;
        mFrequency = frequency;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mTestMode);
        dest.writeInt(mFrequency);
    }

    public static final Parcelable.Creator<TxRxTestParams> CREATOR = new Parcelable.Creator<TxRxTestParams>() {
        public TxRxTestParams createFromParcel(Parcel in) {
            return new TxRxTestParams(in.readInt(), in.readInt());
        }

        public TxRxTestParams[] newArray(int size) {
            return new TxRxTestParams[size];
        }
    };
}
