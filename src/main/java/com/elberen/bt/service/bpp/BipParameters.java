/*
 * Carries the image encoding and size of a BIP print job through a Parcel; the Parcel constructor,
 * used by CREATOR, reads the fields in exactly the order writeToParcel writes them.
 */
package com.elberen.bt.service.bpp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Imaging parameters of a print job sent over BIP.
 */
public class BipParameters implements Parcelable {
    /** Image encoding, e.g. "JPEG". */
    public String mEncoding;
    public int mWidth;
    public int mHeight;

    public BipParameters() {
    }

    BipParameters(Parcel in) {
        mEncoding = in.readString();
        mWidth = in.readInt();
        mHeight = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mEncoding);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // For example, "JPEG" with 640 by 480 gives "JPEG 640x480"; a null encoding prints as
        // "null".
        return mEncoding + " " + mWidth + "x" + mHeight;
    }

    public static final Parcelable.Creator<BipParameters> CREATOR = new Parcelable.Creator<BipParameters>() {
        public BipParameters createFromParcel(Parcel in) {
            return new BipParameters(in);
        }

        public BipParameters[] newArray(int size) {
            return new BipParameters[size];
        }
    };
}
