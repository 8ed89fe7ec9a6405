/*
 * Models a user record that is parsed from XML, stored through ActiveAndroid columns and flattened
 * into a Parcel, with an optional nested location. The Parcel writer and the protected Parcel
 * constructor must keep the same field order, and Android rebuilds instances from that stream
 * through CREATOR.
 */
package io.univercity.api.app;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.annotation.Column;

import java.util.Locale;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "AppUser", strict = false)
public class AppUser implements Parcelable {
    /**
     * Unique with REPLACE, so saving a user whose identifier already exists replaces that row.
     */
    @Column(index = true, onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    @Element
    public String identifier;
    @Column(index = true)
    @Element(required = false)
    public String url;
    @Column
    @Element
    public String name;
    @Column
    @Element
    public String email;
    @Column
    @Element
    public String phone;
    @Column
    @Element(required = false)
    public String groupIdentifier;
    @Column
    @Element(required = false)
    public boolean isLeader;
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
     * The nested location has no Column annotation, so it is carried only by XML and the Parcel.
     */
    @Element(required = false)
    public AppUserLocation location;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.identifier);
        dest.writeString(this.url);
        dest.writeString(this.name);
        dest.writeString(this.email);
        dest.writeString(this.phone);
        dest.writeString(this.groupIdentifier);
        // The boolean is sent as one byte, 1 for true and 0 for false; the reader treats any
        // nonzero byte as true.
        dest.writeByte(this.isLeader ? (byte) 1 : (byte) 0);
        dest.writeString(this.createdAt);
        dest.writeString(this.updatedAt);
        dest.writeString(this.deletedAt);
        // writeParcelable stores the object's class name with its data and accepts null, which is
        // why the reader needs a class loader that can find AppUserLocation.
        dest.writeParcelable(this.location, 0);
    }

    public AppUser() {
    }

    protected AppUser(Parcel in) {
        this.identifier = in.readString();
        this.url = in.readString();
        this.name = in.readString();
        this.email = in.readString();
        this.phone = in.readString();
        this.groupIdentifier = in.readString();
        this.isLeader = in.readByte() != 0;
        this.createdAt = in.readString();
        this.updatedAt = in.readString();
        this.deletedAt = in.readString();
        this.location = in.readParcelable(AppUserLocation.class.getClassLoader());
    }

    public static final Parcelable.Creator<AppUser> CREATOR = new Parcelable.Creator<AppUser>() {
        @Override
        public AppUser createFromParcel(Parcel source) {
            return new AppUser(source);
        }

        @Override
        public AppUser[] newArray(int size) {
            return new AppUser[size];
        }
    };

    @Override
    public String toString() {
        // Locale.US keeps the output stable: identifier "u1" prints as AppUser@u1, and a null
        // identifier prints as AppUser@null.
        return String.format(Locale.US, "AppUser@%s", identifier);
    }
}
