package org.pelrenor.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.rmi.server.UID;

/**
 * Creates a globally unique ID (GUID) usable in networked environments.
 * <p>
 * GUID's are globally unique Strings or 18 bytes in an exported
 * binary form.
 * </p>
 *
 * @see Open3GUID#toString()
 * @see Open3GUID#toBytes()
 */
public class Open3GUID implements Cloneable, Serializable
{

   /**
    * constant for the length of the binary form of the GUID.
    */
   public static final int GUID_LEN = 18;

   /**
    * The three parts hold the 18 bytes big-endian: _part1 is bytes 0-7, _part2 bytes 8-15 and
    * _part3 bytes 16-17; equals, hashCode, toBytes and both parsing constructors rely on this
    * split.
    */
   private volatile long _part1;
   private volatile long _part2;
   private volatile short _part3;

   /**
    * Cached text form, built lazily by toString(); it is transient, so after deserialization it is
    * rebuilt from the parts.
    */
   private transient String _strValue = null;

   /**
    * The local IPv4 address packed into an int, or 0 when the lookup fails; it fills the final 4
    * of the 18 bytes.
    */
   private static final int _ip; 

   private static final char[] _nums =
      { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
        'a', 'b', 'c', 'd', 'e', 'f' };

   static {
      int ip;
      try {
         InetAddress ia = InetAddress.getLocalHost();
         byte[] bytes = ia.getAddress();
         ip = ((bytes[0] << 24) & 0xFF000000) |
              ((bytes[1] << 16) & 0x00FF0000) |
              ((bytes[2] << 8)  & 0x0000FF00) |
              (bytes[3]        & 0x000000FF);
      }
      catch (Exception e) {
         // When no address is available, every GUID from this JVM ends in four zero bytes and
         // uniqueness rests on the UID alone.
         ip = 0;
         Open3Error.logMessage( 3, 9,
            "Open3GUID", "getNewGUID()",
            "Unable to create true GUID, using UID: " + e );
      }
      _ip = ip;
   }

   /**
    * class constructor sets the GUID into a new globally
    * unique GUID, built from a UID and the local host address
    *
    */
   public Open3GUID()
   {
      try {
         UID id = new UID();
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream( bos );
         // UID.write emits 14 bytes, and the int adds 4 more, which makes up exactly GUID_LEN; the
         // reads below consume 8 + 8 + 2 bytes in that order.
         id.write( dos );
         dos.writeInt( _ip );
         DataInputStream dis = new DataInputStream(
                               new ByteArrayInputStream( bos.toByteArray() ) );
         _part1 = dis.readLong();
         _part2 = dis.readLong();
         _part3 = dis.readShort();
         dis.close();
         dos.close();
         bos.close();
      }
      catch( Exception e1 ) {
         // The streams are in memory only, so this path is reached only if the UID or the stream
         // layout yields fewer bytes than the reads expect.
         throw new IllegalStateException( "Unable to create GUID" );
      }
   }

   /**
    * rebuild a GUID from a String previously generated with
    * toString()
    *
    * @param guid String
    */
   public Open3GUID( String guid )
   {
      // The expected form is three signed hex numbers separated by dots, as written by toString();
      // a string with no dot makes indexOf return -1 and substring throw.
      _part1 = Long.valueOf( guid.substring( 0, guid.indexOf('.') ), 16 ).longValue();
      _part2 = Long.valueOf( guid.substring( guid.indexOf('.')+1,
                                             guid.lastIndexOf('.') ), 16 ).longValue();
      // Short.valueOf accepts only -0x8000..0x7fff, which matches the signed value intToCharArray
      // writes for _part3.
      _part3 = Short.valueOf( guid.substring( guid.lastIndexOf('.')+1,
                                              guid.length() ), 16 ).shortValue();
      // The input string is kept as the cached text, so toString() returns it exactly as given
      // rather than regenerating it.
      _strValue = guid;
   }

   /**
    * rebuild a GUID from an array of bytes
    *
    * @param bytes byte[] of bytes previously
    *               generated with toBytes()
    */
   public Open3GUID( byte[] bytes )
   {
      this( bytes, 0 );
   }

   /**
    * rebuild a GUID from an array of bytes
    *
    * @param bytes byte[] of bytes previously
    *               generated with toBytes()
    * @param offSet int number of bytes from bytes[] to begin reading
    */
   public Open3GUID( byte[] bytes, int offSet )
   {
      // Only the length is checked; a negative offSet still passes here and then fails on the
      // array index.
      if( ( bytes.length - offSet ) < Open3GUID.GUID_LEN ) {
         throw new IllegalArgumentException( "Byte array must be ["+Open3GUID.GUID_LEN+"] bytes long" );
      }

      _part1 = ( ((long)bytes[0+offSet] << 56 ) & 0xFF00000000000000L ) |
               ( ((long)bytes[1+offSet] << 48 ) & 0x00FF000000000000L ) |
               ( ((long)bytes[2+offSet] << 40 ) & 0x0000FF0000000000L ) |
               ( ((long)bytes[3+offSet] << 32 ) & 0x000000FF00000000L ) |
               ( ((long)bytes[4+offSet] << 24 ) & 0x00000000FF000000L ) |
               ( ((long)bytes[5+offSet] << 16 ) & 0x0000000000FF0000L ) |
               ( ((long)bytes[6+offSet] << 8  ) & 0x000000000000FF00L ) |
               ( ((long)bytes[7+offSet]       ) & 0x00000000000000FFL );
      _part2 = ( ((long)bytes[8+offSet] << 56 ) & 0xFF00000000000000L ) |
               ( ((long)bytes[9+offSet] << 48 ) & 0x00FF000000000000L ) |
               ( ((long)bytes[10+offSet] << 40 ) & 0x0000FF0000000000L ) |
               ( ((long)bytes[11+offSet] << 32 ) & 0x000000FF00000000L ) |
               ( ((long)bytes[12+offSet] << 24 ) & 0x00000000FF000000L ) |
               ( ((long)bytes[13+offSet] << 16 ) & 0x0000000000FF0000L ) |
               ( ((long)bytes[14+offSet] << 8  ) & 0x000000000000FF00L ) |
               ( ((long)bytes[15+offSet]       ) & 0x00000000000000FFL );
      // The & 0x00FF keeps a negative low byte from setting the high bits through sign extension.
      _part3 = (short) ( ( ((short)bytes[16+offSet] << 8 ) & 0xFF00 ) |
                         ( ((short)bytes[17+offSet] ) & 0x00FF ) );
   }

   /**
    * represent this GUID as a String.
    *
    * @return String
    */
   public final String toString()
   {
      if( _strValue == null )
      {
         // 41 characters is enough for the longest form: two signed 64-bit hex values of up to 17
         // characters each, a signed 16-bit value of up to 5, and two dots.
         StringBuffer gstring = new StringBuffer( 41 );
         // Both converters fill the buffer backwards from index 64, so the digits occupy
         // work[i..64] and have length 65-i.
         char[] work = new char[65];
         int i;

         i = longToCharArray( _part1, work );
         gstring.append( work, i, 65-i );

         gstring.append( '.' );

         i = longToCharArray( _part2, work );
         gstring.append( work, i, 65-i );

         gstring.append( '.' );

         // _part3 widens to int with its sign, so a negative short prints as, for example, "-1"
         // rather than "ffff"; the string constructor parses it back the same way.
         i = intToCharArray( _part3, work );
         gstring.append( work, i, 65-i );

         // Lazy caching without a lock is acceptable because racing threads compute identical
         // strings.
         _strValue = gstring.toString();
      }
      return _strValue;
   }

   /**
    * convert this GUID to an array of bytes.
    *
    * @return byte[]
    */
   public final byte[] toBytes()
   {
      byte[] bytes = new byte[ GUID_LEN ];
      bytes[0] = (byte) ( ( _part1 & 0xFF00000000000000L ) >> 56 );
      bytes[1] = (byte) ( ( _part1 & 0x00FF000000000000L ) >> 48 );
      bytes[2] = (byte) ( ( _part1 & 0x0000FF0000000000L ) >> 40 );
      bytes[3] = (byte) ( ( _part1 & 0x000000FF00000000L ) >> 32 );
      bytes[4] = (byte) ( ( _part1 & 0x00000000FF000000L ) >> 24 );
      bytes[5] = (byte) ( ( _part1 & 0x0000000000FF0000L ) >> 16 );
      bytes[6] = (byte) ( ( _part1 & 0x000000000000FF00L ) >> 8  );
      bytes[7] = (byte) (   _part1 & 0x00000000000000FFL );

      bytes[8] = (byte) ( ( _part2 & 0xFF00000000000000L ) >> 56 );
      bytes[9] = (byte) ( ( _part2 & 0x00FF000000000000L ) >> 48 );
      bytes[10] = (byte) ( ( _part2 & 0x0000FF0000000000L ) >> 40 );
      bytes[11] = (byte) ( ( _part2 & 0x000000FF00000000L ) >> 32 );
      bytes[12] = (byte) ( ( _part2 & 0x00000000FF000000L ) >> 24 );
      bytes[13] = (byte) ( ( _part2 & 0x0000000000FF0000L ) >> 16 );
      bytes[14] = (byte) ( ( _part2 & 0x000000000000FF00L ) >> 8  );
      bytes[15] = (byte) (   _part2 & 0x00000000000000FFL );

      bytes[16] = (byte) ( ( _part3 & 0xFF00 ) >> 8 );
      bytes[17] = (byte) (   _part3 & 0x00FF );

      return bytes;
   }

   /**
    * return the hash-code of this GUID
    *
    * @return int
    */
   public final int hashCode()
   {
      // Only the low 32 bits of each long take part in the hash.
      return  ( (int)_part1 * 31 + (int)_part2 ) * 31 + _part3;
   }

   /**
    * check for GUID equality
    *
    * @param guid Object
    * @return boolean
    */
   public final boolean equals( Object guid )
   {
      if( ( guid instanceof Open3GUID ) )
      {
         return ( _part1 == ((Open3GUID)guid)._part1 &&
                  _part2 == ((Open3GUID)guid)._part2 &&
                  _part3 == ((Open3GUID)guid)._part3 );
      }
      return false;
   }

   /**
    * clone this GUID
    *
    * @return Object
    */
   public final Object clone()
   {
      try {
         // A shallow copy is sufficient because the parts are primitives and the cached string is
         // immutable.
         return (Open3GUID) super.clone();
      }
      catch( CloneNotSupportedException e1 ) {
         throw new InternalError( "Open3GUID object - cannot call clone" );
      }
   }

   /**
    * create a new GUID, return it as a String.
    * 
    * @return String
    */
   public static final String createNewGUID()
   {
      return new Open3GUID().toString();
   }


   // Writes the hex digits of i right-aligned into work, ending at index 64;
   // returns the index of the first character written.
   private static final int longToCharArray( long i, char work[] )
   {
      long q;
      int charPos = 64;
      boolean negative = ( i < 0 );

      if( !negative )
         i = -i;

      while( i <= -16 ) {
         q = i / 16;
         // For negative i, i - q*16 lies in -15..0, so negating it gives the digit index; for
         // example, -255 gives q = -15, remainder -15, digit 'f'.
         work[charPos--] = _nums[ (int)-(i - q*16) ];
         i = q;
      }

      work[charPos] = _nums[ (int)-i ];

      if( negative )
         work[--charPos] = '-';

      return charPos;
   }

   /**
    * The int counterpart of longToCharArray, with the same right-aligned output ending at index 64
    * and the same return value.
    */
   private static final int intToCharArray( int i, char work[] )
   {
      int q;
      int charPos = 64;
      boolean negative = ( i < 0 );

      if( !negative )
         i = -i;

      while( i <= -16 ) {
         q = i / 16;
         work[charPos--] = _nums[ -(i - q*16) ];
         i = q;
      }

      work[charPos] = _nums[ -i ];

      if( negative )
         work[--charPos] = '-';

      return charPos;
   }
}
