/*
 * Narrows the generic publisher contract to Android Intent values.
 */
package io.univercity.template.rx;

import android.content.Intent;

public interface IntentPublisher extends Publisher<Intent> {
}
