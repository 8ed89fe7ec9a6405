/*
 * Saves an object to storage and reports a Long result.
 */
package io.univercity.api.persist;

public interface Storable {
    Long annotatedSave();
}
