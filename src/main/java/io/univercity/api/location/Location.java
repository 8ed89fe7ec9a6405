/*
 * Maps one map location to an XML element and to a row of the Locations table, and carries it
 * through a Parcel. It exposes identifier and markerImage through the HasBase64Content accessors.
 * postDeserialization merges freshly parsed fields into the stored row with the same identifier
 * and flags it dirty when something changed. annotatedSave then writes only dirty instances,
 * inside a transaction of its own or the caller's. Two locations are equal when their identifiers
 * match.
 */
package io.univercity.api.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import io.univercity.api.persist.HasBase64Content;
import io.univercity.api.persist.PostProcessable;
import io.univercity.api.persist.Storable;
import io.univercity.api.rx.ObservablePersistenceHelper;
import io.univercity.api.util.Objects;

import java.util.Locale;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import rx.Observable;

import timber.log.Timber;

@Table(name = "Locations", id = "_id")
@Root
public class Location extends Model
        implements Parcelable, HasBase64Content, PostProcessable<Location>, Storable {

    /**
     * Unique with REPLACE on conflict, so saving a location whose identifier is already stored
     * replaces that row.
     */
    @Column(index = true, unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    @Element
    public String identifier;

    @Column(index = true)
    @Element
    public String url;

    @Column
    @Element
    public String title;

    @Column
    @Element(required = false)
    public String snippet;

    /**
     * Optional in the XML, so it is left at 0 when the element is absent.
     */
    @Column
    @Element(required = false)
    public int markerColor;

    @Column
    @Element
    public double latitude;

    @Column
    @Element
    public double longitude;

    @Column
    @Element(required = false)
    public String actionUrl;

    /**
     * Optional, so it is null when absent. getContent returns this value.
     */
    @Column
    @Element(required = false)
    public String markerImage;

    @Column
    @Element
    public String createdAt;

    @Column
    @Element
    public String updatedAt;

    @Column
    @Element(required = false)
    public String deletedAt;

    /**
     * Neither a column nor an XML element. flagDirty sets it and a completed save clears it, and
     * innerSave writes only while it is set.
     */
    transient boolean isDirty;

    public Location() {
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    /**
     * Callers of the HasBase64Content interface receive the marker image string as the content.
     */
    @Override
    public String getContent() {
        return markerImage;
    }

    @Override
    public Location postDeserialization() {
        // Falls back to this instance, flagged dirty, when no stored copy exists or the lookup fails
        Location persistedItem = get(identifier)
                .onErrorReturn(t -> flagDirty())
                .toBlocking()
                .firstOrDefault(flagDirty());

        // Copies when the location is new or its stored updatedAt differs from the parsed one. For
        // example, a stored value of "A" and a parsed value of "B" copies every field but
        // identifier, including the coordinates and the marker data, and flags the result. Equal
        // values return the stored copy unchanged and unflagged.
        if (persistedItem.isDirty || !Objects.equals(persistedItem.updatedAt, updatedAt)) {
            Timber.v("[post-deserialization] %s:%s, %s:%s", persistedItem, persistedItem.isDirty, persistedItem.updatedAt, updatedAt);
            persistedItem.url = url;
            persistedItem.title = title;
            persistedItem.snippet = snippet;
            persistedItem.markerColor = markerColor;
            persistedItem.latitude = latitude;
            persistedItem.longitude = longitude;
            persistedItem.actionUrl = actionUrl;
            persistedItem.markerImage = markerImage;
            persistedItem.createdAt = createdAt;
            persistedItem.updatedAt = updatedAt;
            persistedItem.deletedAt = deletedAt;

            persistedItem
                    .flagDirty();
        }

        return persistedItem;
    }

    private Location flagDirty() {
        isDirty = true;

        return this;
    }

    @Override
    public Long annotatedSave() {
        // Joins a transaction that is already open, such as the one Locations.annotatedSave opens,
        // so a batch commits together. Otherwise it wraps this single save in its own transaction.
        if (ActiveAndroid.inTransaction()) {
            innerSave();
        } else {
            ActiveAndroid.beginTransaction();
            try {
                innerSave();
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                // Always ends the transaction, and it rolls back unless setTransactionSuccessful
                // was reached.
                ActiveAndroid.endTransaction();
            }
        }
        // Returns the row id even when the location was not dirty and nothing was written.
        return getId();
    }

    private void innerSave() {
        if (isDirty) {
            save();
            Timber.v("Saved %s with id: %s", toString(), getId());
            // The flag is cleared only after save returns, so a save that throws leaves the
            // location dirty and it is written on the next call.
            isDirty = false;
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "Location@%s { id=%s, title=%s position[%s:%s] }:%s", url, identifier, title, latitude, longitude, getId());
    }

    @Override
    public boolean equals(Object obj) {
        // Compares identifier only, so two instances holding different coordinates but the same
        // identifier count as equal.
        return obj instanceof Location && ((Location) obj).identifier.equals(identifier);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor exactly, because a Parcel stores values by
     * position, not by name.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.identifier);
        dest.writeString(this.url);
        dest.writeString(this.title);
        dest.writeString(this.snippet);
        dest.writeInt(this.markerColor);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeString(this.actionUrl);
        dest.writeString(this.markerImage);
        dest.writeString(this.createdAt);
        dest.writeString(this.updatedAt);
        dest.writeString(this.deletedAt);
        dest.writeByte((byte) (isDirty ? 1 : 0));
    }

    protected Location(Parcel in) {
        this.identifier = in.readString();
        this.url = in.readString();
        this.title = in.readString();
        this.snippet = in.readString();
        this.markerColor = in.readInt();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.actionUrl = in.readString();
        this.markerImage = in.readString();
        this.createdAt = in.readString();
        this.updatedAt = in.readString();
        this.deletedAt = in.readString();
        // Keeps the dirty flag across the Parcel, so a merged but unsaved location is still
        // written later.
        this.isDirty = in.readByte() == 1;
    }

    public static final Creator<Location> CREATOR = new Creator<Location>() {
        public Location createFromParcel(Parcel source) {
            return new Location(source);
        }

        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

    /**
     * Looks up the stored location by identifier, and postDeserialization blocks on the first item
     * this emits.
     */
    public static Observable<Location> get(String identifier) {
        return ObservablePersistenceHelper.findByIdentifier(Location.class, identifier);
    }

    /**
     * Streams every stored location.
     */
    public static Observable<Location> all() {
        return ObservablePersistenceHelper.streamAll(Location.class);
    }
}
