/*
 * Holds a scannable task record that is fetched as XML, stored in columns and passed as a Parcel.
 * The record has an identifier, url, task number, title, points, optional content and timestamps.
 * With no equals override, instances compare by reference.
 */
package io.univercity.api.app;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.annotation.Column;

import org.simpleframework.xml.Element;

public class Scannable implements Parcelable {
    /**
     * Unique with REPLACE, so storing a second record with the same identifier overwrites the
     * first.
     */
    @Column(index = true, onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    @Element
    public String identifier;
    @Column(index = true)
    @Element
    public String url;
    @Column
    @Element
    public int taskNumber;
    @Column
    @Element
    public String taskTitle;
    /**
     * Points are kept as text, not a number, both in XML and in the Parcel.
     */
    @Column
    @Element
    public String taskPoints;
    @Column
    @Element(required = false)
    public String content;
    @Column
    @Element
    public String createdAt;
    @Column
    @Element
    public String updatedAt;
    @Column
    @Element(required = false)
    public String deletedAt;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor exactly; taskNumber is the only int and is
        // read with readInt in the same slot.
        dest.writeString(this.identifier);
        dest.writeString(this.url);
        dest.writeInt(this.taskNumber);
        dest.writeString(this.taskTitle);
        dest.writeString(this.taskPoints);
        dest.writeString(this.content);
        dest.writeString(this.createdAt);
        dest.writeString(this.updatedAt);
        dest.writeString(this.deletedAt);
    }

    public Scannable() {
    }

    protected Scannable(Parcel in) {
        this.identifier = in.readString();
        this.url = in.readString();
        this.taskNumber = in.readInt();
        this.taskTitle = in.readString();
        this.taskPoints = in.readString();
        this.content = in.readString();
        this.createdAt = in.readString();
        this.updatedAt = in.readString();
        this.deletedAt = in.readString();
    }

    public static final Parcelable.Creator<Scannable> CREATOR = new Parcelable.Creator<Scannable>() {
        @Override
        public Scannable createFromParcel(Parcel source) {
            return new Scannable(source);
        }

        @Override
        public Scannable[] newArray(int size) {
            return new Scannable[size];
        }
    };
}
