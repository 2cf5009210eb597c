package com.android.tcplugins.FileSystem;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Client side of IPluginFunctions. Each method writes the interface token, then its arguments in a
 * fixed order, then transacts with a fixed code. The stub must read in the same order, or the data
 * is misread.
 */
class PluginFunctionsProxy implements IPluginFunctions 
{

    /**
     * This is used only when transact returns false and the stub has a default impl set. The check
     * reads the stub's field but calls this one, so both must be set together.
     */
    public static IPluginFunctions defaultImpl;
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
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The stub checks this token first and rejects calls whose descriptor differs.
            data.writeInterfaceToken("com.android.tcplugins.FileSystem.IPluginFunctions");
            data.writeString(path);
            // Code 2 is fixed by the stub's dispatch table. Renumbering any code here means
            // changing the stub too.
            if (this.binder.transact(2, data, reply, 0) || (IPluginFunctions.Stub.getDefaultImpl() == null)) {
                // This rethrows a remote exception before any result is read.
                reply.readException();
                // A null list comes back as null.
                list = reply.createTypedArrayList(PluginItem.CREATOR );
            } else {
                list = defaultImpl.listFiles(path);
            }
            return list;
        } finally {
            // Recycled in finally so the pooled parcels return even when readException throws.
            reply.recycle();
            data.recycle();
        }
    }

    // Copy files
    @Override 
    public int uploadWithCallback(IRemoteCopyCallback callback, String srcArray, int mode, long srcSize, long numFiles) throws RemoteException 
    {
        // -1 is returned only if the fallback path is skipped, and every path assigns result.
        int result = -1;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.android.tcplugins.FileSystem.IPluginFunctions");
            // A null callback is sent as a null binder, and the remote side receives null.
            data.writeStrongBinder(callback != null ? callback.asBinder() : null );
            data.writeString(srcArray);
            data.writeInt(mode);
            data.writeLong(srcSize);
            data.writeLong(numFiles);
            if (this.binder.transact(17, data, reply, 0) || (IPluginFunctions.Stub.getDefaultImpl() == null)) {
                reply.readException();
                result = reply.readInt();
            } else {
                result = defaultImpl.uploadWithCallback(callback, srcArray, mode, srcSize, numFiles);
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
                // A leading int flags whether a Bitmap follows, with 0 meaning the reply holds no
                // icon.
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

    // Process array
    @Override 
    public int executeAction(String[] srcArray, String destPath) throws RemoteException 
    {
        int result = -1;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.android.tcplugins.FileSystem.IPluginFunctions");
            data.writeStringArray(srcArray);
            data.writeString(destPath);
            if (this.binder.transact(9, data, reply, 0) || (IPluginFunctions.Stub.getDefaultImpl() == null)) {
                reply.readException();
                result = reply.readInt();
                // This is an in-out array. The remote may rewrite entries, which are copied back
                // into the caller's array, so its length must match what the remote wrote.
                reply.readStringArray(srcArray);
            } else {
                result = defaultImpl.executeAction(srcArray, destPath);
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
            // Booleans travel as ints 1 or 0, and the stub maps nonzero to true.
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

    // Set attribute
    @Override 
    public int uploadLocalFile(String path, String name, int mode) throws RemoteException 
    {
        int result = -1;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.android.tcplugins.FileSystem.IPluginFunctions");
            data.writeString(path);
            data.writeString(name);
            data.writeInt(mode);
            if (this.binder.transact(7, data, reply, 0) || (IPluginFunctions.Stub.getDefaultImpl() == null)) {
                reply.readException();
                result = reply.readInt();
            } else {
                result = defaultImpl.uploadLocalFile(path, name, mode);
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    // Returns true if file exists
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
                // Any nonzero int means true.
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

    // Returns display name
    @Override 
    public String getExportName(String path, String mode) throws RemoteException 
    {
        String result = null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.android.tcplugins.FileSystem.IPluginFunctions");
            data.writeString(path);
            data.writeString(mode);
            if (this.binder.transact(18, data, reply, 0) || (IPluginFunctions.Stub.getDefaultImpl() == null)) {
                reply.readException();
                result = reply.readString();
            } else {
                result = defaultImpl.getExportName(path, mode);
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    // Returns true if path is valid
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

    // Perform a file operation
    @Override 
    public int downloadFile(String path, String[] files, int operation, long destFolder, long srcFolder) throws RemoteException 
    {
        int result = -1;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.android.tcplugins.FileSystem.IPluginFunctions");
            data.writeString(path);
            data.writeStringArray(files);
            data.writeInt(operation);
            data.writeLong(destFolder);
            data.writeLong(srcFolder);
            if (this.binder.transact(6, data, reply, 0) || (IPluginFunctions.Stub.getDefaultImpl() == null)) {
                reply.readException();
                result = reply.readInt();
                // files is in-out like processArray's array, and the caller sees the modified
                // names.
                reply.readStringArray(files);
            } else {
                result = defaultImpl.downloadFile(path, files, operation, destFolder, srcFolder);
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    // Set mode
    @Override 
    public void applySetting(String path, int attr, int mask) throws RemoteException 
    {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.android.tcplugins.FileSystem.IPluginFunctions");
            data.writeString(path);
            data.writeInt(attr);
            data.writeInt(mask);
            if (this.binder.transact(15, data, reply, 0) || (IPluginFunctions.Stub.getDefaultImpl() == null)) {
                // No result value follows; only an exception may be reported.
                reply.readException();
            } else {
                defaultImpl.applySetting(path, attr, mask);
            }
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    // Set hidden
    @Override 
    public void setCancelled(String path, boolean status) throws RemoteException 
    {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.android.tcplugins.FileSystem.IPluginFunctions");
            data.writeString(path);
            data.writeInt(status ? 1 : 0);
            if (this.binder.transact(12, data, reply, 0) || (IPluginFunctions.Stub.getDefaultImpl() == null)) {
                reply.readException();
            } else {
                defaultImpl.setCancelled(path, status);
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
                // Wraps the returned binder. It is a local object if in-process, else a
                // RemoteCopyCallbackProxy.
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

    // Returns true if file can be written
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

    // Returns version
    @Override 
    public int getCapabilities() throws RemoteException 
    {
        int result = -1;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
    
        try {
            data.writeInterfaceToken("com.android.tcplugins.FileSystem.IPluginFunctions");
            // Code 1 takes no arguments beyond the token.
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

    // Returns folder name for path
    @Override 
    public String disconnect(String path) throws RemoteException 
    {
        String result = null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.android.tcplugins.FileSystem.IPluginFunctions" );
            data.writeString(path);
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
            // Null callbacks go as null binders, so the remote can clear previously set callbacks.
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
