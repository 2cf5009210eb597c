/*
 * Declares the progress, file-name and log reports the plug-in sends its host, and the Stub that
 * receives them over binder. Stub.onTransact maps codes 1 to 3 to setProgress, setFileNames and
 * log in declaration order, checks the token and calls the implementation.
 */
package com.android.tcplugins.FileSystem;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Progress reporting from the plugin to the app. All calls are one-way.
 */
public interface IRemoteProgressCallback extends IInterface
{
    void setProgress(int percent) throws RemoteException;

    void setFileNames(String source, String target) throws RemoteException;

    void log(int level, String message) throws RemoteException;

    /**
     * Receiving side; reads what RemoteProgressCallbackProxy writes, code for code.
     */
    abstract class Stub extends Binder implements IRemoteProgressCallback
    {
        /**
         * Both sides must write and check this same token.
         */
        static final String DESCRIPTOR = "com.android.tcplugins.FileSystem.IRemoteProgressCallback";

        public Stub() { attachInterface(this, DESCRIPTOR); }

        // Returns the local object when in this process, else a proxy
        public static IRemoteProgressCallback asInterface(IBinder binder)
        {
            // A null binder, as when no callback was given, yields null.
            if (binder == null)
                return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IRemoteProgressCallback)
                return (IRemoteProgressCallback) local;
            return new RemoteProgressCallbackProxy(binder);
        }

        public static IRemoteProgressCallback getDefaultImpl() { return RemoteProgressCallbackProxy.defaultImpl; }

        @Override
        public IBinder asBinder() { return this; }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code) {
                // These cases write nothing to reply, not even a no-exception marker, so the
                // sender gets no result or error back.
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    setProgress(data.readInt());
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    // Source is read before target, the order they were written.
                    setFileNames(data.readString(), data.readString());
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    log(data.readInt(), data.readString());
                    return true;
                default:
                    // Unknown codes go to Binder without a token check.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
