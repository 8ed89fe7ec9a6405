package io.univercity.template.program;

/**
 * Callbacks for showing a location or a program item, each given by its identifier.
 */
public interface ShowProgramCallback {
    void navigate(String identifier);
    void programItem(String identifier);
}
