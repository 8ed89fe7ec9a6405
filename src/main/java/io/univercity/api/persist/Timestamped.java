/*
 * Exposes a dirty flag plus creation and update timestamp strings.
 */
package io.univercity.api.persist;

public interface Timestamped {
    boolean isDirty();
    String getCreatedAt();
    String getUpdatedAt();
}
