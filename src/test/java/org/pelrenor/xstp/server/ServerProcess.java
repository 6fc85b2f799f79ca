package org.pelrenor.xstp.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Runs the server as a user does, "Open3ResourceManager config.xml", in a child JVM: on a copy of
 * the shipped config.xml whose port is a free loopback port and whose data store and logs are in
 * a folder of the test's. Starting it again on the same folder is a server restart.
 */
public class ServerProcess
{
   public final File dir;
   public final File config;
   public final int port;
   private final StringBuffer output = new StringBuffer();
   private Process process;

   public ServerProcess( File dir, String configText ) throws IOException
   {
      this.dir = dir;
      // The port was free when freePort() checked it. The child binds it later.
      this.port = freePort();
      this.config = new File( dir, "config.xml" );
      // Every "22001" in the text is replaced, client configs included. The store and log paths
      // are made absolute, so the child's working directory does not matter.
      Files.write( config.toPath(), configText
         .replace( "22001", String.valueOf( port ) )
         .replace( "ozonedb:data/store.db", "ozonedb:" + new File( dir, "store.db" ).getAbsolutePath() )
         .replace( "value=\"logs\"", "value=\"" + dir.getAbsolutePath() + "\"" )
         .getBytes( "UTF-8" ) );
   }

   /** The shipped config.xml. */
   public static String shippedConfig() throws IOException
   {
      // Read relative to the working directory of the test JVM.
      return new String( Files.readAllBytes( new File( "config.xml" ).toPath() ), "UTF-8" );
   }

   public static ServerProcess startShipped( File dir ) throws Exception
   {
      ServerProcess server = new ServerProcess( dir, shippedConfig() );
      server.start();
      return server;
   }

   /** Starts the server and waits until it says it is ready, or until it ends. */
   public boolean start() throws Exception
   {
      // Cleared so that the checks after a restart see only this run's lines.
      output.setLength( 0 );
      process = java( Open3ResourceManager.class.getName(), config.getPath() );
      final BufferedReader in = new BufferedReader( new InputStreamReader( process.getInputStream() ) );
      // Drains the child's output so that it cannot block on a full pipe. As a daemon, this thread
      // does not keep the test JVM alive.
      Thread reader = new Thread( () -> {
         try {
            for( String line; (line = in.readLine()) != null; )
               output.append( line ).append( '\n' );
         } catch( IOException e ) {
         }
      } );
      reader.setDaemon( true );
      reader.start();
      // After at most 60 s this method throws and leaves the child running. Callers stop it in
      // their finally blocks.
      long end = System.currentTimeMillis() + 60000;
      while( System.currentTimeMillis() < end ) {
         if( output.indexOf( "Server Ready" ) >= 0 )
            return true;
         if( !process.isAlive() ) {
            // Lets the reader collect the last lines, such as the failure message, before
            // returning false.
            reader.join( 5000 );
            return false;
         }
         Thread.sleep( 50 );
      }
      throw new IllegalStateException( "server did not start:\n" + output );
   }

   /** Starts a program of the project in a child JVM on this JVM's class path, as a user runs it. */
   public static Process java( String mainClass, String... args ) throws IOException
   {
      List<String> cmd = new ArrayList<String>( List.of( new File( System.getProperty( "java.home" ), "bin/java" ).getPath(),
         "-cp", System.getProperty( "java.class.path" ), mainClass ) );
      cmd.addAll( List.of( args ) );
      // stderr is merged into stdout, so messages from either stream appear in output().
      return new ProcessBuilder( cmd ).redirectErrorStream( true ).start();
   }

   public int exitCode() throws InterruptedException
   {
      // Blocks until the child ends. This fails if start() was never called.
      return process.waitFor();
   }

   public String output()
   {
      return output.toString();
   }

   public void stop() throws InterruptedException
   {
      if( process != null ) {
         // Waits for the child to end, so a following start on the same folder does not run beside
         // it.
         process.destroy();
         process.waitFor();
      }
   }

   /** The JNDI context of the examples, for the client config "standard" of this server's config. */
   public Context jndi() throws Exception
   {
      Hashtable env = new Hashtable();
      env.put( Context.INITIAL_CONTEXT_FACTORY, "org.pelrenor.jndi.lite.LiteContextFactory" );
      env.put( "org.pelrenor.xstp.server.ConfigFile", config.getPath() );
      env.put( "org.pelrenor.jms.ConfigName", "standard" );
      return new InitialContext( env );
   }

   private static int freePort() throws IOException
   {
      try( ServerSocket s = new ServerSocket( 0 ) ) {
         return s.getLocalPort();
      }
   }
}
