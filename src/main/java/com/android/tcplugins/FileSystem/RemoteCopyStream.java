/*
 * Server-side copy stream that serves a remote file's bytes over Binder. The constructor resolves
 * the account's DriveConnection and the path within it, open starts a download at an offset, read
 * pulls blocks, and close releases the stream and drops the connection.
 */
package com.android.tcplugins.FileSystem;

import android.os.RemoteException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

class RemoteCopyStream extends IRemoteCopyCallback.Stub 
{
    DriveConnection connection;
    final PluginFunctions pluginFunctions;
    String path = null;
    InputStream stream = null;
    ResponseBody response = null;
    
    // Constructor
    public RemoteCopyStream(PluginFunctions funcs, String fileName) throws FileNotFoundException, IOException 
    {
        pluginFunctions = funcs;
        connection = funcs.getConnection(PluginFunctions.extractAccount(fileName));
        path = PluginFunctions.extractPath(fileName);
    }

    // Close the remote stream
    @Override
    public void close() throws RemoteException 
    {
        if ( connection != null )
            connection.closeStream(stream, response);
        // All three fields are cleared, so after close a later read fails on the null connection
        // and throws RemoteException, and a later open returns false.
        stream = null;
        response = null;
        connection = null;
    }

    // Open the remote stream
    @Override
    public boolean open(long start) throws RemoteException 
    {
        try {
            // One-element arrays act as out parameters that openDownloadStream fills; a non-zero
            // return code means failure and leaves the fields unchanged.
            InputStream[] streams = new InputStream[1];
            ResponseBody[] responses = new ResponseBody[1];
            if (connection.openDownloadStream(path, start, streams, responses) != 0)
                return false;
            stream = streams[0];
            response = responses[0];
            return true;
        } catch (Throwable e) {
            close();
            return false;
        }
    }

    // Read from remote stream
    @Override
    public int read(byte[] buffer, int size) throws RemoteException 
    {
        try {
            return connection.readBlock(stream, buffer, size);
        } catch (Throwable e) {
            throw new RemoteException();
        }
    }
}
