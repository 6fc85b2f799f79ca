package org.pelrenor.jms.base;

import java.util.Enumeration;
import java.util.Vector;

import org.pelrenor.xstp.config.Param;
import org.pelrenor.xstp.config.ParamEnumeration;
import org.pelrenor.xstp.config.ParamType;

/**
 * This class implements message-specific config options. These
 * includes options like enable-XML-message, multi-part
 * message enable/disable, etc.
 */
public class MessageSchema extends ParamEnumeration {

  //---------------------------------------------------------
  // member variables
  private static int _nextIndex = 0;

  /**
   * These fields are assigned by the constructor as each static constant is built. They must be
   * declared above the constants so their initializers run first and do not overwrite those
   * entries.
   */
  private static MessageSchema _first = null;
  private static MessageSchema _last  = null;

  /**
   * Entries are stored in declaration order, which is also their index order. get(i) returns the
   * entry created with index i.
   */
  private static Vector _vect = new Vector();

  //---------------------------------------------------------
  // XML config option list
  public static final MessageSchema ENABLE_MULTI_PART =
      new MessageSchema(new Param("enable-multi-part", "false",
      ParamType.BOOLEAN));

  /**
   * Each constant's position fixes its index. Reordering these declarations changes get() results
   * and the values the superclass receives.
   */
  public static final MessageSchema MULTI_PART_SIZE =
      new MessageSchema(new Param("multi-part-size", "0",
      ParamType.INT));

  public static final MessageSchema ENABLE_XML_MESSAGE =
      new MessageSchema(new Param("enable-XML-message", "false",
      ParamType.BOOLEAN));

  public static final MessageSchema ENABLE_XML_PROPERTIES =
      new MessageSchema(new Param("enable-XML-properties", "false",
      ParamType.BOOLEAN));

  public static final MessageSchema ESCAPE_BODY_TEXT =
      new MessageSchema(new Param("escape-body-text", "true",
      ParamType.BOOLEAN));

  public static final MessageSchema ESCAPE_PROPERTIES =
      new MessageSchema(new Param("escape-properties", "true",
      ParamType.BOOLEAN));

  //---------------------------------------------------------
  // constructor

  private MessageSchema(Param p) {
    // The index is taken before this entry becomes _last. The superclass receives the previous
    // first and last entries, and it is given null for both when this is the first entry.
    super(p, _nextIndex++, _first, _last);

    if (_first == null) {
      _first = this;
      _last  = this;
    } else {
      _last  = this;
    }

    _vect.addElement(this);
  }

  //---------------------------------------------------------
  // methods

  /**
   * Returns the number of levels in this enumeration.
   */
  public static final int getNumLevels() {
    // This equals the number of constants defined, because the index is incremented once per
    // construction.
    return _nextIndex;
  }

  /**
   * Returns the first enumeration.
   */
  public static final MessageSchema getFirst() {
    return _first;
  }

  /**
   * Returns the last enumeration.
   */
  public static final MessageSchema getLast() {
    return _last;
  }

  /**
   * Returns an enumeration of the enumeration elements.
   */
  public static final Enumeration elements() {
    return _vect.elements();
  }

  /**
   * Returns the specified enumeration.
   *
   * @param   index   index of the requested enumeration
   * @return          message schema enumeration
   */
  public static final MessageSchema get(int index) {
    // An index outside 0 to getNumLevels()-1 throws from Vector instead of returning null.
    return (MessageSchema)_vect.elementAt(index);
  }

  /**
   * Returns the message schema enumeration with the specified name.
   *
   * @param   name    name of the enumeration
   * @return          requested enumeration, or null if not valid name
   */
  public static final MessageSchema forName(String name) {
    // This is a linear, case-sensitive search. Duplicate names would return the first declared
    // entry.
    for (Enumeration e = elements(); e.hasMoreElements(); ) {
      ParamEnumeration se = (ParamEnumeration)e.nextElement();
      if (se.getName().equals(name)) {
        return (MessageSchema)se;
      }
    }

    return null;
  }
}
