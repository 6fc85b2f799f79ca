/*
 * Sends JMS messages through their XSTP wire form and reads them back. Each JMS test builds a
 * message, passes it through overTheWire, wraps the parsed data in a new message of the same kind
 * and compares the values. The destination test skips the helper: it parses information messages
 * directly and checks the destination's name and namespace.
 */
package org.pelrenor.jms.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.pelrenor.xstp.message.BaseTreeMessageParser;
import org.pelrenor.xstp.message.XSTPBase;
import org.pelrenor.xstp.message.XSTPData;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPInformation;
import org.pelrenor.xstp.message.information.InfoRemotePersist;
import org.pelrenor.xstp.message.information.InfoSync;

/**
 * Map and Bytes bodies go through Base64 on the wire: written as XSTP XML and parsed back they
 * give the same values. Header and property values with XML markup characters come back as well,
 * and so does a destination that an information message carries.
 */
public class MessageBodyWireTest
{
   private static XSTPData overTheWire( MessageImpl msg ) throws Exception
   {
      // The message is first prepared with onSend. Its XSTP form is then written as XML with
      // getXML(true) and parsed back with the SAX parser, so the caller gets the data message a
      // receiver would rebuild.
      msg.onSend();
      String xml = ((XSTPBase) msg.getXSTPMessage()).getXML( true );
      return (XSTPData) new BaseTreeMessageParser( BaseTreeMessageParser.SAX_IMPL ).parse( xml ).createXSTPMessage();
   }

   @Test
   public void mapBodyKeepsBytesAndValues() throws Exception
   {
      // The values include zero and both ends of the signed byte range (127, -128) and -1, so sign
      // handling in the Base64 round trip is covered.
      byte[] bytes = { 0, 1, -1, 127, -128, 42, 7 };
      MapMessageImpl sent = new MapMessageImpl( null );
      sent.setBytes( "raw", bytes );
      // Offset 1 and length 4 take elements 1 to 4 of the array, so only {1, -1, 127, -128} is
      // stored under "part", as the assertion below expects.
      sent.setBytes( "part", bytes, 1, 4 );
      sent.setInt( "count", 6 );
      sent.setString( "name", "queue1@test" );

      MapMessageImpl got = new MapMessageImpl( null, overTheWire( sent ) );
      assertArrayEquals( bytes, got.getBytes( "raw" ) );
      assertArrayEquals( new byte[] { 1, -1, 127, -128 }, got.getBytes( "part" ) );
      assertEquals( 6, got.getInt( "count" ) );
      assertEquals( "queue1@test", got.getString( "name" ) );
   }

   @Test
   public void bytesBodyReadsBackInOrder() throws Exception
   {
      BytesMessageImpl sent = new BytesMessageImpl( null );
      sent.writeInt( 123456 );
      sent.writeUTF( "hello" );
      // Clearing properties between two body writes must leave the body alone: all four values
      // below are still read back in order.
      sent.clearProperties();
      sent.writeBytes( new byte[] { 9, 8, 7 } );
      sent.writeLong( -5L );

      BytesMessageImpl got = new BytesMessageImpl( null, overTheWire( sent ) );
      // Per JMS, reset switches the body to read mode at its start; the reads must follow the
      // write order int, UTF, bytes, long.
      got.reset();
      assertEquals( 123456, got.readInt() );
      assertEquals( "hello", got.readUTF() );
      byte[] three = new byte[3];
      // readBytes returns how many bytes it filled; with a three-byte array and three bytes
      // written before the long, it fills exactly 3.
      assertEquals( 3, got.readBytes( three ) );
      assertArrayEquals( new byte[] { 9, 8, 7 }, three );
      assertEquals( -5L, got.readLong() );
   }

   @Test
   public void markupCharactersInHeadersAndPropertiesComeBackAsSent() throws Exception
   {
      TextMessageImpl sent = new TextMessageImpl( null, "a < b & c" );
      sent.setJMSType( "a&b<c" );
      sent.setStringProperty( "quoted", "say \"hi\" & <go>" );

      TextMessageImpl got = new TextMessageImpl( null, overTheWire( sent ) );
      assertEquals( "a&b<c", got.getJMSType() );
      assertEquals( "say \"hi\" & <go>", got.getStringProperty( "quoted" ) );
      assertEquals( "a < b & c", got.getText() );
   }

   @Test
   public void destinationInInformationMessagesComesBackAsSent() throws Exception
   {
      BaseTreeMessageParser parser = new BaseTreeMessageParser( BaseTreeMessageParser.SAX_IMPL );
      // The asserts below read "queue1" back as the name and "test" as the namespace.
      XSTPDestination dest = new XSTPDestination( "queue1", "test", 1, 1 );

      InfoRemotePersist persist = new InfoRemotePersist( InfoRemotePersist.PERSIST_DEST );
      persist.setDest( dest );
      // The parsed message is first cast to XSTPInformation, and createXSTPInformation then yields
      // the concrete kind, here InfoRemotePersist.
      XSTPInformation got = ((XSTPInformation) parser.parse( persist.getXML( true ) ).createXSTPMessage()).createXSTPInformation();
      assertEquals( "queue1", ((InfoRemotePersist) got).getDest().getName() );

      InfoSync sync = new InfoSync( InfoSync.SYNC_DEST );
      sync.setData( dest );
      got = ((XSTPInformation) parser.parse( sync.getXML( true ) ).createXSTPMessage()).createXSTPInformation();
      // InfoSync carries the destination as generic data, so a second cast to XSTPDestination is
      // needed before reading the namespace.
      assertEquals( "test", ((XSTPDestination) ((InfoSync) got).getData()).getNamespace() );
   }
}
