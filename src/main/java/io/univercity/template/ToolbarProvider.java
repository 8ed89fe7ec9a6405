package io.univercity.template;

import android.support.v7.widget.Toolbar;

/**
 * Implemented by screens whose fragments may retitle the screen's toolbar.
 */
public interface ToolbarProvider {
    Toolbar getToolbar();
}
