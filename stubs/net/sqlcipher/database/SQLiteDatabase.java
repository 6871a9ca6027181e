/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase: no encryption and no native
 * libraries. It wraps the host's android.database.sqlite.SQLiteDatabase and raises its errors as
 * net.sqlcipher.database.SQLiteException.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;

public class SQLiteDatabase {

    private final android.database.sqlite.SQLiteDatabase mDatabase;

    public SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        mDatabase = database;
    }

    /**
     * Does nothing: the wrapped database needs no native libraries.
     */
    public static void loadLibs(Context context) {
    }

    /**
     * The statement is compiled here, so a missing table or column raises SQLiteException at once.
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        try {
            return mDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }
}
