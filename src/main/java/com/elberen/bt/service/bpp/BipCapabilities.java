/*
 * Carries a BIP printer's image capabilities through a Parcel: writeToParcel writes the encoding
 * list and the two size limits, and the Parcel constructor, reached through CREATOR, reads them
 * back in the same order.
 */
package com.elberen.bt.service.bpp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Imaging capabilities a BIP printer answers a capabilities request with.
 */
public class BipCapabilities implements Parcelable {
    /** Image encodings the printer accepts, e.g. "JPEG". */
    public String[] mImageEncodings;
    public int mMaxWidth;
    public int mMaxHeight;

    public BipCapabilities() {
    }

    BipCapabilities(Parcel in) {
        // A null array written by writeStringArray comes back as null here, so readers must allow
        // a null encoding list.
        mImageEncodings = in.createStringArray();
        mMaxWidth = in.readInt();
        mMaxHeight = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(mImageEncodings);
        dest.writeInt(mMaxWidth);
        dest.writeInt(mMaxHeight);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<BipCapabilities> CREATOR = new Parcelable.Creator<BipCapabilities>() {
        public BipCapabilities createFromParcel(Parcel in) {
            return new BipCapabilities(in);
        }

        public BipCapabilities[] newArray(int size) {
            return new BipCapabilities[size];
        }
    };
}
