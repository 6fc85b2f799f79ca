package org.pelrenor.xstp.modules.persistence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * DBAdapter for MS Access databases
 */
public final class AccessAdapter implements Access_SQL, DBAdapter
{
  private Boolean busyFlag = new Boolean( false );
  private Connection dbConn = null;
  private PreparedStatement sqlStatements[] = null;

  private String serverKey = null;
  private String serverInstance = null;

  private String _strDriver = "sun.jdbc.odbc.JdbcOdbcDriver";
  private String _strURL = "jdbc:odbc:open3_persist";
  private String _strUser = new String();
  private String _strPassword = new String();

  private long _objectSizeLimit = 0;
  private boolean _enableMessageSplitting = true;
  private int _messageSplitSize = 16384;
  private int _queryTimeout = 0; // query timeout = 0
  private boolean _enableHandleStreamBug = false; // ms access bug workarounds..

  /**
   * Package-private, so instances come from this package; the adapter is not usable until
   * setProperties() has run, because that call opens the connection.
   */
  AccessAdapter()
  {
    // empty!
  }

  /**
   * Configure adapter.
   */
  public void setProperties( Properties props )
    throws DBAdapterException
  {
    // A key missing from props keeps the current value, which starts as the built-in default.
    _strDriver = props.getProperty( "driver", _strDriver );
    _strURL = props.getProperty( "url", _strURL );

    _strUser = props.getProperty( "username", _strUser );
    _strPassword = props.getProperty( "password", _strPassword );

    // settings..
    _objectSizeLimit = Long.valueOf( props.getProperty( "object-size-limit", String.valueOf( _objectSizeLimit ) ) );
    _enableMessageSplitting = Boolean.valueOf( props.getProperty( "enable-message-splitting", String.valueOf( _enableMessageSplitting ) ) );
    _messageSplitSize = Integer.valueOf( props.getProperty( "message-split-size", String.valueOf( _messageSplitSize ) ) );
    _queryTimeout = Integer.valueOf( props.getProperty( "query-timeout", String.valueOf( _queryTimeout ) ) );
    _enableHandleStreamBug = Boolean.valueOf( props.getProperty( "enable-handle-stream-bug", String.valueOf( _enableHandleStreamBug ) ) );

    // The connection is opened only once. Later calls update the tuning values, but a changed
    // driver, url or credentials has no effect while a connection exists.
    if ( dbConn == null )
      init();
  }

  /**
   * Initializes the database adapter
   */
  protected void init()
    throws DBAdapterException
  {
    // Loading the class by name lets the driver register itself with DriverManager before the URL
    // is resolved.
    try
    {
      // load driver
      Class.forName( _strDriver );
    }
    catch ( Exception e )
    {
      // throw exception ala missing driver
      throw new DBAdapterException(
        "Could not find JDBC driver class: " + _strDriver, 1 );
    } // end of try-catch

    try
    {
      // connect database
      dbConn = DriverManager.getConnection( _strURL, _strUser, _strPassword );
    }
    catch ( SQLException e )
    {
      // fall back to a direct Driver connection
      try
      {
        // If DriverManager fails, the fallback asks the driver that accepts the URL to connect
        // directly with user and password properties. Driver.connect() returns null rather than
        // throwing when it does not accept the URL, so that case is turned into an SQLException
        // below.
        Driver MSDriver = DriverManager.getDriver( _strURL );
        Properties props = new Properties();
        props.put( "user",     _strUser );
        props.put( "password", _strPassword );
        dbConn = MSDriver.connect( _strURL, props );

        if ( dbConn == null )
          throw new SQLException( "The JDBC driver is incompatible with the Data Source." );
      }
      catch ( SQLException f )
      {
        // throw exception ala driver loading failed
        throw new DBAdapterException( "Could not load JDBC driver: " +
          _strDriver + ", Error: " + f, 1 );
      } // end of try-catch
    } // end of try-catch

    // The array index of each statement is its identity. Every sql* method addresses statements by
    // these numbers, so an entry must never be moved or renumbered.
    try
    {
      // set statements
      sqlStatements = new PreparedStatement[ 18 ];

      // Statement[  0 ] - must always be #0 !!!
      sqlStatements[ SQL_SEL_SERVER_ALL ] = dbConn.prepareStatement( " SELECT ServerKey FROM SERVER" );
      // Statement[  1 ] - must always be #1 !!!
      sqlStatements[ SQL_INS_SERVER ] = dbConn.prepareStatement( " INSERT INTO SERVER (ServerKey, ServerGUID) " +
        " VALUES(?, ?) " );
      // Statement[  2 ] - must always be #2 !!!
      sqlStatements[ SQL_SEL_SERVER ] = dbConn.prepareStatement( " SELECT Entry, ServerGUID FROM SERVER " +
        "WHERE ServerKey = ? ORDER BY Entry" );
      // Statement[  3 ] - must always be #3 !!!
      sqlStatements[ SQL_INS_OBJECT ] = dbConn.prepareStatement( " INSERT INTO OBJECT (ServerInstance, ObjectKey, " +
        "Flush, ClientGUID) VALUES(?, ?, ?, ?)" );
      // Statement[  4 ] - must always be #4 !!!
      sqlStatements[ SQL_SEL_OBJECT_ENTRY ] = dbConn.prepareStatement( " SELECT Entry FROM OBJECT WHERE " +
        "  ServerInstance = ? AND " +
        "  ObjectKey = ? AND " +
        "  Flush = ? ORDER BY Entry" );
      // Statement[  5 ] - must always be #5 !!!
      sqlStatements[ SQL_INSERT_DATA ] = dbConn.prepareStatement( " INSERT INTO OBJECTDATA (ObjectID, " +
        "Chunk) VALUES(?, ?)" );
      // Statement[  6 ] - must always be #6 !!!
      sqlStatements[ SQL_UPD_OBJECT_FLUSH ] = dbConn.prepareStatement( " UPDATE OBJECT SET " +
        "   Flush = ? WHERE " +
        "   Entry = ?" );
      // Statement[  7 ] - must always be #7 !!!
      sqlStatements[ SQL_SEL_OBJECT_DATA ] = dbConn.prepareStatement( " SELECT Chunk FROM OBJECTDATA WHERE " +
        "  ObjectID = ? ORDER BY Entry" );
      // Statement[  8 ] - must always be #8 !!!
      sqlStatements[ SQL_SEL_OBJECTS_BY_SERVER ] = dbConn.prepareStatement( " SELECT Entry FROM OBJECT WHERE " +
        "ServerInstance = ? AND Flush = ?" );
      // Statement[  9 ] - must always be #9 !!!
      sqlStatements[ SQL_SEL_OBJECTS_BY_CLIENT ] = dbConn.prepareStatement( " SELECT Entry FROM OBJECT WHERE " +
        "   ServerInstance = ? AND " +
        "   ClientGUID = ? AND Flush = ? ORDER BY Entry" );
      // Statement[ 10 ] - must always be #10 !!!
      sqlStatements[ SQL_DEL_FLUSHED_DATA ] = dbConn.prepareStatement( " DELETE FROM OBJECTDATA WHERE " +
        "  ObjectID = ?" );
      // Statement[ 11 ] - must always be #11 !!!
      sqlStatements[ SQL_DEL_FLUSHED_OBJECTS ] = dbConn.prepareStatement( " DELETE FROM OBJECT WHERE " +
        "  ServerInstance = ?" );
      // Statement[ 12 ] - must always be #12 !!!
      sqlStatements[ SQL_DEL_OBJECT ] = dbConn.prepareStatement( " DELETE FROM OBJECT WHERE " +
        "Entry = ?" );
      // Statement[ 13 ] - must always be #13 !!!
      sqlStatements[ SQL_UPD_FLUSH_ALL ] = dbConn.prepareStatement( " UPDATE OBJECT SET " +
        "   Flush = ? WHERE " +
        "   ServerInstance = ?" );
      // Statement[ 14 ] - must always be #14 !!!
      sqlStatements[ SQL_COMM_FLUSHED_DATA ] = dbConn.prepareStatement( " UPDATE OBJECTDATA SET " +
        "ObjectID = ? " +
        " WHERE " +
        "  ObjectID = ?" );
      // Statement[ 15 ] - must always be #15 !!!
      sqlStatements[ SQL_COMM_FLUSHED_OBJECT ] = dbConn.prepareStatement( " UPDATE OBJECT SET " +
        "ServerInstance = ? " +
        " WHERE " +
        "  Entry = ?" );
      // Statement[ 16 ] - must always be #16 !!!
      sqlStatements[ SQL_SEL_FLUSHED_OBJECTS ] = dbConn.prepareStatement( " SELECT Entry FROM OBJECT WHERE " +
        "  Flush = ? AND " +
        "  ServerInstance = ? ORDER BY Entry" );
      // Statement[ 17 ] - must always be #17 !!!
      sqlStatements[ SQL_SEL_INSTANCE ] = dbConn.prepareStatement( " SELECT Entry FROM SERVER WHERE " +
        "ServerGUID = ? ORDER BY Entry" );
    }
    catch ( SQLException e )
    {
      // throw exception ala failed to create prepared statements
      throw new DBAdapterException( "Could not create prepared statements",
        1 );
    } // end of try-catch

    // set query timeouts
    if ( _queryTimeout > 0 )
      try
      {
        // A timeout of 0 or less leaves the driver default, which is no limit.
        sqlStatements[ SQL_SEL_SERVER_ALL ].setQueryTimeout( _queryTimeout );
        sqlStatements[ SQL_INS_SERVER ].setQueryTimeout( _queryTimeout );
        sqlStatements[ SQL_SEL_SERVER ].setQueryTimeout( _queryTimeout );
        sqlStatements[ SQL_INS_OBJECT ].setQueryTimeout( _queryTimeout );
        sqlStatements[ SQL_SEL_OBJECT_ENTRY ].setQueryTimeout( _queryTimeout );
        sqlStatements[ SQL_INSERT_DATA ].setQueryTimeout( _queryTimeout );
        sqlStatements[ SQL_UPD_OBJECT_FLUSH ].setQueryTimeout( _queryTimeout );
        sqlStatements[ SQL_SEL_OBJECT_DATA ].setQueryTimeout( _queryTimeout );
        sqlStatements[ SQL_SEL_OBJECTS_BY_SERVER ].setQueryTimeout( _queryTimeout );
        sqlStatements[ SQL_SEL_OBJECTS_BY_CLIENT ].setQueryTimeout( _queryTimeout );
        sqlStatements[ SQL_DEL_FLUSHED_DATA ].setQueryTimeout( _queryTimeout );
        sqlStatements[ SQL_DEL_FLUSHED_OBJECTS ].setQueryTimeout( _queryTimeout );
        sqlStatements[ SQL_UPD_FLUSH_ALL ].setQueryTimeout( _queryTimeout );
        sqlStatements[ SQL_COMM_FLUSHED_DATA ].setQueryTimeout( _queryTimeout );
        sqlStatements[ SQL_SEL_FLUSHED_OBJECTS ].setQueryTimeout( _queryTimeout );
        sqlStatements[ SQL_SEL_INSTANCE ].setQueryTimeout( _queryTimeout );
        sqlStatements[ SQL_INS_SERVER ].setQueryTimeout( _queryTimeout );
      }
      catch ( SQLException e )
      {
        // throw exception ala cannot set query timeouts..
        throw new DBAdapterException( "Could not set statement query timeouts",
        1 );
      } // end of try-catch
  }

  /**
   * Checks if the connection is closed.
   */
  public boolean isClosed()
  {
    // A failure while probing the connection is reported as closed, so callers treat the
    // connection as unusable rather than handling an SQL error.
    try
    {
      return dbConn.isClosed();
    }
    catch( SQLException e )
    {
      return true;
    } // end of try-catch
  }

  /**
   * Locks table for flush.
   */
  public void sqlLockFlush()
    throws SQLException
  {
    try
    {
      // Each lock call uses its own Statement with the same timeout as the prepared ones. The lock
      // lasts until sqlUnlockTables() is called.
      Statement stmtLockFlush = dbConn.createStatement();

      if ( _queryTimeout > 0)
        stmtLockFlush.setQueryTimeout( _queryTimeout );

      stmtLockFlush.executeUpdate( "LOCK TABLES OBJECT READ" );
      stmtLockFlush.close();
    }
    catch ( SQLException e )
    {
      throw e;
    } // end of try-catch
  }

  /**
   * Locks tables for insert.
   */
  public void sqlLockTables()
    throws SQLException
  {
    try
    {
      // A write lock on both tables keeps an OBJECT row and its OBJECTDATA chunks from being seen
      // half-written.
      Statement stmtLockTables = dbConn.createStatement();

      if ( _queryTimeout > 0)
        stmtLockTables.setQueryTimeout( _queryTimeout );

      stmtLockTables.executeUpdate( "LOCK TABLES OBJECT WRITE, OBJECTDATA WRITE" );
      stmtLockTables.close();
    }
    catch ( SQLException e )
    {
      throw e;
    } // end of try-catch
  }

  /**
   * Unlocks tables.
   */
  public void sqlUnlockTables()
    throws SQLException
  {
    try
    {
      Statement stmtUnlockTables = dbConn.createStatement();

      if ( _queryTimeout > 0)
        stmtUnlockTables.setQueryTimeout( _queryTimeout );

      stmtUnlockTables.executeUpdate( "UNLOCK TABLES" );
      stmtUnlockTables.close();
    }
    catch ( SQLException e )
    {
      throw e;
    } // end of try-catch
  }

  /**
   * Flushing is not used by this adapter.
   */
  public boolean usesFlush()
  {
    // This adapter removes rows directly in sqlFlushObject() instead of marking them flushed, so
    // callers skip the flush phase.
    return false;
  }

  /**
   * Creates a new entry into the SERVER table of a given server key name.
   */
  public void sqlInsertServer( String serverKey, String serverGUID )
    throws DBAdapterException
  {
    if ( dbConn == null )
      throw new DBAdapterException( "Invalid connection state.", DBAdapterException.ERR_CONN );

    try // insert the server key
    {
      // Parameters are cleared first because the prepared statement is shared and keeps values
      // from the last call.
      sqlStatements[ SQL_INS_SERVER ].clearParameters();
      sqlStatements[ SQL_INS_SERVER ].clearWarnings();
      sqlStatements[ SQL_INS_SERVER ].setString( 1, serverKey );
      sqlStatements[ SQL_INS_SERVER ].setString( 2, serverGUID );
      sqlStatements[ SQL_INS_SERVER ].executeUpdate();
    }
    catch ( SQLException e )
    {
      DBAdapterException ex ;
      // The SQLSTATE is mapped to an adapter error code, and the original exception is kept as the
      // linked exception.
      ex = new DBAdapterException( "sqlInsertServer()", AccessErr.mapError( e ) );
      ex.setLinkedException( e );
      throw ex;
    } // end of try-catch
  }

  ////
  // client configuration and retrieving functions
  ////

  /**
   * Retrieves all server key names.
   */
  public ResultSet sqlGetServerKeys()
    throws DBAdapterException
  {
    if ( dbConn == null )
      throw new DBAdapterException( "Invalid Connection state.", DBAdapterException.ERR_CONN );

    // data rows result set
    ResultSet rsServerKeys = null;

    try // get server keys
    {
      sqlStatements[ SQL_SEL_SERVER_ALL ].clearWarnings();
      // The caller owns the returned ResultSet. Running statement 0 again closes it, so it must be
      // read before the next call.
      rsServerKeys = sqlStatements[ SQL_SEL_SERVER_ALL ].executeQuery();
    }
    catch ( SQLException e )
    {
      DBAdapterException ex ;
      ex = new DBAdapterException( "sqlGetServerKeys()", AccessErr.mapError( e ) );
      ex.setLinkedException( e );
      throw ex;
    } // end of try-catch

    return rsServerKeys;
  }

  /**
   * Retrieves all server GUID applicable for the given server key. There may
   * be multiple client GUIDs associated with a single server key names.
   */
  public ResultSet sqlGetServerGUIDS( String serverKey )
    throws DBAdapterException
  {
    if ( dbConn == null )
      throw new DBAdapterException( "Invalid Connection state.", DBAdapterException.ERR_CONN );

    // data rows result set
    ResultSet rsServerGUIDS = null;

    try // get server key GUIDs
    {
      sqlStatements[ SQL_SEL_SERVER ].clearParameters();
      sqlStatements[ SQL_SEL_SERVER ].clearWarnings();
      sqlStatements[ SQL_SEL_SERVER ].setString( 1, serverKey );
      // As with the server keys, the caller must consume this ResultSet before statement 2 is run
      // again.
      rsServerGUIDS = sqlStatements[ SQL_SEL_SERVER ].executeQuery();
    }
    catch ( SQLException e )
    {
      DBAdapterException ex ;
      ex = new DBAdapterException( "sqlGetServerGUIDS()", AccessErr.mapError( e ) );
      ex.setLinkedException( e );
      throw ex;
    } // end of try-catch

    return rsServerGUIDS;
  }

  /**
   * Retrieves the id of the current server instance.
   */
  public long sqlGetServerInstance( String serverGUID )
    throws DBAdapterException
  {
    if ( dbConn == null )
      throw new DBAdapterException( "Invalid Connection state.", DBAdapterException.ERR_CONN );

    // data rows result set
    ResultSet rsData = null;
    // When several rows share the GUID, the loop keeps the last one in Entry order. It returns -1
    // when nothing matches.
    long inst = -1;

    try // retrieve server instance
    {
      sqlStatements[ SQL_SEL_INSTANCE ].clearParameters();
      sqlStatements[ SQL_SEL_INSTANCE ].clearWarnings();
      sqlStatements[ SQL_SEL_INSTANCE ].setString( 1, serverGUID );
      rsData = sqlStatements[ SQL_SEL_INSTANCE ].executeQuery();

      while ( rsData.next() )
        inst = rsData.getLong( 1 );

      rsData.close();
    }
    catch ( SQLException e )
    {
      DBAdapterException ex ;
      ex = new DBAdapterException( "sqlGetServerInstance()", AccessErr.mapError( e ) );
      ex.setLinkedException( e );
      throw ex;
    } // end of try-catch

    return inst;
  }

  ////
  // persist functions
  ////

  /**
   * Inserts the object into the OBJECT and OBJECTDATA table, using the
   * appropriate or an legacy chunk split method.
   */
  public void sqlPersistObject( long instance, String key, String clientGUID, Serializable data )
    throws DBAdapterException
  {
    if ( dbConn == null )
      throw new DBAdapterException( "Invalid Connection state.", DBAdapterException.ERR_CONN );

    ByteArrayOutputStream serial = null;
    ObjectOutputStream serial_stream = null;
    byte[] blob;

    // The object is serialized with standard Java serialization. The stored bytes can only be read
    // back by sqlGetObjectByReference() through ObjectInputStream.
    try // to get the object stream
    {
      serial = new ByteArrayOutputStream();
      serial_stream = new ObjectOutputStream( serial );
      serial_stream.writeObject( data );
      blob = serial.toByteArray();
      serial.close();
      serial_stream.close();
    }
    catch ( IOException e )
    {
      DBAdapterException ex ;
      // Code 2 marks a data error, the same code that sqlGetObjectByReference() uses for
      // unreadable data.
      ex = new DBAdapterException( "sqlPersistObject()", DBAdapterException.ERR_DATA );
      ex.setLinkedException( e );
      throw ex;
    } // end of try-catch

    // persist object..
    if ( _enableMessageSplitting )
      if ( blob.length < _messageSplitSize )
        sqlPersistSingle( instance, key, clientGUID, blob );
      else
        sqlPersistSplit( instance, key, clientGUID, blob );
    else
      sqlPersistSingle( instance, key, clientGUID, blob );
  }

  /**
   * Inserts the object into the OBJECT and OBJECTDATA table, using a single chunk only.
   */
  public void sqlPersistSingle( long instance, String key, String clientGUID, byte[] blob )
    throws DBAdapterException
  {
    // The OBJECT row is inserted first so that the database assigns its Entry. That id is then
    // read back and used as the ObjectID of the data rows.
    try // insert or update object data
    {
      sqlStatements[ SQL_INS_OBJECT ].clearParameters();
      sqlStatements[ SQL_INS_OBJECT ].clearWarnings();
      // The instance id is bound as a string, and the database converts it to the column type.
      sqlStatements[ SQL_INS_OBJECT ].setString( 1, new Long( instance ).toString() );
      sqlStatements[ SQL_INS_OBJECT ].setString( 2, key );
      sqlStatements[ SQL_INS_OBJECT ].setBoolean( 3, false );
      sqlStatements[ SQL_INS_OBJECT ].setString( 4, clientGUID );
      sqlStatements[ SQL_INS_OBJECT ].executeUpdate();
    }
    catch ( SQLException e )
    {
      DBAdapterException ex ;
      ex = new DBAdapterException( "sqlPersistSingle()", AccessErr.mapError( e ) );
      ex.setLinkedException( e );
      throw ex;
    } // end of try-catch

    ResultSet rsData = null;
    long oid = -1;

    try // retrieve entry id from object
    {
      sqlStatements[ SQL_SEL_OBJECT_ENTRY ].clearParameters();
      sqlStatements[ SQL_SEL_OBJECT_ENTRY ].clearWarnings();
      sqlStatements[ SQL_SEL_OBJECT_ENTRY ].setString( 1, new Long( instance ).toString() );
      sqlStatements[ SQL_SEL_OBJECT_ENTRY ].setString( 2, key );
      sqlStatements[ SQL_SEL_OBJECT_ENTRY ].setBoolean( 3, false );
      rsData = sqlStatements[ SQL_SEL_OBJECT_ENTRY ].executeQuery();

      // If earlier rows with the same instance and key exist, the highest Entry wins because of
      // ORDER BY Entry. This should be the row just inserted. oid stays -1 when no row is found.
      while ( rsData.next() )
        oid = rsData.getLong( 1 );

      rsData.close();
    }
    catch ( SQLException e )
    {
      DBAdapterException ex ;
      ex = new DBAdapterException( "sqlPersistSingle()", AccessErr.mapError( e ) );
      ex.setLinkedException( e );
      throw ex;
    } // end of try-catch

    try // store object into database
    {
      sqlStatements[ SQL_INSERT_DATA ].clearParameters();
      sqlStatements[ SQL_INSERT_DATA ].clearWarnings();
      sqlStatements[ SQL_INSERT_DATA ].setString( 1, new Long( oid ).toString() );
      // The stream length must equal the array length, or the driver reads too few bytes or fails.
      sqlStatements[ SQL_INSERT_DATA ].setBinaryStream( 2, new ByteArrayInputStream( blob ), blob.length );
      sqlStatements[ SQL_INSERT_DATA ].executeUpdate();
    }
    catch ( SQLException e )
    {
      DBAdapterException ex ;
      ex = new DBAdapterException( "sqlPersistSingle()", AccessErr.mapError( e ) );
      ex.setLinkedException( e );
      throw ex;
    } // end of try-catch
  }

  /**
   * Inserts the object into the OBJECT and OBJECTDATA table, using legacy chunk splitting
   * method.
   */
  public void sqlPersistSplit( long instance, String key, String clientGUID, byte[] blob )
    throws DBAdapterException
  {
    try // insert or update object data
    {
      // The parent row is created the same way as in sqlPersistSingle(); only the data is stored
      // in several rows.
      sqlStatements[ SQL_INS_OBJECT ].clearParameters();
      sqlStatements[ SQL_INS_OBJECT ].clearWarnings();
      sqlStatements[ SQL_INS_OBJECT ].setString( 1, new Long( instance ).toString() );
      sqlStatements[ SQL_INS_OBJECT ].setString( 2, key );
      sqlStatements[ SQL_INS_OBJECT ].setBoolean( 3, false );
      sqlStatements[ SQL_INS_OBJECT ].setString( 4, clientGUID );
      sqlStatements[ SQL_INS_OBJECT ].executeUpdate();
    }
    catch ( SQLException e )
    {
      DBAdapterException ex ;
      ex = new DBAdapterException( "sqlPersistSplit()", AccessErr.mapError( e ) );
      ex.setLinkedException( e );
      throw ex;
    } // end of try-catch

    ResultSet rsData;
    long oid = -1;

    try // retrieve entry id from object
    {
      sqlStatements[ SQL_SEL_OBJECT_ENTRY ].clearParameters();
      sqlStatements[ SQL_SEL_OBJECT_ENTRY ].clearWarnings();
      sqlStatements[ SQL_SEL_OBJECT_ENTRY ].setString( 1, new Long( instance ).toString() );
      sqlStatements[ SQL_SEL_OBJECT_ENTRY ].setString( 2, key );
      sqlStatements[ SQL_SEL_OBJECT_ENTRY ].setBoolean( 3, false );
      rsData = sqlStatements[ SQL_SEL_OBJECT_ENTRY ].executeQuery();

      while ( rsData.next() )
        oid = rsData.getLong( 1 );

      rsData.close();
    }
    catch ( SQLException e )
    {
      DBAdapterException ex ;
      ex = new DBAdapterException( "sqlPersistSplit()", AccessErr.mapError( e ) );
      ex.setLinkedException( e );
      throw ex;
    } // end of try-catch

    // Example with a split size of 16384 and a 40000-byte blob: the chunks are 16384, 16384 and
    // 7232 bytes, each in its own OBJECTDATA row. Reading them in Entry order rebuilds the blob.
    int offset = 0;
    int keysize = _messageSplitSize;
    byte[] dataChunk = new byte[ keysize ];

    try // store object into database
    {
      do
      {
        // data max key size
        if ( blob.length < offset + _messageSplitSize )
        {
          // Only the final short chunk gets a smaller buffer. Full-size chunks reuse dataChunk,
          // which is safe because each one is fully consumed by executeUpdate() before it is
          // overwritten.
          keysize = blob.length - offset; // remainder
          dataChunk = new byte[ keysize ];
        }

        // copy blob to chunk by offset
        System.arraycopy( blob, offset, dataChunk, 0, keysize );
        // The do/while runs at least once, so a non-empty blob always produces at least one row.
        offset += keysize;

        sqlStatements[ SQL_INSERT_DATA ].clearParameters();
        sqlStatements[ SQL_INSERT_DATA ].clearWarnings();
        sqlStatements[ SQL_INSERT_DATA ].setString( 1, new Long( oid ).toString() );
        sqlStatements[ SQL_INSERT_DATA ].setBinaryStream( 2, new ByteArrayInputStream( dataChunk ), dataChunk.length );
        sqlStatements[ SQL_INSERT_DATA ].executeUpdate();
      }
      while ( offset < blob.length );
    }
    catch ( SQLException e )
    {
      DBAdapterException ex ;
      ex = new DBAdapterException( "sqlPersistSplit()", AccessErr.mapError( e ) );
      ex.setLinkedException( e );
      throw ex;
    } // end of try-catch
  }

  ////
  // restore functions
  ////

  /**
   * Retrieves the object reference of an object.
   */
  public long sqlGetObjectReference( long instance, String key )
    throws DBAdapterException
  {
    if ( dbConn == null )
      throw new DBAdapterException( "Invalid Connection state.", DBAdapterException.ERR_CONN );

    ResultSet rsData = null;
    // Returns the Entry of the last matching unflushed row, or -1 if no object has this key.
    long returnValue = -1;

    try // retrieve object by its key id
    {
      sqlStatements[ SQL_SEL_OBJECT_ENTRY ].clearParameters();
      sqlStatements[ SQL_SEL_OBJECT_ENTRY ].clearWarnings();
      sqlStatements[ SQL_SEL_OBJECT_ENTRY ].setString( 1, new Long( instance ).toString() );
      sqlStatements[ SQL_SEL_OBJECT_ENTRY ].setString( 2, key );
      sqlStatements[ SQL_SEL_OBJECT_ENTRY ].setBoolean( 3, false );
      rsData = sqlStatements[ SQL_SEL_OBJECT_ENTRY ].executeQuery();

      while ( rsData.next() )
        returnValue = rsData.getLong( 1 ); // id of object

      rsData.close();
    }
    catch ( SQLException e )
    {
      DBAdapterException ex ;
      ex = new DBAdapterException( "sqlGetObjectReference()", AccessErr.mapError( e ) );
      ex.setLinkedException( e );
      throw ex;
    } // end of try-catch

    return returnValue;
  }

  /**
   * Retrieves the object within the database via its reference id.
   */
  public Serializable sqlGetObjectByReference( long objectID )
    throws DBAdapterException
  {
    if ( dbConn == null )
      throw new DBAdapterException( "Invalid Connection state.", DBAdapterException.ERR_CONN );

    ResultSet rsData = null;
    Serializable returnValue = null;
    byte[] dataChunk;

    try // to retrieve and reconstruct object
    {
      Vector vt1 = new Vector();
      Vector vt2 = new Vector();

      sqlStatements[ SQL_SEL_OBJECT_DATA ].clearParameters();
      sqlStatements[ SQL_SEL_OBJECT_DATA ].clearWarnings();
      sqlStatements[ SQL_SEL_OBJECT_DATA ].setString( 1, new Long( objectID ).toString() );
      rsData = sqlStatements[ SQL_SEL_OBJECT_DATA ].executeQuery();

      int sum = 0;
      int total_bytes = 0;

      while ( rsData.next() )
      {
        // A chunk row may come back in several reads. Each read can fill less than the buffer, so
        // the real byte count is kept in vt2 alongside the buffer in vt1.
        InputStream data_stream = rsData.getBinaryStream( 1 );

        do // get data chunks
        {
          // a new buffer per read, the stored chunks must not be overwritten
          dataChunk = new byte[ _messageSplitSize ];
          sum = data_stream.read( dataChunk );

          if ( sum != -1 )
          {
            vt1.addElement( dataChunk );
            vt2.addElement( new Integer( sum ) );
            total_bytes += sum;
          } // end of if ()
        }
        while ( sum != -1 );
      } // end of while ()

      rsData.close();

      // Example: reads of 16384, 16384 and 7232 bytes give total_bytes 40000. Each buffer then
      // contributes only its counted bytes at the running offset.
      byte[] blob = new byte[ total_bytes ];
      int offset = 0;
      int bytes = -1;

      for ( Enumeration e1 = vt2.elements(), e2 = vt1.elements(); e1.hasMoreElements(); )
      {
        bytes = ( ( Integer ) e1.nextElement() ).intValue();
        byte[] chunk = ( byte[] ) e2.nextElement();

        System.arraycopy( chunk, 0, blob, offset, bytes );
        offset += bytes;
      } // end of for ()

      vt1.removeAllElements();
      vt2.removeAllElements();

      // If no rows exist, the blob is empty and ObjectInputStream fails with an IOException, which
      // is reported as data error 2.
      returnValue = ( Serializable ) new ObjectInputStream( new ByteArrayInputStream( blob ) ).readObject();

      // is a statement close() by Access ODBC needed?
      if ( _enableHandleStreamBug )
      {
        // re-creating statement avoids MS Access handle stream binary streaming
        // bug, but it's creating a huge overhead for every statement..
        sqlStatements[ SQL_SEL_OBJECT_DATA ].close();
        // The SQL text must stay identical to statement 7 in init().
        sqlStatements[ SQL_SEL_OBJECT_DATA ] = dbConn.prepareStatement( " SELECT Chunk FROM OBJECTDATA WHERE " +
          "  ObjectID = ? ORDER BY Entry" );
      } // end of if ()
    }
    catch ( ClassNotFoundException e) // object was not serialized correctly..
    {
      // A class missing at deserialization time surfaces as data error 2, without a linked
      // exception.
      throw new DBAdapterException( e.getMessage(), DBAdapterException.ERR_DATA );
    }
    catch ( IOException e) // IO error on data read..
    {
      throw new DBAdapterException( e.getMessage(), DBAdapterException.ERR_DATA );
    }
    catch ( SQLException e )
    {
      DBAdapterException ex ;
      ex = new DBAdapterException( "sqlGetObjectByReference()", AccessErr.mapError( e ) );
      ex.setLinkedException( e );
      throw ex;
    } // end of try-catch

    return returnValue;
  }

  /**
   * Flushed an object.
   */
  public void sqlFlushObject( long objectID )
    throws DBAdapterException
  {
    if ( dbConn == null )
      throw new DBAdapterException( "Invalid Connection state.", DBAdapterException.ERR_CONN );

    try // delete object data and parent entry
    {
      // Data rows are deleted before the parent row, so no chunk is ever left pointing to a
      // missing OBJECT entry.
      sqlStatements[ SQL_DEL_FLUSHED_DATA ].clearParameters();
      sqlStatements[ SQL_DEL_FLUSHED_DATA ].clearWarnings();
      sqlStatements[ SQL_DEL_FLUSHED_DATA ].setString( 1, new Long( objectID ).toString() );
      sqlStatements[ SQL_DEL_FLUSHED_DATA ].executeUpdate(); // remove data sets

      sqlStatements[ SQL_DEL_OBJECT ].clearParameters();
      sqlStatements[ SQL_DEL_OBJECT ].clearWarnings();
      sqlStatements[ SQL_DEL_OBJECT ].setString( 1, new Long( objectID ).toString() );
      sqlStatements[ SQL_DEL_OBJECT ].executeUpdate(); // remove object
    }
    catch ( SQLException e )
    {
      DBAdapterException ex ;
      ex = new DBAdapterException( "sqlFlushObject()", AccessErr.mapError( e ) );
      ex.setLinkedException( e );
      throw ex;
    } // end of try-catch
  }

  /**
   * Checks if an object exists.
   */
  public boolean sqlObjectExists( long instance, String key )
    throws DBAdapterException
  {
    if ( dbConn == null )
      throw new DBAdapterException( "Invalid Connection state.", DBAdapterException.ERR_CONN );

    ResultSet rsData = null;
    boolean returnValue = false;

    try // check object
    {
      sqlStatements[ SQL_SEL_OBJECT_ENTRY ].clearParameters();
      sqlStatements[ SQL_SEL_OBJECT_ENTRY ].clearWarnings();
      sqlStatements[ SQL_SEL_OBJECT_ENTRY ].setString( 1, new Long( instance ).toString() );
      sqlStatements[ SQL_SEL_OBJECT_ENTRY ].setString( 2, key );
      sqlStatements[ SQL_SEL_OBJECT_ENTRY ].setBoolean( 3, false );
      rsData = sqlStatements[ SQL_SEL_OBJECT_ENTRY ].executeQuery();

      // Any unflushed row for this instance and key counts as existing.
      while ( rsData.next() )
        returnValue = true; // entry found

      rsData.close();
    }
    catch ( SQLException e )
    {
      DBAdapterException ex ;
      ex = new DBAdapterException( "sqlObjectExists()", AccessErr.mapError( e ) );
      ex.setLinkedException( e );
      throw ex;
    } // end of try-catch

    return returnValue;
  }

  /**
   * Returns all persisted object references of a given client identified
   * by its client GUID string.
   */
  public Enumeration sqlGetObjectRefsByClient( long instance, String clientGUID )
    throws DBAdapterException
  {
    if ( dbConn == null )
      throw new DBAdapterException( "Invalid Connection state.", DBAdapterException.ERR_CONN );

    ResultSet rsData = null;
    Vector enumSnapshot = new Vector();

    try // to get and cast persisted object references
    {
      sqlStatements[ SQL_SEL_OBJECTS_BY_CLIENT ].clearParameters();
      sqlStatements[ SQL_SEL_OBJECTS_BY_CLIENT ].clearWarnings();
      sqlStatements[ SQL_SEL_OBJECTS_BY_CLIENT ].setString( 1, new Long( instance ).toString() );
      sqlStatements[ SQL_SEL_OBJECTS_BY_CLIENT ].setString( 2, clientGUID );
      sqlStatements[ SQL_SEL_OBJECTS_BY_CLIENT ].setBoolean( 3, false );
      rsData = sqlStatements[ SQL_SEL_OBJECTS_BY_CLIENT ].executeQuery();

      // The rows are copied into a Vector, so the Enumeration stays valid after the ResultSet is
      // closed.
      while ( rsData.next() ) // wrap and store them to a enumeration
        enumSnapshot.addElement( new Long( rsData.getLong( 1 ) ) );

      rsData.close();
    }
    catch ( SQLException e )
    {
      DBAdapterException ex ;
      ex = new DBAdapterException( "sqlGetObjectRefsByClient()", AccessErr.mapError( e ) );
      ex.setLinkedException( e );
      throw ex;
    } // end of try-catch

    return enumSnapshot.elements();
  }

  /**
   * Returns all persisted object references from a given server using the
   * servers instance id.
   */
  public Enumeration sqlGetObjectRefsByServer( long instance )
    throws DBAdapterException
  {
    if ( dbConn == null )
      throw new DBAdapterException( "Invalid Connection state.", DBAdapterException.ERR_CONN );

    ResultSet rsData = null;
    Vector enumSnapshot = new Vector();

    try // to get and cast persisted object references
    {
      sqlStatements[ SQL_SEL_OBJECTS_BY_SERVER ].clearParameters();
      sqlStatements[ SQL_SEL_OBJECTS_BY_SERVER ].clearWarnings();
      sqlStatements[ SQL_SEL_OBJECTS_BY_SERVER ].setString( 1, new Long( instance ).toString() );
      sqlStatements[ SQL_SEL_OBJECTS_BY_SERVER ].setBoolean( 2, false );
      rsData = sqlStatements[ SQL_SEL_OBJECTS_BY_SERVER ].executeQuery();

      // Only rows whose Flush is false are returned.
      while ( rsData.next() ) // wrap and store them to a enumeration
        enumSnapshot.addElement( new Long( rsData.getLong( 1 ) ) );

      rsData.close();
    }
    catch ( SQLException e )
    {
      DBAdapterException ex ;
      ex = new DBAdapterException( "sqlGetObjectRefsByServer()", AccessErr.mapError( e ) );
      ex.setLinkedException( e );
      throw ex;
    } // end of try-catch

    return enumSnapshot.elements();
  }

  ////
  // flush functions
  ////

  /**
   * Flushing is not used; only clears the given list of object ids.
   */
  public void sqlDeleteFlushed( long instance, Vector oids )
    throws DBAdapterException
  {
    // No rows are deleted here. The caller's Vector is emptied in place, so the caller sees no
    // pending ids.
    oids.removeAllElements();
  }

  /**
   * Closes the database adapter
   */
  public void close()
    throws DBAdapterException
  {
    try
    {
      // The prepared statements belong to this connection and become unusable once it is closed.
      dbConn.close();
    }
    catch ( SQLException e )
    {
      throw new DBAdapterException( "Could not close connection: " + e,
        DBAdapterException.ERR_CONN );
    } // end of try-catch
  }
}
