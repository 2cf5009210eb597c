/*
 * OutputStream over a RandomAccessFile opened read-write, so callers can seek, read back, truncate
 * or extend the file while writing. Writes go straight to the file. With syncWrites, each write
 * and each flush also forces the data to storage through the file descriptor's sync.
 */
package com.android.tcplugins.FileSystem;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class RandomBufferedFileOutputStream extends OutputStream
  {
   protected RandomAccessFile file;
   protected boolean syncWrites;

   public RandomBufferedFileOutputStream(File f) throws IOException
    {
     this(f, false);
    }

   public RandomBufferedFileOutputStream(File f, boolean syncWrites) throws IOException
    {
      f = f.getAbsoluteFile();
      // Mode rw creates the file when it does not exist and keeps any existing content.
      file = new RandomAccessFile(f, "rw");
      this.syncWrites = syncWrites;
    }

   public RandomBufferedFileOutputStream(String f) throws IOException
    {
     this(f, false);
    }

   public RandomBufferedFileOutputStream(String f, boolean syncWrites) throws IOException
    {
     this(new File(f), syncWrites);
    }

   public void setLength(long len) throws IOException
    {
     // Shrinking below the current position moves the position to the new end.
     file.setLength(len);
    }

   public long getPosition() throws IOException
    {
     return file.getFilePointer();
    }

    public void close() throws IOException
    {
     file.close();
    }

    public void flush() throws IOException
     {
      // Without syncWrites there is nothing to flush, as this class holds no bytes of its own.
      if (syncWrites)
        file.getFD().sync();
     }

   public long getLength() throws IOException
    {
     return file.length();
    }

   public int read(byte[] bytes, int offset, int length) throws IOException
    {
     // Read errors reach the caller, which can tell them from an empty read or the end (-1).
     return file.read(bytes, offset, length);
    }

  public void write(int b) throws IOException
    {
     file.write(b);
     if (syncWrites)
      file.getFD().sync();
    }

   public void write(byte[]b) throws IOException
    {
     file.write(b);
     if (syncWrites)
      file.getFD().sync();
    }

   public void write(byte b[], int off, int len) throws IOException
    {
     file.write(b, off, len);
     if (syncWrites)
      file.getFD().sync();
    }

    /**
     * Writing after a seek overwrites from that position and extends the file past its end.
     */
    public void seek(long pos) throws IOException
    {
     file.seek(pos);
    }
  }
