/*
 * An Rx function that takes a View and builds a Snackbar for it.
 */
package io.univercity.template.rx;

import android.support.design.widget.Snackbar;
import android.view.View;

import rx.functions.Func1;

public interface SnackbarBuildAction extends Func1<View, Snackbar> {
}
