/*
 * Keeps a fixed, ordered registry of configuration component kinds, each tying a name to the first
 * entry of a parameter schema. Class initialization builds the constants in declaration order, and
 * the static lookups read that shared list.
 */
package org.pelrenor.jms.base;

import java.util.Enumeration;
import java.util.Vector;

import org.pelrenor.xstp.config.CoreCompEnumeration;
import org.pelrenor.xstp.config.ParamEnumeration;
import org.pelrenor.xstp.driver.DriverSchema;
import org.pelrenor.xstp.server.ErrorLogSchema;

public class ClientCoreComp extends CoreCompEnumeration {

  /**
   * These statics must stay above the constants: static initializers run in textual order, so
   * declared below they would reset the chain and leave the vector null during construction.
   */
  private static int _nextIndex = 0;
  private static ClientCoreComp _first = null;
  private static ClientCoreComp _last = null;
  private static Vector _vect = new Vector();

  public static final ClientCoreComp ERROR_LOG =
      new ClientCoreComp("error-log", ErrorLogSchema.getFirst());
  public static final ClientCoreComp CONNECTION_SETTINGS =
      new ClientCoreComp("connection-settings", ConnectionSchema.getFirst());
  public static final ClientCoreComp DRIVER =
      new ClientCoreComp("driver", DriverSchema.getFirst());
  public static final ClientCoreComp JMS_CONFIG =
      new ClientCoreComp("JMS-configuration", JMSSchema.getFirst());
  public static final ClientCoreComp MESSAGE_CONFIG =
      new ClientCoreComp("message-configuration", MessageSchema.getFirst());


  private ClientCoreComp(String name, ParamEnumeration in) {
    // Takes the next index, from 0 for ERROR_LOG to 4 for MESSAGE_CONFIG, and gives the superclass
    // the chain ends as they stood before this constant; the first sees both null.
    super(name, _nextIndex++, in, _first, _last);
    if (_first == null) {
      _first = _last = this;
    }
    else {
      _last = this;
    }
    _vect.addElement(this);
  }


  public final static int getNumLevels() {
    return _nextIndex;
  }


  public final static ClientCoreComp getFirst() {
    return _first;
  }


  public final static ClientCoreComp getLast() {
    return _last;
  }


  public final static Enumeration elements() {
    return _vect.elements();
  }


  public final static ClientCoreComp get(int in) {
    return (ClientCoreComp) _vect.elementAt(in);
  }


  public final static ClientCoreComp forName(String in) {
    Enumeration elems = ClientCoreComp.elements();
    while (elems.hasMoreElements()) {
      CoreCompEnumeration obj = (CoreCompEnumeration) elems.nextElement();
      if (obj.getName().equals(in)) {
        return (ClientCoreComp) obj;
      }
    }

    return null;
  }
}
