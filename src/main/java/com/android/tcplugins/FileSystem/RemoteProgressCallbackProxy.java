/*
 * Client-side Binder proxy for IRemoteProgressCallback, which sends progress percentages, source
 * and target names, and log lines to another process. Every call is one-way: it does not wait for
 * the receiver and gets no reply, so it cannot see remote exceptions or results.
 */
package com.android.tcplugins.FileSystem;

import android.os.IBinder;
import android.os.RemoteException;

class RemoteProgressCallbackProxy implements IRemoteProgressCallback
{

    public static IRemoteProgressCallback defaultImpl;
    private IBinder binder;

    RemoteProgressCallbackProxy(IBinder iBinder) {  this.binder = iBinder; }


    @Override
    public IBinder asBinder() { return this.binder; }

    public String getInterfaceDescriptor() { return "com.android.tcplugins.FileSystem.IRemoteProgressCallback"; }


    @Override
    public void setProgress(int percent) throws RemoteException 
    {
        android.os.Parcel data = android.os.Parcel.obtain();
        try {
            data.writeInterfaceToken("com.android.tcplugins.FileSystem.IRemoteProgressCallback");
            data.writeInt(percent);
            // With FLAG_ONEWAY and a null reply parcel, only the data parcel needs recycling, and
            // transact returns without waiting for the receiver to run the call. The defaultImpl
            // fallback runs only if transact returns false and a default is registered.
            if (!this.binder.transact(1, data, null, android.os.IBinder.FLAG_ONEWAY) && IRemoteProgressCallback.Stub.getDefaultImpl() != null) {
                 defaultImpl.setProgress(percent);
            }
        } finally {
            data.recycle();
        }
    }

    @Override
    public void setFileNames (String source, String target) throws RemoteException 
    {
       android.os.Parcel data = android.os.Parcel.obtain();
       try {
            data.writeInterfaceToken("com.android.tcplugins.FileSystem.IRemoteProgressCallback");
            // source is written before target, matching the stub's read order.
            data.writeString(source);
            data.writeString(target);
            if (!this.binder.transact(2, data, null, android.os.IBinder.FLAG_ONEWAY) && IRemoteProgressCallback.Stub.getDefaultImpl() != null) {
                defaultImpl.setFileNames(source, target);
            }
        } finally {
            data.recycle();
        }
    }

    @Override
    public void log (int level, String message) throws RemoteException 
    {
        android.os.Parcel data = android.os.Parcel.obtain();
        
        try {
            data.writeInterfaceToken("com.android.tcplugins.FileSystem.IRemoteProgressCallback");
            // level precedes message; for example, log(2, "x") writes 2 and then "x".
            data.writeInt(level);
            data.writeString(message);
            
            if (!this.binder.transact(3, data, null, android.os.IBinder.FLAG_ONEWAY) && IRemoteProgressCallback.Stub.getDefaultImpl() != null) {
                defaultImpl.log(level, message);
            }
        } finally {
            data.recycle();
        }
    }
}
