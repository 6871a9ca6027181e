/*
 * Stand-in for the ActiveAndroid library's From clause: where clauses joined with AND, their
 * arguments bound as parameters, and execute or executeSingle to run the Select or Delete.
 */
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

public final class From<T extends Model> {

    private final TableInfo<T> mTable;
    private final boolean mDelete;
    private final StringBuilder mWhere = new StringBuilder();
    private final List<String> mArgs = new ArrayList<>();

    From(Class<T> type, boolean delete) {
        mTable = TableInfo.of(type);
        mDelete = delete;
    }

    /**
     * Adds a clause with one argument per "?"; several clauses must all hold.
     */
    public From<T> where(String clause, Object... args) {
        if (mWhere.length() > 0) {
            mWhere.append(" AND ");
        }
        mWhere.append('(').append(clause).append(')');
        for (Object arg : args) {
            mArgs.add(String.valueOf(arg));
        }
        return this;
    }

    /**
     * Returns the matching rows; for a Delete, these are the rows it deleted.
     */
    public List<T> execute() {
        List<T> rows = new ArrayList<>();
        Cursor cursor = ActiveAndroid.getDatabase().query(mTable.getName(), null,
                mWhere.length() > 0 ? mWhere.toString() : null, mArgs.toArray(new String[0]), null, null, null);
        try {
            while (cursor.moveToNext()) {
                rows.add(mTable.load(cursor));
            }
        } finally {
            cursor.close();
        }
        // A Delete returns the deleted rows here. ActiveAndroid returns null.
        if (mDelete) {
            for (T row : rows) {
                row.delete();
            }
        }
        return rows;
    }

    /**
     * Returns the first matching row, or null when none matches.
     */
    public T executeSingle() {
        List<T> rows = execute();
        return rows.isEmpty() ? null : rows.get(0);
    }
}
