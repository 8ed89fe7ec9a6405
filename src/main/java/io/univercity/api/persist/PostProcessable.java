/*
 * Lets a parsed object return a Parcelable replacement for itself.
 */
package io.univercity.api.persist;

import android.os.Parcelable;

public interface PostProcessable <V extends Parcelable> {
    V postDeserialization();
}
