/*
 * ActiveAndroid model storing, for each space, whether a transition is enabled and the image file
 * name it uses, with a lookup by space id.
 */
package com.lorvadex.android.ssm.service.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.query.Select;

/**
 * Database model representing the transition settings of a space.
 */
public class Transition extends Model {

    /**
     * A unique spaceId with REPLACE on conflict keeps one row per space, so
     * findTransitionBySpaceId returns that row, or null if none exists.
     */
    @Column(name = "spaceId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int spaceId;

    @Column(name = "enabled")
    public boolean enabled;

    @Column(name = "imageFileName")
    public String imageFileName;

    public Transition() {
        super();
    }

    public Transition(int spaceId, boolean enabled, String imageFileName) {
        super();
        this.spaceId = spaceId;
        this.enabled = enabled;
        this.imageFileName = imageFileName;
    }

    public static Transition findTransitionBySpaceId(int spaceId) {
        return new Select().from(Transition.class)
                .where("spaceId = ?", spaceId)
                .executeSingle();
    }
}
