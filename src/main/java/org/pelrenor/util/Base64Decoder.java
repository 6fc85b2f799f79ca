package org.pelrenor.util;

/**
 * Decodes one group of Base64 characters for Base64DecodeStream. A full group of four characters
 * gives three bytes; a shorter last group gives the whole bytes that its bits hold.
 */
public class Base64Decoder
{
   /** The 64 characters in the order of their values; Base64EncodeStream writes with them too. */
   static final String ALPHABET =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

   private static int value( byte c )
   {
      // Any character outside the alphabet, including '=', throws IllegalArgumentException.
      int v = ALPHABET.indexOf( (char) c );
      if( v < 0 )
         throw new IllegalArgumentException( "Not a Base64 character: " + (char) c );
      return v;
   }

   /** Six bits make no whole byte. */
   public static byte[] decode( byte a )
   {
      // The call only rejects an invalid character; its value is discarded.
      value( a );
      return new byte[0];
   }

   public static byte[] decode( byte a, byte b )
   {
      int bits = (value(a) << 18) | (value(b) << 12);
      // Example: "QQ" gives 16 and 16, and bits >> 16 is 64 + 1 = 65.
      return new byte[] { (byte) (bits >> 16) };
   }

   public static byte[] decode( byte a, byte b, byte c )
   {
      int bits = (value(a) << 18) | (value(b) << 12) | (value(c) << 6);
      return new byte[] { (byte) (bits >> 16), (byte) (bits >> 8) };
   }

   public static byte[] decode( byte a, byte b, byte c, byte d )
   {
      int bits = (value(a) << 18) | (value(b) << 12) | (value(c) << 6) | value(d);
      // Each byte cast keeps only the low eight bits of its shift.
      return new byte[] { (byte) (bits >> 16), (byte) (bits >> 8), (byte) bits };
   }
}
