package org.pelrenor.xstp.message;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.xerces.framework.XMLErrorReporter;
import org.apache.xerces.readers.DefaultReaderFactory;
import org.apache.xerces.readers.StreamingCharReader;
import org.apache.xerces.readers.XMLEntityHandler;
import org.apache.xerces.utils.StringPool;

/**
 * The <code>StreamingCharFactory</code> creates streaming character readers for both
 * character and UTF-8 input.
 */
public class StreamingCharFactory extends DefaultReaderFactory
{
  /**
   * Character input is handed straight to the streaming reader, with no wrapping or decoding step
   * in between.
   */
  public XMLEntityHandler.EntityReader createCharReader(XMLEntityHandler entityHandler, XMLErrorReporter errorReporter, boolean sendCharDataAsCharArray, Reader stream, StringPool stringPool)
    throws Exception
  {
    return new StreamingCharReader(entityHandler, errorReporter, sendCharDataAsCharArray, stream, stringPool);
  }

  /**
   * Wraps the byte stream in a UTF-8 reader and streams it like character input.
   */
  public XMLEntityHandler.EntityReader createUTF8Reader(XMLEntityHandler entityHandler, XMLErrorReporter errorReporter, boolean sendCharDataAsCharArray, InputStream stream, StringPool stringPool)
    throws Exception
  {
    // The bytes are decoded as UTF-8 here, so the streaming reader only ever sees characters, the
    // same as for character input.
    return new StreamingCharReader(entityHandler, errorReporter, sendCharDataAsCharArray, new InputStreamReader(stream, "UTF8"), stringPool);
  }
}
