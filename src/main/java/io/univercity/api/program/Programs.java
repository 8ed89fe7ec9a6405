/*
 * Wraps zero or more Program entries parsed from one XML list. After parsing, postDeserialization
 * replaces each entry with the result of its own post-processing. annotatedSave then saves every
 * entry inside one transaction, and the list can also travel as a Parcel.
 */
package io.univercity.api.program;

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

/**
 * XML list consisting of zero or more `Program` entries.
 */
@Root
public class Programs implements Parcelable, PostProcessable<Programs>, Storable, Iterable<Program> {

  @ElementList(entry = "Program", inline = true, required = false)
  List<Program> programs = new ArrayList<>();

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("[\n");
    for (Program program : programs) {
      // Entries are appended with no separator between them.
      builder.append(toString(program));
    }
    builder.append(']');
    return builder.toString();
  }

  @Override
  public Iterator<Program> iterator() {
    return programs.iterator();
  }

  public int size() {
    return programs.size();
  }

  public static String toString(Program program) {
    return program == null ? "Program@null" : program.toString();
  }

  public Programs() {
  }

  @Override
  public Programs postDeserialization() { // NOPMD
    for (int i = 0; i < size(); ++i) {
      // Sets each result back at the same index, so order is kept and each entry becomes whatever
      // its own post-processing returns.
      programs.set(i, programs.get(i).postDeserialization());
    }
    return this;
  }

  @Override
  public Long annotatedSave() {
    // Wraps all the saves in one transaction, which commits only if every annotatedSave returns
    // without throwing.
    ActiveAndroid.beginTransaction();
    try {
      for (Program program : programs) {
        program.annotatedSave();
      }
      ActiveAndroid.setTransactionSuccessful();
    } finally {
      ActiveAndroid.endTransaction();
    }
    // Always returns 0L, whatever was saved.
    return 0L;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeTypedList(programs);
  }

  protected Programs(Parcel in) {
    // Builds a new list with Program.CREATOR, in the order writeTypedList wrote it.
    this.programs = in.createTypedArrayList(Program.CREATOR);
  }

  public static final Creator<Programs> CREATOR = new Creator<Programs>() {
    public Programs createFromParcel(Parcel source) {
      return new Programs(source);
    }

    public Programs[] newArray(int size) {
      return new Programs[size];
    }
  };
}
