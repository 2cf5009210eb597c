/*
 * Binder callback that lets another side pull a file's bytes in order. open opens the path through
 * MediaFileFunctions and positions it at an offset, read fills a buffer, and close releases the
 * stream. Errors in read and close reach the caller as RemoteException, while open reports failure
 * by returning false.
 */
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
      // A stream may skip fewer bytes than asked, so it skips until offset is reached.
      for (long skipped = 0; skipped < offset; ) {
        // For example, offset 100,000 may take a skip of 65,536 and then one of 34,464. A skip of
        // zero counts as failure, so a file shorter than offset fails to open.
        long n = stream.skip(offset - skipped);
        if (n <= 0)
          throw new IOException("Seek error!");
        skipped += n;
      }
      ok = stream != null;
    } catch (Throwable t) {
       close();
       ok = false;
    }
    return ok;
   }

   @Override public int read(byte[] buf, int aLen) throws RemoteException {
    int ret = -1;
    try {
      ret = stream.read(buf, 0, aLen);
    } catch (Throwable t) {
      throw new RemoteException();
    }
    return ret; 
  }
    
}
