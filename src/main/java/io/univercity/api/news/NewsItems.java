/*
 * Holds the news items parsed from an XML response of Update entries and processes them as a
 * batch. Call postDeserialization before annotatedSave: freshly parsed items are not dirty, so
 * saving first writes nothing.
 */
package io.univercity.api.news;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.ActiveAndroid;

import io.univercity.api.persist.PostProcessable;
import io.univercity.api.persist.Storable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root public class NewsItems implements Parcelable, PostProcessable<NewsItems>, Storable, Iterable<NewsItem> {

    /**
     * Each inline Update element becomes one NewsItem, and the XML may contain none.
     */
    @ElementList(entry = "Update", inline = true, required = false)
    List<NewsItem> newsItems = new ArrayList<>();

    public NewsItems() {}

    @Override public String toString() {
        StringBuilder builder = new StringBuilder("[\n");
        for (NewsItem newsItem : newsItems) builder.append(toString(newsItem));
        return builder.append(']').toString();
    }

    @Override public Iterator<NewsItem> iterator() {return newsItems.iterator();}

    /**
     * Returns a copy, so changes to it do not reach this list.
     */
    public Collection<NewsItem> getCollection() {return new ArrayList<>(newsItems);}
    public int size() {return newsItems.size();}
    public static String toString(NewsItem newsItem) {
        return newsItem == null ? "NewsItem@null" :
                String.format(Locale.US, "NewsItem@%s { id=%s, title=%s }", newsItem.url, newsItem.identifier, newsItem.title);
    }

    @Override public NewsItems postDeserialization() {
        // Each entry is replaced in place by the stored record it resolved to, or by itself when
        // no stored record exists.
        for (int i = 0; i < size(); ++i) newsItems.set(i, newsItems.get(i).postDeserialization());
        return this;
    }
    @Override public Long annotatedSave() {
        // Each item sees this open transaction and joins it, so the batch commits or rolls back as
        // a whole; the result is always 0L, not a row id.
        ActiveAndroid.beginTransaction();
        try {
            for (NewsItem item : newsItems) item.annotatedSave();
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
        return 0L;
    }

    @Override public int describeContents() {return 0;}

    @Override public void writeToParcel(Parcel dest, int flags) {dest.writeTypedList(newsItems);}

    protected NewsItems(Parcel in) {newsItems = in.createTypedArrayList(NewsItem.CREATOR);}

    public static final Parcelable.Creator<NewsItems> CREATOR = new Parcelable.Creator<NewsItems>() {
        @Override public NewsItems createFromParcel(Parcel source) {return new NewsItems(source);}
        @Override public NewsItems[] newArray(int size) {return new NewsItems[size];}
    };
}
