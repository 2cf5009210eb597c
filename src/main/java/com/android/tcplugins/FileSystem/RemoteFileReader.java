package com.android.tcplugins.FileSystem;

import android.os.RemoteException;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

class RemoteFileReader extends IRemoteCopyCallback.Stub {
   final DriveConnection connection; 
   String path;
   BufferedInputStream stream;
    
   public RemoteFileReader(DriveConnection connection, String path) throws FileNotFoundException, IOException {
       this.connection = connection;
       this.path = path;
   }

   @Override public void close() throws RemoteException {
     try { 
       if (stream != null)
        stream.close();
       stream = null;
     } catch (Throwable t) {
       throw new RemoteException();  
     }
   }

   @Override public boolean open(long offset) throws RemoteException {
    boolean ok = true;
    try { 
      stream = new BufferedInputStream(MediaFileFunctions.openInputStream(connection.pluginService, path));
      // The skip result is not checked, so a short skip starts reading earlier than offset.
      stream.skip(offset);
      ok = stream != null;
    } catch (Throwable t) {
       // On any failure the stream is closed and false tells the caller not to read.
       close();
       ok = false;
    }
    return ok;
   }

   @Override public int read(byte[] buf, int aLen) throws RemoteException {
    int ret = -1;
    try {
      // Returns -1 at end of stream; calling this before openAt throws RemoteException.
      ret = stream.read(buf, 0, aLen);
    } catch (Throwable t) {
      throw new RemoteException();
    }
    return ret; 
  }
    
}
