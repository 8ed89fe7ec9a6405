// Stand-in for ActiveAndroid's Configuration (ActiveAndroid is served by no registry): the
// database file name and schema version.
package com.activeandroid;

import android.content.Context;

public class Configuration {
    final Context context;
    final String databaseName;
    final int databaseVersion;

    private Configuration(Builder builder) {
        context = builder.context;
        databaseName = builder.databaseName;
        databaseVersion = builder.databaseVersion;
    }

    public static class Builder {
        private final Context context;
        private String databaseName = "Application.db";
        private int databaseVersion = 1;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setDatabaseName(String databaseName) {
            this.databaseName = databaseName;
            return this;
        }

        public Builder setDatabaseVersion(int databaseVersion) {
            this.databaseVersion = databaseVersion;
            return this;
        }

        /**
         * When a setter is not called, this stub keeps Application.db and version 1, unlike
         * ActiveAndroid, which reads the manifest's AA_DB_NAME and AA_DB_VERSION meta-data before
         * using those defaults.
         */
        public Configuration create() {
            return new Configuration(this);
        }
    }
}
