/*
 * Wraps one Bundle as a Parcelable: writeToParcel writes the Bundle straight into the parcel, and
 * the private Parcel constructor, reached only through CREATOR, reads it back with readBundle.
 */
package com.lorvadex.android.ssm;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class PhoneHandle implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Set only from a parcel.
     */
    private final Bundle bundle;

    @Override
    public void writeToParcel(Parcel out, int flags) {
        bundle.writeToParcel(out, flags);
    }

    public static final Creator<PhoneHandle> CREATOR = new Creator<PhoneHandle>() {
        public PhoneHandle createFromParcel(Parcel in) {
            return new PhoneHandle(in);
        }

        public PhoneHandle[] newArray(int size) {
            return new PhoneHandle[size];
        }
    };

    private PhoneHandle(Parcel in) {
        bundle = in.readBundle();
    }

}
