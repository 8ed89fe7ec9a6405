/*
 * Holds a key string named for the database version.
 */
package io.univercity.api.persist;

public class PreferenceKeys {
    public static final String DATABASE_VERSION = "io.univercity.api.database_version";
}
