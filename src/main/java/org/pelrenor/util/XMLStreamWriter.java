/*
 * Writer that buffers output to an OutputStream attached later through setOutputStream, which may
 * be attached once until clearOutputStream or close detaches it. While attached, lock is the
 * OutputStreamWriter, so write, newLine and flush share its monitor; after detaching, lock becomes
 * a fresh Object. Any call made while nothing is attached throws IOException through ensureOpen.
 */
package org.pelrenor.util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class XMLStreamWriter extends Writer
{
  private BufferedWriter _out = null;

  public void 
  setOutputStream(OutputStream out, String encoding)
    throws IOException
  {
    synchronized (this)
    {
      if (_out != null)
      {
        throw new IOException("Output stream is already defined");
      }
      // setOutputStream guards on this rather than lock, so the lock swap is serialised with
      // clearOutputStream and close.
      lock = new OutputStreamWriter(out, encoding);
      _out = new BufferedWriter((OutputStreamWriter)lock);
    }
  }

  public void 
  clearOutputStream()
  {
    synchronized (this)
    {
      if (_out != null)
      {
        // The stream is flushed but left open, unlike close, and any flush failure is ignored.
        lock = new Object();
        try
        {
          _out.flush();
        }
        catch (Exception ex)
        {
        }
        _out = null;
      }
    }
  }

  public void 
  write(int ch)
    throws java.io.IOException
  {
    synchronized (lock)
    {
      ensureOpen();
      _out.write(ch);
    }
  }

  public void 
  write(char ch[], int off, int len)
    throws java.io.IOException
  {
    synchronized (lock)
    {
      ensureOpen();
      _out.write(ch, off, len);
    }
  }

  public void
  write(String str, int off, int len)
    throws java.io.IOException
  {
    synchronized (lock)
    {
      ensureOpen();
      _out.write(str, off, len);
    }
  }

  public void
  newLine()
    throws java.io.IOException
  {
    synchronized (lock)
    {
      ensureOpen();
      _out.newLine();
    }
  }

  public void 
  flush()
    throws java.io.IOException
  {
    synchronized (lock)
    {
      ensureOpen();
      _out.flush();
    }
  }

  public void 
  close()
    throws java.io.IOException
  {
    synchronized (lock)
    {
      if (_out != null)
      {
        // The monitor on this is taken while holding lock, so replacing lock cannot overlap
        // setOutputStream or clearOutputStream.
        synchronized (this)
        {
          lock = new Object();
          _out.close();
          _out = null;
        }
      }
    }
  }

  private void
  ensureOpen()
    throws IOException
  {
    if (_out == null)
    {
      throw new IOException("Stream closed");
    }
  }
}
