/*
 * Wraps an ExtendedLocation so it can be passed through an Android Parcel using Java
 * serialization. writeToParcel writes this whole object as a single Serializable, and CREATOR
 * reads it back with a cast, so the parceled form is exactly what serialization produces for this
 * object and its location.
 */
package com.fenbetia.wps;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/*
 * Container class for IPC passing of {@link CachedLocation}.
 */
class CachedLocationParcel
implements Parcelable, Serializable
{   
	private static final long serialVersionUID = 2431114612137260839L;

	public static final Parcelable.Creator<CachedLocationParcel> CREATOR =
        new Parcelable.Creator<CachedLocationParcel>() {
        public CachedLocationParcel createFromParcel(Parcel source) {
            // The cast throws ClassCastException if the parcel holds a different Serializable at
            // this position.
            return (CachedLocationParcel) source.readSerializable();
        }

        public CachedLocationParcel[] newArray(int size) {
            return new CachedLocationParcel[size];
        }
    };
    
	ExtendedLocation location;
	
	/**
	 * @deprecated
	 */
	@Deprecated
	protected CachedLocationParcel(){}
	
	/**
	 * @param location 
	 * Initialize the {@link CachedLocation} object
	 */
	public CachedLocationParcel(ExtendedLocation location){
		this.location = location;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(this);		
	}
	
	
}
