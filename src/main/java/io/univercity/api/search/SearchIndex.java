/*
 * SearchIndex is both a stored ActiveAndroid row and a Simple XML element for one search entry,
 * with the url column as its unique key. After XML parsing, postDeserialization looks up the
 * stored row for the same url and returns either that row, updated when its content differs, or
 * the parsed object itself, marking whichever needs writing as dirty. annotatedSave then writes
 * only dirty entries, opening a transaction when none is active. The Parcelable methods carry the
 * columns and the dirty flag, but not the row id.
 */
package io.univercity.api.search;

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

@Table(name = "SearchIndex", id = "_id")
@Root
public class SearchIndex extends Model implements Parcelable, PostProcessable<SearchIndex>, Storable {

    @Column
    @Element
    public String identifier;

    @Column
    @Element
    public String title;

    /**
     * A second row with the same url replaces the existing one instead of failing.
     */
    @Column(unique = true, index = true,
            onUniqueConflict = Column.ConflictAction.REPLACE)
    @Element
    String url;
    @Column(name = "indexedContent")
    @Element
    public String index;
    /**
     * Not a column: set when the entry must be written and cleared after a save.
     */
    transient boolean isDirty;

    public SearchIndex() {

    }

    @Override
    public SearchIndex postDeserialization() {

        // Blocks the calling thread until the lookup finishes; when no stored row exists, the
        // NotFoundException is swapped for this parsed object flagged dirty, so it is inserted as
        // a new row.
        SearchIndex dbIndex = get(url)
                .onErrorReturn(e -> flagDirty())
                .toBlocking()
                .firstOrDefault(flagDirty());

        // A stored row whose index and title match the parsed ones comes back unflagged and is
        // skipped on save. If the stored title is "A" and the parsed one is "B", the parsed
        // content is copied onto the stored row, which keeps its id and is flagged dirty.
        if (dbIndex.isDirty || !Objects.equals(dbIndex.index, index) || !Objects.equals(dbIndex.title, title)) {
            Timber.v("[post-deserialization] %s:%s", dbIndex, dbIndex.isDirty);

            dbIndex.index = index;
            dbIndex.title = title;
            dbIndex.identifier = identifier;
            dbIndex.flagDirty();
        }

        return dbIndex;
    }

    private SearchIndex flagDirty() {
        isDirty = true;
        return this;
    }


    @Override
    public Long annotatedSave() {

        // When called from SearchIndexList's transaction, the save joins that transaction instead
        // of opening its own.
        if (ActiveAndroid.inTransaction()) {
            innerSave();
        } else {
            ActiveAndroid.beginTransaction();
            try {
                innerSave();
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }

        return getId();
    }

    private void innerSave() {

        if (isDirty) {
            save();
            Timber.v("Saved %s with id: %s", toString(), getId());

            // Cleared so that a repeated save does not rewrite an unchanged row.
            isDirty = false;
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "SearchIndex@%s { id=%s, title=%s }:%s", url, identifier, title, getId());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in SearchIndex(Parcel): url, identifier,
        // title, index, then the dirty byte.
        dest.writeString(this.url);
        dest.writeString(this.identifier);
        dest.writeString(this.title);
        dest.writeString(this.index);
        dest.writeByte(isDirty ? (byte) 1 : (byte) 0);
    }

    protected SearchIndex(Parcel in) {
        this.url = in.readString();
        this.identifier = in.readString();
        this.title = in.readString();
        this.index = in.readString();
        this.isDirty = in.readByte() == 1;
    }

    public static final Creator<SearchIndex> CREATOR = new Creator<SearchIndex>() {
        @Override
        public SearchIndex createFromParcel(Parcel source) {
            return new SearchIndex(source);
        }

        @Override
        public SearchIndex[] newArray(int size) {
            return new SearchIndex[size];
        }
    };

    public static Observable<SearchIndex> get(String url) {
        return ObservablePersistenceHelper.findSingleByField(SearchIndex.class, "url", url);
    }

    public static Observable<SearchIndex> all() {
        return ObservablePersistenceHelper.streamAllUnordered(SearchIndex.class);
    }
}
