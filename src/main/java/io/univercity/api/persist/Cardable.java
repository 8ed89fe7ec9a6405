/*
 * Parcelable, timestamped item that can be looked up by identifier.
 */
package io.univercity.api.persist;

import android.os.Parcelable;

public interface Cardable extends Parcelable, Timestamped {
    String getIdentifier();
}
