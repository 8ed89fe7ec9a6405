// Stand-in for ActiveAndroid's Model (served by no registry): a row of the table that the
// subclass's @Table names, saved from and loaded into its @Column fields.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

public abstract class Model {
    private Long id;

    public final Long getId() {
        return id;
    }

    final void setId(long id) {
        this.id = id;
    }

    /**
     * Inserts a new row, or updates the row this model was loaded from or last saved as. A unique
     * column with ON CONFLICT REPLACE makes the insert replace the row that holds the same value.
     */
    public final Long save() {
        TableInfo table = ActiveAndroid.table(getClass());
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        if (id == null) {
            id = db.insertOrThrow(table.name, null, table.values(this));
        } else {
            db.update(table.name, table.values(this), "\"" + table.idName + "\" = ?", new String[]{id.toString()});
        }
        return id;
    }
}
