/*
 * Models a group record that is parsed from XML, stored through ActiveAndroid columns and passed
 * between Android components as a Parcel, along with its member, leader and location lists. The
 * nested Score type adds an integer score and can turn itself back into a plain group. Equality
 * and hashing rest only on identifier, and plain groups and scores are kept apart so that neither
 * ever equals the other.
 */
package io.univercity.api.app;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.annotation.Column;

import io.univercity.api.persist.Cardable;
import io.univercity.api.util.Objects;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "AppGroup")
public class AppGroup implements Parcelable, Cardable {
    /**
     * Unique indexed column with REPLACE on conflict, so storing a group whose identifier already
     * exists overwrites that row instead of failing.
     */
    @Column(index = true, onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    @Element
    public String identifier;
    @Column(index = true)
    @Element(required = false)
    public String url;
    @Column
    @Element
    public String title;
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
     * The lists have no Column annotation, so they travel through XML and the Parcel but are not
     * stored in the table.
     */
    @ElementList(empty = false, entry = "Member", required = false)
    public List<AppUser> members;
    @ElementList(empty = false, entry = "Leader", required = false)
    public List<AppUser> leaders;
    @ElementList(empty = false, entry = "Location", required = false)
    public List<AppUserLocation> locations;

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public String getCreatedAt() {
        return createdAt;
    }

    @Override
    public String getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.identifier);
        dest.writeString(this.url);
        dest.writeString(this.title);
        dest.writeString(this.createdAt);
        dest.writeString(this.updatedAt);
        dest.writeString(this.deletedAt);
        dest.writeTypedList(this.members);
        dest.writeTypedList(this.leaders);
        dest.writeTypedList(this.locations);
    }

    public AppGroup() {
    }

    protected AppGroup(Parcel in) {
        this.identifier = in.readString();
        this.url = in.readString();
        this.title = in.readString();
        this.createdAt = in.readString();
        this.updatedAt = in.readString();
        this.deletedAt = in.readString();
        // Each typed list is rebuilt with the CREATOR of its element type, so the element class
        // must match the one written.
        this.members = in.createTypedArrayList(AppUser.CREATOR);
        this.leaders = in.createTypedArrayList(AppUser.CREATOR);
        this.locations = in.createTypedArrayList(AppUserLocation.CREATOR);
    }

    public static final Parcelable.Creator<AppGroup> CREATOR = new Parcelable.Creator<AppGroup>() {
        @Override
        public AppGroup createFromParcel(Parcel source) {
            return new AppGroup(source);
        }

        @Override
        public AppGroup[] newArray(int size) {
            return new AppGroup[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        // Excluding Score keeps equality symmetric with Score.equals. A group and a score with the
        // same identifier compare unequal in both directions, while two plain groups with
        // identifier "a" are equal.
        return o instanceof AppGroup && !(o instanceof Score) && Objects.equals(((AppGroup) o).identifier, identifier);
    }

    @Override
    public int hashCode() {
        // Hashes only identifier, to match equals; a null identifier hashes to 0.
        return identifier != null ? identifier.hashCode() : 0;
    }

    public static class Score extends AppGroup implements Cardable {
        @Element
        int score;

        public int getScore() {
            return score;
        }

        @Override
        public String getIdentifier() {
            return identifier;
        }

        @Override
        public String getCreatedAt() {
            return createdAt;
        }

        @Override
        public String getUpdatedAt() {
            return updatedAt;
        }

        @Override
        public boolean isDirty() {
            return false;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes the whole parent block first and the score last, so the Parcel constructor
            // can let super read its fields before it reads the int.
            super.writeToParcel(dest, flags);
            dest.writeInt(this.score);
        }

        public Score() {
        }

        protected Score(Parcel in) {
            super(in);
            this.score = in.readInt();
        }

        /**
         * Copies the scalar fields into a new plain AppGroup. The three lists are shared by
         * reference, so a change to one list shows in both objects. The result can equal other
         * plain groups, which the Score itself never can.
         */
        public AppGroup toGroup() {
            AppGroup group = new AppGroup();
            group.identifier = identifier;
            group.title = title;
            group.url = url;
            group.createdAt = createdAt;
            group.updatedAt = updatedAt;
            group.deletedAt = deletedAt;
            group.members = members;
            group.leaders = leaders;
            group.locations = locations;
            return group;
        }

        public static final Parcelable.Creator<Score> CREATOR = new Parcelable.Creator<Score>() {
            @Override
            public Score createFromParcel(Parcel source) {
                return new Score(source);
            }

            @Override
            public Score[] newArray(int size) {
                return new Score[size];
            }
        };

        @Override
        public boolean equals(Object o) {
            // Only another Score can match, and the comparison uses identifier alone; the score
            // value plays no part.
            return o instanceof Score && Objects.equals(((Score) o).identifier, identifier);
        }

        @Override
        public int hashCode() {
            return identifier != null ? identifier.hashCode() : 0;
        }
    }
}
