package com.elberen.bt.service.bpp;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * Maps the objects a printed document references (e.g. the images of an XHTML-print page) to
 * local files: a reference is looked up relative to the directory the document's objects lie in.
 */
public class BppObjectResolver implements Parcelable {
    private final String mDirectory;

    public BppObjectResolver(String directory) {
        mDirectory = directory;
    }

    /**
     * @return the local path of the referenced object, or null if there is no such file.
     */
    public String getMappedPath(String refObject) {
        if (refObject == null) {
            return null;
        }
        File file = new File(mDirectory, refObject);
        return file.isFile() ? file.getPath() : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDirectory);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<BppObjectResolver> CREATOR = new Parcelable.Creator<BppObjectResolver>() {
        public BppObjectResolver createFromParcel(Parcel in) {
            return new BppObjectResolver(in.readString());
        }

        public BppObjectResolver[] newArray(int size) {
            return new BppObjectResolver[size];
        }
    };
}
