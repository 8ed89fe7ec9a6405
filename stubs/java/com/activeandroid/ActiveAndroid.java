// Stand-in for ActiveAndroid (served by no registry): opens the app's SQLite database and runs
// its transactions. A model's table is created from its annotations when the model is first used.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ActiveAndroid {
    private static SQLiteOpenHelper helper;
    private static final Map<Class<?>, TableInfo> TABLES = new ConcurrentHashMap<>();

    private ActiveAndroid() {
    }

    /**
     * Opens the configured database; called again, it closes the one opened before.
     */
    public static synchronized void initialize(Configuration configuration, boolean loggingEnabled) {
        if (helper != null) {
            helper.close();
        }
        TABLES.clear();
        helper = new SQLiteOpenHelper(configuration.context, configuration.databaseName, null,
                configuration.databaseVersion) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // tables are created on first use
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // tables are created on first use; existing ones are kept
            }
        };
    }

    static SQLiteDatabase getDatabase() {
        if (helper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize was not called");
        }
        return helper.getWritableDatabase();
    }

    /**
     * Takes no lock: another thread's open transaction holds the database, so this only waits for
     * it there. CREATE ... IF NOT EXISTS makes a second creation harmless.
     */
    static TableInfo table(Class<?> type) {
        TableInfo info = TABLES.get(type);
        if (info == null) {
            info = new TableInfo(type);
            info.create(getDatabase());
            TABLES.put(type, info);
        }
        return info;
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }

    public static boolean inTransaction() {
        return getDatabase().inTransaction();
    }
}
