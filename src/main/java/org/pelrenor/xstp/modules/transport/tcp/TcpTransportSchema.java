/*
 * Defines a fixed set of TCP transport settings as enumeration constants, each wrapping an INT
 * Param with a name and a default value. The constructor numbers each constant in declaration
 * order and records it in shared static links and a Vector, which the static accessors read for
 * counting, iteration and lookup.
 */
package org.pelrenor.xstp.modules.transport.tcp;

import java.util.Enumeration;
import java.util.Vector;

import org.pelrenor.xstp.config.Param;
import org.pelrenor.xstp.config.ParamEnumeration;
import org.pelrenor.xstp.config.ParamType;

public final class TcpTransportSchema extends ParamEnumeration {    
  /**
   * These statics must stay above the constants, since static initializers run top to bottom and
   * the constants' constructors need them already set.
   */
  private static int _nextIndex = 0;
  private static TcpTransportSchema _first = null, _last = null;
  private static Vector _vect = new Vector();

  public static final TcpTransportSchema PORT_BASE = new TcpTransportSchema(new Param("port-base", "22001", ParamType.INT));
  public static final TcpTransportSchema MAX_CLIENTS = new TcpTransportSchema(new Param("max-clients","0",ParamType.INT));
  public static final TcpTransportSchema SOCKET_LOOP_TIME = new TcpTransportSchema(new Param("socket-loop-time","5000",ParamType.INT));
  public static final TcpTransportSchema CONN_THREADS = new TcpTransportSchema(new Param("conn-threads","20",ParamType.INT));
  public static final TcpTransportSchema VERIFY_ATTEMPT = new TcpTransportSchema(new Param("verify-attempts","3",ParamType.INT));
  
  private TcpTransportSchema (Param param) {
    // The superclass receives first and last before they are updated, so PORT_BASE gets index 0
    // with null links.
    super (param, _nextIndex++, _first, _last);
    if (_first == null) {
      _first = this;
      _last = this;
    }
    else
      _last = this;
    _vect.addElement(this);
  }
  
  public static final int getNumLevels() {
    // Five here, one increment per constant.
    return _nextIndex;
  }

  public static final TcpTransportSchema getFirst () {
    return _first;
  }

  public static final TcpTransportSchema getLast () {
    return _last;
  }

  public static final Enumeration elements () {
    return _vect.elements();
  }
  
  public static final TcpTransportSchema get(int index) {
    // Indexes follow declaration order, so 0 returns PORT_BASE.
    return (TcpTransportSchema)_vect.elementAt(index);
  }
  
  public static final TcpTransportSchema forName(String name) {
    ParamEnumeration current;
    
    // Linear, case-sensitive scan, so "conn-threads" returns CONN_THREADS.
    for (Enumeration e = TcpTransportSchema.elements ();
         e.hasMoreElements(); )
      if ((current = (ParamEnumeration) e.nextElement ()).getName().equals(name)) 
        return (TcpTransportSchema)current;    
    
    // An unknown name gives null rather than an exception.
    return null;
  }
}
