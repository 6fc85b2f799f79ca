/*
 * Defines the ordered connection parameters, each wrapping a Param with a name, a default text
 * value and a type. Class initialization numbers and links the five constants, and the static
 * accessors serve that list by position, by name or as an enumeration.
 */
package org.pelrenor.jms.base;

import java.util.Enumeration;
import java.util.Vector;

import org.pelrenor.xstp.config.Param;
import org.pelrenor.xstp.config.ParamEnumeration;
import org.pelrenor.xstp.config.ParamType;

public class ConnectionSchema extends ParamEnumeration {

  /**
   * Declared above the constants so they are initialized before any constructor runs; declared
   * below, the vector would still be null and the chain would be reset afterwards.
   */
  private static int _nextIndex = 0;
  private static ConnectionSchema _first = null;
  private static ConnectionSchema _last = null;
  private static Vector _vect = new Vector();

  /**
   * The list of servers that are available and valid to connect to
   */
  public static final ConnectionSchema SERVER =
      new ConnectionSchema(new Param("server", "127.0.0.1:22001", ParamType.STRING));

  /**
   * The timeout when transmitting to the server
   */
  public static final ConnectionSchema RESPONSE_TIMEOUT =
      new ConnectionSchema(new Param("response-timeout", "60", ParamType.INT));

  /**
   * Whether load balancing across multiple servers is enabled
   */
  public static final ConnectionSchema LOAD_BALANCE =
      new ConnectionSchema(new Param("load-balance", "false", ParamType.BOOLEAN));

  /**
   * Whether plain text is allowed
   */
  public static final ConnectionSchema ALLOW_PLAIN_TEXT =
      new ConnectionSchema(new Param("allow-plain-text", "true", ParamType.BOOLEAN));

  /**
   * The encryption method to use
   */
  public static final ConnectionSchema ENCRYPTION_METHOD =
      new ConnectionSchema(new Param("encryption-method", "", ParamType.STRING));


  private ConnectionSchema(Param in) {
    // SERVER gets index 0 and ENCRYPTION_METHOD index 4; the superclass receives the chain ends
    // from before this constant.
    super(in, _nextIndex++, _first, _last);
    if (ConnectionSchema._first == null) {
      ConnectionSchema._first = ConnectionSchema._last = this;
    }
    else {
      ConnectionSchema._last = this;
    }
    ConnectionSchema._vect.addElement(this);
  }


  public final static int getNumLevels() {
    return ConnectionSchema._nextIndex;
  }


  public final static ConnectionSchema getFirst() {
    return ConnectionSchema._first;
  }


  public final static ConnectionSchema getLast() {
    return ConnectionSchema._last;
  }


  public final static Enumeration elements() {
    return ConnectionSchema._vect.elements();
  }


  public final static ConnectionSchema get(int in) {
    // Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0 to
    // getNumLevels() - 1.
    return (ConnectionSchema) ConnectionSchema._vect.elementAt(in);
  }


  /**
   * Scans in declaration order with an exact, case-sensitive match, so "Server" finds nothing and
   * yields null.
   */
  public final static ConnectionSchema forName(String in) {
    Enumeration elems = ConnectionSchema.elements();
    while (elems.hasMoreElements()) {
      ParamEnumeration obj = (ParamEnumeration) elems.nextElement();
      if (obj.getName().equals(in)) {
        return (ConnectionSchema) obj;
      }
    }

    return null;
  }
}
