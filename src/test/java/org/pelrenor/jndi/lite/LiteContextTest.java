package org.pelrenor.jndi.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.jms.Queue;
import javax.jms.TopicConnectionFactory;
import javax.naming.Context;
import javax.naming.NameNotFoundException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.pelrenor.xstp.server.ServerProcess;

/**
 * The examples' lookups through LiteContextFactory: the factories connect to the configured
 * server, a name with the separator is a destination, any other name is not found.
 */
public class LiteContextTest
{
   /**
    * A new folder and a new server for this test. The finally block stops the server.
    */
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void examplesLookupsAndUnknownName() throws Exception
   {
      ServerProcess server = ServerProcess.startShipped( tmp.getRoot() );
      try {
         Context ctx = server.jndi();
         ((TopicConnectionFactory) ctx.lookup( "TopicConnectionFactory" )).createTopicConnection().close();
         assertEquals( "queue1@test", ((Queue) ctx.lookup( "queue1@test" )).getQueueName() );
         try {
            // Without the "@" separator the name is not a destination.
            ctx.lookup( "queue1" );
            fail( "a name without the separator is not a destination" );
         } catch( NameNotFoundException expected ) {
            assertEquals( "queue1 not found", expected.getMessage() );
         }
      } finally {
         server.stop();
      }
   }
}
