/*
 * Defines the ordered client-side messaging defaults, such as credentials, time to live, delivery
 * mode, redelivery limit and the destination name separator, each a Param with a name, default
 * text and type. Class initialization numbers and links the nine constants, and the static
 * accessors look them up.
 */
package org.pelrenor.jms.base;

import java.util.Enumeration;
import java.util.Vector;

import org.pelrenor.xstp.config.Param;
import org.pelrenor.xstp.config.ParamEnumeration;
import org.pelrenor.xstp.config.ParamType;

public class JMSSchema extends ParamEnumeration {

  /**
   * These statics precede the constants because static initializers run top to bottom; the
   * constructor needs the vector already created.
   */
  private static int _nextIndex = 0;
  private static JMSSchema _first = null;
  private static JMSSchema _last = null;
  private static Vector _vect = new Vector();

  public static final JMSSchema DEFAULT_USERNAME =
      new JMSSchema(new Param("default-username", "default-open3-user", ParamType.STRING));
  public static final JMSSchema DEFAULT_PASSWORD =
      new JMSSchema(new Param("default-password", "secret-password", ParamType.STRING));
  public static final JMSSchema TIME_TO_LIVE =
      new JMSSchema(new Param("time-to-live", "0", ParamType.INT));
  public static final JMSSchema PRIORITY =
      new JMSSchema(new Param("priotiy", "4", ParamType.INT));
  public static final JMSSchema DISABLE_TIMESTAMP =
      new JMSSchema(new Param("disable-timestamp", "false", ParamType.BOOLEAN));
  public static final JMSSchema DISABLE_MESSAGEID =
      new JMSSchema(new Param("disable-messageID", "false", ParamType.BOOLEAN));
  public static final JMSSchema DELIVERY_MODE =
      new JMSSchema(new Param("delivery-mode", "2", ParamType.INT));
  public static final JMSSchema LISTENER_REDELIVERY_LIMIT =
      new JMSSchema(new Param("listener-redelivery-limit", "2", ParamType.INT));
  public static final JMSSchema DESTINATION_SEPARATOR_CHAR =
      new JMSSchema(new Param("destination-separator-char", "@", ParamType.CHAR));


  private JMSSchema(Param in) {
    // Indexes run from 0 for DEFAULT_USERNAME to 8 for DESTINATION_SEPARATOR_CHAR, so getNumLevels
    // returns 9 once the class is initialized.
    super(in, _nextIndex++, _first, _last);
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


  public final static JMSSchema getFirst() {
    return _first;
  }


  public final static JMSSchema getLast() {
    return _last;
  }


  public final static Enumeration elements() {
    return _vect.elements();
  }


  public final static JMSSchema get(int in) {
    return (JMSSchema) _vect.elementAt(in);
  }


  /**
   * Returns the first constant whose name equals the argument exactly, or null; lookups must use
   * the names given to each Param, not the constant names.
   */
  public final static JMSSchema forName(String in) {
    Enumeration elems = JMSSchema.elements();
    while (elems.hasMoreElements()) {
      ParamEnumeration obj = (ParamEnumeration) elems.nextElement();
      if (obj.getName().equals(in)) {
        return (JMSSchema) obj;
      }
    }

    return null;
  }
}
