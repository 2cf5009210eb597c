/*
 * Rebuilds PluginItem objects from a Parcel and allocates PluginItem arrays, as the
 * Parcelable.Creator for reading them from parcels.
 */
package com.android.tcplugins.FileSystem;

import android.os.Parcel;
import android.os.Parcelable;

class PluginItemCreator implements Parcelable.Creator 
{
    // Returns PluginItem from parcel
    @Override
    public PluginItem createFromParcel (Parcel in) { return new PluginItem(in); }
    
    // Returns PluginItem array
    @Override
    public PluginItem[] newArray(int size) { return new PluginItem[size];}
}
