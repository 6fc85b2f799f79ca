/*
 * Sorts SQLExceptions into the adapter's error categories by their SQL state string. Three static
 * vectors, filled once when the class loads, hold the connection, data and query states. mapError
 * tests a timeout state first and then searches the vectors, and MySQLAdapter stores the result in
 * each DBAdapterException it builds from an SQLException.
 */
package org.pelrenor.xstp.modules.persistence;

import java.sql.SQLException;
import java.util.Vector;

/**
 * The <code>MySQLErr</code> class maps MySQL JDBC SQL states to 
 * severity codes that the persistence engine recognizes.  
 */
public final class MySQLErr
                   implements MySQL_SQL 
{
   /**
    * Searched with Vector.contains, so states match only by exact, case-sensitive string equality.
    */
   private static Vector conn_errs = new Vector();
   private static Vector data_errs = new Vector();
   private static Vector query_errs = new Vector();

   static
   {
      conn_errs.addElement("01002" + "");
      conn_errs.addElement("01S00" + "");
      conn_errs.addElement("08001" + "");
      conn_errs.addElement("08002" + "");
      conn_errs.addElement("08003" + "");
      conn_errs.addElement("08004" + "");
      conn_errs.addElement("08007" + "");
      conn_errs.addElement("08S01" + "");
      conn_errs.addElement("28000" + "");

      data_errs.addElement("01004" + "");
      data_errs.addElement("01S01" + "");
      data_errs.addElement("01S03" + "");
      data_errs.addElement("01S04" + "");

      query_errs.addElement("07001" + "");
      query_errs.addElement("21S01" + "");
      query_errs.addElement("22003" + "");
      query_errs.addElement("22005" + "");
      query_errs.addElement("22008" + "");
      query_errs.addElement("22012" + "");
      query_errs.addElement("42000" + "");
      query_errs.addElement("S0001" + "");
      query_errs.addElement("S0002" + "");
      query_errs.addElement("S0011" + "");
      query_errs.addElement("S0012" + "");
      query_errs.addElement("S0021" + "");
      query_errs.addElement("S0022" + "");
      query_errs.addElement("S0023" + "");
      query_errs.addElement("S1000" + "");
      query_errs.addElement("S1001" + "");
      query_errs.addElement("S1002" + "");
      query_errs.addElement("S1009" + "");
      query_errs.addElement("S1C00" + "");
   }

   /**
    * A null SQL state matches neither S1T00 nor any vector entry, since no vector holds null, and
    * so maps to ERR_OTHER; for example, state 42000 returns ERR_SYNTAX.
    */
   public static int mapError(SQLException e)
   {
      /* Handle MySQL specific error. */
      if ("S1T00".equals(e.getSQLState()))
      {
         return DBAdapterException.ERR_TIMEOUT;
      }  
      
      /* Generic JDBC failure handling. */
      if (conn_errs.contains(e.getSQLState()))
      {
         // Lists are checked in order: connection codes give 1, data codes give 2, query codes
         // give 0. Any other state gives 5.
         return DBAdapterException.ERR_CONN;
      }

      if (data_errs.contains(e.getSQLState()))
      {
         return DBAdapterException.ERR_DATA;
      }

      if (query_errs.contains(e.getSQLState()))
      {
         return DBAdapterException.ERR_SYNTAX;
      }

      return DBAdapterException.ERR_OTHER;
   }
}
