package com.lorvadex.android.ssm;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A {@link SpaceDescriptor} can be used to describe the properties of a space to be created with the {@link SpacesManager}.
 * <p/>
 * <p>A user of the {@link SpacesManager} shall use a {@link SpaceDescriptor.Factory} to create an instance thereof.
 *
 * @see SpacesManager
 */
public class SpaceDescriptor implements Parcelable {

    private static final String TAG = SpaceDescriptor.class.getSimpleName();

    /**
     * The descriptors name, will be used as identifier for the space.
     */
    public String name = "New Space";

    /**
     * The space type.
     */
    public int type = 0;

    /**
     * The spaces icon.
     */
    public Bitmap icon = null;

    /**
     * The {@link Uri} that describes how to reach the service, that will help a user to join/connect the space.
     */
    public Uri registrationUri = invitationUri;

    /**
     * This variable keeps the URI to the PreconfiguredSpaceProvider which serves the invitation template.
     * The URI is: content://com.lorvadex.android.default.preconfigured/personal/invitation
     */
    private static final Uri invitationUri = Uri.parse("content://com.lorvadex.android.default.preconfigured").
            buildUpon().appendPath("personal").appendPath("invitation").build();

    /**
     * Flags for the space created with this descriptor.
     */
    public int flags = 0x90000000;

    /**
     * The component that owns and provisions the space; null means no owner.
     */
    public ComponentName ownerComponent = null;

    /**
     * Fields keep their declared defaults: name "New Space", type 0, the invitation URI and flags
     * 0x90000000, with bits 31 and 28 set. The static
     * invitationUri is initialized before any instance exists, so registrationUri starts non-null.
     */
    private SpaceDescriptor() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The keys here must match those read in the Parcel constructor. Only name, icon,
        // registrationUri, flags and ownerComponent are written; type is not among them.
        Bundle bundle = new Bundle();

        bundle.putString("aidl_name", this.name);
        bundle.putParcelable("aidl_icon", this.icon);
        bundle.putParcelable("aidl_registrationUri", this.registrationUri);
        bundle.putInt("aidl_flags", this.flags);
        bundle.putParcelable("aidl_ownerComponent", this.ownerComponent);

        out.writeBundle(bundle);
    }

    public static final Parcelable.Creator<SpaceDescriptor> CREATOR = new Creator<SpaceDescriptor>() {
        @Override
        public SpaceDescriptor createFromParcel(Parcel source) {
            return createDescriptor(source);
        }

        @Override
        public SpaceDescriptor[] newArray(int size) {
            return createDescriptorArray(size);
        }

        public SpaceDescriptor createDescriptor(Parcel in) {
            return new SpaceDescriptor(in);
        }

        public SpaceDescriptor[] createDescriptorArray(int size) {
            return new SpaceDescriptor[size];
        }
    };

    /**
     * Reads the Bundle produced by writeToParcel. An absent key yields null for name, icon, URI
     * and owner, and 0 for flags.
     */
    private SpaceDescriptor(Parcel in) {
        Bundle bundle = in.readBundle();

        this.name = bundle.getString("aidl_name");
        this.icon = bundle.getParcelable("aidl_icon");
        this.registrationUri = bundle.getParcelable("aidl_registrationUri");
        this.flags = bundle.getInt("aidl_flags");
        this.ownerComponent = bundle.getParcelable("aidl_ownerComponent");

    }

    /**
     * Use this class to creating {@link SpaceDescriptor} instances.
     *
     * @see SpaceDescriptor
     */
    public static class Factory {

        /**
         * Element for storing the single state instance.
         */
        private SpaceDescriptor descriptor;

        /**
         * Android context.
         */
        private Context context;

        /**
         * Constructor.
         *
         * @param cx Pass an android context.
         */
        public Factory(Context cx) {
            this.context = cx;
            // Each factory holds a single descriptor, so every build call returns that same
            // mutable instance rather than a copy.
            this.descriptor = new SpaceDescriptor(); // new instance
        }

        /**
         * Returns the configured SpaceDescriptor
         *
         * @return the configured descriptor
         */
        public SpaceDescriptor build() {
            return this.descriptor;
        }
    }

}
