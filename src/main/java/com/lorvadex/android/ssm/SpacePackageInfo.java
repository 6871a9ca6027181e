/*
 * Holds a reduced view of an installed package, its label, package name, flag bits and version
 * code, for sorting and for passing across processes. The public constructor derives these from a
 * PackageInfo, with the flag bits adjusted by setSystemFlag, and ordering uses a case-insensitive
 * name comparison. Parceling goes through a Bundle carrying those four values; the icon is not
 * written.
 */
package com.lorvadex.android.ssm;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Information about an application package, built from a
 * {@link android.content.pm.PackageInfo}.
 */
public class SpacePackageInfo implements Comparable, Parcelable  {
    private String name;
    private String packageName;
    private int flags;
    private Drawable icon;
    private int versionCode;

    /**
     * Starts both names as empty strings rather than null, so compareName does not hit a null
     * receiver.
     */
    private SpacePackageInfo() {
        this.name = "";
        this.packageName = "";
    }

    public SpacePackageInfo(PackageInfo p, boolean isSystem) {
        this.name = p.applicationInfo.name;
        this.packageName = p.packageName;
        // A missing application name falls back to the package name, keeping name non-null for
        // compareName unless packageName is also null.
        if (this.name == null) this.name = this.packageName;
        this.icon = null;
        this.versionCode = p.versionCode;
        // flags starts at 0, so 0x10 is the only bit that can be set before setSystemFlag; it is
        // set for both system and updated system apps.
        if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM
                || (p.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)
            this.flags |= 0x10;

        // The caller's isSystem alone decides FLAG_SYSTEM, whatever the application's own flags
        // say, while the 0x10 bit stays as computed above.
        setSystemFlag(isSystem);

    }

    public void setName(String name) {
        this.name = name;
    }

    public int compareName(SpacePackageInfo other) {
        return name.compareToIgnoreCase(other.name);
    }

    public void setSystemFlag(boolean isSystem) {
        if (isSystem)
            this.flags |= ApplicationInfo.FLAG_SYSTEM;
        else
            this.flags &= ~ApplicationInfo.FLAG_SYSTEM;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Bundle bundle = new Bundle();

        bundle.putString("mName", this.name);
        bundle.putString("mPackageName", this.packageName);
        bundle.putInt("mFlags", this.flags);
        bundle.putInt("mVersionCode", this.versionCode);

        out.writeBundle(bundle);
    }

    public static final Parcelable.Creator<SpacePackageInfo> CREATOR = new Parcelable.Creator<SpacePackageInfo>() {
        @Override
        public SpacePackageInfo createFromParcel(Parcel source) {
            return createPackageInfo(source);
        }

        @Override
        public SpacePackageInfo[] newArray(int size) {
            return createPackageInfoArray(size);
        }

        public SpacePackageInfo createPackageInfo(Parcel in) {
            return new SpacePackageInfo(in);
        }

        public SpacePackageInfo[] createPackageInfoArray(int size) {
            return new SpacePackageInfo[size];
        }
    };

    private SpacePackageInfo(Parcel in) {
        Bundle bundle = in.readBundle();

        this.name = bundle.getString("mName");
        this.packageName = bundle.getString("mPackageName");
        this.flags = bundle.getInt("mFlags");
        this.versionCode = bundle.getInt("mVersionCode");
    }


    @Override
    public int compareTo(Object other) {
        // Casts its argument, so comparing with any other type throws ClassCastException; ordering
        // ignores case, so "alpha" sorts before "Beta".
        return this.compareName((SpacePackageInfo)other);
    }

    @Override
    public String toString() {
        return "SpacePackageInfo [mName=" + name + ", mPackageName="
                + packageName + ", mFlags=" + flags + ", mIcon=" + icon
                + ", mVersionCode=" + versionCode + "]";
    }


}
