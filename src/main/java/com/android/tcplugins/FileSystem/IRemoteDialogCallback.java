/*
 * Declares what the plug-in asks its host for, a dialog answer or an intent start, and the Stub
 * that serves both over binder. Stub.onTransact maps code 1 to showDialog and code 2 to
 * launchIntent, reads the arguments in parameter order and replies with the result.
 */
package com.android.tcplugins.FileSystem;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Dialogs and activity starts that the plugin asks the app for.
 */
public interface IRemoteDialogCallback extends IInterface
{
    /** Shows a dialog of the given type and returns the answer, null when cancelled. */
    String showDialog(int type, String title, String text) throws RemoteException;

    /** Starts an intent for the plugin; 1 when the app started it. */
    int launchIntent(Intent intent, int flags) throws RemoteException;

    /**
     * Receiving side; reads what RemoteDialogCallbackProxy writes, code for code.
     */
    abstract class Stub extends Binder implements IRemoteDialogCallback
    {
        /**
         * Both sides must write and check this same token.
         */
        static final String DESCRIPTOR = "com.android.tcplugins.FileSystem.IRemoteDialogCallback";

        public Stub() { attachInterface(this, DESCRIPTOR); }

        public static IRemoteDialogCallback asInterface(IBinder binder)
        {
            if (binder == null)
                return null;
            // In the same process the Stub itself is returned, so calls go straight to it without
            // parceling.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IRemoteDialogCallback)
                return (IRemoteDialogCallback) local;
            return new RemoteDialogCallbackProxy(binder);
        }

        public static IRemoteDialogCallback getDefaultImpl() { return RemoteDialogCallbackProxy.defaultImpl; }

        @Override
        public IBinder asBinder() { return this; }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code) {
                case 1: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null answer is written as a null string, so a cancel reaches the plug-in
                    // as null.
                    String result = showDialog(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case 2: {
                    data.enforceInterface(DESCRIPTOR);
                    // A 0 flag stands for a null intent; the flag and intent must be read before
                    // flags, in the order they were written.
                    Intent intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    int result = launchIntent(intent, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                default:
                    // Unknown codes go to Binder without a token check.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
