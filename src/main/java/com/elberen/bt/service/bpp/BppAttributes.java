/*
 * Carries a BPP printer's attributes through a Parcel as seven fields in a fixed order. The Parcel
 * constructor behind CREATOR must read them in exactly the order writeToParcel writes them, or
 * every later field is misread.
 */
package com.elberen.bt.service.bpp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Printer attributes a BPP printer answers a capabilities request with.
 */
public class BppAttributes implements Parcelable {
    public String mPrinterName;
    /** BluetoothPrinter.STATE value. */
    public int mPrinterState;
    /** BluetoothPrinter.STATE_REASON value. */
    public int mPrinterStateReason;
    /** MIME types of the document formats the printer renders. */
    public String[] mDocumentFormatsSupported;
    public boolean mColorSupported;
    public int mMaxCopiesSupported;
    public int mQueuedJobCount;

    public BppAttributes() {
    }

    BppAttributes(Parcel in) {
        mPrinterName = in.readString();
        mPrinterState = in.readInt();
        mPrinterStateReason = in.readInt();
        // A null format list written by writeStringArray comes back as null.
        mDocumentFormatsSupported = in.createStringArray();
        // The boolean travels as an int: writeToParcel sends 1 for true and 0 for false, and any
        // nonzero value reads back as true.
        mColorSupported = in.readInt() != 0;
        mMaxCopiesSupported = in.readInt();
        mQueuedJobCount = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPrinterName);
        dest.writeInt(mPrinterState);
        dest.writeInt(mPrinterStateReason);
        dest.writeStringArray(mDocumentFormatsSupported);
        dest.writeInt(mColorSupported ? 1 : 0);
        dest.writeInt(mMaxCopiesSupported);
        dest.writeInt(mQueuedJobCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<BppAttributes> CREATOR = new Parcelable.Creator<BppAttributes>() {
        public BppAttributes createFromParcel(Parcel in) {
            return new BppAttributes(in);
        }

        public BppAttributes[] newArray(int size) {
            return new BppAttributes[size];
        }
    };
}
