/*
 * Holds the flat list of InformationItem elements from the server's XML as one object that can be
 * iterated, parcelled and stored. postDeserialization replaces each parsed item with its merged
 * stored counterpart. annotatedSave then writes every item inside one shared transaction, so
 * postDeserialization must run first, since only dirty items are written.
 */
package io.univercity.api.information;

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

@Root
public class InformationItems implements Parcelable, PostProcessable<InformationItems>,
        Storable, Iterable<InformationItem> {

    /**
     * The entries sit directly under the root element. Because the list is optional, a response
     * with no entries keeps this empty list.
     */
    @ElementList(entry = "InformationItem", inline = true, required = false)
    List<InformationItem> informationItems = new ArrayList<>();

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("[\n");

        for (InformationItem informationItem : informationItems) {
            builder.append(toString(informationItem));
        }

        return builder.append(']').toString();
    }

    @Override
    public Iterator<InformationItem> iterator() {
        return informationItems.iterator();
    }

    public int size() {
        return informationItems.size();
    }

    public static String toString(InformationItem informationItem) {
        return informationItem == null ? "InformationItem@null" : informationItem.toString();
    }

    @Override
    public InformationItems postDeserialization() {
        // Sets each slot by index so the list ends up holding the instances that the merge
        // returned, and those are the objects annotatedSave writes.
        for (int i = 0; i < size(); i++) {
            informationItems.set(i, informationItems.get(i).postDeserialization());
        }

        return this;
    }

    @Override
    public Long annotatedSave() {
        // Opens one outer transaction, and each InformationItem.annotatedSave finds it open and
        // saves directly. If any item throws, setTransactionSuccessful is skipped and the whole
        // batch is rolled back.
        ActiveAndroid.beginTransaction();
        try {
            for (InformationItem informationItem : informationItems) {
                informationItem.annotatedSave();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }

        // Returns a constant 0 however many rows were written.
        return 0L;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each item is written through its own writeToParcel, and the Parcel constructor reads
        // them back with InformationItem.CREATOR.
        dest.writeTypedList(informationItems);
    }

    public InformationItems() {
    }

    protected InformationItems(Parcel in) {
        this.informationItems = in.createTypedArrayList(InformationItem.CREATOR);
    }

    public static final Parcelable.Creator<InformationItems> CREATOR = new Parcelable.Creator<InformationItems>() {
        public InformationItems createFromParcel(Parcel source) {
            return new InformationItems(source);
        }

        public InformationItems[] newArray(int size) {
            return new InformationItems[size];
        }
    };
}
