/*
 * Runs queue jobs end to end through the JMS client against one server process, which is started
 * once for the class inside a temporary folder. A single class-wide factory is pointed only at
 * that server's local port. Each test takes its sessions from one lazily opened connection held in
 * conn, so all sessions in a test share it. A test that closes conn must set it to null before
 * calling session() again. After every test the connection is closed and both queues are drained
 * through a fresh connection, so leftover messages never reach the next test.
 */
package org.pelrenor.jms.queue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.InvalidDestinationException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.naming.Context;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.pelrenor.xstp.server.ServerProcess;

import examples.QueueSelector1Receive;
import examples.QueueSelector2Receive;

/**
 * The queue jobs through the real client against a server started from config.xml: the examples
 * (through the lite JNDI context), the jms/test programs' way (factories and stock@test),
 * acknowledge/recover, browsing, transactions and every message body type.
 */
public class QueueJobsTest
{
   /**
    * A class rule, so the folder exists before startServer runs and is removed after stopServer.
    */
   @ClassRule
   public static TemporaryFolder tmp = new TemporaryFolder();

   private static ServerProcess server;
   private static QueueConnectionFactory factory;
   /**
    * Null means session() will open and start a new connection on its next call.
    */
   private QueueConnection conn;

   @BeforeClass
   public static void startServer() throws Exception
   {
      server = ServerProcess.startShipped( tmp.getRoot() );
      QueueConnectionFactoryImpl f = new QueueConnectionFactoryImpl();
      // Default locations are cleared first, so the factory can only reach the server started
      // above.
      f.clearLocations();
      f.addLocation( "127.0.0.1:" + server.port );
      factory = f;
   }

   @AfterClass
   public static void stopServer() throws Exception
   {
      server.stop();
   }

   /** Closes the test's connection and drains both queues, so no test sees another's messages. */
   @After
   public void closeConnectionAndDrain() throws Exception
   {
      // Closing and nulling the test's connection makes session() open a fresh one for the drain,
      // independent of whatever state the test left behind.
      if( conn != null )
         conn.close();
      conn = null;
      QueueSession s = session( false, Session.AUTO_ACKNOWLEDGE );
      for( String name : new String[] { "queue1@test", "stock@test" } ) {
         QueueReceiver r = s.createReceiver( s.createQueue( name ) );
         // Receives until a 200 ms wait comes back empty, so an already empty queue costs one 200
         // ms timeout.
         while( r.receive( 200 ) != null )
            ;
      }
      // The drain connection is closed and cleared too, so the next test starts with no
      // connection.
      conn.close();
      conn = null;
   }

   /**
    * Opens and starts the shared connection on first use; without start() the receivers would get
    * no messages.
    */
   private QueueSession session( boolean transacted, int ack ) throws Exception
   {
      if( conn == null ) {
         conn = factory.createQueueConnection();
         conn.start();
      }
      return conn.createQueueSession( transacted, ack );
   }

   /**
    * Sends texts "m1" to "m<count>" in that order, for example "m1", "m2", "m3" for a count of 3.
    */
   private static void send( QueueSession s, Queue q, int count ) throws Exception
   {
      QueueSender sender = s.createSender( q );
      for( int i = 1; i <= count; i++ )
         sender.send( s.createTextMessage( "m" + i ) );
      sender.close();
   }

   /**
    * Collects texts in receive order until a 1500 ms wait returns nothing, so every call ends with
    * one quiet 1.5 s wait; a non-text message would fail the cast.
    */
   private static List<String> texts( QueueReceiver r ) throws Exception
   {
      List<String> got = new ArrayList<String>();
      for( Message m; (m = r.receive( 1500 )) != null; )
         got.add( ((TextMessage) m).getText() );
      return got;
   }

   /** The examples' QueueSend as its main runs it, on this server's config. */
   private static void runExampleQueueSend( String... args ) throws Exception
   {
      examples.QueueSend send = new examples.QueueSend();
      send.parseArgs( args );
      send.init();
      send.run();
   }

   @Test
   public void examplesSendAndSelectorReceiversThroughJndi() throws Exception
   {
      // The tests below expect this call to leave six messages on queue1@test, "Test Message [1]"
      // to "Test Message [6]".
      runExampleQueueSend( "-f", server.config.getPath(), "-c", "6" );

      // The factory and queue come from the server's JNDI context rather than the class factory,
      // which checks the names the examples use.
      Context ctx = server.jndi();
      QueueConnectionFactory qcf = (QueueConnectionFactory) ctx.lookup( "QueueConnectionFactory" );
      Queue queue = (Queue) ctx.lookup( "queue1@test" );
      conn = qcf.createQueueConnection();
      conn.start();
      QueueSession s = conn.createQueueSession( false, Session.AUTO_ACKNOWLEDGE );

      // Going by the assertion, this selector matches only the even-numbered messages.
      QueueReceiver r1 = s.createReceiver( queue, QueueSelector1Receive.SELECTOR );
      assertEquals( "Receive1 gets the even messages",
         List.of( "Test Message [2]", "Test Message [4]", "Test Message [6]" ), texts( r1 ) );
      r1.close();
      // The odd messages were held undeliverable while only Receive1 was registered; they come
      // back in the order they were sent.
      QueueReceiver r2 = s.createReceiver( queue, QueueSelector2Receive.SELECTOR );
      assertEquals( "Receive2 gets the odd messages",
         List.of( "Test Message [1]", "Test Message [3]", "Test Message [5]" ), texts( r2 ) );
      r2.close();
   }

   @Test
   public void examplesSendAndReceiveThroughJndi() throws Exception
   {
      runExampleQueueSend( "-f", server.config.getPath(), "-c", "6" );

      Context ctx = server.jndi();
      conn = ((QueueConnectionFactory) ctx.lookup( "QueueConnectionFactory" )).createQueueConnection();
      conn.start();
      QueueSession s = conn.createQueueSession( false, Session.AUTO_ACKNOWLEDGE );
      QueueReceiver r = s.createReceiver( (Queue) ctx.lookup( "queue1@test" ) );
      List<String> got = texts( r );
      // The count is checked first, so a short list fails here rather than on an index; position
      // i-1 must hold "Test Message [i]".
      assertEquals( 6, got.size() );
      for( int i = 1; i <= 6; i++ )
         assertEquals( "Test Message [" + i + "]", got.get( i - 1 ) );
   }

   @Test
   public void sendThenReceiveOnStock() throws Exception
   {
      QueueSession s = session( false, Session.CLIENT_ACKNOWLEDGE );
      // Built from name and namespace directly; the drain reaches the same queue as "stock@test".
      Queue stock = new QueueImpl( "stock", "test" );
      QueueSender sender = s.createSender( stock );
      sender.setDeliveryMode( DeliveryMode.NON_PERSISTENT );
      TextMessage sent = s.createTextMessage();
      sent.setText( "counter[1]" );
      sender.send( sent );

      // The receiver sits on a second session of the same connection; the final 500 ms receive
      // shows that only one copy arrived.
      QueueReceiver r = session( false, Session.AUTO_ACKNOWLEDGE ).createReceiver( new QueueImpl( "stock", "test" ) );
      TextMessage got = (TextMessage) r.receive( 3000 );
      assertNotNull( got );
      assertEquals( "counter[1]", got.getText() );
      assertEquals( sent.getJMSMessageID(), got.getJMSMessageID() );
      assertEquals( DeliveryMode.NON_PERSISTENT, got.getJMSDeliveryMode() );
      assertNull( r.receive( 500 ) );
   }

   @Test
   public void clientAcknowledgeRecoverRedeliversUnacknowledged() throws Exception
   {
      QueueSession s = session( false, Session.CLIENT_ACKNOWLEDGE );
      Queue stock = s.createQueue( "stock@test" );
      send( s, stock, 3 );
      QueueReceiver r = s.createReceiver( stock );
      Message m1 = r.receive( 3000 ), m2 = r.receive( 3000 );
      assertEquals( "m1", ((TextMessage) m1).getText() );
      assertEquals( "m2", ((TextMessage) m2).getText() );
      assertFalse( m1.getJMSRedelivered() );

      // m1 and m2 were never acknowledged, so they come back first, carrying the same IDs and
      // flagged redelivered, and m3 then arrives as a first delivery.
      s.recover();
      Message m3 = r.receive( 3000 ), m4 = r.receive( 3000 ), m5 = r.receive( 3000 );
      assertEquals( m1.getJMSMessageID(), m3.getJMSMessageID() );
      assertEquals( m2.getJMSMessageID(), m4.getJMSMessageID() );
      assertTrue( m3.getJMSRedelivered() && m4.getJMSRedelivered() );
      assertEquals( "m3", ((TextMessage) m5).getText() );
      assertFalse( m5.getJMSRedelivered() );
      // In client-acknowledge mode this acknowledges every message the session has consumed,
      // including m3 and m4, so the check below finds the queue empty.
      m5.acknowledge();
      r.close();
      assertNull( "acknowledged messages are gone", session( false, Session.AUTO_ACKNOWLEDGE ).createReceiver( stock ).receive( 500 ) );
   }

   @Test
   public void clientAcknowledgeCoversMessagesFromEveryQueueOfTheSession() throws Exception
   {
      QueueSession s = session( false, Session.CLIENT_ACKNOWLEDGE );
      Queue queue1 = s.createQueue( "queue1@test" ), stock = s.createQueue( "stock@test" );
      send( s, queue1, 1 );
      send( s, stock, 1 );
      assertNotNull( s.createReceiver( queue1 ).receive( 3000 ) );
      // Only the stock message is acknowledged, yet the checks after the close expect the queue1
      // message to be gone as well, since the acknowledgement covers the whole session.
      s.createReceiver( stock ).receive( 3000 ).acknowledge();
      conn.close();
      conn = null;
      QueueSession after = session( false, Session.AUTO_ACKNOWLEDGE );
      assertNull( "acknowledged on queue1", after.createReceiver( queue1 ).receive( 500 ) );
      assertNull( "acknowledged on stock", after.createReceiver( stock ).receive( 500 ) );
   }

   @Test
   public void browsingShowsQueuedMessagesAndLeavesThem() throws Exception
   {
      QueueSession s = session( false, Session.AUTO_ACKNOWLEDGE );
      Queue stock = new QueueImpl( "stock", "test" );
      send( s, stock, 3 );

      QueueBrowser browser = s.createBrowser( stock );
      List<String> seen = new ArrayList<String>();
      // Retries every 100 ms for up to 5 s, because sent messages may not be visible to the
      // browser yet; seen is cleared each round so only one complete pass counts.
      for( long end = System.currentTimeMillis() + 5000; seen.size() < 3 && System.currentTimeMillis() < end; Thread.sleep( 100 ) ) {
         seen.clear();
         for( Enumeration e = browser.getEnumeration(); e.hasMoreElements(); )
            seen.add( ((TextMessage) e.nextElement()).getText() );
      }
      assertEquals( List.of( "m1", "m2", "m3" ), seen );
      browser.close();

      final List<Object> events = Collections.synchronizedList( new ArrayList<Object>() );
      // Acknowledge mode -1 goes to a second session on the same connection; the watcher's events
      // arrive on another thread, which is why the list above is synchronized.
      QueueReceiver watcher = ((QueueSessionImpl) session( false, -1 )).createBrowserReceiver( stock );
      watcher.setMessageListener( m -> events.add( m ) );
      assertEquals( List.of( "m1", "m2", "m3" ), texts( s.createReceiver( stock ) ) );
      // Polls every 50 ms for up to 3 s for six events: three as the messages are shown and three
      // as they are removed.
      for( long end = System.currentTimeMillis() + 3000; events.size() < 6 && System.currentTimeMillis() < end; )
         Thread.sleep( 50 );
      assertEquals( events.toString(), 6, events.size() );
      // Events 0 to 2 must not be BrowserMessage instances and events 3 to 5 must be, for example
      // i = 3 gives true.
      for( int i = 0; i < 6; i++ )
         assertEquals( "shown first, removed once received", i >= 3, events.get( i ) instanceof org.pelrenor.jmsx.BrowserMessage );
   }

   @Test
   public void transactedSendArrivesOnCommitAndRollbackDiscards() throws Exception
   {
      Queue stock = new QueueImpl( "stock", "test" );
      // The transacted session and the plain receiver share one connection, so the receiver sees
      // only what a commit releases.
      QueueSession tx = session( true, Session.AUTO_ACKNOWLEDGE );
      QueueReceiver r = session( false, Session.AUTO_ACKNOWLEDGE ).createReceiver( stock );
      QueueSender sender = tx.createSender( stock );
      sender.send( tx.createTextMessage( "rolled back" ) );
      sender.send( tx.createTextMessage( "also rolled back" ) );
      assertNull( r.receive( 500 ) );
      // Rollback discards both pending sends; the empty 500 ms receive after the next send shows
      // that sends stay hidden until commit.
      tx.rollback();
      sender.send( tx.createTextMessage( "committed" ) );
      assertNull( r.receive( 500 ) );
      tx.commit();
      assertEquals( List.of( "committed" ), texts( r ) );
   }

   @Test
   public void transactedReceiveRolledBackIsDeliveredAgain() throws Exception
   {
      Queue stock = new QueueImpl( "stock", "test" );
      send( session( false, Session.AUTO_ACKNOWLEDGE ), stock, 2 );
      QueueSession tx = session( true, Session.AUTO_ACKNOWLEDGE );
      QueueReceiver r = tx.createReceiver( stock );
      // Both messages are received inside the transaction, so the rollback below makes them
      // deliverable again with the redelivered flag set.
      assertEquals( List.of( "m1", "m2" ), texts( r ) );
      tx.rollback();
      List<Message> again = new ArrayList<Message>();
      for( Message m; (m = r.receive( 1500 )) != null; )
         again.add( m );
      assertEquals( 2, again.size() );
      assertEquals( "m1", ((TextMessage) again.get( 0 )).getText() );
      assertTrue( again.get( 0 ).getJMSRedelivered() );
      // The commit consumes the redelivered pair, which the final check confirms with an empty
      // receive.
      tx.commit();
      r.close();
      assertNull( "committed receives are gone", session( false, Session.AUTO_ACKNOWLEDGE ).createReceiver( stock ).receive( 500 ) );
   }

   @Test
   public void everyBodyTypeArrivesIntact() throws Exception
   {
      QueueSession s = session( false, Session.AUTO_ACKNOWLEDGE );
      Queue queue = s.createQueue( "queue1@test" );
      QueueSender sender = s.createSender( queue );
      // The bytes include the zero, negative and extreme values, so sign or range handling in the
      // map body would show.
      byte[] raw = { 0, 1, -1, 127, -128 };

      // The markup characters check that the text body survives the trip unchanged.
      TextMessage text = s.createTextMessage( "text <&> body" );
      MapMessage map = s.createMapMessage();
      map.setInt( "i", 42 );
      map.setString( "s", "map" );
      map.setBytes( "b", raw );
      BytesMessage bytes = s.createBytesMessage();
      bytes.writeInt( 7 );
      bytes.writeUTF( "bytes" );
      StreamMessage stream = s.createStreamMessage();
      stream.writeString( "stream" );
      stream.writeDouble( 2.5 );
      stream.writeBoolean( true );
      ObjectMessage object = s.createObjectMessage( new ArrayList<Object>( List.of( "object", 3 ) ) );
      Message[] all = { text, map, bytes, stream, object };
      for( int i = 0; i < all.length; i++ ) {
         all[i].setStringProperty( "kind", "k" + i );
         all[i].setIntProperty( "n", i );
         all[i].setJMSCorrelationID( "corr" + i );
         all[i].setJMSType( "type" + i );
         all[i].setJMSReplyTo( queue );
         // Sent non-persistent at priority 7 with time-to-live 0, which in JMS means the message
         // never expires; each message carries distinct values derived from i.
         sender.send( all[i], DeliveryMode.NON_PERSISTENT, 7, 0 );
      }

      QueueReceiver r = s.createReceiver( queue );
      Message[] got = new Message[all.length];
      // got[i] is checked against all[i], so the receiver must return the messages in the order
      // they were sent.
      for( int i = 0; i < all.length; i++ ) {
         got[i] = r.receive( 3000 );
         assertNotNull( "message " + i, got[i] );
         assertEquals( "k" + i, got[i].getStringProperty( "kind" ) );
         assertEquals( i, got[i].getIntProperty( "n" ) );
         assertEquals( "corr" + i, got[i].getJMSCorrelationID() );
         assertEquals( "type" + i, got[i].getJMSType() );
         assertEquals( all[i].getJMSMessageID(), got[i].getJMSMessageID() );
         assertEquals( 7, got[i].getJMSPriority() );
         assertEquals( DeliveryMode.NON_PERSISTENT, got[i].getJMSDeliveryMode() );
         assertEquals( "queue1@test", ((Queue) got[i].getJMSReplyTo()).getQueueName() );
         assertEquals( "queue1@test", ((Queue) got[i].getJMSDestination()).getQueueName() );
      }
      assertEquals( "text <&> body", ((TextMessage) got[0]).getText() );
      MapMessage gotMap = (MapMessage) got[1];
      assertEquals( 42, gotMap.getInt( "i" ) );
      assertEquals( "map", gotMap.getString( "s" ) );
      assertArrayEquals( raw, gotMap.getBytes( "b" ) );
      BytesMessage gotBytes = (BytesMessage) got[2];
      assertEquals( 7, gotBytes.readInt() );
      assertEquals( "bytes", gotBytes.readUTF() );
      StreamMessage gotStream = (StreamMessage) got[3];
      assertEquals( "stream", gotStream.readString() );
      // A delta of 0 demands the exact double back.
      assertEquals( 2.5, gotStream.readDouble(), 0 );
      assertTrue( gotStream.readBoolean() );
      // List equality compares elements only, so the received ArrayList matches List.of.
      assertEquals( List.of( "object", 3 ), ((ObjectMessage) got[4]).getObject() );
   }

   @Test
   public void sendErrorsNameTheirJmsExceptions() throws Exception
   {
      QueueSession s = session( false, Session.AUTO_ACKNOWLEDGE );
      // A null destination makes an unidentified sender, where each send names its queue.
      QueueSender sender = s.createSender( null );
      try {
         // A Queue implemented outside the client is expected to be refused with
         // InvalidDestinationException.
         sender.send( new Queue() {
            public String getQueueName() { return "foreign@test"; }
         }, s.createTextMessage( "x" ) );
         fail( "a foreign destination is refused" );
      } catch( InvalidDestinationException expected ) {
      }
      sender.close();
      try {
         // The JMS IllegalStateException is expected here, not java.lang's, hence the fully
         // qualified name.
         sender.send( s.createQueue( "queue1@test" ), s.createTextMessage( "x" ) );
         fail( "a closed sender cannot send" );
      } catch( javax.jms.IllegalStateException expected ) {
      }
   }
}
