/*
 * Carries three integer codes describing a print job so they can cross processes in a Parcel. The
 * fields are public and mutable.
 */
package com.elberen.bt.service.bpp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Status of a print job as the printer reports it on the BPP status channel
 * (values of BluetoothPrinter.JOB_STATE, STATE and STATE_REASON).
 */
public class JobStatus implements Parcelable {
    public int mJobState;
    public int mPrinterState;
    public int mPrinterStateReason;

    public JobStatus(int jobState, int printerState, int printerStateReason) {
        mJobState = jobState;
        mPrinterState = printerState;
        mPrinterStateReason = printerStateReason;
    }

    /**
     * Reads the three ints in the order writeToParcel writes them. Java's left-to-right argument
     * evaluation keeps job state, printer state and reason in their places.
     */
    JobStatus(Parcel in) {
        this(in.readInt(), in.readInt(), in.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mJobState);
        dest.writeInt(mPrinterState);
        dest.writeInt(mPrinterStateReason);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * readTypedObject and readParcelable use this to rebuild an instance from a Parcel.
     */
    public static final Parcelable.Creator<JobStatus> CREATOR = new Parcelable.Creator<JobStatus>() {
        public JobStatus createFromParcel(Parcel in) {
            return new JobStatus(in);
        }

        public JobStatus[] newArray(int size) {
            return new JobStatus[size];
        }
    };
}
