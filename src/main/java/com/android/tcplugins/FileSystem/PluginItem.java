/*
 * Describes one file or directory entry that can cross a binder call as a Parcel, and sorts
 * entries by name ignoring case.
 */
package com.android.tcplugins.FileSystem;

import android.os.Parcel;
import android.os.Parcelable;

// Parcelable entry passed through binder calls
public class PluginItem implements Parcelable, Comparable {
  public String name = null;
  public String path = null;
  public boolean directory = false;
  public long size = -1,
              lastModified = -1;
  public int attributes = 0,
             mode = 0,
    flags = 0;
    
   /**
    * Both names must be non-null, since compareToIgnoreCase is called on this name and reads the
    * other.
    */
   public int compareByName(PluginItem pi)
   {
     return name.compareToIgnoreCase(pi.name);
   }

  /** Static CREATOR field (required) */
  public static final Parcelable.Creator CREATOR = new PluginItemCreator();

  /**
   * Simple constructor
   *
   */
  public PluginItem()
   {
     super();
   }

  /** Constructor used by the creator */
  PluginItem(Parcel in)
   {
     readFromParcel(in);
   }

  /** write object to Parcel */
  @Override
  public void writeToParcel(Parcel out, int flags) {
     // Field order here must match readFromParcel exactly, since a Parcel carries no field names.
     // The flags parameter shadows the field, hence this.flags.
     out.writeString(name);
     out.writeString(path);
     out.writeByte((byte) (directory ? 1 : 0));
     out.writeLong(size);
     out.writeLong(lastModified);
     out.writeInt(attributes);
     out.writeInt(mode);
     out.writeInt(this.flags);
  }

  /** read object from Parcel */
  public void readFromParcel(Parcel in) {
     name = in.readString();
     path = in.readString();
     // The boolean travels as a single byte, and any nonzero value reads back as true.
     directory = in.readByte() != 0;
     size = in.readLong();
     lastModified = in.readLong();
     attributes = in.readInt();
     mode = in.readInt();
     flags = in.readInt();
   }

  @Override
  public int compareTo(Object arg0) {
    return compareByName((PluginItem)arg0);
  }

  @Override
  public int describeContents() {
    return 0;
  }
}
