package com.lorvadex.android.ssm.service.model;

/**
 * Simple POJO holding a space id and the time it is unconfined at; -1 means unset.
 */
public class ConfineSpaceData {

    /**
     * Only unconfineTime decides isSet; spaceId may stay -1 even after unconfineTime is set.
     */
    public int spaceId;
    public long unconfineTime;

    public ConfineSpaceData() {
        this.spaceId = -1;
        this.unconfineTime = -1;
    }

    public boolean isSet() {
        return unconfineTime != -1;
    }
}
