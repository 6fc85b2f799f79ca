/*
 * Runs topic scenarios through the real client against one server process, started for the whole
 * class from the shipped configuration in a temporary folder. The static factory points only at
 * that server's local port. Each test opens its connections through connect, which records them in
 * the per-test conns list so closeConnections closes them afterwards; a few tests close one early
 * by taking it out of the list. Messages are gathered with texts, which keeps receiving until a
 * wait times out, so each list assertion also checks that nothing more arrived. Some tests drive
 * the shipped example programs, either as separate Java processes or in process, and then check
 * what subscribers received.
 */
package org.pelrenor.jms.topic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.pelrenor.jms.queue.QueueConnectionFactoryImpl;
import org.pelrenor.xstp.server.ServerProcess;

import examples.TopicDurableSubscribe;

/**
 * The topic jobs through the real client against a server started from config.xml: the examples'
 * TopicPublish to two subscribers, selectors (SelectorSend/SelectorReceive), durable subscriptions
 * (TopicDurableReceive, TopicDurableSubscribe), request/reply over a temporary topic
 * (TopicRequest/TopicReply) and the removal of temporary destinations.
 */
public class TopicJobsTest
{
   /**
    * A class rule, so one folder holds the server's files for every test in the class and outlives
    * stopServer.
    */
   @ClassRule
   public static TemporaryFolder tmp = new TemporaryFolder();

   private static ServerProcess server;
   private static TopicConnectionFactoryImpl factory;
   /**
    * An instance field, so JUnit 4 gives each test a fresh list; every connection opened through
    * connect lands here.
    */
   private final List<TopicConnection> conns = new ArrayList<TopicConnection>();

   @BeforeClass
   public static void startServer() throws Exception
   {
      server = ServerProcess.startShipped( tmp.getRoot() );
      factory = new TopicConnectionFactoryImpl();
      // Drops any preset addresses so the factory reaches only the server started above.
      factory.clearLocations();
      factory.addLocation( "127.0.0.1:" + server.port );
   }

   @AfterClass
   public static void stopServer() throws Exception
   {
      server.stop();
   }

   @After
   public void closeConnections() throws Exception
   {
      for( TopicConnection c : conns )
         c.close();
   }

   /**
    * The client id is set right after creation because JMS allows it only before the connection is
    * otherwise used; a null id keeps the connection's own.
    */
   private TopicConnection connect( TopicConnectionFactory f, String clientID ) throws Exception
   {
      TopicConnection c = f.createTopicConnection();
      if( clientID != null )
         c.setClientID( clientID );
      conns.add( c );
      return c;
   }

   /**
    * Returns a non-transacted, auto-acknowledging session on a new connection that is already
    * started, so consumers created on it receive at once.
    */
   private TopicSession session( String clientID ) throws Exception
   {
      TopicConnection c = connect( factory, clientID );
      c.start();
      return c.createTopicSession( false, Session.AUTO_ACKNOWLEDGE );
   }

   /**
    * Collects texts until no message arrives within 1.5 seconds; an empty list means nothing came.
    * Every message must be a TextMessage or the cast fails.
    */
   private static List<String> texts( TopicSubscriber sub ) throws Exception
   {
      List<String> got = new ArrayList<String>();
      for( Message m; (m = sub.receive( 1500 )) != null; )
         got.add( ((TextMessage) m).getText() );
      return got;
   }

   /**
    * Uses a fresh publisher with its default delivery mode and priority, closed after the last
    * text.
    */
   private static void publish( TopicSession s, Topic t, String... texts ) throws Exception
   {
      TopicPublisher p = s.createPublisher( t );
      for( String text : texts )
         p.publish( s.createTextMessage( text ) );
      p.close();
   }

   /**
    * Both subscribers are non-durable, so they are created and started before any publisher runs,
    * or early messages would not reach them.
    */
   @Test
   public void examplePublishersAtOnceReachBothSubscribersWithEveryMessageType() throws Exception
   {
      Context ctx = server.jndi();
      TopicConnectionFactory tcf = (TopicConnectionFactory) ctx.lookup( "TopicConnectionFactory" );
      Topic topic = (Topic) ctx.lookup( "topic1@test" );
      TopicSubscriber[] subs = new TopicSubscriber[2];
      for( int i = 0; i < subs.length; i++ ) {
         TopicConnection c = connect( tcf, null );
         subs[i] = c.createTopicSession( false, Session.AUTO_ACKNOWLEDGE ).createSubscriber( topic );
         c.start();
      }

      // Several users run the example at once: messages are stored while others are delivered.
      int logged = server.output().length();
      // The server log length is taken just before, so only lines written during this run are
      // checked for ERROR; four publishers then run concurrently.
      Process[] pubs = new Process[4];
      for( int i = 0; i < pubs.length; i++ )
         pubs[i] = ServerProcess.java( "examples.TopicPublish", "-f", server.config.getPath(), "-c", "30", "-a" );
      for( Process p : pubs ) {
         // The child's output is read to the end before waitFor so a full pipe cannot stall it;
         // that output becomes the assertion message if the exit code is not 0.
         String out = new String( p.getInputStream().readAllBytes(), "UTF-8" );
         assertEquals( out, 0, p.waitFor() );
      }
      String log = server.output().substring( logged );
      assertFalse( log, log.contains( "ERROR" ) );

      // With -a, each publisher's 30 messages are 5 of each type: bytes, map, object, stream,
      // text and plain (the rest).
      Class<?>[] kinds = { BytesMessage.class, MapMessage.class, ObjectMessage.class, StreamMessage.class,
         TextMessage.class };
      // Each subscriber must get all 4 × 30 = 120 messages. k stops at the first kind the message
      // is an instance of, and a message of none of the five lands in the extra slot at index 5.
      for( TopicSubscriber sub : subs ) {
         int[] counts = new int[kinds.length + 1];
         for( int i = 1; i <= 30 * pubs.length; i++ ) {
            Message m = sub.receive( 5000 );
            assertNotNull( "message " + i, m );
            int k = 0;
            while( k < kinds.length && !kinds[k].isInstance( m ) )
               k++;
            counts[k]++;
            // Text messages are checked by body, while messages in the extra slot are checked
            // through their "test" string property.
            if( m instanceof TextMessage )
               assertTrue( ((TextMessage) m).getText().startsWith( "Message[" ) );
            else if( k == kinds.length )
               assertTrue( m.getStringProperty( "test" ).startsWith( "Test Message [" ) );
         }
         // 5 per kind per publisher times 4 publishers gives 20 in each of the six slots.
         assertArrayEquals( new int[] { 20, 20, 20, 20, 20, 20 }, counts );
         // A short receive returning null shows no duplicate or extra message followed the 120.
         assertNull( sub.receive( 300 ) );
      }
   }

   @Test
   public void selectorsDeliverOnlyTheMatchingMessages() throws Exception
   {
      TopicSession s = session( null );
      Topic stock = new TopicImpl( "stock", "test" );
      // Only "Hello - 1" meets both parts: "Hello - 3" has priority 4 but name LU, and "Hello - 2"
      // has priority 8.
      TopicSubscriber sun = s.createSubscriber( stock, "JMSPriority = 4 AND name = 'SUN'", false );
      // Matches only "Hello - 2", whose priority 8 lies in 5..9 inclusive; the other two have 4.
      TopicSubscriber high = s.createSubscriber( stock, "JMSPriority between 5 and 9", false );
      try {
         // A dangling operator is refused when the subscriber is created, and the exception text
         // is checked exactly.
         s.createSubscriber( stock, "name = ", false );
         fail( "a selector that does not parse is refused" );
      } catch( InvalidSelectorException e ) {
         assertEquals( "Invalid message selector supplied", e.getMessage() );
      }

      TopicSession ps = session( null );
      TopicPublisher p = ps.createPublisher( stock );
      String[][] sent = { { "Hello - 1", "SUN", "4" }, { "Hello - 2", "IBM", "8" }, { "Hello - 3", "LU", "4" } };
      for( String[] m : sent ) {
         TextMessage msg = ps.createTextMessage( m[0] );
         msg.setStringProperty( "name", m[1] );
         // Priority comes from the third column; time-to-live 0 means the messages do not expire.
         p.publish( msg, DeliveryMode.NON_PERSISTENT, Integer.parseInt( m[2] ), 0 );
      }
      assertEquals( List.of( "Hello - 1" ), texts( sun ) );
      assertEquals( List.of( "Hello - 2" ), texts( high ) );
   }

   @Test
   public void durableSubscriberGetsWhatWasPublishedWhileAwayUntilUnsubscribed() throws Exception
   {
      // Uses the example's own client id and subscription name so its -r run later removes this
      // same subscription.
      String id = TopicDurableSubscribe.CLIENTID, name = TopicDurableSubscribe.DURABLE;
      Topic topic = new TopicImpl( "topic1", "test" );
      TopicSession s = session( id );
      s.createDurableSubscriber( topic, name ).close();
      // The first connection in conns is the one of s, so removing and closing it leaves the
      // durable subscription with no consumer attached.
      conns.remove( 0 ).close();

      // Published while nobody is attached; the durable subscription has to hold both messages.
      publish( session( null ), topic, "away 1", "away 2" );
      s = session( id );
      // Reattaching with the same client id and name delivers what was kept, in publish order.
      TopicSubscriber sub = s.createDurableSubscriber( topic, name );
      assertEquals( List.of( "away 1", "away 2" ), texts( sub ) );
      sub.close();
      // Another selector on the same name replaces the subscription.
      s.createDurableSubscriber( topic, name, "JMSPriority = 4", false ).close();
      // The last connection opened belongs to s; closing it detaches the consumer, which JMS
      // requires before a durable subscription is removed.
      conns.get( conns.size() - 1 ).close();

      // The example's -r removes the subscription under its client id and name.
      TopicDurableSubscribe remove = new TopicDurableSubscribe();
      remove.parseArgs( new String[] { "-f", server.config.getPath(), "-r" } );
      remove.init();
      remove.run();

      // Published after removal, so no subscription under this name may keep it.
      publish( session( null ), topic, "after unsubscribe" );
      s = session( id );
      try {
         // Fails because the example already removed the subscription; the message names it in
         // brackets.
         s.unsubscribe( name );
         fail( "the subscription is gone" );
      } catch( InvalidDestinationException e ) {
         assertEquals( "Durable [" + name + "] was not found", e.getMessage() );
      }
      // A subscription created fresh under the same name must not hold "after unsubscribe".
      sub = s.createDurableSubscriber( topic, name );
      assertNull( "a new subscription starts empty", sub.receive( 1000 ) );
      sub.close();
      // Removed so the shared server keeps no durable subscription from this test.
      s.unsubscribe( name );
   }

   @Test
   public void requestReplyOverATemporaryTopic() throws Exception
   {
      final TopicSession rs = session( null );
      // A publisher with no fixed topic, so every publish names its destination, here the
      // request's reply-to.
      final TopicPublisher replier = rs.createPublisher( null );
      // The listener cannot throw JMSException, since onMessage declares no checked exceptions, so
      // failures are rethrown unchecked.
      rs.createSubscriber( rs.createTopic( "stock@test" ) ).setMessageListener( msg -> {
         try {
            TextMessage reply = rs.createTextMessage( "re: " + ((TextMessage) msg).getText() );
            reply.setJMSDeliveryMode( DeliveryMode.NON_PERSISTENT );
            replier.publish( (Topic) msg.getJMSReplyTo(), reply );
         } catch( JMSException e ) {
            throw new RuntimeException( e );
         }
      } );

      TopicSession s = session( null );
      TemporaryTopic temp = s.createTemporaryTopic();
      // The requestor subscribes to its temporary topic before sending, so the reply cannot arrive
      // before anyone listens.
      TopicSubscriber replies = s.createSubscriber( temp );
      TextMessage request = s.createTextMessage( "Hello from the requestor" );
      request.setJMSReplyTo( temp );
      s.createPublisher( s.createTopic( "stock@test" ) ).publish( request );
      // Exactly one reply must arrive, carrying the prefix the listener adds.
      assertEquals( List.of( "re: Hello from the requestor" ), texts( replies ) );
   }

   @Test
   public void temporaryDestinationsAreDeletedOnRequestAndWithTheirConnection() throws Exception
   {
      TopicSession s = session( null );
      TemporaryTopic temp = s.createTemporaryTopic();
      TopicSubscriber sub = s.createSubscriber( temp );
      try {
         // Deletion is refused while a subscriber on the topic is still open.
         temp.delete();
         fail( "a temporary topic in use is not deleted" );
      } catch( JMSException e ) {
         assertEquals( "Temporary Topic Removal Error", e.getMessage() );
      }
      sub.close();
      // With the subscriber closed, deletion succeeds and the topic is then refused as a
      // destination.
      temp.delete();
      try {
         s.createSubscriber( temp );
         fail( "a deleted temporary topic cannot be used" );
      } catch( JMSException e ) {
         assertEquals( "Invalid destination supplied", e.getMessage() );
      }

      TopicSession other = session( null );
      // A second temporary topic owned by s's connection; another connection can resolve it by
      // name while it exists.
      String topicName = s.createTemporaryTopic().getTopicName();
      assertEquals( topicName, other.createTopic( topicName ).getTopicName() );
      // A queue factory pointed at the same server shows that temporary queues behave the same
      // way.
      QueueConnectionFactoryImpl qf = new QueueConnectionFactoryImpl();
      qf.clearLocations();
      qf.addLocation( "127.0.0.1:" + server.port );
      QueueConnection qc = qf.createQueueConnection();
      TemporaryQueue tq = qc.createQueueSession( false, Session.AUTO_ACKNOWLEDGE ).createTemporaryQueue();
      String queueName = tq.getQueueName();
      QueueConnection qother = qf.createQueueConnection();
      QueueSession qs = qother.createQueueSession( false, Session.AUTO_ACKNOWLEDGE );
      try {
         assertEquals( queueName, qs.createQueue( queueName ).getQueueName() );
         // The first entry in conns is s's connection; closing it and qc ends the owners of both
         // temporary destinations.
         conns.remove( 0 ).close();
         qc.close();
         // The server removes a closed connection's temporary destinations about a second later.
         assertGone( () -> other.createTopic( topicName ), "Invalid topic name - does not exist" );
         assertGone( () -> qs.createQueue( queueName ), "Invalid queue name - does not exist" );
      } finally {
         qother.close();
      }
   }

   /**
    * A lookup that may throw JMSException, run repeatedly by assertGone.
    */
   private interface Lookup
   {
      Object run() throws JMSException;
   }

   /**
    * Polls every 200 ms for about 5 seconds until the lookup throws. The first JMSException must
    * carry the given text, otherwise the assertion fails at once instead of retrying; other
    * exceptions are not caught and end the test.
    */
   private static void assertGone( Lookup lookup, String message ) throws Exception
   {
      long end = System.currentTimeMillis() + 5000;
      while( true ) {
         try {
            lookup.run();
         } catch( JMSException e ) {
            assertEquals( message, e.getMessage() );
            return;
         }
         // Checked only after a lookup succeeds, so a lookup that first throws after the deadline
         // still passes.
         if( System.currentTimeMillis() > end )
            fail( "still there: " + message );
         Thread.sleep( 200 );
      }
   }
}
