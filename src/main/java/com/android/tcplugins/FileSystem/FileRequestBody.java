/*
 * Streams a local file as an OkHttp request body from a byte offset, so an upload can resume
 * partway. writeTo copies 32 KB chunks into the sink and reports a percentage to the plugin's
 * progress callback. It then closes the file and throws an IOException marked as a read failure or
 * a write failure.
 */
package com.android.tcplugins.FileSystem;

import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

class FileRequestBody extends RequestBody {
    final DriveConnection connection; 
    MediaType mediaType;
    File file;
    long offset;
    long total;
    PluginFunctions functions;
    
    public FileRequestBody(DriveConnection connection, MediaType mediaType, File file, long offset, long total, PluginFunctions functions) {
        this.connection = connection;
        this.mediaType = mediaType;
        this.file = file;
        this.offset = offset;
        this.total = total;
        this.functions = functions;
    }
  
    @annotations.Nullable
    @Override public MediaType contentType() {
      return mediaType;
    }

    @Override public void writeTo(BufferedSink sink) throws IOException {
      boolean ok = true;
      boolean readFailed = false;
      InputStream is;
      try {
        // Failure to open or seek ends the request before any byte is sent.
        BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file));
        stream.skip(offset);
        is = stream;      
      } catch(Throwable t) {
        throw new IOException("Read error!");
      }      
      try {
        byte[] buf = new byte[32768];
        int bytes_read;
        // Progress counts from offset, so a resumed upload of the last half starts near 50
        // percent.
        long progress = offset;
        long lastupdate = SystemClock.uptimeMillis();
        while (true) {
          try {
            bytes_read = is.read(buf, 0, buf.length);
          } catch (Throwable t) {
            readFailed = true;
            break;
          }
          if (bytes_read <= 0)
            break;
          sink.emitCompleteSegments().write(buf, 0, bytes_read);
          progress += bytes_read;
          long time = SystemClock.uptimeMillis();          
          // Updates go out at most about every 200 ms, plus once the total is reached. For
          // example, progress 327,680 of total 1,000,000 gives 32.
          if (progress >= total || connection.absoluteValue(time - lastupdate) > 200) {
            lastupdate = time;
            // A total of zero or less skips reporting, which avoids a division by zero. Callback
            // errors are ignored, so they never abort the upload.
            if (total > 0) {
              try {
                functions.progressCallback.setProgress(Utilities.min(100, (int)(100d*progress/(double)total)));
              } catch (Exception e) {
              }
            }
          }
        }
      } catch (Throwable t) {
        ok = false;
      }
      // the file is closed before either error is thrown
      try {
        is.close();
      }catch(Throwable t)
      {
      }
      if (readFailed)
        throw new IOException("Read error!");
      if (!ok)
        throw new IOException("Write error!");

    }
   

}
