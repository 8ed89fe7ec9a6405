/*
 * Pairs an identifier with content a caller can read as text.
 */
package io.univercity.api.persist;

public interface HasBase64Content {
    String getIdentifier();
    String getContent();
}
