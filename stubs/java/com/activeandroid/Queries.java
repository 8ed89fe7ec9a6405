// Part of the ActiveAndroid stand-in (served by no registry): runs a query and loads its rows
// into new model instances.
package com.activeandroid;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public final class Queries {
    private Queries() {
    }

    public static String tableName(Class<? extends Model> type) {
        return ActiveAndroid.table(type).name;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Model> List<T> rows(Class<? extends Model> type, String sql, String[] args) {
        TableInfo table = ActiveAndroid.table(type);
        List<T> rows = new ArrayList<>();
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                // Each row gives a new instance in this stub, unlike ActiveAndroid, which reuses
                // the cached instance for an id it has already loaded.
                Model model = type.newInstance();
                table.load(model, cursor);
                rows.add((T) model);
            }
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return rows;
    }
}
