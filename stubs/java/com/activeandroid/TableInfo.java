// Part of the ActiveAndroid stand-in (served by no registry): a model's table as its annotations
// describe it, and the mapping between its fields and the table's columns.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

final class TableInfo {
    final String name;
    final String idName;
    private final Map<String, Field> columns = new LinkedHashMap<>();

    TableInfo(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        if (table == null) {
            throw new IllegalArgumentException(type + " has no @Table");
        }
        name = table.name();
        idName = table.id();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                // A type with no SQLite equivalent (such as a List) is left out.
                if (column != null && sqlType(field.getType()) != null) {
                    field.setAccessible(true);
                    columns.put(column.name().isEmpty() ? field.getName() : column.name(), field);
                }
            }
        }
    }

    /**
     * Only strings, integers, longs, booleans, doubles and floats get a column type here, so
     * fields of any other type are left out, unlike ActiveAndroid, which also stores enums, byte
     * arrays and references to other models.
     */
    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        } else if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        } else if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        return null;
    }

    void create(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(name).append("\" (\"")
                .append(idName).append("\" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Map.Entry<String, Field> entry : columns.entrySet()) {
            Column column = entry.getValue().getAnnotation(Column.class);
            sql.append(", \"").append(entry.getKey()).append("\" ").append(sqlType(entry.getValue().getType()));
            if (column.unique()) {
                sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
            }
        }
        db.execSQL(sql.append(')').toString());
        for (Map.Entry<String, Field> entry : columns.entrySet()) {
            if (entry.getValue().getAnnotation(Column.class).index()) {
                db.execSQL("CREATE INDEX IF NOT EXISTS \"index_" + name + "_" + entry.getKey() + "\" ON \""
                        + name + "\" (\"" + entry.getKey() + "\")");
            }
        }
    }

    ContentValues values(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Map.Entry<String, Field> entry : columns.entrySet()) {
                Object value = entry.getValue().get(model);
                if (value == null) {
                    values.putNull(entry.getKey());
                } else if (value instanceof Boolean) {
                    values.put(entry.getKey(), (Boolean) value ? 1 : 0);
                } else if (value instanceof Double || value instanceof Float) {
                    values.put(entry.getKey(), ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(entry.getKey(), ((Number) value).longValue());
                } else {
                    values.put(entry.getKey(), value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    void load(Model model, Cursor cursor) {
        try {
            model.setId(cursor.getLong(cursor.getColumnIndexOrThrow(idName)));
            for (Map.Entry<String, Field> entry : columns.entrySet()) {
                int index = cursor.getColumnIndex(entry.getKey());
                Field field = entry.getValue();
                Class<?> type = field.getType();
                if (index < 0 || cursor.isNull(index)) {
                    if (!type.isPrimitive()) {
                        field.set(model, null);
                    }
                } else if (type == String.class) {
                    field.set(model, cursor.getString(index));
                } else if (type == int.class || type == Integer.class) {
                    field.set(model, cursor.getInt(index));
                } else if (type == long.class || type == Long.class) {
                    field.set(model, cursor.getLong(index));
                } else if (type == boolean.class || type == Boolean.class) {
                    field.set(model, cursor.getInt(index) != 0);
                } else if (type == double.class || type == Double.class) {
                    field.set(model, cursor.getDouble(index));
                } else {
                    field.set(model, cursor.getFloat(index));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
