/*
 * Holds the list of Location elements parsed from the server's XML as one object that can be
 * iterated, parcelled and stored. postDeserialization swaps each parsed location for its merged
 * stored counterpart. annotatedSave writes them all in one transaction. Run postDeserialization
 * first, because only dirty locations are saved.
 */
package io.univercity.api.location;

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
public class Locations implements Parcelable, PostProcessable<Locations>, Storable, Iterable<Location> {

    /**
     * The entries sit directly under the root element, and a response without any keeps this empty
     * list.
     */
    @ElementList(entry = "Location", inline = true, required = false)
    List<Location> locations = new ArrayList<>();

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("[\n");

        for (Location location : locations) {
            builder.append(toString(location));
        }

        return builder.append(']').toString();
    }

    @Override
    public Iterator<Location> iterator() {
        return locations.iterator();
    }

    public int size() {
        return locations.size();
    }

    public static String toString(Location location) {
        return location == null ? "Location@null" : location.toString();
    }

    @Override
    public Locations postDeserialization() {
        for (int i = 0; i < size(); i++) {
            // Sets each slot by index so the list afterwards holds the merged instances that
            // annotatedSave will write.
            locations.set(i, locations.get(i).postDeserialization());
        }

        return this;
    }

    @Override
    public Long annotatedSave() {
        // Every Location.annotatedSave inside finds this transaction open and saves directly, so
        // one failure rolls back every location in the batch.
        ActiveAndroid.beginTransaction();
        try {
            for (Location location : locations) {
                location.annotatedSave();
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
        dest.writeTypedList(locations);
    }

    public Locations() {
    }

    protected Locations(Parcel in) {
        this.locations = in.createTypedArrayList(Location.CREATOR);
    }

    public static final Parcelable.Creator<Locations> CREATOR = new Parcelable.Creator<Locations>() {
        public Locations createFromParcel(Parcel source) {
            return new Locations(source);
        }

        public Locations[] newArray(int size) {
            return new Locations[size];
        }
    };

    /**
     * Returns a copy, so callers can change the returned list without changing this collection.
     */
    public List<Location> getLocations() {
        return new ArrayList<>(locations);
    }
}
