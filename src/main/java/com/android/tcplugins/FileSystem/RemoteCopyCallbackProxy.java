/*
 * Client-side Binder proxy for IRemoteCopyCallback, letting one process pull a file's bytes from a
 * stream object in another: open at an offset, read blocks, then close. Each call writes the
 * interface token and arguments, transacts with its code, and reads the exception before the
 * result. It falls back to the static defaultImpl when the transaction returns false and the Stub
 * has a default.
 */
package com.android.tcplugins.FileSystem;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class RemoteCopyCallbackProxy implements IRemoteCopyCallback 
{
    public static IRemoteCopyCallback defaultImpl;
    private IBinder binder;

    // --- Class public interface ---

    // Returns our binder
    @Override
    public IBinder asBinder() { return this.binder;}

    // Returns our interface name as String
    public String getInterfaceDescriptor() { return "com.android.tcplugins.FileSystem.IRemoteCopyCallback"; }

    // --- Class public methods ---

    RemoteCopyCallbackProxy(IBinder remote) { this.binder = remote; }

    // --- Interface implementation ---
    // Close copy stream
    @Override 
    public void close() throws RemoteException 
    {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.android.tcplugins.FileSystem.IRemoteCopyCallback");
            // close sends only the token; readException still surfaces any failure the remote side
            // reported while closing.
            if (this.binder.transact(3, data, reply, 0) || (IRemoteCopyCallback.Stub.getDefaultImpl() == null)) {
                reply.readException();
            } else {
                defaultImpl.close();
            }
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    // Open copy stream at offset
    @Override 
    public boolean open(long offset) throws RemoteException 
    {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.android.tcplugins.FileSystem.IRemoteCopyCallback");
            // The offset is a long, so positions beyond the int range reach the remote side
            // intact.
            data.writeLong(offset);
            if (this.binder.transact(1, data, reply, 0) || (IRemoteCopyCallback.Stub.getDefaultImpl() == null)) {
                reply.readException();
                // Non-zero means the remote stream opened at that offset; 0 means it did not.
                result = 0 != reply.readInt();
            } else {
                result = defaultImpl.open(offset);
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    // Read from copy stream
    @Override 
    public int read(byte[] buffer, int nBytes) throws RemoteException 
    {
        int result = -1;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.android.tcplugins.FileSystem.IRemoteCopyCallback");
            // Only the buffer's length is sent, not its contents, and -1 marks a null buffer; for
            // example, a 4096-byte buffer writes 4096 and then nBytes.
            if (null == buffer) {
                data.writeInt(-1);
            } else {
                data.writeInt(buffer.length);
            }
            data.writeInt(nBytes);
            if (this.binder.transact(2, data, reply, 0) || (IRemoteCopyCallback.Stub.getDefaultImpl() == null)) {
                reply.readException();
                result = reply.readInt();
                // After the count, the remote bytes are copied into the caller's buffer, so the
                // result and the data arrive in one reply.
                reply.readByteArray(buffer);
            } else {
                result = defaultImpl.read(buffer, nBytes);
            }
        } finally {
            reply.recycle();
            data.recycle();
        }
        return result;
    }
}
