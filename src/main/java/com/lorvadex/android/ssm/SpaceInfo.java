/*
 * Carries a space's user record across binder calls: it copies fields from a platform UserInfo,
 * answers flag and restriction queries, and flattens its fields into one Bundle for parceling.
 * Flag checks all go through hasFlag with a bit mask, and hasRestriction expands a compound
 * restriction name into its parts before matching each part against the restrictions list.
 */
package com.lorvadex.android.ssm;

import android.content.pm.UserInfo;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.UserHandle;

import java.util.ArrayList;
import java.util.List;

/**
 * Information about a space.
 */
public class SpaceInfo implements Parcelable {

    public int id;
    public String name;
    public String iconPath;
    private int flags;
    public int serialNumber;
    public long creationTime;
    public long lastLoggedInTime;
    public boolean partial;
    public int profileGroupId;
    public boolean guestToRemove;
    public List<String> restrictions;
    public List<String> modifiableRestrictions;
    public int statusCode;
    /**
     * The kind of user: 0 for the owner, 1 for any other user. Not parceled.
     */
    public int type;


    /**
     * A null list gives false; otherwise every expanded name must appear, so "ss_no_space_sharing"
     * needs both "ss_no_space_sharing_receive" and "ss_no_space_sharing_send" in the list, while a
     * plain name expands to itself.
     */
    public boolean hasRestriction(String restrictionName) {
        return restrictions != null && containsAllRestrictions(SpaceRestrictions.expandRestriction(restrictionName));
    }

    /**
     * Starts at true and ANDs in each membership test, so an empty array would yield true;
     * short-circuiting skips contains once a name is missing. The list searched is the field, not
     * the parameter.
     */
    private boolean containsAllRestrictions(String[] restrictions) {
        boolean result = true;
        for (String string : restrictions) {
            result = result && this.restrictions.contains(string);
        }
        return result;
    }

    /**
     * True only when every bit of flag is set, so a zero flag always matches and a multi-bit mask
     * needs all its bits.
     */
    public boolean hasFlag(int flag) {
        return (flags & flag) == flag;
    }

    public boolean isManaged() {
        // Bit 31; as an int literal it is negative, but the masked comparison still works bit by
        // bit.
        return hasFlag(0x80000000);
    }

    public boolean isHidden() {
        return hasFlag(0x20000000);
    }

    public boolean isAppControlled() {
        return hasFlag(0x01000000);
    }

    /**
     * A partial user is still being created or removed, and is not shown.
     */
    public boolean isAccessible() {
        return !partial;
    }

    /**
     * A space user comes up behind its keyguard when it is entered.
     */
    public boolean isLocked() {
        return isSpace();
    }

    /**
     * Bit 30 (0x40000000) comes with the hidden-space flags, on top of the hidden and space bits:
     * such a space stops when it is left.
     */
    public boolean isAutoStopSpace() {
        return hasFlag(0x40000000);
    }

    public SpaceInfo() { }

    /**
     * type becomes 0 only for the owner id; the restriction lists start empty rather than null,
     * and statusCode keeps 0.
     */
    public SpaceInfo(UserInfo userInfo) {
        this.name = userInfo.name;
        this.iconPath = userInfo.iconPath;
        this.id = userInfo.id;
        this.flags = userInfo.flags;
        this.serialNumber = userInfo.serialNumber;
        this.creationTime = userInfo.creationTime;
        this.lastLoggedInTime = userInfo.lastLoggedInTime;
        this.partial = userInfo.partial;
        this.profileGroupId = userInfo.profileGroupId;
        this.guestToRemove = userInfo.guestToRemove;
        this.type = userInfo.id == UserHandle.USER_OWNER ? 0 : 1;
        this.restrictions = new ArrayList<>();
        this.modifiableRestrictions = new ArrayList<>();
    }

    public UserHandle toUserHandle() {
        return new UserHandle(id);
    }

    @Override
    public String toString() {
        // Flags print as unsigned hex, so 0x90000000 shows as 90000000.
        return "SpaceInfo{" + id + ":" + name + ":" + Integer.toHexString(flags) + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isSpace() {
        return hasFlag(0x10000000);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Bundle bundle = new Bundle();

        bundle.putInt("id", this.id); // int
        bundle.putString("name", this.name);
        bundle.putString("iconPath", this.iconPath);
        bundle.putInt("flags", this.flags);
        bundle.putInt("serialNumber", this.serialNumber);
        bundle.putLong("creationTime", this.creationTime);
        bundle.putLong("lastLoggedInTime", this.lastLoggedInTime);
        bundle.putBoolean("partial", this.partial);
        bundle.putInt("profileGroupId", this.profileGroupId);
        bundle.putBoolean("guestToRemove", this.guestToRemove);
        bundle.putInt("statusCode", this.statusCode);

        // The casts need both lists to be ArrayList instances or null; any other List type raises
        // ClassCastException here.
        bundle.putStringArrayList("restrictions", (ArrayList<String>) this.restrictions);
        bundle.putStringArrayList("modifiableRestrictions", (ArrayList<String>) this.modifiableRestrictions);

        out.writeBundle(bundle);
    }

    public static final Parcelable.Creator<SpaceInfo> CREATOR = new Parcelable.Creator<SpaceInfo>() {

        @Override
        public SpaceInfo createFromParcel(Parcel source) {
            return createInfo(source);
        }

        @Override
        public SpaceInfo[] newArray(int size) {
            return createInfoArray(size);
        }

        public SpaceInfo createInfo(Parcel in) {
            return new SpaceInfo(in);
        }

        public SpaceInfo[] createInfoArray(int size) {
            return new SpaceInfo[size];
        }
    };

    /**
     * Keys must match writeToParcel. A missing key gives 0, false or null, so the lists can come
     * back null, which hasRestriction tolerates.
     */
    private SpaceInfo(Parcel in) {
        Bundle bundle = in.readBundle();

        this.id = bundle.getInt("id");
        this.name = bundle.getString("name");
        this.iconPath = bundle.getString("iconPath");
        this.flags = bundle.getInt("flags");
        this.serialNumber = bundle.getInt("serialNumber");
        this.creationTime = bundle.getLong("creationTime");
        this.lastLoggedInTime = bundle.getLong("lastLoggedInTime");
        this.partial = bundle.getBoolean("partial");
        this.profileGroupId = bundle.getInt("profileGroupId");
        this.guestToRemove = bundle.getBoolean("guestToRemove");
        this.statusCode = bundle.getInt("statusCode");

        this.restrictions = bundle.getStringArrayList("restrictions");
        this.modifiableRestrictions = bundle.getStringArrayList("modifiableRestrictions");
    }
}
