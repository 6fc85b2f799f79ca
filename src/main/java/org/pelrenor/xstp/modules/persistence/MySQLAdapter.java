/*
 * Stores and retrieves Java-serialized objects in MySQL tables through one JDBC connection and a
 * fixed set of cached prepared statements. setProperties reads the configuration and, on its first
 * call, runs init, which loads the driver, opens the connection, prepares every statement and
 * applies the query timeout; all other methods depend on that having happened first. An object is
 * written as one OBJECT row plus one or more OBJECTDATA chunk rows keyed by that row's Entry, and
 * is read back by joining the chunks in Entry order. The cached statements are shared by all
 * methods, so their parameters are cleared before each use, and a returned ResultSet stays valid
 * only until its statement runs again.
 */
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
 * Implements DBAdapter for MySQL; the statement index constants such as SQL_INS_OBJECT come from
 * the implemented MySQL_SQL interface, and MySQLErr turns each SQLException into the adapter's
 * error code.
 */
public final class MySQLAdapter
               implements MySQL_SQL 
                        , DBAdapter
{
   private Boolean busyFlag = new Boolean(false);
   private Connection dbConn = null;
   /**
    * Indexed by the MySQL_SQL constants, so the order in which init builds this array must match
    * those constants; sqlGetObjectByReference may replace one entry in place.
    */
   private PreparedStatement[] sqlStatements = null;
   private String serverKey = null;
   private String serverInstance = null;

   /* START Pluggable Persistence Interface Parameters. */
   private String _strDriver = "org.gjt.mm.mysql.Driver";
   /**
    * Defaults that stay in effect when setProperties finds no matching key.
    */
   private String _strURL = "jdbc:mysql://localhost/open3_persist";
   private String _strUser = "root";
   private String _strPassword = new String();
   private long _objectSizeLimit = 0;
   private boolean _enableMessageSplitting = true;
   /**
    * 8 * 2048 = 16384 bytes; this is both the chunk size for writes and the read buffer size in
    * sqlGetObjectByReference.
    */
   private int _messageSplitSize = 8 * 2048;
   /**
    * In seconds; only values above 0 are applied, so 0 leaves the JDBC default of no limit.
    */
   private int _queryTimeout = 0;
   /**
    * When true, the chunk-select statement is closed and prepared again after each object read.
    */
   private boolean _enableHandleStreamBug = false;
   /* END Pluggable Persistence Interface Parameters */   

   MySQLAdapter()
   {
   }

   /**
    * Each key falls back to the field's current value, so omitted keys keep their defaults or
    * earlier settings; for example, without "message-split-size" the size stays 16384. Unparseable
    * numbers make Long.valueOf or Integer.valueOf throw NumberFormatException, and Boolean.valueOf
    * yields true only for "true" in any letter case. init runs only while no connection exists, so
    * a second call updates the fields but neither reconnects nor reapplies the timeout to the
    * prepared statements.
    */
   public void setProperties(Properties src)
   throws DBAdapterException
   {
      /* START Pluggable Persistence Interface Parameters. */
      _strDriver = src.getProperty("driver", _strDriver);
      _strURL = src.getProperty("url", _strURL);
      _strUser = src.getProperty("username", _strUser);
      _strPassword = src.getProperty("password", _strPassword);
      _objectSizeLimit = (Long.valueOf(src.getProperty("object-size-limit", String.valueOf(_objectSizeLimit)))).longValue();
      _enableMessageSplitting = (Boolean.valueOf(src.getProperty("enable-message-splitting", String.valueOf(_enableMessageSplitting)))).booleanValue();
      _messageSplitSize = (Integer.valueOf(src.getProperty("message-split-size", String.valueOf(_messageSplitSize)))).intValue();
      _queryTimeout = (Integer.valueOf(src.getProperty("query-timeout", String.valueOf(_queryTimeout)))).intValue();
      _enableHandleStreamBug = (Boolean.valueOf(src.getProperty("enable-handle-stream-bug", String.valueOf(_enableHandleStreamBug)))).booleanValue();
      /* END Pluggable Persistence Interface Parameters */   

      if (dbConn == null)
         init();
   }
   
   /**
    * Runs the four steps in order and throws DBAdapterException at the first failure. If a later
    * step throws, dbConn stays set from step 2.
    */
   protected void init()
   throws DBAdapterException
   {
      StringBuffer buffer = null;
      Properties connProps = null;

      /******************************************************************************
       *******************************************************************************
       *                                                                             *
       *                 Step 1: Instantiate JDBC Driver Class                       *
       *                                                                             *
       *******************************************************************************
       ******************************************************************************/
      try 
      {
         // Loading the class runs its static initializer, which is where JDBC drivers register
         // themselves with DriverManager; any failure, not only ClassNotFoundException, is
         // reported with code 4.
         Class.forName(_strDriver);
      } 
      catch (Exception e)
      {
         buffer = new StringBuffer();
         buffer.append("Could not find JDBC driver class: ");
         buffer.append(_strDriver);
         throw new DBAdapterException(
             buffer.toString() 
           , 4
         );
      }

      /******************************************************************************
       *******************************************************************************
       *                                                                             *
       *              Step 2: Initialize DriverManager and Connection Handle         *
       *                                                                             *
       *******************************************************************************
       ******************************************************************************/
      try 
      {
         dbConn = DriverManager.getConnection(_strURL, _strUser, _strPassword);
      } 
      catch (SQLException e) 
      {
         try
         {
            // If DriverManager refuses the connection, this asks it for a driver that accepts the
            // URL and connects directly with user and password properties; getDriver throws
            // SQLException when none accepts it, which lands in the same catch.
            Driver drv = DriverManager.getDriver(_strURL);

            connProps = new Properties();
            connProps.put("user", _strUser);
            connProps.put("password", _strPassword);

            dbConn = drv.connect(_strURL, connProps);
            // Driver.connect returns null when the driver does not accept the URL, so null is
            // turned into an SQLException to reach the common error path.
            if (dbConn == null)
            {
               throw new SQLException("The JDBC driver is incompatible with the Data Source.");
            }
         }
         catch (SQLException e2)
         {
            buffer = new StringBuffer();
            buffer.append("Could not load JDBC driver: ");
            buffer.append(_strDriver);
            buffer.append(", Error: ");
            buffer.append(e2);
            throw new DBAdapterException(
                buffer.toString() 
              , 1
            );
         }

      }

      /******************************************************************************
       *******************************************************************************
       *                                                                             *
       *             Step 3: Create and Cache All SQL Statements                     *
       *                                                                             *
       *******************************************************************************
       ******************************************************************************/
      try 
      {
         // Every later lookup relies on these array positions matching the MySQL_SQL index
         // constants, so a new statement must be appended here and given a matching constant. Any
         // prepare failure drops the SQLException detail and reports code 1.
         sqlStatements = new PreparedStatement[] {
            dbConn.prepareStatement(" SELECT ServerKey FROM SERVER"),
            dbConn.prepareStatement(" INSERT INTO SERVER (ServerKey, ServerGUID)  VALUES(?, ?) "),
            dbConn.prepareStatement(" SELECT Entry, ServerGUID FROM SERVER WHERE ServerKey = ? ORDER BY Entry"),
            dbConn.prepareStatement(" INSERT INTO OBJECT (ServerInstance, ObjectKey, Flush, ClientGUID) VALUES(?, ?, ?, ?)"), 
               /* 3 */
            dbConn.prepareStatement(" SELECT Entry FROM OBJECT WHERE   ServerInstance = ? AND   ObjectKey = ? AND   Flush = ? ORDER BY Entry"), 
               /* 4 */
            dbConn.prepareStatement(" INSERT INTO OBJECTDATA (ObjectID, Chunk) VALUES(?, ?)"), 
               /* 5 */
            dbConn.prepareStatement(" UPDATE OBJECT SET    Flush = ? WHERE    Entry = ?"), 
               /* 6 */
            dbConn.prepareStatement(" SELECT Chunk FROM OBJECTDATA WHERE   ObjectID = ? ORDER BY Entry"), 
               /* 7 */
            dbConn.prepareStatement(" SELECT Entry FROM OBJECT WHERE ServerInstance = ? AND Flush = ?"), 
               /* 8 */
            dbConn.prepareStatement(" SELECT Entry FROM OBJECT WHERE    ServerInstance = ? AND    ClientGUID = ? AND Flush = ? ORDER BY Entry"), 
               /* 9 */
            dbConn.prepareStatement(" DELETE FROM OBJECTDATA WHERE   ObjectID = ?"), 
               /* 10 */
            dbConn.prepareStatement(" DELETE FROM OBJECT WHERE   ServerInstance = ?"), 
               /* 11 */
            dbConn.prepareStatement(" DELETE FROM OBJECT WHERE Entry = ?"), 
               /* 12 */
            dbConn.prepareStatement(" UPDATE OBJECT SET    Flush = ? WHERE    ServerInstance = ?"), 
               /* 13 */
            dbConn.prepareStatement(" UPDATE OBJECTDATA SET ObjectID = ?  WHERE   ObjectID = ?"),
               /* 14 */
            dbConn.prepareStatement(" UPDATE OBJECT SET ServerInstance = ?  WHERE   Entry = ?"),
               /* 15 */
            dbConn.prepareStatement(" SELECT Entry FROM OBJECT WHERE   Flush = ? AND   ServerInstance = ? ORDER BY Entry"),
               /* 16 */
            dbConn.prepareStatement(" SELECT Entry FROM SERVER WHERE ServerGUID = ? ORDER BY Entry")
               /* 17 */
          };            
      } 
      catch (SQLException e)
      {
          throw new DBAdapterException(
              "Could not create prepared statements"
            , 1
          );
      }

      /******************************************************************************
       *******************************************************************************
       *                                                                             *
       *              Step 4: Set Statement Query Time-out Value                     *
       *                                                                             *
       *******************************************************************************
       ******************************************************************************/
      if (_queryTimeout > 0) 
      {
         // The timeout is set on each cached statement individually; the lock and unlock helpers
         // set the same value on the throwaway Statements they create.
         try 
         {
             sqlStatements[SQL_SEL_SERVER_ALL].setQueryTimeout(_queryTimeout); 
             sqlStatements[SQL_INS_SERVER].setQueryTimeout(_queryTimeout);
             sqlStatements[SQL_SEL_SERVER].setQueryTimeout(_queryTimeout); 
                /* 3 */
             sqlStatements[SQL_INS_OBJECT].setQueryTimeout(_queryTimeout); 
                /* 4 */
             sqlStatements[SQL_SEL_OBJECT_ENTRY].setQueryTimeout(_queryTimeout); 
                /* 5 */
             sqlStatements[SQL_INSERT_DATA].setQueryTimeout(_queryTimeout); 
                /* 6 */
             sqlStatements[SQL_UPD_OBJECT_FLUSH].setQueryTimeout(_queryTimeout); 
                /* 7 */
             sqlStatements[SQL_SEL_OBJECT_DATA].setQueryTimeout(_queryTimeout); 
                /* 8 */
             sqlStatements[SQL_SEL_OBJECTS_BY_SERVER].setQueryTimeout(_queryTimeout); 
                /* 9 */
             sqlStatements[SQL_SEL_OBJECTS_BY_CLIENT].setQueryTimeout(_queryTimeout); 
                /* 10 */
             sqlStatements[SQL_DEL_FLUSHED_DATA].setQueryTimeout(_queryTimeout); 
                /* 11 */
             sqlStatements[SQL_DEL_FLUSHED_OBJECTS].setQueryTimeout(_queryTimeout); 
                /* 13 */
             sqlStatements[SQL_UPD_FLUSH_ALL].setQueryTimeout(_queryTimeout);
                /* 14 */   
             sqlStatements[SQL_COMM_FLUSHED_DATA].setQueryTimeout(_queryTimeout); 
                /* 16 */
             sqlStatements[SQL_SEL_FLUSHED_OBJECTS].setQueryTimeout(_queryTimeout); 
                /* 17 */
             sqlStatements[SQL_SEL_INSTANCE].setQueryTimeout(_queryTimeout);
             sqlStatements[SQL_INS_SERVER].setQueryTimeout(_queryTimeout);
         }
         catch (SQLException e)
         {
             throw new DBAdapterException(
                 "Could not set statement query timeouts"
               , 1
             );
         }
      }
   }

   /**
    * Returns true when the driver's check throws, so a connection whose state cannot be read is
    * treated as closed.
    */
   public boolean isClosed()
   {
      try
      {
         return dbConn.isClosed();
      }
      catch (SQLException e)
      {
      }
      return true;
   }
   
   /**
    * Takes a MySQL READ lock on OBJECT for this session; MySQL's LOCK TABLES first releases any
    * table locks the session holds, so this replaces a lock taken by sqlLockTables. The
    * SQLException reaches the caller unwrapped, unlike in the query methods.
    */
   public void sqlLockFlush()
   throws SQLException
   {
      try 
      {
          Statement s = dbConn.createStatement();
          if (_queryTimeout > 0)
          {
             s.setQueryTimeout(_queryTimeout);
          }
          s.executeUpdate("LOCK TABLES OBJECT READ");
          s.close();
      }
      catch (SQLException e) 
      {
         throw e;
      }
   }

   /**
    * Write-locks both tables an object spans, so the multi-statement writes in sqlPersistSingle
    * and sqlPersistSplit and the two deletes in sqlFlushObject are not interleaved with other
    * sessions if the caller locks first. While the lock is held, MySQL lets this session use only
    * OBJECT and OBJECTDATA, so SERVER queries fail until sqlUnlockTables runs.
    */
   public void sqlLockTables()
   throws SQLException
   {
      try 
      {
          Statement s = dbConn.createStatement();
          if (_queryTimeout > 0)
          {
             s.setQueryTimeout(_queryTimeout);
          }
          s.executeUpdate("LOCK TABLES OBJECT WRITE, OBJECTDATA WRITE");
          s.close();
      }
      catch (SQLException e) 
      {
         throw e;
      }
   }
   
   /**
    * Releases whatever table locks this session holds, whichever lock method took them.
    */
   public void sqlUnlockTables()
   throws SQLException
   {
      try 
      {
          Statement s = dbConn.createStatement();
          if (_queryTimeout > 0)
          {
             s.setQueryTimeout(_queryTimeout);
          }
          s.executeUpdate("UNLOCK TABLES");
          s.close();
      }
      catch (SQLException e) 
      {
         throw e;
      }
   }
   
   /**
    * Adds one SERVER row pairing key with gid; a failure is mapped by MySQLErr, and the original
    * SQLException is attached as the linked exception.
    */
   public void sqlInsertServer(final String key, final String gid)
   throws DBAdapterException
   {
      if (dbConn == null)
      {
         throw new DBAdapterException("Invalid connection state.", DBAdapterException.ERR_CONN);
      }

      try
      {
         sqlStatements[SQL_INS_SERVER].clearParameters();
         sqlStatements[SQL_INS_SERVER].clearWarnings();
         sqlStatements[SQL_INS_SERVER].setString(1, key);
         sqlStatements[SQL_INS_SERVER].setString(2, gid);
         sqlStatements[SQL_INS_SERVER].executeUpdate();
      }
      catch (SQLException e)
      {
         DBAdapterException e2 = new DBAdapterException(
             "sqlInsertServer()"
           , MySQLErr.mapError(e)
         );
         e2.setLinkedException(e);

         throw e2;
      }
   }

   /**
    * Returns the live ResultSet of the cached statement; the caller must read and close it before
    * this method runs again, because re-executing a Statement closes its previous ResultSet.
    */
   public ResultSet sqlGetServerKeys()
   throws DBAdapterException
   {
      if (dbConn == null)
      {
         throw new DBAdapterException("Invalid Connection state.", DBAdapterException.ERR_CONN);
      }

      ResultSet rs = null;

      try 
      {
         sqlStatements[SQL_SEL_SERVER_ALL].clearWarnings();
         rs = sqlStatements[SQL_SEL_SERVER_ALL].executeQuery();
      } 
      catch (SQLException e) 
      {
         DBAdapterException e2 = new DBAdapterException(
             "sqlGetServerKeys()"
           , AccessErr.mapError(e)
         );
         e2.setLinkedException(e);

         throw e2;
      }

      return rs;
   }

   /**
    * Rows come ordered by Entry; as with sqlGetServerKeys, the returned ResultSet belongs to the
    * shared statement and must be consumed before the next call.
    */
   public ResultSet sqlGetServerGUIDS(String key)
   throws DBAdapterException
   {
      if (dbConn == null)
      {
         throw new DBAdapterException("Invalid Connection state.", DBAdapterException.ERR_CONN);
      }

      ResultSet rs = null;

      try 
      {
         sqlStatements[SQL_SEL_SERVER].clearParameters();
         sqlStatements[SQL_SEL_SERVER].clearWarnings();
         sqlStatements[SQL_SEL_SERVER].setString(1, key);

         rs = sqlStatements[SQL_SEL_SERVER].executeQuery();
      } 
      catch (SQLException e) 
      {
         DBAdapterException e2 = new DBAdapterException(
             "sqlGetServerGUIDS()"
           , MySQLErr.mapError(e)
         );
         e2.setLinkedException(e);

         throw e2;
      }

      return rs;
   }

  
/**
 * Binds key to the SQL_SEL_INSTANCE statement and returns column 1 of the last row read; -1 is
 * returned when no row matches.
 */
public long sqlGetServerInstance(String key)
throws DBAdapterException
{
   if (dbConn == null)
   {
      throw new DBAdapterException("Invalid Connection state.", DBAdapterException.ERR_CONN);
   }

   ResultSet rs = null;
   long rv = -1;

   try 
   {
      sqlStatements[SQL_SEL_INSTANCE].clearParameters();
      sqlStatements[SQL_SEL_INSTANCE].clearWarnings();
      sqlStatements[SQL_SEL_INSTANCE].setString(1, key);

      rs = sqlStatements[SQL_SEL_INSTANCE].executeQuery();
      while (rs.next())
      {
         rv = rs.getLong(1);
      }

      rs.close();
      rs = null;
   }  
   catch (SQLException e)
   {
      DBAdapterException e2 = new DBAdapterException(
          "sqlGetServerInstance()"
        , MySQLErr.mapError(e)
      );
      e2.setLinkedException(e);

      throw e2;
   }                     

   return rv;
}

   /**
    * Serializes data with Java serialization and then chooses one chunk row or several. With
    * splitting on and the default 16384, a 10000-byte array goes to sqlPersistSingle, while a
    * 16384-byte one, not being below the limit, goes to sqlPersistSplit and becomes one full
    * chunk. With splitting off, any size is stored as a single row. Serialization failures,
    * including a non-serializable field, become ERR_DATA.
    */
   public void sqlPersistObject(long instance, final String okey, final String gid
                         , Serializable data)
   throws DBAdapterException
   {
      if (dbConn == null)
      {
         throw new DBAdapterException("Invalid Connection state.", DBAdapterException.ERR_CONN);
      }

      ByteArrayOutputStream bos = null;
      ObjectOutputStream em = null;
      byte[] ba = null;

      try 
      {
         bos = new ByteArrayOutputStream();
         em = new ObjectOutputStream(bos);

         em.writeObject(data);
         ba = bos.toByteArray();

         bos.close();
         em.close();
      }
      catch(IOException e)
      {
         DBAdapterException e2 = new DBAdapterException(
             "sqlPersistObject()"
           , DBAdapterException.ERR_DATA
         );
         e2.setLinkedException(e);

         throw e2;
      }

      if (_enableMessageSplitting)
      {
         if (ba.length < this._messageSplitSize)
         {
            sqlPersistSingle(instance, okey, gid, ba);
         }
         else
         {
            sqlPersistSplit(instance, okey, gid, ba);
         }
      }
      else
      {
         sqlPersistSingle(instance, okey, gid, ba);
      }
   }

   /**
    * Writes in three steps: insert an OBJECT row with Flush = false, look its Entry up again by
    * instance, key and Flush = false, then insert the bytes as one OBJECTDATA row under that
    * Entry. The steps are separate statements, so earlier rows stay written if a later step fails.
    * There is no dbConn check here.
    */
   public void sqlPersistSingle(final long instance, final String okey, final String gid
                         , final byte[] data)
   throws DBAdapterException
   {
      long data_ref = -1;

      try 
      {
         sqlStatements[SQL_INS_OBJECT].clearParameters();
         sqlStatements[SQL_INS_OBJECT].clearWarnings();
         sqlStatements[SQL_INS_OBJECT].setLong(1, instance);
         sqlStatements[SQL_INS_OBJECT].setString(2, okey);
         sqlStatements[SQL_INS_OBJECT].setBoolean(3, false);
         sqlStatements[SQL_INS_OBJECT].setString(4, gid);

         sqlStatements[SQL_INS_OBJECT].executeUpdate();
      }
      catch (SQLException e)
      {
         DBAdapterException e2 = new DBAdapterException(
             "sqlPersistSingle()"
           , MySQLErr.mapError(e)
         );
         e2.setLinkedException(e);

         throw e2;
      }

      try 
      {
         sqlStatements[SQL_SEL_OBJECT_ENTRY].clearParameters();
         sqlStatements[SQL_SEL_OBJECT_ENTRY].clearWarnings();
         sqlStatements[SQL_SEL_OBJECT_ENTRY].setLong(1, instance);
         sqlStatements[SQL_SEL_OBJECT_ENTRY].setString(2, okey);
         sqlStatements[SQL_SEL_OBJECT_ENTRY].setBoolean(3, false);

         ResultSet rs = sqlStatements[SQL_SEL_OBJECT_ENTRY].executeQuery();

         // Rows are ordered by Entry, so the loop keeps the largest matching Entry, which is the
         // row just inserted when Entry grows with each insert; with no match, data_ref stays -1
         // and the chunk is stored under -1.
         while (rs.next())
         {
            data_ref = rs.getLong(1);
         }

         rs.close();
         rs = null;
      }
      catch (SQLException e)
      {
         DBAdapterException e2 = new DBAdapterException(
             "sqlPersistSingle()"
           , MySQLErr.mapError(e)
         );
         e2.setLinkedException(e);
         throw e2;
      }

      try 
      {
         sqlStatements[SQL_INSERT_DATA].clearParameters();
         sqlStatements[SQL_INSERT_DATA].clearWarnings();
         sqlStatements[SQL_INSERT_DATA].setLong(1, data_ref);
         sqlStatements[SQL_INSERT_DATA].setBytes(2, data);

         sqlStatements[SQL_INSERT_DATA].executeUpdate();
      }
      catch (SQLException e)
      {
         DBAdapterException e2 = new DBAdapterException(
             "sqlPersistSingle()"
           , MySQLErr.mapError(e)
         );
         e2.setLinkedException(e);
         throw e2;
      }
   }

   /**
    * Uses the same OBJECT insert and Entry lookup as sqlPersistSingle, then stores the bytes as
    * consecutive OBJECTDATA rows of _messageSplitSize bytes each, with the last row holding the
    * remainder.
    */
   public void sqlPersistSplit(final long instance, final String okey, final String gid
                             , final byte[] data)
   throws DBAdapterException
   {
      long data_ref = -1;

      byte[] subData    = null;
      int len = this._messageSplitSize;

      try 
      {
         // This buffer is reused for every full-size chunk; only the final short chunk gets a new
         // array of exact length, so no padding bytes are stored.
         subData = new byte[len];
         sqlStatements[SQL_INS_OBJECT].clearParameters();
         sqlStatements[SQL_INS_OBJECT].clearWarnings();
         sqlStatements[SQL_INS_OBJECT].setLong(1, instance);
         sqlStatements[SQL_INS_OBJECT].setString(2, okey);
         sqlStatements[SQL_INS_OBJECT].setBoolean(3, false);
         sqlStatements[SQL_INS_OBJECT].setString(4, gid);

         sqlStatements[SQL_INS_OBJECT].executeUpdate();
      }
      catch (SQLException e)
      {
         DBAdapterException e2 = new DBAdapterException(
             "sqlPersistSplit()"
           , MySQLErr.mapError(e)
         );
         e2.setLinkedException(e);

         throw e2;
      }

      try 
      {
         sqlStatements[SQL_SEL_OBJECT_ENTRY].clearParameters();
         sqlStatements[SQL_SEL_OBJECT_ENTRY].clearWarnings();
         sqlStatements[SQL_SEL_OBJECT_ENTRY].setLong(1, instance);
         sqlStatements[SQL_SEL_OBJECT_ENTRY].setString(2, okey);
         sqlStatements[SQL_SEL_OBJECT_ENTRY].setBoolean(3, false);

         ResultSet rs = sqlStatements[SQL_SEL_OBJECT_ENTRY].executeQuery();

         while (rs.next())
         {
            data_ref = rs.getLong(1);
         }
         rs.close();
         rs = null;
      }
      catch (SQLException e)
      {
         DBAdapterException e2 = new DBAdapterException(
             "sqlPersistSplit()"
           , MySQLErr.mapError(e)
         );
         e2.setLinkedException(e);

         throw e2;
      }

      int pos = 0;

      try 
      {
         /* Store the data as consecutive chunks of at most _messageSplitSize bytes. */
         do
         {
            // Example with 40000 bytes and a size of 16384: the passes at pos 0 and 16384 copy
            // 16384 bytes each; at pos 32768, 40000 < 49152, so len becomes 7232, and the loop
            // ends at pos 40000 after three rows.
            if (data.length < (pos + this._messageSplitSize))
            {
               len = data.length - pos;
               subData = new byte[len];
            }

            System.arraycopy(data, pos, subData, 0, len);
            pos += len;

            sqlStatements[SQL_INSERT_DATA].clearParameters();
            sqlStatements[SQL_INSERT_DATA].clearWarnings();

            sqlStatements[SQL_INSERT_DATA].setLong(1, data_ref);
            sqlStatements[SQL_INSERT_DATA].setBytes(2, subData);

            sqlStatements[SQL_INSERT_DATA].executeUpdate();
         }
         while (pos < data.length);
      }
      catch (SQLException e)
      {
         DBAdapterException e2 = new DBAdapterException(
             "sqlPersistSplit()"
           , MySQLErr.mapError(e)
         );
         e2.setLinkedException(e);

         throw e2;
      }
      subData = null;
   }

  /**
   * Returns the largest Entry of an unflushed OBJECT row for instance and okey, or -1 when there
   * is none; this is the ref that sqlGetObjectByReference and sqlFlushObject take.
   */
  public long sqlGetObjectReference(long instance, String okey)
  throws DBAdapterException
  {
     long rv = -1;
     if (dbConn == null)
     {
        throw new DBAdapterException("Invalid Connection state.", DBAdapterException.ERR_CONN);
     }

     ResultSet rs = null;
     try 
     {
        sqlStatements[SQL_SEL_OBJECT_ENTRY].clearParameters();
        sqlStatements[SQL_SEL_OBJECT_ENTRY].clearWarnings();
        sqlStatements[SQL_SEL_OBJECT_ENTRY].setLong(1, instance);
        sqlStatements[SQL_SEL_OBJECT_ENTRY].setString(2, okey);
        sqlStatements[SQL_SEL_OBJECT_ENTRY].setBoolean(3, false);

        rs = sqlStatements[SQL_SEL_OBJECT_ENTRY].executeQuery();
        while (rs.next())
        {
           rv = rs.getLong(1);
        }

        rs.close();

        rs = null;
     } 
     catch (SQLException e) 
     {
        DBAdapterException e2 = new DBAdapterException(
            "sqlGetObjectReference()"
          , MySQLErr.mapError(e)
        );
        e2.setLinkedException(e);

        throw e2;
     }

     return rv;
  }

  /**
   * Reads every OBJECTDATA row for ref in Entry order, so chunks from sqlPersistSplit come back in
   * write order, and deserializes the joined bytes. With no rows, totalSize is 0 and
   * ObjectInputStream fails on the empty input with an IOException reported as ERR_DATA.
   */
  public Serializable sqlGetObjectByReference(long ref)
  throws DBAdapterException
  {
     if (dbConn == null)
     {
        throw new DBAdapterException("Invalid Connection state.", DBAdapterException.ERR_CONN);
     }

     ResultSet rs = null;
     Serializable data = null;
     ByteArrayInputStream bis = null;
     ObjectInputStream em = null;
     try 
     {
        int bytesRead = 0;
        int totalSize = 0;
        Vector data_chunks = new Vector();
        Vector chunk_sizes = new Vector();
        sqlStatements[SQL_SEL_OBJECT_DATA].clearParameters();
        sqlStatements[SQL_SEL_OBJECT_DATA].clearWarnings();
        sqlStatements[SQL_SEL_OBJECT_DATA].setLong(1, ref);

        rs = sqlStatements[SQL_SEL_OBJECT_DATA].executeQuery();
        while (rs.next())
        {
           InputStream is = rs.getBinaryStream(1);
           // Each stream is read in buffers of _messageSplitSize bytes, and a read may fill a
           // buffer only partly, so the actual count is stored next to each buffer; a new buffer
           // follows every stored one because the vector keeps a reference to it.
           byte[] chunk = new byte[this._messageSplitSize];
           do
           {
              bytesRead = is.read(chunk);
              if (bytesRead != -1)
              {
                 data_chunks.addElement(chunk);
                 chunk_sizes.addElement(new Integer(bytesRead));

                 totalSize += bytesRead;
                 chunk = new byte[this._messageSplitSize];
              }
           }
           while (bytesRead != -1);
        }

        rs.close();
        rs = null;
        bytesRead = 0;
        // Example: rows of 16384 and 7232 bytes give totalSize 23616, and the loop below copies
        // them at base offsets 0 and 16384.
        byte[] ba = new byte[totalSize];
        byte[] tmpBA = null;
        int base = 0;

        /* Reassemble the chunks into one contiguous buffer. */
        Enumeration sizeEnum = chunk_sizes.elements();
        Enumeration dataEnum = data_chunks.elements();
        // Both vectors grew together, one element per successful read, so walking them in step
        // pairs each buffer with its byte count.
        while (sizeEnum.hasMoreElements())
        {
           int size = ((Integer)sizeEnum.nextElement()).intValue();
           tmpBA = (byte[])dataEnum.nextElement();
           System.arraycopy(tmpBA, 0, ba, base, size);
           base += size;
        }

        data_chunks.removeAllElements();
        chunk_sizes.removeAllElements();

       bis = new ByteArrayInputStream(ba);
       em = new ObjectInputStream(bis);
       data = (Serializable)em.readObject();
       bis = null;

       if (this._enableHandleStreamBug)
       {
          // This SQL must stay identical to the text init prepared for this index, or later reads
          // would run a different query.
          sqlStatements[SQL_SEL_OBJECT_DATA].close();
          sqlStatements[SQL_SEL_OBJECT_DATA] = dbConn.prepareStatement(" SELECT Chunk FROM OBJECTDATA WHERE   ObjectID = ? ORDER BY Entry");
       }
     } 
     catch(ClassNotFoundException e)
     {
        // Class-not-found and stream errors keep only the message of the original exception and
        // attach no linked exception.
        throw new DBAdapterException(e.getMessage(), DBAdapterException.ERR_DATA);
     }     
     catch(IOException e)
     {
        throw new DBAdapterException(e.getMessage(), DBAdapterException.ERR_DATA);
     }
     catch (SQLException e) 
     {
        DBAdapterException e2 = new DBAdapterException(
            "sqlGetObjectByReference()"
          , MySQLErr.mapError(e)
        );
        e2.setLinkedException(e);

        throw e2;
     }

     return data;
  }

  /**
   * Deletes the object's chunk rows first and then its OBJECT row by Entry. These are two separate
   * statements, so if the second fails the chunks are already gone; holding sqlLockTables keeps
   * other sessions out in between.
   */
  public void sqlFlushObject(long ref)
  throws DBAdapterException
  {
     if (dbConn == null)
     {
        throw new DBAdapterException("Invalid Connection state.", DBAdapterException.ERR_CONN);
     }

     try
     {
        sqlStatements[SQL_DEL_FLUSHED_DATA].clearParameters();
        sqlStatements[SQL_DEL_FLUSHED_DATA].clearWarnings();
        sqlStatements[SQL_DEL_FLUSHED_DATA].setLong(1, ref);
        sqlStatements[SQL_DEL_FLUSHED_DATA].executeUpdate();

        sqlStatements[SQL_DEL_OBJECT].clearParameters();
        sqlStatements[SQL_DEL_OBJECT].clearWarnings();
        sqlStatements[SQL_DEL_OBJECT].setLong(1, ref);
        sqlStatements[SQL_DEL_OBJECT].executeUpdate();
     } 
     catch (SQLException e) 
     {
        DBAdapterException e2 = new DBAdapterException(
            "sqlFlushObject()"
          , MySQLErr.mapError(e)
        );
        e2.setLinkedException(e);

        throw e2;
     }
  }

  /**
   * Returns true when at least one unflushed OBJECT row matches instance and key; the loop reads
   * every row although one is enough.
   */
  public boolean sqlObjectExists(long instance, String key)
  throws DBAdapterException
  {
     if (dbConn == null)
     {
        throw new DBAdapterException("Invalid Connection state.", DBAdapterException.ERR_CONN);
     }

     ResultSet rs = null;
     boolean rv = false;

     try 
     {
        sqlStatements[SQL_SEL_OBJECT_ENTRY].clearParameters();
        sqlStatements[SQL_SEL_OBJECT_ENTRY].clearWarnings();
        sqlStatements[SQL_SEL_OBJECT_ENTRY].setLong(1, instance);
        sqlStatements[SQL_SEL_OBJECT_ENTRY].setString(2, key);
        sqlStatements[SQL_SEL_OBJECT_ENTRY].setBoolean(3, false);

        rs = sqlStatements[SQL_SEL_OBJECT_ENTRY].executeQuery();
        while (rs.next())
        {
           rv = true;
        }

        rs.close();
        rs = null;
     } 
     catch (SQLException e) 
     {
        DBAdapterException e2 = new DBAdapterException(
            "sqlObjectExists()"
          , MySQLErr.mapError(e)
        );
        e2.setLinkedException(e);

        throw e2;
     }

     return rv;
  }

  /**
   * Collects the Entry values of unflushed rows for this instance and client GUID as Long objects
   * in Entry order, and the result is empty when none match. The ResultSet is closed before
   * returning, so, unlike sqlGetServerKeys, the enumeration stays valid across later calls.
   */
  public Enumeration sqlGetObjectRefsByClient(long instance, String gid)
  throws DBAdapterException
  {
     if (dbConn == null)
     {
        throw new DBAdapterException("Invalid Connection state.", DBAdapterException.ERR_CONN);
     }

     Vector refs = new Vector();
     ResultSet rs = null;
     try
     {
        sqlStatements[SQL_SEL_OBJECTS_BY_CLIENT].clearParameters();
        sqlStatements[SQL_SEL_OBJECTS_BY_CLIENT].clearWarnings();
        sqlStatements[SQL_SEL_OBJECTS_BY_CLIENT].setLong(1, instance);
        sqlStatements[SQL_SEL_OBJECTS_BY_CLIENT].setString(2, gid);
        sqlStatements[SQL_SEL_OBJECTS_BY_CLIENT].setBoolean(3, false);

        rs = sqlStatements[SQL_SEL_OBJECTS_BY_CLIENT].executeQuery();
        while (rs.next())
        {
           refs.addElement(new Long(rs.getLong(1)));
        }

        rs.close();
        rs = null;
     }
     catch (SQLException e)
     {
        DBAdapterException e2 = new DBAdapterException(
            "sqlGetObjectRefsByClient()"
          , MySQLErr.mapError(e)
        );
        e2.setLinkedException(e);

        throw e2;
     }
     return refs.elements();
  }

  /**
   * Same pattern as sqlGetObjectRefsByClient, matching only on instance and Flush = false, without
   * ordering.
   */
  public Enumeration sqlGetObjectRefsByServer(long instance)
  throws DBAdapterException
  {
     if (dbConn == null)
     {
        throw new DBAdapterException("Invalid Connection state.", DBAdapterException.ERR_CONN);
     }

     ResultSet rs = null;
     Vector refs = new Vector();

     try
     {
        sqlStatements[SQL_SEL_OBJECTS_BY_SERVER].clearParameters();
        sqlStatements[SQL_SEL_OBJECTS_BY_SERVER].clearWarnings();
        sqlStatements[SQL_SEL_OBJECTS_BY_SERVER].setLong(1, instance);
        sqlStatements[SQL_SEL_OBJECTS_BY_SERVER].setBoolean(2, false);
        rs = sqlStatements[SQL_SEL_OBJECTS_BY_SERVER].executeQuery();

        while (rs.next())
        {
           refs.addElement(new Long(rs.getLong(1)));
        }

        rs.close();
        rs = null;
     } 
     catch (SQLException e) 
     {
        DBAdapterException e2 = new DBAdapterException(
            "sqlGetObjectRefsByServer()"
          , MySQLErr.mapError(e)
        );
        e2.setLinkedException(e);

        throw e2;
     }

     return refs.elements();
  }

   /**
    * Issues no SQL and does not read instance; it only empties the caller's vector, leaving any
    * rows in place.
    */
   public void sqlDeleteFlushed(long instance, Vector refs)
   throws DBAdapterException
   {
      refs.removeAllElements();
   }

   /**
    * Closing the connection also releases the cached statements that belong to it; an SQLException
    * becomes ERR_CONN carrying only its text.
    */
   public void close()
   throws DBAdapterException
   {
      try
      {
         this.dbConn.close();
      }
      catch (SQLException e)
      {
         throw new DBAdapterException(
             "Could not close connection: " + e
           , DBAdapterException.ERR_CONN 
         );
      }
   }

   /**
    * Returns false; every insert here writes Flush = false, and sqlFlushObject deletes rows rather
    * than updating the flag.
    */
   public boolean usesFlush() { return false; }

  public static void main(String[] args)
  {
  }
}
