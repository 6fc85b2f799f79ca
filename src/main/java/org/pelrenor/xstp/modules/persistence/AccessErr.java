package org.pelrenor.xstp.modules.persistence;

import java.sql.SQLException;
import java.util.Vector;

/**
 * Translates SQLSTATE values from the ODBC driver into adapter error codes.
 */
public final class AccessErr implements Access_SQL
{
  /**
   * The tables are filled once in the static initializer and only read afterwards.
   */
  private static Vector conn_errs = null;
  private static Vector data_errs = null;
  private static Vector query_errs = null;

  // static contructor..
  static
  {
    // initialize static vectors
    conn_errs = new Vector();
    data_errs = new Vector();
    query_errs = new Vector();

    // populate connection errors
    conn_errs.addElement( "01002" ); // Disconnect error
    conn_errs.addElement( "01S00" ); // Invalid connection string attribute
    conn_errs.addElement( "08001" ); // Client unable to establish connection
    conn_errs.addElement( "08002" ); // Connection name in use
    conn_errs.addElement( "08003" ); // Connection does not exist
    conn_errs.addElement( "08004" ); // Server rejected the connection
    conn_errs.addElement( "08007" ); // Connection failure during transaction
    conn_errs.addElement( "08S01" ); // Communication link failure
    conn_errs.addElement( "28000" ); // Invalid authorization specification

    // populate data related errors
    data_errs.addElement( "01004" ); // Data truncated
    data_errs.addElement( "01S01" ); // Error in row
    data_errs.addElement( "01S03" ); // No rows updated or deleted
    data_errs.addElement( "01S04" ); // More than one row updated or deleted

    // populate query errors
    query_errs.addElement( "07001" ); // Wrong number of parameters
    query_errs.addElement( "21S01" ); // Insert value list does not match column list
    query_errs.addElement( "22003" ); // Numeric value out of range
    query_errs.addElement( "22005" ); // Error in assignment
    query_errs.addElement( "22008" ); // Datetime field overflow
    query_errs.addElement( "22012" ); // Division by zero
    query_errs.addElement( "42000" ); // Syntax error or access violation
    query_errs.addElement( "S0001" ); // Table or view already exists
    query_errs.addElement( "S0002" ); // Table not found
    query_errs.addElement( "S0011" ); // Index already exists
    query_errs.addElement( "S0012" ); // Index not found
    query_errs.addElement( "S0021" ); // Column already exists
    query_errs.addElement( "S0022" ); // Column not found
    query_errs.addElement( "S0023" ); // No default for column
    query_errs.addElement( "S1000" ); // General error
    query_errs.addElement( "S1001" ); // Memory allocation failure
    query_errs.addElement( "S1002" ); // Invalid column number
    query_errs.addElement( "S1009" ); // Invalid argument value
    query_errs.addElement( "S1C00" ); // Driver not capable
  } // end of static constructor()

  /**
   * S1T00, the timeout state, maps to 3. Connection states map to 1, data states to 2, query
   * states to 0, and an unknown or null state to 5.
   */
  public static int mapError( SQLException e )
  {
    // the codes above are SQLSTATE values
    String state = e.getSQLState();

    // special transaction timeout error..
    if ( "S1T00".equals( state ) )
      return DBAdapterException.ERR_TIMEOUT;
    else // all other mapped errors..
      if ( conn_errs.contains( state ) )
        return DBAdapterException.ERR_CONN;
      if ( data_errs.contains( state ) )
        return DBAdapterException.ERR_DATA;
      if ( query_errs.contains( state ) )
        return DBAdapterException.ERR_SYNTAX;
      else // unknown error..
        return DBAdapterException.ERR_OTHER;
  } // end of mapError()
}
