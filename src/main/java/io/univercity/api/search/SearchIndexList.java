/*
 * Holds the entries of the XML root that lists SearchIndex elements inline. postDeserialization
 * replaces each parsed entry with the result of its own postDeserialization, which is either a
 * stored row or the new entry. annotatedSave then writes all entries in one transaction, and each
 * entry's own save joins it. Iteration and size read the list directly, and Parcel support carries
 * it as a typed list.
 */
package io.univercity.api.search;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.ActiveAndroid;

import io.univercity.api.persist.PostProcessable;
import io.univercity.api.persist.Storable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "SearchIndex")
public class SearchIndexList implements Parcelable,  PostProcessable<SearchIndexList>, Storable, Iterable<SearchIndex> {

    /**
     * Entries may be absent from the XML, and the list starts empty.
     */
    @ElementList(entry = "SearchIndex", inline = true, required = false)
    List<SearchIndex> index = new ArrayList<>();

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder("[\n");
        for (SearchIndex searchIndex : index) {
            // Goes through the static toString, so a null entry prints as "SearchIndex@null".
            sb.append(toString(searchIndex));
        }
        sb.append(']');
        return sb.toString();
    }

    @Override
    public Iterator<SearchIndex> iterator() {
        return index.iterator();
    }

    public int size() {
        return index.size();
    }

    public static String toString(SearchIndex searchIndex) {
        return searchIndex == null ? "SearchIndex@null" : searchIndex.toString();
    }

    @Override
    public SearchIndexList postDeserialization() {

        // Uses an index loop so that each slot can be replaced in place; a null entry throws a
        // NullPointerException here.
        for (int i = 0; i < size(); i++) {

            index.set(i, index.get(i).postDeserialization());
        }

        return this;
    }

    @Override
    public Long annotatedSave() {
        // All entries commit together. If any save throws, setTransactionSuccessful is never
        // reached, so endTransaction rolls the whole batch back.
        ActiveAndroid.beginTransaction();
        try {
            for (SearchIndex searchIndex : index) {
                searchIndex.annotatedSave();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
        // Always 0, because a list has no single row id.
        return 0l;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.index);
    }

    public SearchIndexList() {
    }

    protected SearchIndexList(Parcel in) {
        // Reads with SearchIndex.CREATOR, which matches the writeTypedList call in writeToParcel.
        this.index = in.createTypedArrayList(SearchIndex.CREATOR);
    }

    public static final Creator<SearchIndexList> CREATOR = new Creator<SearchIndexList>() {
        @Override
        public SearchIndexList createFromParcel(Parcel source) {
            return new SearchIndexList(source);
        }

        @Override
        public SearchIndexList[] newArray(int size) {
            return new SearchIndexList[size];
        }
    };
}
