/*
 * Publishes Snackbar-building functions, so the receiver supplies the View.
 */
package io.univercity.template.rx;

public interface SnackbarBuilderPublisher extends Publisher<SnackbarBuildAction> {
}
