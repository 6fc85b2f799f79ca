/*
 * Checks the client's monitor and browser consumers against one server started for the class, with
 * a queue factory and a topic factory both pointed only at it. Each test opens a watching
 * connection whose session, made with acknowledge mode -1, creates the consumer under test, and
 * starts it before another connection acts, so the report is not missed. The registration helper
 * skips unrelated reports until it finds the wanted one. Watching connections are closed in
 * finally, so a failed assertion does not leave them open.
 */
package org.pelrenor.jmsx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.pelrenor.jms.base.SessionImpl;
import org.pelrenor.jms.queue.QueueConnectionFactoryImpl;
import org.pelrenor.jms.queue.QueueImpl;
import org.pelrenor.jms.queue.QueueSessionImpl;
import org.pelrenor.jms.topic.TopicConnectionFactoryImpl;
import org.pelrenor.jms.topic.TopicImpl;
import org.pelrenor.jms.topic.TopicSessionImpl;
import org.pelrenor.xstp.server.ServerProcess;

/**
 * The monitor jobs of the jms/test programs through the real client against a server started
 * from the shipped config.xml: registration monitors of stock@test (QueueMonitorTest,
 * TopicMonitorTest), the director monitor (DirectorMonitorTest) and a topic browser subscriber
 * (TopicBrowserTest).
 */
public class MonitorJobsTest
{
   /**
    * One folder for the whole class holds the server's files.
    */
   @ClassRule
   public static TemporaryFolder tmp = new TemporaryFolder();

   private static ServerProcess server;
   /**
    * Both factories are cleared and given only the local server's port in startServer.
    */
   private static QueueConnectionFactoryImpl queues;
   private static TopicConnectionFactoryImpl topics;

   @BeforeClass
   public static void startServer() throws Exception
   {
      server = ServerProcess.startShipped( tmp.getRoot() );
      queues = new QueueConnectionFactoryImpl();
      queues.clearLocations();
      queues.addLocation( "127.0.0.1:" + server.port );
      topics = new TopicConnectionFactoryImpl();
      topics.clearLocations();
      topics.addLocation( "127.0.0.1:" + server.port );
   }

   @AfterClass
   public static void stopServer() throws Exception
   {
      server.stop();
   }

   /** The next registration report of the given action for a consumer of clientID, or null. */
   private static MonitorMessage registration( MessageConsumer monitor, int action, String clientID ) throws Exception
   {
      // Each wait lasts up to 3 seconds; reports with another action or another client id are
      // skipped, and null is returned once the monitor stays quiet. Every message must be a
      // MonitorMessage or the cast fails.
      for( Message m; (m = monitor.receive( 3000 )) != null; ) {
         MonitorMessage mm = (MonitorMessage) m;
         if( mm.getAction() == action && clientID.equals( mm.getClient().getClientID() ) )
            return mm;
      }
      return null;
   }

   @Test
   public void queueMonitorReportsReceiverComingAndLeaving() throws Exception
   {
      QueueConnection watch = queues.createQueueConnection();
      try {
         QueueSessionImpl s = (QueueSessionImpl) watch.createQueueSession( false, -1 );
         // The monitor exists and its connection is started before the receiver is created, so the
         // add report is produced while it listens.
         MessageConsumer monitor = (MessageConsumer) s.createMonitorReceiver( new QueueImpl( "stock", "test" ) );
         watch.start();

         QueueConnection receiver = queues.createQueueConnection();
         // No client id is set here, so the id matched is the one the connection already carries.
         String id = receiver.getClientID();
         QueueSession rs = receiver.createQueueSession( false, Session.AUTO_ACKNOWLEDGE );
         rs.createReceiver( new QueueImpl( "stock", "test" ) );
         receiver.start();
         assertNotNull( "added", registration( monitor, MonitorMessage.ADD_REGISTRATION, id ) );
         // Closing the whole connection, not only the receiver, must yield the delete report.
         receiver.close();
         assertNotNull( "removed", registration( monitor, MonitorMessage.DELETE_REGISTRATION, id ) );
      } finally {
         watch.close();
      }
   }

   @Test
   public void topicMonitorReportsSubscriberComingAndLeaving() throws Exception
   {
      TopicConnection watch = topics.createTopicConnection();
      try {
         TopicSessionImpl s = (TopicSessionImpl) watch.createTopicSession( false, -1 );
         // Same steps as the queue test, with a subscriber on stock@test instead of a receiver.
         MessageConsumer monitor = (MessageConsumer) s.createMonitorSubscriber( new TopicImpl( "stock", "test" ) );
         watch.start();

         TopicConnection subscriber = topics.createTopicConnection();
         String id = subscriber.getClientID();
         TopicSession ss = subscriber.createTopicSession( false, Session.AUTO_ACKNOWLEDGE );
         ss.createSubscriber( new TopicImpl( "stock", "test" ) );
         subscriber.start();
         assertNotNull( "added", registration( monitor, MonitorMessage.ADD_REGISTRATION, id ) );
         // Closing the subscriber's connection must yield the delete report for the same client
         // id.
         subscriber.close();
         assertNotNull( "removed", registration( monitor, MonitorMessage.DELETE_REGISTRATION, id ) );
      } finally {
         watch.close();
      }
   }

   @Test
   public void directorMonitorReportsTemporaryTopicAddedAndRemoved() throws Exception
   {
      TopicConnection watch = topics.createTopicConnection();
      try {
         TopicSession s = watch.createTopicSession( false, -1 );
         // Reached through a cast to SessionImpl; this monitor reports destinations rather than
         // consumers.
         MessageConsumer monitor = ((SessionImpl) s).createDirectorMonitor();
         watch.start();
         // first the destinations that exist, the last one with count 0
         List<String> existing = new ArrayList<String>();
         // The loop ends only on a report with count 0, so if that last report never comes,
         // assertNotNull fails after 3 seconds. Names are joined as name@namespace, the form the
         // JNDI lookups use.
         for( DirMonitorMessage m; ; ) {
            m = (DirMonitorMessage) monitor.receive( 3000 );
            assertNotNull( "initial destinations " + existing, m );
            existing.add( m.getDestination().getName() + "@" + m.getDestination().getNamespace() );
            if( m.getCount() == 0 )
               break;
         }
         assertTrue( existing.toString(), existing.contains( "stock@test" ) );

         TopicConnection requestor = topics.createTopicConnection();
         String id = requestor.getClientID();
         // Creating the temporary topic is the only action, so the next report must be its add,
         // with the creating connection's client id as namespace.
         requestor.createTopicSession( false, Session.AUTO_ACKNOWLEDGE ).createTemporaryTopic();
         DirMonitorMessage added = (DirMonitorMessage) monitor.receive( 3000 );
         assertNotNull( "added", added );
         assertEquals( DirMonitorMessage.ADD_REGISTRATION, added.getAction() );
         assertEquals( id, added.getDestination().getNamespace() );
         // Closing the connection removes its temporary topic, reported as a delete under the same
         // namespace.
         requestor.close();
         DirMonitorMessage removed = (DirMonitorMessage) monitor.receive( 3000 );
         assertNotNull( "removed", removed );
         assertEquals( DirMonitorMessage.DELETE_REGISTRATION, removed.getAction() );
         assertEquals( id, removed.getDestination().getNamespace() );
      } finally {
         watch.close();
      }
   }

   @Test
   public void browserSubscriberSeesPublishedMessagesAndLeaves() throws Exception
   {
      TopicConnection conn = topics.createTopicConnection();
      try {
         TopicSessionImpl s = (TopicSessionImpl) conn.createTopicSession( false, -1 );
         // Unlike the monitors, the browser subscriber receives the published messages themselves.
         MessageConsumer browser = (MessageConsumer) s.createBrowserSubscriber( new TopicImpl( "stock", "test" ) );
         conn.start();

         // A second session on the same connection publishes to the topic the browser watches.
         TopicSession ps = conn.createTopicSession( false, Session.AUTO_ACKNOWLEDGE );
         TopicPublisher publisher = ps.createPublisher( new TopicImpl( "stock", "test" ) );
         for( int i = 1; i <= 3; i++ )
            publisher.publish( ps.createTextMessage( "m" + i ) );
         List<String> got = new ArrayList<String>();
         // Stops after three messages so the test does not wait out a timeout; the order must
         // match publication.
         for( Message m; got.size() < 3 && (m = browser.receive( 3000 )) != null; )
            got.add( ((TextMessage) m).getText() );
         assertEquals( "[m1, m2, m3]", got.toString() );
         // the browser's registration is removed again: close is answered
         browser.close();
      } finally {
         conn.close();
      }
   }
}
