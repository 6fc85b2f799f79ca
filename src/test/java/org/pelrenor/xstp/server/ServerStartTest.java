/*
 * Runs the server through the ServerProcess helper in a temporary folder and checks how it starts.
 * The shipped config should load its modules and serve socket and JNDI clients, an unknown config
 * element should be tolerated, and dropping the transport module should make the server exit with
 * an error. The tests that expect a running server stop it in a finally block. The last test
 * checks Param merging without a server.
 */
package org.pelrenor.xstp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;

import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.pelrenor.xstp.config.Param;
import org.pelrenor.xstp.config.ParamType;

public class ServerStartTest
{
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void startsFromConfigAndServesClients() throws Exception
   {
      ServerProcess server = ServerProcess.startShipped( tmp.getRoot() );
      try {
         for( String module : new String[] { "security", "persistence", "director", "transport" } )
            assertTrue( module, server.output().contains( "Loading Module [" + module + "]" ) );
         new Socket( "127.0.0.1", server.port ).close();

         QueueConnectionFactory qcf = (QueueConnectionFactory) server.jndi().lookup( "QueueConnectionFactory" );
         QueueConnection conn = qcf.createQueueConnection();
         // Only the first three characters are compared, so a version such as "1.0.2b" matches
         // "1.0".
         assertEquals( "JMS 1.0.2b", "1.0", conn.getMetaData().getJMSVersion().substring( 0, 3 ) );
         conn.close();
      } finally {
         server.stop();
      }
   }

   @Test
   public void startsWithAnElementThatTheConfigDoesNotKnow() throws Exception
   {
      // The group captures the whole opening server-config tag and $1 writes it back, so the
      // description element lands as its first child.
      String config = ServerProcess.shippedConfig().replaceFirst( "(<server-config[^>]*>)", "$1<description>local</description>" );
      ServerProcess server = new ServerProcess( tmp.getRoot(), config );
      try {
         assertTrue( server.output(), server.start() );
      } finally {
         server.stop();
      }
   }

   @Test
   public void exitsWhenARequiredModuleIsMissing() throws Exception
   {
      // (?s) lets the dot match newlines and the lazy .*? stops at the nearest closing tag, so
      // each transport module block is removed and no other module.
      String config = ServerProcess.shippedConfig().replaceAll( "(?s)<module name=\"transport\".*?</module>", "" );
      ServerProcess server = new ServerProcess( tmp.getRoot(), config );
      assertFalse( server.start() );
      // A failed start must show in the exit code, not only in the output.
      assertNotEquals( 0, server.exitCode() );
      assertTrue( server.output(), server.output().contains( "Required component [transport] was not started" ) );
   }

   @Test
   public void aBlankParamTakesEveryFieldFromTheParamItIsMergedWith() throws Exception
   {
      // Merging with a blank Param keeps every field of the filled one: name, value and type.
      Param merged = new Param( "port", "22001", ParamType.INT ).merge( new Param() );
      assertEquals( "port", merged.getName() );
      assertEquals( "22001", merged.getValue() );
      assertEquals( ParamType.INT, merged.getType() );
   }
}
