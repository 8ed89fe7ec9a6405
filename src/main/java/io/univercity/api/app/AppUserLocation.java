/*
 * Models one user's position in a group as nullable latitude and longitude plus owner identifiers
 * and timestamps, which are parsed from XML, stored in columns and sent as a Parcel. Equality and
 * hashing rest on userIdentifier alone, so two locations for the same user compare equal even when
 * their coordinates differ.
 */
package io.univercity.api.app;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.annotation.Column;

import io.univercity.api.util.Objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Location", strict = false)
public class AppUserLocation implements Parcelable {
    /**
     * Boxed Double lets a missing coordinate stay null instead of becoming 0.0; every element here
     * is optional.
     */
    @Column
    @Element(required = false)
    public Double latitude;
    @Column
    @Element(required = false)
    public Double longitude;
    @Column
    @Element(required = false)
    public String userIdentifier;
    @Column
    @Element(required = false)
    public String groupIdentifier;
    @Column
    @Element(required = false)
    public String createdAt;
    @Column
    @Element(required = false)
    public String updatedAt;
    @Column
    @Element(required = false)
    public String deletedAt;

    public AppUserLocation() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue stores a type tag ahead of each value, so a null coordinate survives the
        // round trip and readValue gives null back for it.
        dest.writeValue(this.latitude);
        dest.writeValue(this.longitude);
        dest.writeString(this.userIdentifier);
        dest.writeString(this.groupIdentifier);
        dest.writeString(this.createdAt);
        dest.writeString(this.updatedAt);
        dest.writeString(this.deletedAt);
    }

    protected AppUserLocation(Parcel in) {
        this.latitude = (Double) in.readValue(Double.class.getClassLoader());
        this.longitude = (Double) in.readValue(Double.class.getClassLoader());
        this.userIdentifier = in.readString();
        this.groupIdentifier = in.readString();
        this.createdAt = in.readString();
        this.updatedAt = in.readString();
        this.deletedAt = in.readString();
    }

    public static final Creator<AppUserLocation> CREATOR = new Creator<AppUserLocation>() {
        @Override
        public AppUserLocation createFromParcel(Parcel source) {
            return new AppUserLocation(source);
        }

        @Override
        public AppUserLocation[] newArray(int size) {
            return new AppUserLocation[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        // Compares userIdentifier only, so a set or list lookup treats a newer position for the
        // same user as already present.
        return o instanceof AppUserLocation && Objects.equals(((AppUserLocation) o).userIdentifier, userIdentifier);
    }

    @Override
    public int hashCode() {
        return userIdentifier != null ? userIdentifier.hashCode() : 0;
    }
}
