/*
 * Stand-in for the ActiveAndroid library's table metadata: the table and @Column fields of a model
 * class, read by reflection. Supports the field types int, long, boolean (INTEGER) and String
 * (TEXT).
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TableInfo<T extends Model> {

    private final Class<T> mType;
    private final String mName;
    private final List<Field> mColumns = new ArrayList<>();

    private TableInfo(Class<T> type) {
        mType = type;
        Table table = type.getAnnotation(Table.class);
        mName = table != null ? table.name() : type.getSimpleName();
        // Only this class's own fields are read. ActiveAndroid also reads columns declared in
        // superclasses.
        for (Field field : type.getDeclaredFields()) {
            if (field.isAnnotationPresent(Column.class)) {
                sqlType(field);
                field.setAccessible(true);
                mColumns.add(field);
            }
        }
    }

    public static <T extends Model> TableInfo<T> of(Class<T> type) {
        return new TableInfo<>(type);
    }

    public String getName() {
        return mName;
    }

    /**
     * Creates a model from the current row of the cursor, which must hold all columns.
     */
    public T load(Cursor cursor) {
        try {
            Constructor<T> constructor = mType.getDeclaredConstructor();
            constructor.setAccessible(true);
            T model = constructor.newInstance();
            model.mId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
            for (Field field : mColumns) {
                // A missing column throws here. ActiveAndroid skips it.
                int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
                Class<?> type = field.getType();
                if (type == int.class) {
                    field.setInt(model, cursor.getInt(index));
                } else if (type == long.class) {
                    field.setLong(model, cursor.getLong(index));
                } else if (type == boolean.class) {
                    field.setBoolean(model, cursor.getInt(index) != 0);
                } else {
                    field.set(model, cursor.getString(index));
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load " + mType.getName(), e);
        }
    }

    String getCreateSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(mName)
                .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        Map<String, List<String>> groups = new LinkedHashMap<>();
        Map<String, Column.ConflictAction> groupActions = new HashMap<>();
        for (Field field : mColumns) {
            Column column = field.getAnnotation(Column.class);
            sql.append(", ").append(column.name()).append(' ').append(sqlType(field));
            if (column.unique()) {
                sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
            }
            for (int i = 0; i < column.uniqueGroups().length; i++) {
                String group = column.uniqueGroups()[i];
                if (!groups.containsKey(group)) {
                    groups.put(group, new ArrayList<String>());
                }
                groups.get(group).add(column.name());
                if (i < column.onUniqueConflicts().length) {
                    groupActions.put(group, column.onUniqueConflicts()[i]);
                }
            }
        }
        for (Map.Entry<String, List<String>> group : groups.entrySet()) {
            Column.ConflictAction action = groupActions.containsKey(group.getKey())
                    ? groupActions.get(group.getKey()) : Column.ConflictAction.ABORT;
            sql.append(", UNIQUE (").append(String.join(", ", group.getValue()))
                    .append(") ON CONFLICT ").append(action.name());
        }
        return sql.append(')').toString();
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : mColumns) {
                String name = field.getAnnotation(Column.class).name();
                Class<?> type = field.getType();
                if (type == int.class) {
                    values.put(name, field.getInt(model));
                } else if (type == long.class) {
                    values.put(name, field.getLong(model));
                } else if (type == boolean.class) {
                    values.put(name, field.getBoolean(model) ? 1 : 0);
                } else {
                    values.put(name, (String) field.get(model));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    private static String sqlType(Field field) {
        Class<?> type = field.getType();
        if (type == int.class || type == long.class || type == boolean.class) {
            return "INTEGER";
        }
        if (type == String.class) {
            return "TEXT";
        }
        // Other field types throw here. ActiveAndroid stores more types through its type
        // serializers.
        throw new IllegalArgumentException("Unsupported column type of " + field);
    }
}
