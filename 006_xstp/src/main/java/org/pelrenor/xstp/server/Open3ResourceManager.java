/*
 * Runs one or more socket servers that accept client connections and recover persisted
 * destinations and messages at startup. main loads the configuration into the static _config and
 * starts one manager thread per port, counting up from port-base. Each thread's run() first calls
 * init, which reads properties, binds the ServerSocket, starts the router, sets up persistence,
 * then restores or purges stored topics, queues, durables and client messages and queues the
 * configured destinations. run() then accepts connections, hands each socket to a new or pooled
 * Open3ClientConnection, persists its GUID under the server GUID and registers it in the shared
 * client table. changeClientID and addToClientPool later re-key or drop those entries.
 */
package org.pelrenor.xstp.server;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.pelrenor.util.Open3Error;
import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.base.Configuration;
import org.pelrenor.xstp.base.Participant;
import org.pelrenor.xstp.base.Persistence;
import org.pelrenor.xstp.base.ResourceManager;
import org.pelrenor.xstp.base.XSTPException;
import org.pelrenor.xstp.config.Open3Config;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPMessage;
import org.pelrenor.xstp.message.information.InfoCreateQueue;
import org.pelrenor.xstp.message.information.InfoCreateTopic;
import org.pelrenor.xstp.modules.persistence.Open3Persistence;

public class Open3ResourceManager
   implements ResourceManager
{
   private boolean _connectionPoolEnabled;
   private int _connectionPoolMin;
   private int _connectionPoolMax;
   private int _connectionLimit;
   private int _numRouters;
   private int _cleanPersistInterval;
   /**
    * Shared by every manager in the JVM because it is static; run takes entries from index 0 while
    * holding this vector's lock, and treats each entry as an Open3ClientConnection that can be
    * reused.
    */
   private static Vector _threadPool;
   /**
    * Maps a client GUID string to its Participant; it is static, so findClient and changeClientID
    * on any manager see clients registered by every manager.
    */
   private static Hashtable _runningClients;
   private Open3GUID _guid;
   private Open3Error _err;
   private ServerSocket _serverSocket;
   private Participant _router;
   private Persistence _persist;
   /**
    * Must be set by main before any manager thread starts, since init reads every setting through
    * getConfiguration.
    */
   private static Configuration _config;

   // CONSTRUCTOR
   public Open3ResourceManager(int port)
   {
      // init may overwrite this GUID with one already registered in persistence for this host and
      // port, so data stored under it stays reachable across restarts.
      _guid = new Open3GUID();

      // General Settings
      _connectionPoolEnabled = false;
      // Placeholder values only; init replaces all of them from the configuration properties
      // before the accept loop starts.
      _connectionPoolMin = 1;
      _connectionPoolMax = 1;
      _connectionLimit = 0;
      _numRouters = 1;
      _cleanPersistInterval = 10;
      _serverSocket = null;

      // participants
      _router = null;
      _persist = null;

      _err = new Open3Error();
      _err.setClassName( "Open3ResourceManager" );
      // The port is kept as the error object's thread value and read back in run through getThread
      // as the port to bind.
      _err.setThread( port );
   }

   // ACCESSORS
   public final Participant getRouter()
   {
      return _router;
   }

   public final Persistence getPersistence()
   {
      return _persist;
   }

   public final Configuration getConfiguration()
   {
      return _config;
   }

   /**
    * Drops the connection's entry from the shared client table and, when persistence holds nothing
    * for its GUID, the stored GUID record too; returns false for every participant type, and
    * persistence errors are only logged.
    */
   public boolean addToClientPool( Participant clientConn )
   {
      if( clientConn instanceof Open3ClientConnection )
      {
         // remove runningClients ID
         _runningClients.remove( clientConn.getGUID().toString() );

         // remove clientID if no remaining items
         try
         {
            if( !getPersistence().hasItems( clientConn.getGUID() ) )
            {
               getPersistence().remove( clientConn.getGUID() );
            }
         }
         catch ( Exception e )
         {
            _err.logMessage( 2, 8, "addToClientPool()", "Could not remove old clientID: " + e );
         }

         return false;
      }
      else
         return false;
   }

   /**
    * Hashtable.get yields null when no client is registered under this GUID string.
    */
   public Participant findClient( Open3GUID clientID )
   {
      return (Participant)_runningClients.get( clientID.toString() );
   }

   /**
    * Returns true if the connection is now registered under newID, including when it already was,
    * and false for a non-Open3ClientConnection or when newID belongs to another connection.
    */
   public boolean changeClientID( Open3GUID newID, Participant clientConn )
   {
      if( !(clientConn instanceof Open3ClientConnection) )
      {
         // incorrect participant type passed in
         return false;
      }
      else if( _runningClients.containsKey( newID.toString() ) )
      {
         // ID already exists
         if( ((Participant)_runningClients.get( newID.toString() )) == clientConn )
         {
            // already changed ID - nothing to do
            return true;
         }
         else
            return false;
      }
      else
      {
         try
         {
            if( !getPersistence().exists( newID ) )
            {
               // Storing newID under the server GUID lets loadDataFromPersist pick it up as a
               // client identifier after a restart.
               getPersistence().persist( _guid, newID, newID );
            }
            else
            {
               _err.logMessage( 5, 8, "changeClientID()", "Client using old ID: " + newID );
            }
         }
         catch ( Exception e )
         {
            _err.logMessage( 2, 8, "changeClientID()", "Could not change persistence clientID: " + e );
         }

         // remove clientID if no remaining items
         try
         {
            // The old GUID's record is removed only once it holds no items, so undelivered data
            // stored under it is not lost.
            if( !getPersistence().hasItems( clientConn.getGUID() ) )
            {
               getPersistence().remove( clientConn.getGUID() );
            }
         }
         catch ( Exception e )
         {
            _err.logMessage( 2, 8, "changeClientID()", "Could not remove old clientID: " + e );
         }

         // remove old reference
         _runningClients.remove( clientConn.getGUID().toString() );

         // add reference under new ID
         _runningClients.put( newID.toString(), clientConn );

         return true;
      }
   }

   public Open3GUID getGUID()
   {
      return _guid;
   }

   // main server process
   public synchronized void run()
   {
      // setup server on specified port
      init( _err.getThread() );

      // for incoming connections
      Open3ClientConnection clientConn = null;
      Socket clientSocket = null;
      // Counts connections that needed a new Open3ClientConnection; it is both the constructor
      // argument and the thread-name suffix, and pooled reuses do not advance it.
      int i = 0;

      // If init could not bind the port, _serverSocket is null, so the loop below never runs and
      // the manager logs Finished at once.
      _err.logMessage( 5, 1, "run()", "Resource Manager Started" );

      // wait for incoming connections
      while( _serverSocket != null )
      {
         _err.logMessage( 5, 3, "run()", "Checking for Connection" );

         // accept blocks until a client connects; any exception ends run entirely rather than
         // skipping that one connection.
         try
         {
            // keep checking for connections
            clientSocket = _serverSocket.accept();
         }
         catch( Exception e )
         {
            // something has gone wrong
            _err.logMessage( 2, 8, "run()", "Connection Failed - stopping server: " + e );
            return;
         }

         // found a client so process it
         synchronized( _threadPool )
         {
            // get thread
            if( _threadPool.isEmpty() == true )
            {
               // no dead threads available
               try
               {
                  // create a new client if none available
                  clientConn = new Open3ClientConnection( this, i );
               }
               catch( XSTPException e )
               {
                  // could not get thread
                  _err.logMessage( 3, 3, "run()", "Unable to instantiate client: " + e );

                  // drop this connection and wait for the next one
                  try
                  {
                     // A failed close is ignored; continue releases the pool lock and returns to
                     // accept.
                     clientSocket.close();
                  }
                  catch( Exception en ){}
                  continue;
               }

               // go to client
               clientConn.setServerSocket( clientSocket );

               // start process
               new Thread( clientConn, "client connection [" + i + "]" ).start();

               // next thread number
               i++;
            }
            else
            {
               // reset an already running client with new connection
               clientConn = (Open3ClientConnection)_threadPool.elementAt( 0 );
               // Pooled connections are reused first-in first-out, and resetClientID runs before
               // the new socket is attached.
               _threadPool.removeElementAt( 0 );

               // remove clientID
               clientConn.resetClientID();

               // go to client
               clientConn.setServerSocket( clientSocket );
            }

            // store unregistered clientID in persistence
            try
            {
               // A failure here is only logged; the connection is still added to the
               // running-client table below.
               getPersistence().persist( _guid, clientConn.getGUID(), clientConn.getGUID() );
            }
            catch ( Exception e )
            {
               _err.logMessage( 2, 8, "run()", "Could not persist clientID: " + e );
            }

            // add to running clients
            _runningClients.put( clientConn.getGUID().toString(), clientConn );
         }
      }

      _err.logMessage( 5, 1, "run()", "Resource Manager Finished" );
   }

   /**
    * Reads settings, binds the port and prepares router and persistence; returns early only when
    * binding fails, leaving _router and _persist null.
    */
   private void init( int p )
   {
      // read configruation information (properties file)
      Properties p1 = getConfiguration().getServerConfig().getCommunicationConfig();
      Properties p2 = getConfiguration().getServerConfig().getStartupConfig();
      Properties p3 = getConfiguration().getServerConfig().getPersistenceConfig();

      // communication config
      _connectionPoolEnabled = Boolean.valueOf( p1.getProperty( "connection-pool-enabled" ) ).booleanValue();
      // Boolean.valueOf gives false for a missing key, but Integer.valueOf on a missing or
      // non-numeric value throws NumberFormatException, which propagates out of init and run.
      _connectionPoolMin = Integer.valueOf( p1.getProperty( "connection-pool-min" ) ).intValue();
      _connectionPoolMax = Integer.valueOf( p1.getProperty( "connection-pool-max" ) ).intValue();
      _connectionLimit = Integer.valueOf( p1.getProperty( "connection-limit" ) ).intValue();

      // startup config
      _numRouters = Integer.valueOf( p2.getProperty( "num-routers" ) ).intValue();
      boolean loadDestinations = Boolean.valueOf( p2.getProperty( "load-destinations" ) ).booleanValue();
      boolean loadMessages = Boolean.valueOf( p2.getProperty( "load-messages" ) ).booleanValue();

      // persistence config
      boolean enablePersistence = Boolean.valueOf( p3.getProperty( "enable-persistence" ) ).booleanValue();
      _cleanPersistInterval = Integer.valueOf( p3.getProperty( "clean-persist-interval" ) ).intValue();

      try
      {
         // accept connections on specified port
         _err.logMessage( 5, 8, "init()", "Socket Server Starting on port [" + p + "]" );
         // If the constructor throws, the field keeps its earlier value, null as set by the
         // constructor.
         _serverSocket = new ServerSocket( p );
      }
      catch( IOException e )
      {
         // port already taken
         _err.logMessage( 5, 1, "init()", "Service already using requested port" );
         _err.logMessage( 4, 8, "init()", "Unable to capture port [" + p + "]: " + e );

         // stop this server
         try
         {
            // Errors from this close are ignored; the finally block guarantees _serverSocket is
            // null, which is what keeps run's accept loop from starting.
            _serverSocket.close();
         }
         catch( Exception en ){}
         finally
         {
            _serverSocket = null;
         }
         return;
      }
      catch( Exception e )
      {
         // unexpected error
         _err.logMessage( 2, 8, "init()", "Socket Connection Failed: " + e );

         // stop this server
         try
         {
            _serverSocket.close();
         }
         catch( Exception en ){}
         finally
         {
            _serverSocket = null;
         }
         return;
      }

      // instantiate router participant
      _router = new Open3Router( this, 0 );

      // start router thread
      new Thread( _router, "router [0]" ).start();

      // instantiate persistence
      if( enablePersistence )
      {
         // enable persistence module
         try
         {
            // build standard addressing string from InetAddress
            String serverID = InetAddress.getLocalHost().getHostAddress() + ":" + p;

            // instantiate persistence item
            _persist = new Open3Persistence( this );

            // check if serverGUID exists in persistence
            Open3GUID registeredGUID;
            // For port 4000 the key is the local host address followed by ":4000"; a registered
            // GUID is adopted so retrieveAll(_guid) finds earlier data, otherwise the current GUID
            // is registered under that key.
            if( ( registeredGUID = _persist.getServerGUID( serverID ) ) != null )
            {
               _guid.setGUID( registeredGUID.toString() );
            }
            else
            {
               _persist.setServerGUID( serverID, _guid );
            }
         }
         catch( Exception e )
         {
            _err.logMessage( 2, 8, "init()", "Persistence init failed: " + e );
            // Any failure, including from getLocalHost, falls back to DefaultPersistence, and
            // _guid then stays as generated.
            _persist = new DefaultPersistence();
         }
      }
      else
      {
         // no persistence
         _persist = new DefaultPersistence();
      }

      // loadDataFromPersist sorts the records stored under the server GUID into these: type 1
      // destinations, type 2 destinations and client GUIDs.
      Vector topicList = new Vector();
      Vector queueList = new Vector();
      Vector clientList = new Vector();
      XSTPDestination user;
      loadDataFromPersist( topicList, queueList, clientList );

      // redeploy persistent topics and queues
      if( loadDestinations )
      {
         // reinstantiate persistent items
         for( Enumeration e = topicList.elements(); e.hasMoreElements(); )
         {
            // Persisted destinations are re-created by queueing create-topic or create-queue
            // messages to the router rather than building them here.
            getRouter().addToQueue( new InfoCreateTopic( ( (XSTPDestination)e.nextElement() ) ) );
         }
         for( Enumeration e = queueList.elements(); e.hasMoreElements(); )
         {
            getRouter().addToQueue( new InfoCreateQueue( ( (XSTPDestination)e.nextElement() ) ) );
         }
      }
      else
      {
         // silently remove persistent items - simulates new server
         Vector purgeDurables = new Vector();
         // Purge order: for each destination, collect and delete its durable entries, then remove
         // the destination's own record; a failed remove is logged and the loop moves on.
         for( Enumeration e = topicList.elements(); e.hasMoreElements(); )
         {
            user = (XSTPDestination)e.nextElement();
            loadDurableInfo( user.getGUID(), purgeDurables );

            try
            {
               getPersistence().remove( user.getGUID() );
            }
            catch( Exception ex )
            {
               _err.logMessage( 4, 8, "init()", "Could not remove data for [" + user.getGUID() + "]: " + ex );
               continue;
            }
         }
         for( Enumeration e = queueList.elements(); e.hasMoreElements(); )
         {
            user = (XSTPDestination)e.nextElement();
            loadDurableInfo( user.getGUID(), purgeDurables );

            try
            {
               getPersistence().remove( user.getGUID() );
            }
            catch( Exception ex )
            {
               _err.logMessage( 4, 8, "init()", "Could not remove data for [" + user.getGUID() + "]: " + ex );
               continue;
            }
         }
         for( Enumeration e = purgeDurables.elements(); e.hasMoreElements(); )
         {
            user = (XSTPDestination)e.nextElement();
            try
            {
               // Each collected durable has all its stored items cleared before its own record is
               // removed.
               getPersistence().removeAll( user.getGUID() );
               getPersistence().remove( user.getGUID() );
               continue;
            }
            catch( Exception ex )
            {
               _err.logMessage( 4, 8, "init()", "Could not remove data for [" + user.getGUID() + "]: " + ex );
               continue;
            }
         }
      }

      // deploy all other destinations
      Enumeration destinations = _config.getServerConfig().getDestinations().elements();
      // Configured destinations are deployed whether or not persisted ones were restored; type 1
      // becomes a topic, type 2 a queue, and anything else is logged and skipped.
      for( ; destinations.hasMoreElements(); )
      {
         user = (XSTPDestination)destinations.nextElement();

         // attempt to instantiate item
         if( user.getType() == 1 )
         {
            // add topic to router queue for processing
            getRouter().addToQueue( new InfoCreateTopic( user ) );
         }
         else if( user.getType() == 2 )
         {
            // add queue to router queue for processing
            getRouter().addToQueue( new InfoCreateQueue( user ) );
         }
         else
         {
            // no message, send destination or send queue
            _err.logMessage( 4, 8, "init()", "User defined destination is invalid: " + user.toString() );
         }
      }

      // to accomodate when message persistence is to be ignored
      if( loadMessages )
      {
         // reinsert persisted messages into running destinations
         // this sends stored messages that have been received but
         // have not been delivered yet
         resendPersistedMessages( clientList );
      }
      else
      {
         // silently remove persistent items - simulates new server
         for( Enumeration e = clientList.elements(); e.hasMoreElements(); )
         {
            // Without load-messages each client's record is removed without reading its stored
            // messages.
            Open3GUID clientID = (Open3GUID)e.nextElement();
            try
            {
               getPersistence().remove( clientID );
            }
            catch( Exception ex )
            {
               _err.logMessage( 4, 8, "init()", "Could not remove data for [" + clientID + "]: " + ex );
               continue;
            }
         }
      }
   }

   /*
    * Durables are a whole different story
    * Load info and remove
    */
   private void loadDurableInfo( Open3GUID serverID, Vector vecDura )
   {
      // retrieveAndDeleteAll removes the entries from the store even when some are unrecognized,
      // so only XSTPDestination entries survive, in vecDura.
      try // to retrieve all durable info
      {
         Serializable[] data = _persist.retrieveAndDeleteAll( serverID );
         if( data != null )
         {
            for( int i = 0; i < data.length; i++ )
            {
               if( data[i] instanceof XSTPDestination )
               {
                  // collect durable subscription info
                  vecDura.addElement( data[i] );
               }
               else if( data[i] != null )
               {
                  // unrecognized data
                  _err.logMessage( 3, 8, "loadDurableInfo()", "Unrecognized persisted data [" + data[i].getClass().getName() + "]: " + data[i] );
               }
               else
               {
                  // serializable is null
                  _err.logMessage( 3, 8, "loadDurableInfo()", "Persisted data is null [" + i + "]" );
               }
            }
         }
      }
      catch( Exception e )
      {
         _err.logMessage( 3, 8, "loadDurableInfo()", "Could not load persisted durable: " + e );
      }
   }

   private void resendPersistedMessages( Vector vec )
   {
      // Each entry is a client GUID taken from the server's persisted records by
      // loadDataFromPersist.
      Enumeration enumData = vec.elements();
      while( enumData.hasMoreElements() )
      {
         Open3GUID serverID = (Open3GUID)enumData.nextElement();
         try // to retrieve all messages
         {
            if( getPersistence().hasItems( serverID ) )
            {
               Serializable data;
               Persistence p = getPersistence();
               // Drains the client's stored items one at a time until retrieveNext returns null,
               // queueing each XSTPMessage for the router.
               while( ( data = p.retrieveNext( serverID ) ) != null )
               {
                  if( data instanceof XSTPMessage )
                  {
                     // send message to router for recipient
                     getRouter().addToQueue( (XSTPMessage)data );
                  }
                  else if( data != null )
                  {
                     // unrecognized messages - do not send
                     _err.logMessage( 3, 8, "resendPersistedMessages()", "Unrecognized client persisted data [" + data.getClass().getName() + "]: " + data );
                  }
                  else
                  {
                     // serializable is null
                     _err.logMessage( 3, 8, "resendPersistedMessages()", "Client persisted data is null for [" + serverID + "]" );
                  }
               }
            }
            else
            {
               // A client with nothing left to deliver has its record removed instead.
               getPersistence().remove( serverID );
            }
         }
         catch( Exception e )
         {
            _err.logMessage( 3, 8, "resendPersistedMessages()", "Could not load persisted client message data: " + e );
         }
      }
   }

   private void loadDataFromPersist( Vector vecTopic, Vector vecQueue, Vector vecClient )
   {
      XSTPDestination destData = null;
      try // to retrieve all destinations
      {
         // all destinations belonging to server only
         Serializable[] data = getPersistence().retrieveAll( _guid );
         // Only records stored directly under the server GUID are read; destinations go to the
         // topic or queue vector by type, Open3GUID values go to the client vector.
         if( data != null )
         {
            for( int i = 0; i < data.length; i++ )
            {
               if( data[i] instanceof XSTPDestination )
               {
                  destData = (XSTPDestination)data[i];
                  if( destData.getType() == 1 )
                     vecTopic.addElement( data[i] );
                  else if( destData.getType() == 2 )
                     vecQueue.addElement( data[i] );
                  else
                  {
                     _err.logMessage( 3, 8, "loadDataFromPersist()", "Unrecognized destination data:\n" + destData );
                     continue;
                  }
               }
               else if( data[i] instanceof Open3GUID )
               {
                  // client identifier
                  vecClient.addElement( data[i] );
               }
               else if( data[i] != null )
               {
                  // unrecognized data - do not send or delete
                  _err.logMessage( 3, 8, "loadDataFromPersist()", "Unrecognized persisted data [" + data[i].getClass().getName() + "]: " + data[i] );
               }
               else
               {
                  // serializable is null
                  _err.logMessage( 3, 8, "loadDataFromPersist()", "Persisted data is null [" + i + "]" );
               }
            }
         }
      }
      catch( Exception e )
      {
         _err.logMessage( 3, 8, "loadDataFromPersist()", "Could not load persisted server destination data: " + e );
      }
   }

   public static void main( String[] args )
   {
      // read configuration information (properties file)
      if( args.length > 0 )
      {
         // The first argument, if present, is passed to Open3Config; otherwise its no-argument
         // constructor is used.
         _config = new Open3Config( args[0] );
         _config.getServerConfig();
      }
      else
         _config = new Open3Config();

      // initialize Open3Error class
      Open3Error.initializeSettings( _config.getServerConfig().getErrorLogConfig() );

      // communication config
      int portBase = Integer.valueOf( _config.getServerConfig().getCommunicationConfig().getProperty( "port-base" ) ).intValue();

      // startup config
      int numServers = Integer.valueOf( _config.getServerConfig().getStartupConfig().getProperty( "num-servers" ) ).intValue();

      // start one resource manager per port
      for( int i = 0; i < numServers; i++ )
      {
         // With port-base 4000 and num-servers 3, managers bind 4000, 4001 and 4002 and their
         // threads are named "resource manager [4000:0]" through "[4000:2]".
         Open3ResourceManager resourceManager = new Open3ResourceManager( portBase + i );
         String nameResourceManager = "resource manager [" + portBase + ":" + i + "]";
         new Thread( resourceManager, nameResourceManager ).start();
      }
   }

   static
   {
      // Runs when the class loads, before main, so both shared collections exist before any
      // manager thread uses them.
      _threadPool = new Vector();
      _runningClients = new Hashtable();
   }
}
