/*
 * ActiveAndroid model holding one row per user id and restriction key, each with a disallow flag
 * and a modifiable flag. Static helpers read and upsert these rows. Each setter looks the row up
 * with getRestriction; if it is absent, the setter creates it with the other flag at its default
 * (disallow false, modifiable true), then saves it. getRestrictions lists only keys whose disallow
 * flag is set. validateRestriction asks SpaceRestrictions which keys apply to the owner space and
 * which to other spaces, and deleteRestrictions clears a user's rows.
 */
package com.lorvadex.android.ssm.service.model;

import android.os.UserHandle;
import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.lorvadex.android.ssm.SpaceRestrictions;
import com.lorvadex.android.ssm.SystemUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Database model representing the user restrictions per space.
 *
 * @see com.lorvadex.android.ssm.SpaceRestrictions
 */
@Table(name = "SpaceRestrictions")
public class SpaceRestriction extends Model {

    private static final boolean LOGGABLE = SystemUtils.isDebugEnabled();

    /**
     * userId and restriction form one unique group with REPLACE, so a save that collides with an
     * existing pair replaces that row, keeping at most one row per pair.
     */
    @Column(name = "userId", uniqueGroups = {"restriction"}, onUniqueConflicts = {Column.ConflictAction.REPLACE})
    int userId;

    @Column(name = "restriction", uniqueGroups = {"restriction"}, onUniqueConflicts = {Column.ConflictAction.REPLACE})
    String restriction;

    @Column(name = "disallow")
    boolean disallow;

    @Column(name = "modifiable")
    boolean modifiable;

    public SpaceRestriction() {
        super();
        disallow = false;
        modifiable = true;
    }

    public SpaceRestriction(int userId, String restriction, boolean disallow, boolean modifiable) {
        super();
        this.userId = userId;
        this.restriction = restriction;
        this.disallow = disallow;
        this.modifiable = modifiable;
    }

    public static void setRestrictionDisallowed(int userId, String key, boolean disallowed) {
        if (LOGGABLE) {
            Log.d("SpaceRestriction", "addSpaceRestriction - adding restriction " + key);
        }

        SpaceRestriction spaceRestriction = getRestriction(userId, key);

        if (spaceRestriction == null) {
            spaceRestriction = new SpaceRestriction(userId, key, disallowed, true);
        } else {
            spaceRestriction.disallow = disallowed;
        }

        // save returns the row id; null or -1 is logged as a failure but not reported to the
        // caller.
        Long id = spaceRestriction.save();

        if (id == null || id == -1) {
            Log.e("SpaceRestriction", "Could not persist restriction with key: " + key);
        }
    }

    public static void setRestrictionModifiable(int userId, String key, boolean modifiable) {
        if (LOGGABLE) {
            Log.d("SpaceRestriction", "addSpaceRestriction - adding restriction " + key);
        }

        SpaceRestriction spaceRestriction = getRestriction(userId, key);

        if (spaceRestriction == null) {
            // A new row gets disallow false, so calling only this setter never restricts anything.
            spaceRestriction = new SpaceRestriction(userId, key, false, modifiable);
        } else {
            spaceRestriction.modifiable = modifiable;
        }

        Long id = spaceRestriction.save();

        if (id == null || id == -1) {
            Log.e("SpaceRestriction", "Could not persist restriction with key: " + key);
        }
    }

    public static boolean validateRestriction(int spaceId, String key) {
        // space 0 is the owner space
        if (spaceId == UserHandle.USER_OWNER) {
            if (!SpaceRestrictions.isSupportedRestriction(key)) {
                Log.d("SpaceRestriction", "validateSpaceRestriction - ss_ensure_stop_space_on_exit is no applicable to owner space.");
                return false;
            }
            return true;
        }
        if (SpaceRestrictions.isOwnerOnlyRestriction(key)) {
            Log.d("SpaceRestriction", "validateSpaceRestriction - ss_ensure_stop_space_on_exit is excludsive to the owner space. Ignoring it for space: " + spaceId + ".");
            return false;
        }
        return true;
    }

    public static boolean isRestrictionModifiable(int spaceId, String key) {
        if (LOGGABLE) {
            Log.d("SpaceRestriction", "isRestrictionModifiableForSpace");
        }

        SpaceRestriction restriction = getRestriction(spaceId, key);

        // With no stored row, a restriction counts as modifiable, matching the no-argument
        // constructor's default.
        if (restriction == null) {
            return true;
        }

        return restriction.modifiable;
    }

    private static SpaceRestriction getRestriction(int userId, String key) {
        if (LOGGABLE) {
            Log.d("SpaceRestriction", "getSpaceRestriction - checking for " + key);
        }

        // executeSingle yields null when nothing matches, which every caller here treats as no
        // stored row.
        return new Select().from(SpaceRestriction.class)
                .where("userId = ?", userId)
                .where("restriction = ?", key)
                .executeSingle();
    }

    public static List<String> getRestrictions(int userId) {
        if (LOGGABLE) {
            Log.d("SpaceRestriction", "getSpaceRestrictions - checking for " + userId);
        }

        List<SpaceRestriction> restrictions = new Select().from(SpaceRestriction.class)
            .where("userId = ?", userId)
            .execute();

        // keep only the disallowed restrictions
        List<String> returnValue = new ArrayList<>();
        // Rows saved only to record modifiability keep disallow false and are left out.
        for (SpaceRestriction restriction : restrictions) {
            if (!restriction.disallow) {
                continue;
            }
            returnValue.add(restriction.restriction);
        }
        return returnValue;
    }

    public static int deleteRestrictions(int userId) {
        List<SpaceRestriction> deletions = new Delete().from(SpaceRestriction.class)
                .where("userId = ?", userId)
                .execute();
        // A null result from execute counts as zero deletions.
        return deletions != null ? deletions.size() : 0;
    }
}
