/*
 * Keeps one program item that is parsed from XML, stored as a database row keyed by its
 * identifier, and passed between Android components as a Parcel. After parsing,
 * postDeserialization merges the fresh copy into the stored row with the same identifier and marks
 * it dirty when it is new or its updatedAt differs. annotatedSave then writes only dirty items
 * inside a transaction. The related Program and Location are fetched lazily and cached in
 * transient fields, and the time checks parse the ISO8601 start and end strings on every call.
 */
package io.univercity.api.program;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import io.univercity.api.location.Location;
import io.univercity.api.persist.Cardable;
import io.univercity.api.persist.PostProcessable;
import io.univercity.api.persist.Storable;
import io.univercity.api.rx.ObservablePersistenceHelper;
import io.univercity.api.util.ISO8601Parser;
import io.univercity.api.util.Objects;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import rx.Observable;

import timber.log.Timber;

/**
 * Model for a single item of a program.
 *
 * <p>Includes accessors for whether the item is "current".
 */
@Table(name = "ProgramItems", id = BaseColumns._ID)
@Root
public class ProgramItem extends Model implements Parcelable, Cardable, PostProcessable<ProgramItem>, Storable {


  @Element
  @Column(unique = true, index = true, onUniqueConflict = Column.ConflictAction.REPLACE)
  public String identifier;

  @Element
  @Column(index = true)
  public String url;

  @Element
  @Column
  public String title;

  @Element(required = false)
  @Column
  public String programIdentifier;

  @Element(required = false)
  @Column
  public String locationIdentifier;

  @Element
  @Column(index = true)
  public String start; // ISO8601

  @Element
  @Column(index = true)
  public String end; // ISO8601

  @Element(data = false)
  @Column
  public String content;

  @Element
  @Column
  public String description;

  @Element
  @Column
  public String createdAt;

  @Element
  @Column
  public String updatedAt;

  @Element(required = false)
  @Column
  public String deletedAt;

  transient Program program;

  transient Location location;

  /**
   * True while the item holds changes that innerSave still has to write. It is transient and has
   * no column, so it is never stored.
   */
  transient boolean isDirty;

  @Column
  public boolean subscribed;

  public void subscribe() {
    subscribed = true;
    // Saves at once rather than through annotatedSave, so the isDirty flag plays no part here.
    save();
  }

  public void unsubscribe() {
    subscribed = false;
    save();
  }

  public Location location() {
    // Blocks the calling thread until the lookup emits. Returns null if nothing is emitted.
    return getLocation().toBlocking().firstOrDefault(null);
  }

  public Observable<Location> getLocation() {
    if (location == null) {
      // A failed lookup emits null instead of an error, and doOnNext caches whatever is emitted,
      // so a null can end up cached too.
      return Location.get(locationIdentifier)
          .onErrorReturn(throwable -> null)
          .doOnNext(this::cacheLocation);
    } else {
      return Observable.just(location);
    }
  }

  final void cacheLocation(Location location) {
    this.location = location;
  }

  public Program program() {
    return getProgram().toBlocking().firstOrDefault(null);
  }

  public Observable<Program> getProgram() {
    // The cache is cleared by postDeserialization when programIdentifier changes, which makes the
    // next call fetch again.
    if (program == null) {
      return Program.get(programIdentifier)
          .onErrorReturn(throwable -> null)
          .doOnNext(this::cacheProgram);
    } else {
      return Observable.just(program);
    }
  }

  final void cacheProgram(Program program) {
    this.program = program;
  }

  public ProgramItem() {
  }

  @Override
  public String getIdentifier() {
    return identifier;
  }

  @Override
  public boolean isDirty() {
    return isDirty;
  }

  @Override
  public String getCreatedAt() {
    return createdAt;
  }

  @Override
  public String getUpdatedAt() {
    return updatedAt;
  }

  public boolean isCurrent() {
    // Is false whenever end cannot be parsed, because hasEnded treats that case as ended.
    return hasStarted() && !hasEnded();
  }

  public boolean startsBefore(Date time) throws ParseException {
    return ISO8601Parser.parse(start).before(time);
  }

  public boolean hasStarted() {
    boolean result;
    // Counts an item as started 15 minutes before its start time. For example, with a start of
    // 10:00 and a current time of 9:50, the cutoff is 10:05, so the result is true.
    long fifteenMinutesFromNow = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(15);
    try {
      result = startsBefore(new Date(fifteenMinutesFromNow));
    } catch (ParseException e) {
      // An unparsable start counts as started.
      result = true;
    }
    return result;
  }

  public boolean endsBefore(Date time) throws ParseException {
    return ISO8601Parser.parse(end).before(time);
  }

  public boolean hasEnded() {
    boolean result;
    try {
      result = endsBefore(new Date());
    } catch (ParseException e) {
      // An unparsable end counts as ended.
      result = true;
    }
    return result;
  }

  @Override
  public ProgramItem postDeserialization() { // NOPMD
    // Looks up the stored row with the same identifier. If the lookup fails or finds nothing, the
    // parsed copy itself is used, flagged dirty.
    final ProgramItem item = get(identifier)
        .onErrorReturn(throwable -> flagDirty())
        .toBlocking()
        .firstOrDefault(flagDirty());

    // Copies the server fields only when the item is new or the server's updatedAt differs from
    // the stored one. The identifier is not copied because it was used for the match.
    if (item.isDirty || !Objects.equals(item.updatedAt, updatedAt)) {
      Timber.v("[post-deserialization] %s:%s, %s:%s", item, item.isDirty || isDirty, item.updatedAt, updatedAt);

      item.url = url;
      item.title = title;
      item.start = start;
      item.end = end;
      item.content = content;
      item.description = description;

      item.createdAt = createdAt;
      item.updatedAt = updatedAt;

      item.deletedAt = deletedAt;

      // Drops the cached Program when the link changes, so getProgram fetches the new one.
      if (!Objects.equals(item.programIdentifier, programIdentifier)) {
        item.program = null;
      }
      item.programIdentifier = programIdentifier;

      if (!Objects.equals(item.locationIdentifier, locationIdentifier)) {
        item.location = null;
      }
      item.locationIdentifier = locationIdentifier;

      // The local subscription is kept: the server sends none, so the parsed copy's is always false.

      item.flagDirty();
    }

    return item;
  }

  private ProgramItem flagDirty() {
    isDirty = true;
    return this;
  }

  @Override
  public Long annotatedSave() {
    // Joins a transaction that is already open, for example one opened by a parent list's save.
    // Otherwise it opens its own and commits only if innerSave returns without throwing.
    if (ActiveAndroid.inTransaction()) {
      innerSave();
    } else {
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

  private void innerSave() {
    if (isDirty) {
      save();
      Timber.v("Saved %s with id: %s", toString(), getId());
      // Cleared after save, so saving again without a new change writes nothing.
      isDirty = false;
    }
  }

  @Override
  public String toString() {
    return String.format(Locale.US,
        "ProgramItem@%s { id=%s, title=%s start=%s end=%s }:%s",
        url, identifier, title, start, end, getId());
  }

  public static Observable<ProgramItem> get(String identifier) {
    return ObservablePersistenceHelper.findByIdentifier(ProgramItem.class, identifier);
  }

  public static Observable<ProgramItem> all() {
    return ObservablePersistenceHelper.streamAll(ProgramItem.class, queryTimed());
  }

  private static From queryTimed() {
    // Ordering works on the stored text columns, with start first and end breaking ties.
    return new Select().from(ProgramItem.class).orderBy("start ASC, end ASC");
  }

  @Override
  public boolean equals(Object obj) {
    // Equality depends only on identifier.
    return obj instanceof ProgramItem && ((ProgramItem) obj).identifier.equals(identifier);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order must match the read order in the Parcel constructor. The cached program and
    // location are not written.
    dest.writeString(this.identifier);
    dest.writeString(this.url);
    dest.writeString(this.title);
    dest.writeString(this.programIdentifier);
    dest.writeString(this.locationIdentifier);
    dest.writeString(this.start);
    dest.writeString(this.end);
    dest.writeString(this.content);
    dest.writeString(this.description);
    dest.writeString(this.createdAt);
    dest.writeString(this.updatedAt);
    dest.writeString(this.deletedAt);
    dest.writeByte(isDirty ? (byte) 1 : (byte) 0);
    dest.writeByte(subscribed ? (byte) 1 : (byte) 0);
  }

  protected ProgramItem(Parcel in) {
    this.identifier = in.readString();
    this.url = in.readString();
    this.title = in.readString();
    this.programIdentifier = in.readString();
    this.locationIdentifier = in.readString();
    this.start = in.readString();
    this.end = in.readString();
    this.content = in.readString();
    this.description = in.readString();
    this.createdAt = in.readString();
    this.updatedAt = in.readString();
    this.deletedAt = in.readString();
    this.isDirty = in.readByte() == 1;
    this.subscribed = in.readByte() == 1;
  }

  public static final Parcelable.Creator<ProgramItem> CREATOR = new Parcelable.Creator<ProgramItem>() {
    public ProgramItem createFromParcel(Parcel source) {
      return new ProgramItem(source);
    }

    public ProgramItem[] newArray(int size) {
      return new ProgramItem[size];
    }
  };

  /**
   * Returns false if any of the four times cannot be parsed.
   */
  public boolean rightBefore(ProgramItem item) {
    boolean result;
    try {
      result = true;
      Date start_here = ISO8601Parser.parse(start);
      Date end_here = ISO8601Parser.parse(end);

      Date start_there = ISO8601Parser.parse(item.start);
      Date end_there = ISO8601Parser.parse(item.end);

      // overlaps and preserves order, or same start time (end must be later!)
      if (!(start_here.before(start_there) && end_here.after(start_here))
          && start_here.getTime() != start_there.getTime()) {

        // ends at the same time, (start must be earlier!)
        if (!(end_here.after(end_there))
            && end_here.getTime() != end_there.getTime()) {
          result = false;
        }
      }
    } catch (ParseException e) {
      result = false;
    }

    return result;
  }
}
