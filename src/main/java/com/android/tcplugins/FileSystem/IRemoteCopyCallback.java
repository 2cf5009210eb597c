/*
 * Declares the block stream that app and plug-in hand each other for copies, and the Stub that
 * serves it over binder. A user opens it at an offset, reads blocks until read gives -1, then
 * closes it; Stub.onTransact maps codes 1 to 3 to open, read and close. Unlike IPluginFunctions,
 * each case checks the interface token itself, so an unknown code reaches Binder without that
 * check.
 */
package com.android.tcplugins.FileSystem;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A file stream passed between app and plugin: open at an offset, read blocks, close.
 */
public interface IRemoteCopyCallback extends IInterface
{
    /**
     * False when the stream cannot be opened at offset; reads need a true result first.
     */
    boolean open(long offset) throws RemoteException;

    /** Reads up to nBytes into buffer; the count read, or -1 at the end. */
    int read(byte[] buffer, int nBytes) throws RemoteException;

    void close() throws RemoteException;

    /**
     * Receiving side; reads what RemoteCopyCallbackProxy writes, code for code.
     */
    abstract class Stub extends Binder implements IRemoteCopyCallback
    {
        /**
         * Both sides must write and check this same token.
         */
        static final String DESCRIPTOR = "com.android.tcplugins.FileSystem.IRemoteCopyCallback";

        public Stub() { attachInterface(this, DESCRIPTOR); }

        public static IRemoteCopyCallback asInterface(IBinder binder)
        {
            if (binder == null)
                return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IRemoteCopyCallback)
                return (IRemoteCopyCallback) local;
            return new RemoteCopyCallbackProxy(binder);
        }

        public static IRemoteCopyCallback getDefaultImpl() { return RemoteCopyCallbackProxy.defaultImpl; }

        @Override
        public IBinder asBinder() { return this; }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code) {
                case 1: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = open(data.readLong());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case 2: {
                    data.enforceInterface(DESCRIPTOR);
                    // Only the length travels in; the filled buffer travels back.
                    int length = data.readInt();
                    // A negative length gives a null buffer; the count wanted, nBytes, is a
                    // separate int that follows.
                    byte[] buffer = length < 0 ? null : new byte[length];
                    int result = read(buffer, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    // The whole buffer goes back whatever was read: with 65536 sent and 100 read,
                    // all 65536 bytes return with result 100, so the caller uses only the first
                    // result bytes.
                    reply.writeByteArray(buffer);
                    return true;
                }
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    close();
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
