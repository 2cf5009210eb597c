/*
 * Client-side Binder proxy for IRemoteDialogCallback, through which calls reach the process that
 * shows dialogs, returning a string, and launches intents, returning an int. Both calls wait for a
 * reply and read any remote exception before the result. They fall back to the static defaultImpl
 * when the transaction returns false and the Stub has a default.
 */
package com.android.tcplugins.FileSystem;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class RemoteDialogCallbackProxy implements IRemoteDialogCallback 
{
    /**
     * Fallback used only when a transaction returns false and the Stub has a registered default.
     */
    public static IRemoteDialogCallback defaultImpl;
    private IBinder binder;

    @Override
    public IBinder asBinder() { return this.binder; }

    public String getInterfaceDescriptor() { return "com.android.tcplugins.FileSystem.IRemoteDialogCallback"; }

    /**
     * Wraps the remote binder that every call goes through.
     */
    RemoteDialogCallbackProxy(IBinder remote) {  this.binder = remote; }

    @Override
    public String showDialog (int type, String title, String text) throws RemoteException 
    {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        java.lang.String result = null;
        
        try {
            data.writeInterfaceToken("com.android.tcplugins.FileSystem.IRemoteDialogCallback");
            data.writeInt(type);
            data.writeString(title);
            data.writeString(text);
            // The arguments are sent as type, title, text, and the stub must read them in this
            // order.
            if (this.binder.transact(1, data, reply, 0) || IRemoteDialogCallback.Stub.getDefaultImpl() == null) {
                reply.readException();
                result = reply.readString();
            } else {
                result = defaultImpl.showDialog(type, title, text);
            }
        } finally { 
            reply.recycle(); 
            data.recycle();
        }

        return result;
    }

    @Override
    public int launchIntent (Intent intent, int flags) throws RemoteException 
    {
        int result = 0;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
    
        try {
            data.writeInterfaceToken("com.android.tcplugins.FileSystem.IRemoteDialogCallback");
            // A presence flag of 1 or 0 precedes the Intent so the stub knows whether to rebuild
            // one; a null intent sends just 0, followed by flags.
            if (null != intent) {
                data.writeInt(1);
                intent.writeToParcel(data, 0);
            } else {
                data.writeInt(0 );
            }
            data.writeInt(flags);
            if (this.binder.transact(2, data, reply, 0) || (IRemoteDialogCallback.Stub.getDefaultImpl() == null)) {
                reply.readException();
                result = reply.readInt();
            } else {
                result = defaultImpl.launchIntent(intent, flags);
            }
            return result;
        }
        finally {
            reply.recycle();
            data.recycle();
        }
    }
}
