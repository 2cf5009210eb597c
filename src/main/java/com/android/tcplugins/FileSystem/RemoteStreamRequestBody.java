/*
 * Sends bytes pulled through an IRemoteCopyCallback as an OkHttp request body, starting at a byte
 * offset. writeTo opens the callback and copies 32 KB reads into the sink until a read returns
 * zero or less, reporting a percentage to the progress callback. If open returns false, nothing is
 * written and the body ends without an error.
 */
package com.android.tcplugins.FileSystem;

import android.os.RemoteException;
import android.os.SystemClock;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

class RemoteStreamRequestBody extends RequestBody {
    final DriveConnection connection; 
    MediaType mediaType;
    IRemoteCopyCallback callback;
    long offset;
    long total;
    PluginFunctions functions;
    
    public RemoteStreamRequestBody(DriveConnection connection, MediaType mediaType, IRemoteCopyCallback callback, long offset, long total, PluginFunctions functions) {
        this.connection = connection;
        this.mediaType = mediaType;
        this.callback = callback;
        this.offset = offset;
        this.total = total;
        this.functions = functions;
        
    }
  
    @annotations.Nullable
    @Override public MediaType contentType() {
      return mediaType;
    }

    @Override public void writeTo(BufferedSink sink) throws IOException {
      boolean ok = false;
      try {
        // ok records whether open succeeded, so the finally block closes only an opened source. If
        // open throws, close is skipped.
        if (ok = callback.open(offset)) {
          long read =0;
          long progress = offset;
          long lastupdate = SystemClock.uptimeMillis();          
          byte[] buf = new byte[32768];
          while ((read = callback.read(buf, buf.length)) > 0){
            sink.emitCompleteSegments().write(buf, 0, (int)read);
            progress += read;
            long time = SystemClock.uptimeMillis();          
            // Progress starts at offset and is reported on reaching total or after 200 ms. For
            // example, 16,384,000 of 32,768,000 gives 50.
            if (progress >= total || connection.absoluteValue(time - lastupdate) > 200) {
              lastupdate = time;
              if (total > 0) {
                try {
                  functions.progressCallback.setProgress(Utilities.min(100, (int)(100d*progress/(double)total)));
                } catch (Exception e) {
                }
              }
            }
          }
        }
      } catch (RemoteException e) {
        // Any failure aborts the request as IOException; an opened source is still closed.
        throw new IOException("Read error!");
      } catch (Throwable t) {
        // Errors from the sink or anywhere else become a write error, distinct from the callback's
        // read error.
        throw new IOException("Write error!");
      } finally {
        if (ok) {
          try {
            callback.close();
          } catch(Throwable t)
          {          
          }
        }
      }
    }    
}
