package com.lorvadex.android.ssm.service.model;

/**
 * Simple POJO holding a space id and a row id; -1 means unset.
 */
public class ConfineSpaceData {

    /**
     * Only rowId decides isSet; spaceId may stay -1 even after rowId is set.
     */
    public int spaceId;
    public long rowId;

    public ConfineSpaceData() {
        this.spaceId = -1;
        this.rowId = -1;
    }

    public boolean isSet() {
        return rowId != -1;
    }
}
