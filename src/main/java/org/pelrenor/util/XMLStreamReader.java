package org.pelrenor.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * An XMLStreamReader is a filtered character input stream. It wraps a
 * BufferedReader. The biggest difference between this class and the
 * BufferedReader is that this class internally has a synchronized block
 * around each read method providing a mutual exclusive nature to the
 * class.
 *
 * <P>Important: Once reportClose(true) has been called the read methods
 * behave as if the end of the stream has been reached.
 *
 * <P>An instance of this class will share the same monitor used by the
 * wrapped BufferedReader.
 *
 */
public class XMLStreamReader extends Reader
{
  /**
   * Not read or written anywhere in this class.
   */
  private boolean _insertChars = false;
  private boolean _reportClose = false;
  private BufferedReader _in = null;
  private long _readSizeLimit = 0;
  private long _readCounter = 0;

  public void 
  setInputStream(InputStream in, String encoding)
   throws IOException
  {
    synchronized (this)
    {
      if (_in != null)
      {
        throw new IOException("Input stream is already defined");
      }
      // The new InputStreamReader becomes the lock, so this reader and the wrapped BufferedReader
      // share one monitor; lock is replaced only while holding this.
      lock = new InputStreamReader(in, encoding);
      _in = new BufferedReader((InputStreamReader)lock);
    }
  }

  public void 
  clearInputStream()
  {
    synchronized (this)
    {
      if (_in != null)
      {
        // A fresh lock keeps later calls from synchronizing on the dropped reader's monitor.
        lock = new Object();
        _in = null;
      }
    }
  }

  public void 
  setReadSizeLimit(long limit)
  {
    if (limit < 0)
    {
      throw new IllegalArgumentException("Read size limit must be >= 0");
    }
    _readSizeLimit = limit;
  }

  public void 
  resetReadCounter()
   throws IOException
  {
    // With no limit set (0) the counter is left as it is.
    if (_readSizeLimit > 0)
    {
      synchronized (lock)
      {
        ensureOpen();
        _readCounter = 0;
      }
    }
  }

  /**
   * Callers such as parsers may close the reader; the underlying stream stays open until
   * realClose.
   */
  public void 
  close()
   throws IOException
  {
    // exists to act as a nop
  }

  public void 
  realClose()
   throws IOException
  { 
    // Takes the current lock first, then this, so the lock is swapped and the stream closed under
    // both monitors.
    synchronized (lock)
    {
      if (_in != null)
      {
        synchronized (this)
        {
          lock = new Object();
          _in.close();
          _in = null;
        }
      }
    }
  }

  public void 
  reportClose(boolean doReport) 
   throws IOException
  {
    synchronized (lock)
    {
      ensureOpen();
      _reportClose = doReport;
    }
  }

  public long 
  skip(long n) 
   throws IOException
  {
    synchronized (lock)
    {
      ensureOpen();
      return _in.skip(n);
    }
  }

  public boolean 
  ready()
   throws IOException
  {
    synchronized (lock)
    {
      if (_in == null)
      {
        return false;
      }
      return _in.ready();
    }
  }

  public boolean 
  markSupported()
  {
    return true;
  }

  public void 
  mark(int readAheadLimit) 
   throws IOException
  {
    synchronized (lock)
    {
      ensureOpen();
      _in.mark(readAheadLimit);
    }
  }

  public void 
  reset() 
   throws IOException
  {
    synchronized (lock)
    {
      ensureOpen();
      // Characters re-read after the reset are counted again from zero.
      _readCounter = 0;
      _in.reset();
    }
  }

  /**
   * Discards up to maxChars characters before the next '<', leaving '<' as the next char;
   * mark/reset only rewinds, then skip drops x chars.
   */
  public void
  removeInvalid(int maxChars)
   throws IOException
  {
    synchronized (lock)
    {
      ensureOpen();

      /* make sure we have enough space for this operation */
      mark(maxChars);

      int x = 0;
      int read = 0;

      while (x < maxChars)
      {
        read = read();

        if (read == -1)
        {
          throw new IOException("End of stream reached");
        }

        if (read == 0x3c) // '<' char
        {
          break;
        }
        x++;
      }

      // No '<' within maxChars: the stream is rewound untouched before the exception.
      if (x == maxChars)
      {
        reset();
        throw new IndexOutOfBoundsException("Character limit reached");
      }

      reset();
      skip(x);
    }
  }

  public int 
  read() throws java.io.IOException
  {
    synchronized (lock)
    {
      ensureOpen();

      if (_reportClose == true)
      {
        return -1;
      }

      int value = _in.read();

      // Only values above 0 count, so end of stream (-1) and NUL chars are not charged against the
      // limit.
      if (_readSizeLimit > 0 && value > 0)
      {
        _readCounter++;

        if (_readCounter > _readSizeLimit)
        {
          throw new ReadLimitExceeded(new StringBuffer()
           .append("Read size limit [")
           .append(_readSizeLimit)
           .append("] has been exceeded").toString());
        }
      }

      return value;
    }
  }

  public int 
  read(char ch[]) 
   throws java.io.IOException
  {
    synchronized (lock)
    {
      ensureOpen();

      if (_reportClose == true)
      {
        return -1;
      }

      int count = _in.read(ch, 0, ch.length);

      if (_readSizeLimit > 0)
      {
        // A count of -1 at end of stream lowers the counter by one.
        _readCounter += count;

        if (_readCounter > _readSizeLimit)
        {
          throw new ReadLimitExceeded(new StringBuffer()
           .append("Read size limit [")
           .append(_readSizeLimit)
           .append("] has been exceeded").toString());
        }
      }

      return count;
    }
  }

  public String
  readLine()
    throws java.io.IOException
  {
    synchronized (lock)
    {
      ensureOpen();

      if (_reportClose == true)
      {
        return null;
      }

      String value = _in.readLine();
      if (value != null)
      {
        // Counted even when no limit is set; line terminators are not included.
        _readCounter += value.length();
      }

      return value;
    }
  }

  /**
   * Reads characters into ch starting at offset, stopping after length
   * chars, after a '>' char or when no more input is ready.
   * 
   * @throws java.io.IOException
   */
  public int 
  read(char ch[], int offset, int length) 
    throws java.io.IOException
  {
    synchronized (lock)
    {
      ensureOpen();

      int read = 0;
      int index = -1;

      // The sum check catches int overflow, e.g. offset 1 and length Integer.MAX_VALUE wrap
      // negative.
      if (offset < 0 || offset > ch.length 
        || length < 0 || (offset + length) > ch.length
        || (offset + length) < 0)
      {
        throw new IndexOutOfBoundsException();
      }
      else if (length == 0)
      {
        return 0;
      }

      if (_reportClose == true)
      {
        return -1;
      }

      // Each char goes through read() so the size limit and reportClose apply per char; index is
      // the last filled slot, so index + 1 is the count.
      while ((index + 1) < length && (read = read()) != -1)
      {
        ch[offset + (++index)] = (char)read;

        // 62 is '>': stops at the end of a tag so a caller gets at most one tag per call.
        if (read == 62)
        {
          break;
        }
        else if (ready() == false)
        {
          break;
        }
      }

      // Nothing read means the first read() hit end of stream.
      if (index == -1)
      {
        return -1;
      }

      return index + 1;
    }
  }

  private void
  ensureOpen()
    throws IOException
  {
    if (_in == null)
    {
      throw new IOException("Stream closed");
    }
  }
}
