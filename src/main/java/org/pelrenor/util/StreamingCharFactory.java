package org.pelrenor.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.xerces.framework.XMLErrorReporter;
import org.apache.xerces.readers.DefaultReaderFactory;
import org.apache.xerces.readers.StreamingCharReader;
import org.apache.xerces.readers.XMLEntityHandler;
import org.apache.xerces.utils.StringPool;

/**
 * A factory for generating instances of StreamingCharReader classes required
 * as entity-readers by the parser. This overrides the default readers
 * produced by DefaultReaderFactory.
 *
 * @see StreamingCharReader
 * @see DefaultReaderFactory
 * @see XMLEntityHandler
 */
public class StreamingCharFactory extends DefaultReaderFactory
{

   /**
    * streaming reader over a character reader
    */
   public XMLEntityHandler.EntityReader createCharReader(XMLEntityHandler entityHandler,
			     XMLErrorReporter errorReporter,
			     boolean synchronize,
			     Reader reader,
			     StringPool stringPool)
      throws Exception 
   {
      // This returns a streaming reader in place of the default reader, passing every argument
      // straight through.
      return new StreamingCharReader(entityHandler,
						    errorReporter,
						    synchronize,
						    reader,
						    stringPool);
   }


   /**
    * streaming reader over a utf-8 input stream
    */
   public XMLEntityHandler.EntityReader createUTF8Reader(XMLEntityHandler entityHandler,
				      XMLErrorReporter errorReporter,
				      boolean synchronize,
				      InputStream inputStream,
				      StringPool stringPool)
      throws Exception 
   {
      // The bytes are decoded as UTF-8 through InputStreamReader, using the "UTF8" charset alias,
      // and the streaming character reader is reused for them.
      return new StreamingCharReader(entityHandler,
						    errorReporter,
						    synchronize,
						    new InputStreamReader(inputStream, "UTF8"),
						    stringPool);
   }
}
