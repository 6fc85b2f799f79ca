package org.pelrenor.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Base64EncodeStream converts the bytes written to it into Base64 on the fly, the counterpart of
 * Base64DecodeStream. The output has no line breaks; close() writes the last group, padded with
 * '=', and closes the wrapped stream.
 */
public class Base64EncodeStream extends FilterOutputStream
{
   private static final byte[] ALPHABET = Base64Decoder.ALPHABET.getBytes();

   private int[] group = new int[3];
   private int count = 0;
   private boolean closed = false;

   public Base64EncodeStream( OutputStream out )
   {
      super( out );
   }

   public synchronized void write( int b ) throws IOException
   {
      if( closed )
         throw new IOException( "Stream closed" );
      group[count++] = b & 255;
      if( count == 3 )
         writeGroup();
   }

   public void write( byte[] b, int off, int len ) throws IOException
   {
      for( int i = off; i < off + len; i++ )
         write( b[i] );
   }

   private void writeGroup() throws IOException
   {
      int bits = (group[0] << 16) | (group[1] << 8) | group[2];
      byte[] chars = new byte[4];
      // Writes count + 1 characters and pads the rest with '='. At close, 1 leftover byte gives 2
      // characters and "==", and 2 bytes give 3 characters and "=". A full group gives 4
      // characters.
      for( int i = 0; i < 4; i++ )
         chars[i] = i <= count ? ALPHABET[(bits >> (18 - 6 * i)) & 63] : (byte) '=';
      out.write( chars );
      // The unused bytes of a final short group must be zero, or bits left from the previous group
      // would leak into its last character.
      group[0] = group[1] = group[2] = 0;
      count = 0;
   }

   public synchronized void close() throws IOException
   {
      if( closed )
         return;
      if( count > 0 )
         writeGroup();
      closed = true;
      out.close();
   }
}
