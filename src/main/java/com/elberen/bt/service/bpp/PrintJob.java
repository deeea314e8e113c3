/*
 * Holds the request data a job was created with, together with its progress and the printer's
 * latest reports. It flattens all of this, except the callback, into a Parcel. setStartState and
 * setEndState move mPrintState to printing and to ended and stamp the times. refreshLastUpdateTime
 * marks any later change. The fields are package-private, so code in this package reads and writes
 * them directly.
 */
package com.elberen.bt.service.bpp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A print job: what PrintManager created from a print request, and what the printer reported
 * about it since. Kept in the job history.
 */
public class PrintJob implements Parcelable {
    long mJobId;
    String mBluetoothAddress;
    int mServiceMask;
    int mFileFormat;
    String mHeader;
    String mName;
    int mHandle;
    BipParameters mBipParams;
    BppParameters mBppParams;
    BppObjectResolver mObjectResolver;
    /**
     * The callback binder is not written to the Parcel, so a job rebuilt from a Parcel has it
     * null.
     */
    IBluetoothPrinterTaskCallback mCb;

    /** 0 created, 1 queued, 2 printing, 3 ended, 4 aborted. */
    int mPrintState;
    /** Last status (BluetoothPrinter.STATUS) the printer reported. */
    int mPrinterStatus;
    JobStatus mJobStatus;
    int mTotalBytes;
    int mProcessedBytes;
    /**
     * Both times are System.currentTimeMillis values and stay zero until setStartState runs.
     */
    long mStartTime;
    long mLastStatusUpdateTime;

    PrintJob(long jobId, String bluetoothAddress, int serviceMask, int fileFormat, String header,
            String name, int handle, BipParameters bipParams, BppParameters bppParams,
            BppObjectResolver objectResolver, IBluetoothPrinterTaskCallback cb) {
        mJobId = jobId;
        mBluetoothAddress = bluetoothAddress;
        mServiceMask = serviceMask;
        mFileFormat = fileFormat;
        mHeader = header;
        mName = name;
        mHandle = handle;
        mBipParams = bipParams;
        mBppParams = bppParams;
        mObjectResolver = objectResolver;
        mCb = cb;
    }

    /**
     * Marks the job printing (2) and sets both timestamps to the same instant, so a job that has
     * just started shows no gap since its last update.
     */
    void setStartState() {
        mPrintState = 2;
        mStartTime = System.currentTimeMillis();
        mLastStatusUpdateTime = mStartTime;
    }

    /**
     * Marks the job ended (3) and leaves mStartTime alone, so mStartTime and this final update
     * time bound how long the job ran.
     */
    void setEndState() {
        mPrintState = 3;
        refreshLastUpdateTime();
    }

    void refreshLastUpdateTime() {
        mLastStatusUpdateTime = System.currentTimeMillis();
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. The constructor's arguments
     * come first, evaluated left to right, then the status and progress fields. The callback is
     * passed as null because it is never written.
     */
    PrintJob(Parcel in) {
        this(in.readLong(), in.readString(), in.readInt(), in.readInt(), in.readString(),
                in.readString(), in.readInt(),
                in.readParcelable(BipParameters.class.getClassLoader()),
                in.readParcelable(BppParameters.class.getClassLoader()),
                in.readParcelable(BppObjectResolver.class.getClassLoader()), null);
        mPrintState = in.readInt();
        mPrinterStatus = in.readInt();
        mJobStatus = in.readParcelable(JobStatus.class.getClassLoader());
        mTotalBytes = in.readInt();
        mProcessedBytes = in.readInt();
        mStartTime = in.readLong();
        mLastStatusUpdateTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mJobId);
        dest.writeString(mBluetoothAddress);
        dest.writeInt(mServiceMask);
        dest.writeInt(mFileFormat);
        dest.writeString(mHeader);
        dest.writeString(mName);
        dest.writeInt(mHandle);
        dest.writeParcelable(mBipParams, flags);
        dest.writeParcelable(mBppParams, flags);
        dest.writeParcelable(mObjectResolver, flags);
        dest.writeInt(mPrintState);
        dest.writeInt(mPrinterStatus);
        dest.writeParcelable(mJobStatus, flags);
        dest.writeInt(mTotalBytes);
        dest.writeInt(mProcessedBytes);
        dest.writeLong(mStartTime);
        dest.writeLong(mLastStatusUpdateTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PrintJob> CREATOR = new Parcelable.Creator<PrintJob>() {
        public PrintJob createFromParcel(Parcel in) {
            return new PrintJob(in);
        }

        public PrintJob[] newArray(int size) {
            return new PrintJob[size];
        }
    };
}
