/*
 * Carries the BPP job attributes of a print job through a Parcel, alternating int and string
 * fields in a fixed order. The Parcel constructor behind CREATOR reads them back exactly as
 * writeToParcel writes them, and toString renders them as one line.
 */
package com.elberen.bt.service.bpp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Job attributes of a print job sent over BPP.
 */
public class BppParameters implements Parcelable {
    public int mCopies;
    /** e.g. "one-sided", "two-sided-long-edge". */
    public String mSides;
    public int mNumberUp;
    /** e.g. "portrait", "landscape". */
    public String mOrientation;
    /** e.g. "iso_a4_210x297mm". */
    public String mMediaSize;

    public BppParameters() {
    }

    BppParameters(Parcel in) {
        mCopies = in.readInt();
        mSides = in.readString();
        mNumberUp = in.readInt();
        mOrientation = in.readString();
        mMediaSize = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mCopies);
        dest.writeString(mSides);
        dest.writeInt(mNumberUp);
        dest.writeString(mOrientation);
        dest.writeString(mMediaSize);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // For example, 2 copies, "two-sided-long-edge", 1, "portrait" and "iso_a4_210x297mm" give
        // "2 copies, two-sided-long-edge, 1-up, portrait, iso_a4_210x297mm"; unset strings print
        // as "null".
        return mCopies + " copies, " + mSides + ", " + mNumberUp + "-up, " + mOrientation + ", " + mMediaSize;
    }

    public static final Parcelable.Creator<BppParameters> CREATOR = new Parcelable.Creator<BppParameters>() {
        public BppParameters createFromParcel(Parcel in) {
            return new BppParameters(in);
        }

        public BppParameters[] newArray(int size) {
            return new BppParameters[size];
        }
    };
}
