/*
 * Stand-in for the ActiveAndroid library's entry point: opens a plain SQLite database and creates
 * the tables of the model classes listed in the manifest.
 *
 * Application meta-data read by initialize:
 *   AA_MODELS   comma-separated class names of the Model subclasses (required for any table)
 *   AA_DB_NAME  database name, "Application.db" when absent
 */
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import net.sqlcipher.database.SQLiteDatabase;

public final class ActiveAndroid {

    private static final String DEFAULT_DB_NAME = "Application.db";

    private static android.database.sqlite.SQLiteDatabase sDatabase;

    private ActiveAndroid() {
    }

    /**
     * Opens the database and creates the missing model tables. A second call for the same
     * database file keeps the open database; one for another file closes the previous one.
     */
    public static synchronized void initialize(Context context) {
        Bundle metaData;
        try {
            metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (metaData == null) {
            metaData = new Bundle();
        }

        String name = metaData.getString("AA_DB_NAME", DEFAULT_DB_NAME);
        if (sDatabase != null && sDatabase.isOpen()
                && sDatabase.getPath().equals(context.getDatabasePath(name).getPath())) {
            return;
        }
        if (sDatabase != null) {
            sDatabase.close();
        }
        sDatabase = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);

        // Without AA_MODELS no table is created here, whereas ActiveAndroid scans the app for
        // Model subclasses.
        for (String model : metaData.getString("AA_MODELS", "").split(",")) {
            if (model.trim().isEmpty()) {
                continue;
            }
            try {
                Class<? extends Model> type = Class.forName(model.trim(), true, context.getClassLoader())
                        .asSubclass(Model.class);
                sDatabase.execSQL(TableInfo.of(type).getCreateSql());
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("AA_MODELS names an unknown class: " + model, e);
            }
        }
    }

    public static SQLiteDatabase getDatabase() {
        return new SQLiteDatabase(database());
    }

    public static void execSQL(String sql) {
        database().execSQL(sql);
    }

    static synchronized android.database.sqlite.SQLiteDatabase database() {
        if (sDatabase == null) {
            throw new IllegalStateException("ActiveAndroid.initialize was not called");
        }
        return sDatabase;
    }
}
