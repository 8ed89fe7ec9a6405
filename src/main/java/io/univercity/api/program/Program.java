/*
 * Holds a program as an ActiveAndroid row that is also parsed from XML by Simple and passed as a
 * Parcelable. Its day programs arrive nested in the XML, but that list is not a column: once
 * saved, dayPrograms() and programItems() find related rows by querying on identifiers instead.
 * postDeserialization merges a parsed copy into the stored row and recurses into each day;
 * annotatedSave then writes the program and every day in one transaction.
 */
package io.univercity.api.program;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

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

@Table(name = "Programs", id = BaseColumns._ID)
@Root
public class Program extends Model implements Parcelable, PostProcessable<Program>, Storable {
    public static final Creator<Program> CREATOR = new Creator<Program>() {
        @Override
        public Program createFromParcel(Parcel source) {
            return new Program(source);
        }

        @Override
        public Program[] newArray(int size) {
            return new Program[size];
        }
    };

    /**
     * Unique indexed key; inserting a duplicate identifier replaces the existing row.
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
     * Not a column, so it is filled only by XML or a parcel; use dayPrograms() for the stored
     * days.
     */
    @ElementList(entry = "DayProgram", type = DayProgram.class)
    public List<DayProgram> dayPrograms;

    /**
     * Marks a row that differs from storage; innerSave clears it after writing.
     */
    transient boolean isDirty;

    public Program() {}

    /**
     * Matches days whose identifier starts with this identifier and a slash, e.g. "p1" gives the
     * pattern "p1/%", which finds "p1/3"; days sort as text by day.
     */
    public Observable<DayProgram> dayPrograms() {
        return ObservablePersistenceHelper.streamAll(DayProgram.class,
                new Select()
                        .from(DayProgram.class)
                        .where("identifier LIKE ?", String.format(Locale.US, "%s/", identifier) + "%")
                        .orderBy("day ASC"));
    }

    /**
     * The items that name this program in programIdentifier, ordered by start and then by end.
     */
    public Observable<ProgramItem> programItems() {
        return ObservablePersistenceHelper.streamAll(ProgramItem.class,
                new Select()
                        .from(ProgramItem.class)
                        .where("programIdentifier = ?", identifier)
                        .orderBy("start ASC, end ASC"));
    }

    @Override
    public Program postDeserialization() {
        // flagDirty() is evaluated as the default argument before the lookup, so this instance is
        // always dirty; it stands in for the stored row when the lookup errors or finds nothing.
        Program persistedProgram = Program.get(identifier).onErrorReturn(t -> flagDirty()).toBlocking().firstOrDefault(flagDirty());
        // The identifier is not copied because the lookup already matched on it; an unchanged
        // updatedAt leaves the stored row clean so innerSave skips it.
        if (persistedProgram.isDirty || !Objects.equals(persistedProgram.updatedAt, this.updatedAt)) {
            Timber.v("[post-deserialization] %s:%s, %s:%s", persistedProgram, persistedProgram.isDirty, persistedProgram.updatedAt, this.updatedAt);
            persistedProgram.url = this.url;
            persistedProgram.title = this.title;
            persistedProgram.createdAt = this.createdAt;
            persistedProgram.updatedAt = this.updatedAt;
            persistedProgram.deletedAt = this.deletedAt;
            persistedProgram.flagDirty();
        }
        // Nested days replace the list and are each merged into their own stored rows, which also
        // merges their items.
        if (this.dayPrograms != null) {
            persistedProgram.dayPrograms = this.dayPrograms;
            for (int i = 0; i < persistedProgram.dayPrograms.size(); i++)
                persistedProgram.dayPrograms.set(i, persistedProgram.dayPrograms.get(i).postDeserialization());
        }
        return persistedProgram;
    }

    private Program flagDirty() {
        this.isDirty = true;
        return this;
    }

    /**
     * Joins an open transaction or opens one, so the program, its days and their items commit or
     * roll back as a unit; returns the row id.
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
     * The program row is written only when dirty, but every day is passed on; each day's
     * annotatedSave runs inside this transaction and writes only its own dirty rows.
     */
    private void innerSave() {
        if (isDirty) {
            this.save();
            Timber.v("Saved %s with id: %s", this.toString(), this.getId());
            isDirty = false;
        }
        for (DayProgram dayProgram : dayPrograms)
            dayProgram.annotatedSave();
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "Program@%s { id=%s, title=%s }:%s", url, identifier, title, getId());
    }

    public static Observable<Program> get(String identifier) {
        return ObservablePersistenceHelper.findByIdentifier(Program.class, identifier);
    }

    public static Observable<Program> all() {
        return ObservablePersistenceHelper.streamAll(Program.class);
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * Order must match the Parcel constructor, which reads by position; nested days are read back
     * through DayProgram.CREATOR.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.identifier);
        dest.writeString(this.url);
        dest.writeString(this.title);
        dest.writeString(this.createdAt);
        dest.writeString(this.updatedAt);
        dest.writeString(this.deletedAt);
        dest.writeTypedList(dayPrograms);
        dest.writeByte(isDirty ? (byte) 1 : (byte) 0);
    }

    protected Program(Parcel in){
        this.identifier = in.readString();
        this.url = in.readString();
        this.title = in.readString();
        this.createdAt = in.readString();
        this.updatedAt = in.readString();
        this.deletedAt = in.readString();
        this.dayPrograms = in.createTypedArrayList(DayProgram.CREATOR);
        this.isDirty = in.readByte() == 1;
    }
}
