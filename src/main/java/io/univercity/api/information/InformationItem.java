/*
 * Maps one information item to an XML element and to a row of the InformationItems table, and
 * carries it through a Parcel. After XML parsing, postDeserialization looks up the stored row with
 * the same identifier, copies the parsed fields onto it when needed and flags it dirty.
 * annotatedSave then writes only dirty instances, inside a transaction, and clears the flag.
 * Calling annotatedSave on an item that was never merged writes nothing unless isDirty was already
 * set, for example by a Parcel.
 */
package io.univercity.api.information;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import io.univercity.api.persist.PostProcessable;
import io.univercity.api.persist.Storable;
import io.univercity.api.rx.ObservablePersistenceHelper;
import io.univercity.api.util.Objects;

import java.util.Locale;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import rx.Observable;

import timber.log.Timber;

@Table(name = "InformationItems", id = "_id")
@Root
public class InformationItem extends Model
        implements Parcelable, PostProcessable<InformationItem>, Storable {

    /**
     * Unique with REPLACE on conflict, so saving a row whose identifier already exists replaces
     * that row instead of failing.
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
    @Element
    public String content;

    @Column
    @Element
    public boolean isAListOfItems;

    @Column
    @Element
    public String createdAt;

    @Column
    @Element
    public String updatedAt;

    /**
     * Optional in the XML, so it stays null when the element is absent.
     */
    @Column
    @Element(required = false)
    public String deletedAt;

    /**
     * Neither a column nor an XML element. flagDirty sets it and a completed save clears it, and
     * innerSave checks it to decide whether to write.
     */
    transient boolean isDirty;

    public InformationItem() {
    }

    @Override
    public InformationItem postDeserialization() {
        // Falls back to this instance, flagged dirty, when no stored copy exists or the lookup fails
        InformationItem persistedItem = get(identifier)
                .onErrorReturn(t -> flagDirty())
                .toBlocking()
                .firstOrDefault(flagDirty());

        // Copies when the item is new or its stored updatedAt differs from the parsed one. For
        // example, stored "A" and parsed "B" copies every field except identifier, which already
        // matches. Equal values return the stored item untouched. identifier is not copied because
        // the lookup already matched on it.
        if (persistedItem.isDirty || !Objects.equals(persistedItem.updatedAt, updatedAt)) {
            Timber.v("[post-deserialization] %s:%s, %s:%s", persistedItem, persistedItem.isDirty, persistedItem.updatedAt, updatedAt);
            persistedItem.url = url;
            persistedItem.title = title;
            persistedItem.content = content;
            persistedItem.isAListOfItems = isAListOfItems;
            persistedItem.createdAt = createdAt;
            persistedItem.updatedAt = updatedAt;
            persistedItem.deletedAt = deletedAt;

            persistedItem
                    .flagDirty();
        }

        return persistedItem;
    }

    /**
     * Returns this so that it can serve as the fallback value in the lookup chain above.
     */
    private InformationItem flagDirty() {
        isDirty = true;

        return this;
    }

    @Override
    public Long annotatedSave() {
        // Reuses a transaction that is already open, such as the one
        // InformationItems.annotatedSave opens, so a whole batch commits or rolls back as one.
        // Otherwise it opens its own transaction.
        if (ActiveAndroid.inTransaction()) {
            innerSave();
        } else {
            ActiveAndroid.beginTransaction();
            try {
                innerSave();
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                // Runs even if save throws, and because setTransactionSuccessful was then skipped,
                // the transaction is rolled back.
                ActiveAndroid.endTransaction();
            }
        }
        // Returns the row id whether or not anything was written.
        return getId();
    }

    private void innerSave() {
        if (isDirty) {
            save();
            Timber.v("Saved %s with id: %s", toString(), getId());
            // The flag is cleared only after save returns, so a save that throws leaves the item
            // dirty and it is written on the next call.
            isDirty = false;
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "InformationItem@%s { id=%s, title=%s }:%s", url, identifier, title, getId());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor field for field, since a Parcel carries no
     * field names. Booleans travel as a byte of 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.identifier);
        dest.writeString(this.url);
        dest.writeString(this.title);
        dest.writeString(this.content);
        dest.writeByte(this.isAListOfItems ? (byte) 1 : (byte) 0);
        dest.writeString(this.createdAt);
        dest.writeString(this.updatedAt);
        dest.writeString(this.deletedAt);
        dest.writeByte((byte) (isDirty ? 1 : 0));
    }

    protected InformationItem(Parcel in) {
        this.identifier = in.readString();
        this.url = in.readString();
        this.title = in.readString();
        this.content = in.readString();
        this.isAListOfItems = in.readByte() != 0;
        this.createdAt = in.readString();
        this.updatedAt = in.readString();
        this.deletedAt = in.readString();
        // Restores the dirty flag, so an item that was merged but not yet saved is still written
        // after it crosses a Parcel.
        this.isDirty = in.readByte() == 1;
    }

    public static final Creator<InformationItem> CREATOR = new Creator<InformationItem>() {
        public InformationItem createFromParcel(Parcel source) {
            return new InformationItem(source);
        }

        public InformationItem[] newArray(int size) {
            return new InformationItem[size];
        }
    };

    /**
     * Looks up the stored item by identifier, and postDeserialization blocks on the first item
     * this emits.
     */
    public static Observable<InformationItem> get(String identifier) {
        return ObservablePersistenceHelper.findByIdentifier(InformationItem.class, identifier);
    }

    public static Observable<InformationItem> all() {
        return ObservablePersistenceHelper.streamAll(InformationItem.class);
    }
}
