/*
 * Holds one day of a program as an ActiveAndroid row that is also parsed from XML by Simple and
 * passed between components as a Parcelable. postDeserialization merges a parsed copy into the
 * stored row with the same identifier, marking it dirty only when it is new or its updatedAt
 * changed, and merges each ProgramItem the same way. annotatedSave then writes the dirty day and
 * its dirty items in one transaction, and program() finds the parent from the identifier.
 */
package io.univercity.api.program;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import io.univercity.api.persist.PostProcessable;
import io.univercity.api.persist.Storable;
import io.univercity.api.rx.ObservablePersistenceHelper;
import io.univercity.api.util.Objects;

import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import rx.Observable;

import timber.log.Timber;

@Table(name = "DayPrograms", id = BaseColumns._ID)
@Root
public class DayProgram extends Model implements Parcelable, PostProcessable<DayProgram>, Storable {
    public static final Creator<DayProgram> CREATOR = new Creator<DayProgram>() {
        @Override
        public DayProgram createFromParcel(Parcel source) {
            return new DayProgram(source);
        }

        @Override
        public DayProgram[] newArray(int size) {
            return new DayProgram[size];
        }
    };

    /**
     * Unique indexed key; inserting a duplicate identifier replaces the existing row instead of
     * failing.
     */
    @Column(index = true, onDelete = Column.ForeignKeyAction.CASCADE, onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    @Element
    public String identifier;
    @Column(index = true)
    @Element
    public String url;
    @Column
    @Element
    public String title;
    @Column(index = true)
    @Element
    public String day;
    @Column
    @Element(data = false)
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

    @Column
    @ElementList(entry = "ProgramItem", type = ProgramItem.class)
    public List<ProgramItem> programItems;

    /**
     * Cache for program(); it is not parceled, so a parceled copy looks the parent up again.
     */
    transient Program program;

    /**
     * innerSave writes the row only while this is set, then clears it.
     */
    transient boolean isDirty;

    /**
     * Removes every "/day" occurrence from identifier, e.g. identifier "p1/3" with day "3" gives
     * "p1", then blocks on the lookup; an error or empty result yields null, which is not cached,
     * so the next call queries again.
     */
    public Program program() {
        if (program == null)
            program = Program.get(identifier.replace(String.format(Locale.US, "/%s", day), "")).onErrorReturn(t -> null).toBlocking().firstOrDefault(null);
        return program;
    }

    public DayProgram() {
    }

    @Override
    public DayProgram postDeserialization() {
        // flagDirty() runs as the default argument before the lookup starts, so this instance is
        // always marked dirty; it is returned in place of a stored row when the lookup fails or
        // finds nothing.
        DayProgram persistedDay = DayProgram.get(identifier).onErrorReturn(t -> flagDirty()).toBlocking().firstOrDefault(flagDirty());
        // A stored row is refreshed only when updatedAt differs, so an unchanged timestamp leaves
        // it clean and innerSave skips it.
        if (persistedDay.isDirty || !Objects.equals(persistedDay.updatedAt, this.updatedAt)) {
            Timber.v("[post-deserialization] %s:%s, %s:%s", persistedDay, persistedDay.isDirty, persistedDay.updatedAt, this.updatedAt);
            persistedDay.url = this.url;
            persistedDay.title = this.title;
            persistedDay.day = this.day;
            persistedDay.content = this.content;
            persistedDay.createdAt = this.createdAt;
            persistedDay.updatedAt = this.updatedAt;
            persistedDay.deletedAt = this.deletedAt;
            persistedDay.flagDirty();
        }

        // Items from the XML replace the stored list, each swapped for its own merged counterpart;
        // when the XML had no items the stored list stays as it was.
        if (this.programItems != null) {
            persistedDay.programItems = this.programItems;
            for (int i = 0; i < persistedDay.programItems.size(); i++)
                persistedDay.programItems.set(i, persistedDay.programItems.get(i).postDeserialization());
        }
        return persistedDay;
    }

    private DayProgram flagDirty() {
        this.isDirty = true;
        return this;
    }

    /**
     * Joins a transaction already open, as when Program saves its days, or opens its own so the
     * day and its items commit or roll back together; returns the row id.
     */
    @Override
    public Long annotatedSave() {
        if (ActiveAndroid.inTransaction())
            innerSave();
        else {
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

    /**
     * Only a dirty row is written, and the flag is cleared afterwards so a repeated call does not
     * write this row again.
     */
    private void innerSave() {
        if (isDirty) {
            this.save();
            Timber.v("Saved %s with id: %s", this.toString(), this.getId());
            isDirty = false;
        }
        for (ProgramItem programItem : programItems) {
            if(programItem.isDirty)
                programItem.annotatedSave();
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "DayProgram@%s { id=%s, title=%s day=%s }:%s", url, identifier, title, day, getId());
    }

    public static Observable<DayProgram> get(String identifier) {
        return ObservablePersistenceHelper.findByIdentifier(DayProgram.class, identifier);
    }

    public static Observable<DayProgram> all() {
        return ObservablePersistenceHelper.streamAll(DayProgram.class);
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the Parcel constructor exactly, since values are read back by
     * position; the dirty flag travels as one byte.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.identifier);
        dest.writeString(this.url);
        dest.writeString(this.title);
        dest.writeString(this.day);
        dest.writeString(this.content);
        dest.writeString(this.createdAt);
        dest.writeString(this.updatedAt);
        dest.writeString(this.deletedAt);
        dest.writeTypedList(programItems);
        dest.writeByte(isDirty ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads in the same order writeToParcel wrote; the program cache is not restored.
     */
    protected DayProgram(Parcel in){
        this.identifier = in.readString();
        this.url = in.readString();
        this.title = in.readString();
        this.day = in.readString();
        this.content = in.readString();
        this.createdAt = in.readString();
        this.updatedAt = in.readString();
        this.deletedAt = in.readString();
        this.programItems = in.createTypedArrayList(ProgramItem.CREATOR);
        this.isDirty = in.readByte() == 1;
    }
}
