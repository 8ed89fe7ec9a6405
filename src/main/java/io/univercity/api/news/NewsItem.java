/*
 * Maps one news update both from XML, through the Simple XML annotations, and to an ActiveAndroid
 * table row, and travels between Android components as a Parcelable. After parsing,
 * postDeserialization looks up the stored row with the same identifier and either returns it
 * untouched or copies the fresh values onto it and flags it dirty. annotatedSave then writes only
 * dirty items, and the isDirty flag is the state linking the two steps.
 */
package io.univercity.api.news;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import io.univercity.api.persist.Cardable;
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

@Root @Table(name = "NewsItems", id = "_id")
public class NewsItem extends Model implements Parcelable, Cardable, HasBase64Content, PostProcessable<NewsItem>,
        Storable {

    /**
     * A second row with the same identifier replaces the existing row instead of failing the
     * insert.
     */
    @Column(unique = true, index = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    @Element
    public String identifier;

    @Column
    @Element
    public String title;

    @Column
    @Element
    public String description;

    @Column(index = true)
    @Element
    public String url;

    @Column
    @Element
    public String content;

    @Column
    @Element
    public String header;

    @Column
    @Element
    public String header_background;

    @Column(index = true)
    @Element
    public String createdAt;

    @Column
    @Element
    public String updatedAt;

    @Column
    @Element(required = false)
    public String deletedAt;

    /**
     * Not a column, so it is never stored; it starts false and becomes true only through flagDirty
     * or a parcel.
     */
    transient boolean isDirty;

    @Override public String getIdentifier() {return identifier;}
    /**
     * The content exposed through HasBase64Content is the header_background field, not the content
     * field.
     */
    @Override public String getContent() {return header_background;}

    @Override public boolean isDirty() {return isDirty;}
    @Override public String getCreatedAt() {return createdAt;}
    @Override public String getUpdatedAt() {return updatedAt;}

    @Override public NewsItem postDeserialization() {
        // The default argument is evaluated before the lookup runs, so this instance is always
        // flagged dirty; it is the result when no stored row is found or the lookup fails.
        NewsItem newsItem = get(identifier).onErrorReturn(throwable -> flagDirty()).toBlocking().firstOrDefault(flagDirty());
        // Example: stored updatedAt a and incoming b, so the stored record takes every incoming
        // value and is flagged dirty; with equal timestamps and a clean stored record it is
        // returned as is and saving skips it.
        if (newsItem.isDirty || !Objects.equals(newsItem.updatedAt, updatedAt)) {
            Timber.v("[post-deserialization] %s:%s, %s:%s", newsItem, newsItem.isDirty, newsItem.updatedAt, updatedAt);
            // The identifier is not copied because the lookup already matched on it.
            newsItem.url = url;
            newsItem.title = title;
            newsItem.description = description;
            newsItem.content = content;
            newsItem.header = header;
            newsItem.header_background = header_background;
            newsItem.createdAt = createdAt;
            newsItem.updatedAt = updatedAt;
            newsItem.deletedAt = deletedAt;
            newsItem.flagDirty();
        }
        return newsItem;
    }

    private NewsItem flagDirty() {
        isDirty = true;
        return this;
    }

    @Override public Long annotatedSave() {
        // Joining an open transaction lets NewsItems.annotatedSave write a whole batch in one
        // transaction; otherwise this opens its own, and endTransaction without
        // setTransactionSuccessful rolls it back if innerSave throws.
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
        // Only dirty items are written, and clearing the flag afterwards makes a repeated call a
        // no-op.
        if (isDirty) {
            save();
            Timber.v("Saved %s with id: %s", toString(), getId());
            Timber.w("%s", new Select().from(NewsItem.class).executeSingle());
            isDirty = false;
        }
    }

    @Override public String toString() {
        return String.format(Locale.US, "NewsItem@%s { id=%s, title=%s }:%s", url, identifier, title, getId());
    }

    /**
     * Items are equal when their identifiers match; the other item's identifier must be non-null
     * or this throws NullPointerException.
     */
    @Override public boolean equals(Object o) {return o instanceof NewsItem && ((NewsItem) o).identifier.equals(identifier);}

    @Override public int describeContents() {return 0;}

    /**
     * Write order must match the Parcel constructor exactly; the row id is not written, so an
     * unparcelled copy carries only the column values and the dirty flag.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identifier);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(content);
        dest.writeString(header);
        dest.writeString(header_background);
        dest.writeString(createdAt);
        dest.writeString(updatedAt);
        dest.writeString(deletedAt);
        dest.writeByte(isDirty ? (byte) 1 : (byte) 0);
    }

    public NewsItem() {}

    protected NewsItem(Parcel in) {
        identifier = in.readString();
        title = in.readString();
        description = in.readString();
        url = in.readString();
        content = in.readString();
        header = in.readString();
        header_background = in.readString();
        createdAt = in.readString();
        updatedAt = in.readString();
        deletedAt = in.readString();
        isDirty = in.readByte() == 1;
    }

    public static final Parcelable.Creator<NewsItem> CREATOR = new Parcelable.Creator<NewsItem>() {
        @Override public NewsItem createFromParcel(Parcel source) {return new NewsItem(source);}
        @Override public NewsItem[] newArray(int size) {return new NewsItem[size];}
    };


    public static Observable<NewsItem> get(String identifier) {
        return ObservablePersistenceHelper.findByIdentifier(NewsItem.class, identifier);
    }

    public static Observable<NewsItem> all() {
        return ObservablePersistenceHelper.streamAll(NewsItem.class);
    }
}
