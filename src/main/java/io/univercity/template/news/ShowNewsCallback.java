/*
 * Receives the identifier of a news item the user asked to open.
 */
package io.univercity.template.news;

public interface ShowNewsCallback {
    void news(final String newsIdentifier);
}
