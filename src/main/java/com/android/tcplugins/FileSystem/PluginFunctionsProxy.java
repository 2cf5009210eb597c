/*
 * Client-side Binder proxy for IPluginFunctions. Each method packs its arguments into a Parcel
 * after the interface token, sends them with a fixed transaction code, and unpacks the reply in
 * the order the remote stub writes it. The codes and argument order must match the stub's dispatch
 * exactly, or the remote side reads the wrong fields. When transact returns true, or the Stub has
 * no default implementation, the reply is read; otherwise the call is handed to the static
 * defaultImpl. Both parcels come from the pool and are recycled in finally, even when
 * readException rethrows.
 */
package com.android.tcplugins.FileSystem;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

class PluginFunctionsProxy implements IPluginFunctions 
{

    /**
     * Fallback implementation that a method calls only when its transaction returns false and
     * IPluginFunctions.Stub.getDefaultImpl() is non-null.
     */
    public static IPluginFunctions defaultImpl;
    /**
     * Remote object that every transaction goes through; the constructor sets it and the shown
     * methods never change it.
     */
    private IBinder binder;

    // --- Class public interface ---

    // Returns binder
    @Override
    public IBinder asBinder() { return this.binder; }

    // Returns the interface descriptor
    public String getInterfaceDescriptor() { return "com.android.tcplugins.FileSystem.IPluginFunctions"; }

    // --- Class public methods run in local process ---

    PluginFunctionsProxy(IBinder remote) {this.binder = remote; }

    // --- Interface methods
    // Running in local (app) process

    // Returns list of PluginItems
    @Override 
    public List listFiles(String path) throws RemoteException 
    {
        List list = null;
        // Parcels are pooled; the finally block returns both, so neither an early return nor an
        // exception leaks them.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The token lets the remote stub check that the call is meant for this interface
            // before it reads the path.
            data.writeInterfaceToken("com.android.tcplugins.FileSystem.IPluginFunctions");
            data.writeString(path);
            if (this.binder.transact(2, data, reply, 0) || (IPluginFunctions.Stub.getDefaultImpl() == null)) {
                // readException rethrows any exception the remote method reported, so it has to
                // come before the result is read.
                reply.readException();
                // The list is rebuilt element by element with PluginItem.CREATOR, giving new local
                // PluginItem objects.
                list = reply.createTypedArrayList(PluginItem.CREATOR );
            } else {
                list = defaultImpl.listFiles(path);
            }
            return list;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    // Upload from a copy stream
    @Override 
    public int uploadWithCallback(IRemoteCopyCallback callback, String destfile, int copyflags, long localDate, long localSize) throws RemoteException 
    {
        int result = -1;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.android.tcplugins.FileSystem.IPluginFunctions");
            // The callback travels as a binder so the remote side can call open, read and close on
            // the caller's copy stream during the upload; a null callback is sent as a null
            // binder.
            data.writeStrongBinder(callback != null ? callback.asBinder() : null );
            data.writeString(destfile);
            data.writeInt(copyflags);
            // localDate is written before localSize; since both are longs, swapping them would
            // exchange the two values without any error.
            data.writeLong(localDate);
            data.writeLong(localSize);
            if (this.binder.transact(17, data, reply, 0) || (IPluginFunctions.Stub.getDefaultImpl() == null)) {
                reply.readException();
                result = reply.readInt();
            } else {
                result = defaultImpl.uploadWithCallback(callback, destfile, copyflags, localDate, localSize);
            }
            return result;
        }
        finally {
            reply.recycle();
            data.recycle();
        }
    }

    // Returns icon
    @Override 
    public Bitmap getThumbnail(String path) throws RemoteException 
    {
        Bitmap bitmap = null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.android.tcplugins.FileSystem.IPluginFunctions" );
            data.writeString(path);
            if (this.binder.transact(10, data, reply, 0) || (IPluginFunctions.Stub.getDefaultImpl() == null)) {
                reply.readException();
                // The reply carries a presence flag first: non-zero means a Bitmap follows, while
                // zero leaves the result null, so a missing thumbnail comes back as null rather
                // than an error.
                if (0 != reply.readInt()) {
                    bitmap = Bitmap.CREATOR.createFromParcel(reply);
                }
            } else {
                bitmap = defaultImpl.getThumbnail(path);
            }
            return bitmap;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    // Run an action on the listed items
    @Override 
    public int executeAction(String[] filelist, String action) throws RemoteException 
    {
        int result = -1;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.android.tcplugins.FileSystem.IPluginFunctions");
            data.writeStringArray(filelist);
            data.writeString(action);
            if (this.binder.transact(9, data, reply, 0) || (IPluginFunctions.Stub.getDefaultImpl() == null)) {
                reply.readException();
                result = reply.readInt();
                // filelist is in-out: after the result, the reply's string array is read back into
                // the same array, so the caller sees any entries the remote side changed.
                reply.readStringArray(filelist);
            } else {
                result = defaultImpl.executeAction(filelist, action);
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    // Transfer file
    @Override 
    public int copyFile(String srcPath, String destPath, boolean move, boolean overwrite, long size, long time) throws RemoteException 
    {
        int result = -1;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.android.tcplugins.FileSystem.IPluginFunctions");
            data.writeString(srcPath);
            data.writeString(destPath);
            // Booleans are sent as ints; for example, move=true and overwrite=false write 1 and
            // then 0.
            data.writeInt(move ? 1 : 0 );
            data.writeInt(overwrite ? 1 : 0);
            data.writeLong(size);
            data.writeLong(time);
            if (this.binder.transact(8, data, reply, 0) || (IPluginFunctions.Stub.getDefaultImpl() == null)) {
                reply.readException();
                result = reply.readInt();
            } else {
                result = defaultImpl.copyFile(srcPath, destPath, move, overwrite, size, time);
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    // Upload a local file
    @Override 
    public int uploadLocalFile(String srcfile, String destfile, int copyflags) throws RemoteException 
    {
        int result = -1;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.android.tcplugins.FileSystem.IPluginFunctions");
            data.writeString(srcfile);
            data.writeString(destfile);
            data.writeInt(copyflags);
            // Unlike uploadWithCallback, no stream binder is passed here, only the source path,
            // destination and flags.
            if (this.binder.transact(7, data, reply, 0) || (IPluginFunctions.Stub.getDefaultImpl() == null)) {
                reply.readException();
                result = reply.readInt();
            } else {
                result = defaultImpl.uploadLocalFile(srcfile, destfile, copyflags);
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    // Delete the item a URI names
    @Override 
    public boolean deleteFromUri(String path) throws RemoteException 
    {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.android.tcplugins.FileSystem.IPluginFunctions");
            data.writeString(path);
            if (this.binder.transact(5, data, reply, 0) || (IPluginFunctions.Stub.getDefaultImpl() == null)) {
                reply.readException();
                // Any non-zero int counts as success, so 1 gives true and 0 gives false.
                result = 0 != reply.readInt();
            } else {
                result = defaultImpl.deleteFromUri(path);
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    // Returns resolved path
    @Override 
    public String getLocalPath(String path) throws RemoteException 
    {
        String result = null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.android.tcplugins.FileSystem.IPluginFunctions");
            data.writeString(path);
            if (this.binder.transact(11, data, reply, 0) || (IPluginFunctions.Stub.getDefaultImpl() == null)) {
                reply.readException();
                // The resolved path comes back as a single string, which is null if the remote
                // side wrote null.
                result = reply.readString();
            } else {
                result = defaultImpl.getLocalPath(path);
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    // Returns the export name
    @Override 
    public String getExportName(String path, String suggestion) throws RemoteException 
    {
        String result = null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.android.tcplugins.FileSystem.IPluginFunctions");
            data.writeString(path);
            data.writeString(suggestion);
            // path and suggestion are sent in that order, and the reply holds one string.
            if (this.binder.transact(18, data, reply, 0) || (IPluginFunctions.Stub.getDefaultImpl() == null)) {
                reply.readException();
                result = reply.readString();
            } else {
                result = defaultImpl.getExportName(path, suggestion);
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    // Make a folder
    @Override 
    public boolean makeDirectory(String path) throws RemoteException 
    {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.android.tcplugins.FileSystem.IPluginFunctions");
            data.writeString(path);
            if (this.binder.transact(3, data, reply, 0) || (IPluginFunctions.Stub.getDefaultImpl() == null)) {
                reply.readException();
                // Same int-to-boolean rule as the delete calls: non-zero means the folder was
                // made.
                result = 0 != reply.readInt();
            } else {
                result = defaultImpl.makeDirectory(path);
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    // Download a file
    @Override 
    public int downloadFile(String path, String[] localName, int copyFlags, long localSize, long localDate) throws RemoteException 
    {
        int result = -1;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.android.tcplugins.FileSystem.IPluginFunctions");
            data.writeString(path);
            // Here localSize is written before localDate, the reverse of uploadWithCallback; each
            // method's order is fixed by its own stub code.
            data.writeStringArray(localName);
            data.writeInt(copyFlags);
            data.writeLong(localSize);
            data.writeLong(localDate);
            if (this.binder.transact(6, data, reply, 0) || (IPluginFunctions.Stub.getDefaultImpl() == null)) {
                reply.readException();
                result = reply.readInt();
                // localName is an in-out array: after the result, its entries are overwritten from
                // the reply, so the caller reads back the local name the remote side settled on.
                reply.readStringArray(localName);
            } else {
                result = defaultImpl.downloadFile(path, localName, copyFlags, localSize, localDate);
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    // Apply a setting
    @Override 
    public void applySetting(String name, int value, int type) throws RemoteException 
    {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.android.tcplugins.FileSystem.IPluginFunctions");
            data.writeString(name);
            data.writeInt(value);
            data.writeInt(type);
            if (this.binder.transact(15, data, reply, 0) || (IPluginFunctions.Stub.getDefaultImpl() == null)) {
                // No value is returned, but readException still runs, so a failure inside the
                // remote setting is raised to the caller.
                reply.readException();
            } else {
                defaultImpl.applySetting(name, value, type);
            }
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    // Set the cancel flag
    @Override 
    public void setCancelled(String path, boolean cancel) throws RemoteException 
    {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.android.tcplugins.FileSystem.IPluginFunctions");
            data.writeString(path);
            // cancel is sent as 1 or 0 after the path.
            data.writeInt(cancel ? 1 : 0);
            if (this.binder.transact(12, data, reply, 0) || (IPluginFunctions.Stub.getDefaultImpl() == null)) {
                reply.readException();
            } else {
                defaultImpl.setCancelled(path, cancel);
            }
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    // Returns RemoteCopyCallback
    @Override 
    public IRemoteCopyCallback createCopyCallback(String path) throws RemoteException 
    {
        IRemoteCopyCallback result = null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.android.tcplugins.FileSystem.IPluginFunctions");
            data.writeString(path);
            if (this.binder.transact(16, data, reply, 0) || (IPluginFunctions.Stub.getDefaultImpl() == null)) {
                reply.readException();
                // The reply holds a binder, which IRemoteCopyCallback.Stub.asInterface turns into
                // a callable IRemoteCopyCallback; the caller then drives the stream through open,
                // read and close.
                result = IRemoteCopyCallback.Stub.asInterface(reply.readStrongBinder());
            } else {
                result = defaultImpl.createCopyCallback(path);
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    // Delete an item
    @Override 
    public boolean deleteItem(String path) throws RemoteException 
    {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        
        try {
            data.writeInterfaceToken("com.android.tcplugins.FileSystem.IPluginFunctions" );
            data.writeString(path);
            if (this.binder.transact(4, data, reply, 0) || (IPluginFunctions.Stub.getDefaultImpl() == null)) {
                reply.readException();
                // A non-zero reply int means the item was deleted.
                result = 0 != reply.readInt();
            } else {
                result = defaultImpl.deleteItem(path);
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    // Returns the capability flags
    @Override 
    public int getCapabilities() throws RemoteException 
    {
        int result = -1;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
    
        try {
            data.writeInterfaceToken("com.android.tcplugins.FileSystem.IPluginFunctions");
            // Only the token is sent; the reply is a single int.
            if (this.binder.transact(1, data, reply, 0) || (IPluginFunctions.Stub.getDefaultImpl() == null)) {
                reply.readException();
                result = reply.readInt();
            } else {
                result = defaultImpl.getCapabilities();
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    // Disconnect
    @Override 
    public String disconnect(String path) throws RemoteException 
    {
        String result = null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.android.tcplugins.FileSystem.IPluginFunctions" );
            data.writeString(path);
            // The reply string is returned to the caller as it is.
            if (this.binder.transact(14, data, reply, 0) || (IPluginFunctions.Stub.getDefaultImpl() == null)) {
                reply.readException();
                result = reply.readString();
            } else {
                result = defaultImpl.disconnect(path);
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    // Set callbacks
    @Override 
    public void setCallbacks(IRemoteProgressCallback progress, IRemoteDialogCallback dialog) throws RemoteException 
    {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.android.tcplugins.FileSystem.IPluginFunctions" );
            // Both callbacks go as binders, progress first and then dialog; either may be null and
            // is then sent as a null binder, and the remote side calls back into this process
            // through them.
            data.writeStrongBinder(progress != null ? progress.asBinder() : null);
            data.writeStrongBinder(dialog != null ? dialog.asBinder() : null);
            if (this.binder.transact(13, data, reply, 0)
                || (IPluginFunctions.Stub.getDefaultImpl() == null)) {
                reply.readException();
            } else {
                defaultImpl.setCallbacks(progress, dialog);
            }
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
