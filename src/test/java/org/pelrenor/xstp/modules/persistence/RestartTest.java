/*
 * Checks what persistence keeps when one server process object is stopped and started again. Each
 * test starts its own server in a folder the rule makes fresh per test, and stops it in finally.
 * The helpers send to and drain queue1@test, or a durable subscription on topic1@test, through
 * JNDI, each on its own connection closed before returning, and fail if a text arrives twice.
 * Restart checks read the server's startup output for the count of resent persisted messages.
 */
package org.pelrenor.xstp.modules.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.pelrenor.xstp.server.ServerProcess;

/**
 * Persistent messages kept in the data store (ObjectHLPersistence on the Ozone stand-in) through
 * a server restart, for a queue and for durable subscriptions, and the in-memory
 * DefaultHLPersistence named by a copy of config.xml.
 */
public class RestartTest
{
   /**
    * A fresh folder per test, handed to each server started in it.
    */
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Sends each text to queue1@test with the given delivery mode; sending needs no started
    * connection.
    */
   private static void send( ServerProcess server, int mode, String... texts ) throws Exception
   {
      Context ctx = server.jndi();
      QueueConnection conn = ((QueueConnectionFactory) ctx.lookup( "QueueConnectionFactory" )).createQueueConnection();
      QueueSession s = conn.createQueueSession( false, Session.AUTO_ACKNOWLEDGE );
      QueueSender sender = s.createSender( (Queue) ctx.lookup( "queue1@test" ) );
      sender.setDeliveryMode( mode );
      for( String text : texts )
         sender.send( s.createTextMessage( text ) );
      conn.close();
   }

   /** Receives (auto-acknowledged) from queue1@test until the queue stays empty. */
   private static Set<String> receiveAll( ServerProcess server ) throws Exception
   {
      Context ctx = server.jndi();
      QueueConnection conn = ((QueueConnectionFactory) ctx.lookup( "QueueConnectionFactory" )).createQueueConnection();
      conn.start();
      QueueSession s = conn.createQueueSession( false, Session.AUTO_ACKNOWLEDGE );
      QueueReceiver r = s.createReceiver( (Queue) ctx.lookup( "queue1@test" ) );
      Set<String> got = new HashSet<String>();
      // Stops once 1.5 seconds pass with nothing; a repeated text fails the test, so a matching
      // set also shows each message came once.
      for( Message m; (m = r.receive( 1500 )) != null; )
         assertTrue( "received once", got.add( ((TextMessage) m).getText() ) );
      conn.close();
      return got;
   }

   @Test
   public void persistentMessagesAreResentOnceAfterRestart() throws Exception
   {
      ServerProcess server = ServerProcess.startShipped( tmp.getRoot() );
      try {
         // Two persistent and one non-persistent message wait on the queue; only the persistent
         // two should survive the restart.
         send( server, DeliveryMode.PERSISTENT, "p1", "p2" );
         send( server, DeliveryMode.NON_PERSISTENT, "n1" );

         server.stop();
         assertTrue( server.start() );
         // A count of 2 matches p1 and p2; n1 is gone with the stopped process.
         assertTrue( server.output(), server.output().contains( "Resending [2] persisted messages" ) );
         assertEquals( Set.of( "p1", "p2" ), receiveAll( server ) );

         // acknowledged messages are gone from the store
         server.stop();
         assertTrue( server.start() );
         // receiveAll acknowledged both, so the second restart resends none and the queue stays
         // empty.
         assertTrue( server.output(), server.output().contains( "Resending [0] persisted messages" ) );
         assertEquals( Set.of(), receiveAll( server ) );
      } finally {
         server.stop();
      }
   }

   /** Receives (auto-acknowledged) what the durable subscription [name] of clientID holds. */
   private static Set<String> receiveDurable( ServerProcess server, String clientID, String name, long wait ) throws Exception
   {
      Context ctx = server.jndi();
      TopicConnection conn = ((TopicConnectionFactory) ctx.lookup( "TopicConnectionFactory" )).createTopicConnection();
      conn.setClientID( clientID );
      conn.start();
      TopicSession s = conn.createTopicSession( false, Session.AUTO_ACKNOWLEDGE );
      TopicSubscriber sub = s.createDurableSubscriber( (Topic) ctx.lookup( "topic1@test" ), name );
      Set<String> got = new HashSet<String>();
      // The caller picks the wait: short when the call only registers the subscription, longer
      // when messages are expected.
      for( Message m; (m = sub.receive( wait )) != null; )
         assertTrue( "received once", got.add( ((TextMessage) m).getText() ) );
      conn.close();
      return got;
   }

   @Test
   public void durableSubscriptionsKeepTheirMessagesAcrossRestart() throws Exception
   {
      // Two fixed client ids set on the connections, so each durable subscription is found again
      // after the restart.
      String a = "71fba0000000eb.33daaf8c885cc0a8.145", b = "71fba0000000eb.33daaf8c885cc0a8.146";
      ServerProcess server = ServerProcess.startShipped( tmp.getRoot() );
      try {
         // These first calls only create the two subscriptions, each waiting 100 ms, so both exist
         // before x is published.
         receiveDurable( server, a, "durableA", 100 );
         receiveDurable( server, b, "durableB", 100 );
         Context ctx = server.jndi();
         TopicConnection conn = ((TopicConnectionFactory) ctx.lookup( "TopicConnectionFactory" )).createTopicConnection();
         TopicSession s = conn.createTopicSession( false, Session.AUTO_ACKNOWLEDGE );
         s.createPublisher( (Topic) ctx.lookup( "topic1@test" ) ).publish( s.createTextMessage( "x" ) );
         conn.close();
         // A takes and acknowledges x before the restart; B's copy stays stored.
         assertEquals( Set.of( "x" ), receiveDurable( server, a, "durableA", 1500 ) );

         // the subscriptions come back from the store; only B has still to get x
         server.stop();
         assertTrue( server.start() );
         assertEquals( Set.of( "x" ), receiveDurable( server, b, "durableB", 1500 ) );
         // A acknowledged x before the restart, so its restored subscription is empty.
         assertEquals( Set.of(), receiveDurable( server, a, "durableA", 1000 ) );
      } finally {
         server.stop();
      }
   }

   @Test
   public void inMemoryPersistenceDeliversPersistentMessages() throws Exception
   {
      // The shipped config with the persistence class swapped; the server is only constructed here
      // and started inside the try.
      ServerProcess server = new ServerProcess( tmp.getRoot(),
         ServerProcess.shippedConfig().replace( "persistence.ObjectHLPersistence", "persistence.DefaultHLPersistence" ) );
      try {
         assertTrue( server.start() );
         // The class name in the startup output shows the swapped config took effect.
         assertTrue( server.output().contains( "DefaultHLPersistence" ) );
         send( server, DeliveryMode.PERSISTENT, "p1", "p2" );
         // Persistent messages must still be delivered when persistence is kept in memory.
         assertEquals( Set.of( "p1", "p2" ), receiveAll( server ) );
      } finally {
         server.stop();
      }
   }
}
