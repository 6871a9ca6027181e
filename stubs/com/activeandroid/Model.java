/*
 * Stand-in for the ActiveAndroid library's Model: a row of the model's table, kept in the
 * "Id" column. Column values always go to SQLite as bound parameters.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public abstract class Model {

    /**
     * The row id; null until saved or loaded.
     */
    Long mId;

    /**
     * Updates the row of this model, or inserts a new one when there is none. Unique constraints
     * decide what happens to conflicting rows. Returns the row id, or -1 when the insert failed.
     */
    public Long save() {
        SQLiteDatabase db = ActiveAndroid.database();
        TableInfo<?> table = TableInfo.of(getClass());
        ContentValues values = table.toValues(this);
        // ActiveAndroid only updates when mId is set. This reinserts a vanished row.
        if (mId != null && db.update(table.getName(), values, "Id = ?", new String[] { mId.toString() }) > 0) {
            return mId;
        }
        long id = db.insert(table.getName(), null, values);
        mId = id != -1 ? id : null;
        return id;
    }

    /**
     * Deletes the row of this model; does nothing when it was never saved.
     */
    public void delete() {
        if (mId == null) {
            return;
        }
        ActiveAndroid.database().delete(TableInfo.of(getClass()).getName(), "Id = ?",
                new String[] { mId.toString() });
        mId = null;
    }
}
