/*
 * Starts the server in a child JVM on the shipped config plus a second client config, "intruder",
 * whose default password is wrong. It then checks that the shipped user connects both with the
 * "standard" client config's defaults and with explicit credentials. A wrong password, an unknown
 * user and the intruder config's defaults must each be refused with JMSSecurityException. The
 * server is stopped in finally, even when an assertion fails.
 */
package org.pelrenor.xstp.modules.security;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.util.Hashtable;

import javax.jms.JMSSecurityException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.pelrenor.xstp.server.ServerProcess;

/**
 * The security module of the shipped config checks the credentials a client brings against
 * users.xml: from the client config (default-username/default-password) or from
 * createQueueConnection(user, password).
 */
public class LoginTest
{
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * A null user selects the no-argument createQueueConnection, so the credentials come from the
    * factory's client config rather than from the caller.
    */
   private static void assertRefused( QueueConnectionFactory qcf, String user, String password ) throws Exception
   {
      try {
         QueueConnection conn = user == null ? qcf.createQueueConnection() : qcf.createQueueConnection( user, password );
         conn.close();
         // fail throws AssertionError, which the catch below does not take, so a connection that
         // opens fails the test; any exception other than JMSSecurityException also escapes.
         fail( "connected as [" + user + "] with [" + password + "]" );
      } catch( JMSSecurityException expected ) {
      }
   }

   @Test
   public void shippedUserConnectsOthersAreRefused() throws Exception
   {
      // a second client config, "intruder", with the shipped user and a wrong password
      String config = ServerProcess.shippedConfig().replace( "</open3-config>",
         "<client-config name=\"intruder\">\n"
            + "<core-component name=\"JMS-configuration\">\n"
            + "<param name=\"default-password\" type=\"string\" value=\"wrong-password\"/>\n"
            + "</core-component>\n"
            + "<core-component name=\"connection-settings\">\n"
            + "<param name=\"server\" type=\"string\" value=\"127.0.0.1:22001\"/>\n"
            + "</core-component>\n"
            + "</client-config>\n</open3-config>" );
      // The constructor replaces every 22001 in the text, so the intruder entry's server param
      // also points at the free port chosen here.
      ServerProcess server = new ServerProcess( tmp.getRoot(), config );
      try {
         server.start();
         // jndi() binds the factory to the client config "standard".
         QueueConnectionFactory qcf = (QueueConnectionFactory) server.jndi().lookup( "QueueConnectionFactory" );

         QueueConnection conn = qcf.createQueueConnection();
         assertNotNull( conn.createQueueSession( false, Session.AUTO_ACKNOWLEDGE ) );
         conn.close();
         qcf.createQueueConnection( "default-open3-user", "secret-password" ).close();

         assertRefused( qcf, "default-open3-user", "wrong-password" );
         assertRefused( qcf, "nobody", "secret-password" );

         // This is the same environment jndi() builds, except that ConfigName selects "intruder".
         Hashtable env = new Hashtable();
         env.put( Context.INITIAL_CONTEXT_FACTORY, "org.pelrenor.jndi.lite.LiteContextFactory" );
         env.put( "org.pelrenor.xstp.server.ConfigFile", server.config.getPath() );
         env.put( "org.pelrenor.jms.ConfigName", "intruder" );
         assertRefused( (QueueConnectionFactory) new InitialContext( env ).lookup( "QueueConnectionFactory" ), null, null );
      } finally {
         // stop destroys the child JVM and waits for it to exit.
         server.stop();
      }
   }
}
