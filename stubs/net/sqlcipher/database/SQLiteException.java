/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteException: the error that the stand-in
 * SQLiteDatabase raises in place of android.database.sqlite.SQLiteException.
 */
package net.sqlcipher.database;

import android.database.SQLException;

public class SQLiteException extends SQLException {

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
