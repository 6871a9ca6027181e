/*
 * ActiveAndroid model recording which app package, uid and key control a space, with static
 * lookups by package or by space id built on Select queries.
 */
package com.lorvadex.android.ssm.service.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * Database model representing a space controlled by an app.
 */
public class AppControlledSpace extends Model {

    @Column(name = "serial")
    long serial;

    /**
     * spaceId is unique with REPLACE on conflict, so saving a second row with the same spaceId
     * replaces the earlier one instead of failing. findBySpaceId therefore sees at most one row.
     */
    @Column(name = "spaceId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int spaceId;

    @Column(name = "controllerPackage")
    public String controllerPackage;

    @Column(name = "controllerUid")
    public int controllerUid;

    @Column(name = "controllerKey")
    public String controllerKey;

    public AppControlledSpace() {
        super();
    }

    public AppControlledSpace(long serial, int spaceId, String controllerPackage, int controllerUid,
                              String controllerKey) {
        super();
        this.serial = serial;
        this.spaceId = spaceId;
        this.controllerPackage = controllerPackage;
        this.controllerUid = controllerUid;
        this.controllerKey = controllerKey;
    }

    /**
     * Returns every row whose controllerPackage equals the argument, so one package may control
     * several spaces.
     */
    public static List<AppControlledSpace> findByControllerPackage(String controllerPackage) {
        return new Select().from(AppControlledSpace.class)
                .where("controllerPackage = ?", controllerPackage)
                .execute();
    }


    /**
     * Yields null when no row has this spaceId.
     */
    public static AppControlledSpace findBySpaceId(int spaceId) {
        return new Select().from(AppControlledSpace.class)
                .where("spaceId = ?", spaceId)
                .executeSingle();
    }
}
