package io.univercity.template.program;

/**
 * Callbacks for opening either a URL or a program item by its identifier.
 */
public interface ShowProgramCallback {
    void navigate(String url);
    void programItem(String identifier);
}
