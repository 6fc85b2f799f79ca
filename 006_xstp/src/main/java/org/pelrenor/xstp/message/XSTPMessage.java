package org.pelrenor.xstp.message;

import java.util.Enumeration;
import java.util.Vector;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.base.XSTPException;
import org.pelrenor.xstp.message.schema.XSTPMessageSchema;
import org.w3c.dom.Document;

/**
 * The base XSTP Message class that all other messages extend.
 */
public class XSTPMessage extends XSTPBase implements XSTPMessageSchema {
  /**
   * These fields point into _message's tree and must be refreshed whenever the tree is swapped or
   * a section is rebuilt, or setters will write into detached nodes.
   */
  protected BaseTreeMessage _header;
  protected BaseTreeMessage _headerJMSStandard;
  protected BaseTreeMessage _properties;
  protected BaseTreeMessage _propertiesAppSpecific;
  protected BaseTreeMessage _propertiesJMSStandard;
  protected BaseTreeMessage _propertiesProviderSpecific;
  protected BaseTreeMessage _body;

  /**
   * Constructor
   */
  public XSTPMessage() {
    // The skeleton is built in a fixed order: the header, properties and body sections, plus the
    // version attributes. The getters assume every section exists.
    _message.setName("message");
    _header = _message.addChild("header");
    _headerJMSStandard = _header.addChild("JMS-standard");
    _headerJMSStandard.addAtt("version", "JMS 1.01");
    _properties = _message.addChild("properties");
    _propertiesAppSpecific = _properties.addChild("app-specific");
    _propertiesJMSStandard = _properties.addChild("JMS-standard");
    _propertiesJMSStandard.addAtt("version", "JMS 1.01");
    _propertiesProviderSpecific = _properties.addChild("provider-specific");
    _body = _message.addChild("body");

    // default values.
    setJMSDeliveryMode(1);
    // Without these defaults, a fresh message reports -1 from getJMSDeliveryMode and
    // getJMSPriority.
    setJMSPriority(4);
  }

  /**
   * Constructor
   */
  public XSTPMessage(int msgType, String compression) {
    // The tree has to be built before the msg-type and compression attributes can be added to it.
    this();
    setMsgType(msgType);
    setCompression(compression);
  }

  ////////////////////////////////////////////////////////////////////////////////////
  // setters
  ////////////////////////////////////////////////////////////////////////////////////

  /**
   * set the JMS Destination.
   */
  public void setJMSDestination(XSTPDestination dest) {
    // A placeholder child is inserted first, so there is always a JMSDestination node to hang the
    // destination under.
    XSTPBase.insertOrReplaceChild(_headerJMSStandard, "JMSDestination", null);
    XSTPBase.insertOrReplaceChildNode(_headerJMSStandard.getChild("JMSDestination"), dest);
  }

  /**
   * Set the message type.  For a list of
   * pre-defined types see the definitions in XSTPMessageSchema.
   */
  public void setMsgType(int msgType) {
    String value = null;
    try {
      // An out-of-range index becomes IllegalArgumentException, and the attribute is left
      // unchanged.
      value = VAL_MSG_TYPE[msgType];
    } catch (Exception exc) {
      throw new IllegalArgumentException("Invalid format type");
    }
    XSTPBase.insertOrReplaceAtt(_message, "msg-type", value);
  }

  /**
   * Set the compression value.
   *
   * @param compression the type of compression to use for content decompression.
   */
  public void setCompression(String compression) {
    XSTPBase.insertOrReplaceAtt(_message, "compression", compression);
  }

  /**
   * set the JMS Delivery Type
   */
  public void setJMSDeliveryMode(int deliveryMode) {
    // The JMS values 1 and 2 map to VAL_JMS_DELIVERYMODE[0] and [1]; getJMSDeliveryMode reverses
    // this mapping.
    if (deliveryMode == 1) {
      XSTPBase.insertOrReplaceChild(_headerJMSStandard,
                                    "JMSDeliveryMode",
                                    VAL_JMS_DELIVERYMODE[0]);
    } else if (deliveryMode == 2) {
      XSTPBase.insertOrReplaceChild(_headerJMSStandard,
                                    "JMSDeliveryMode",
                                    VAL_JMS_DELIVERYMODE[1]);
    } else {
      throw new IllegalArgumentException("invalid delivery mode");
    }
  }

  /**
   * set the JMS Message ID value.
   */
  public void setJMSMessageID(String messageID) {
    XSTPBase.insertOrReplaceChild(_headerJMSStandard, "JMSMessageID", messageID);
  }

  /**
   * set the JMS priority value.
   */
  public void setJMSPriority(int priority) {
    // The range 0..9 is enforced here, so getJMSPriority can parse the stored text back into the
    // same number.
    if (priority < 0 || priority > 9)
      throw new IllegalArgumentException("invalid priority setting");

    XSTPBase.insertOrReplaceChild(_headerJMSStandard, "JMSPriority", new Integer(priority).toString());
  }

  /**
   * set the JMS UserID.
   */
  public void setJMSXUserID(String userID) {
    XSTPBase.insertOrReplaceChild(_propertiesJMSStandard, "JMSXUserID", userID);
    // setup the type att
    XSTPBase.insertOrReplaceAtt(_propertiesJMSStandard.getChild("JMSXUserID"),
                                "type",
                                VAL_PROPERTY_TYPE[8]);

  }

  /**
   * set the JMS AppID.
   */
  public void setJMSXAppID(String appID) {
    XSTPBase.insertOrReplaceChild(_propertiesJMSStandard, "JMSXAppID", appID);
    // setup the type att
    XSTPBase.insertOrReplaceAtt(_propertiesJMSStandard.getChild("JMSXAppID"),
                                "type",
                                VAL_PROPERTY_TYPE[8]);
  }

  /**
   * set the JMS Delivery Count.
   */
  public void setJMSXDeliveryCount(int deliveryCount) {
    // Zero and negative counts are rejected; getJMSXDeliveryCount uses -1 to mean the count is
    // absent.
    if (deliveryCount <= 0)
      throw new IllegalArgumentException("invlaid delivery count value.");

    XSTPBase.insertOrReplaceChild(_propertiesJMSStandard, "JMSXDeliveryCount", new Integer(deliveryCount).toString());
    // setup the type att
    XSTPBase.insertOrReplaceAtt(_propertiesJMSStandard.getChild("JMSXDeliveryCount"),
                                "type",
                                VAL_PROPERTY_TYPE[4]);
  }

  /**
   * set the JMS Group ID.
   */
  public void setJMSXGroupID(String groupID) {
    XSTPBase.insertOrReplaceChild(_propertiesJMSStandard, "JMSXGroupID", groupID);
    // setup the type att
    XSTPBase.insertOrReplaceAtt(_propertiesJMSStandard.getChild("JMSXGroupID"),
                                "type",
                                VAL_PROPERTY_TYPE[8]);
  }

  /**
   * set the JMS Message Sequence.
   */
  public void setJMSXGroupSeq(int groupSeq) {
    XSTPBase.insertOrReplaceChild(_propertiesJMSStandard, "JMSXGroupSeq", new Integer(groupSeq).toString());
    // setup the type att
    XSTPBase.insertOrReplaceAtt(_propertiesJMSStandard.getChild("JMSXGroupSeq"),
                                "type",
                                VAL_PROPERTY_TYPE[4]);
  }

  /**
   * Set the message body as a string value.
   */
  public void setBody(String msg) {
    // Each setBody overload clears the body first, so the old string value and the old child nodes
    // never mix with the new ones.
    clearBody();
    _body.setValue(msg);
  }

  /**
   * set the entire document as message body.
   */
  public void setBody(Document doc) {
    clearBody();
    _body.addChild(new BaseTreeMessage(doc));
  }

  /**
   * set the message body by passing in an existing message node.
   */
  public void setBody(BaseTreeMessage msg) {
    clearBody();
    _body.addChild(msg);
  }

  ////////////////////////////////////////////////////////////////////////////////////
  // getters
  ////////////////////////////////////////////////////////////////////////////////////

  /**
   * get the XSTP message type name.
   */
  public String getMsgTypeName() {
    return XSTPBase.getAttValue(_message, "msg-type");
  }

  /**
   * get the XSTP message type.  Each type correlates to one of the message types that
   * extend the XSTPMessage.
   */
  public int getMsgType() {
    return getMsgType(getMsgTypeName());
  }

  /**
   * get the message type of the passed in message object.
   */
  public static int getMsgType(BaseTreeMessage msg) {
    // This reads the attribute directly from a raw tree, so callers can classify a message before
    // wrapping it; msg must not be null.
    return getMsgType(msg.getAtt("msg-type"));
  }

  /**
   * get the message type by passing in the name of the type.
   */
  public static int getMsgType(String msgType) {
    if (msgType != null) {
      for (int index = 0; index < VAL_MSG_TYPE.length; index++) {
        if (msgType.equals(VAL_MSG_TYPE[index]))
          return index;
      }
    } else {
      return -1;
    }

    return -1;
  }

  /**
   * get the compression type
   */
  public String getCompression() {
    return XSTPBase.getAttValue(_message, "compression");
  }

  /**
   * get the XSTP destination object associated with the message.
   */
  public XSTPDestination getJMSDestination() {
    BaseTreeMessage dest = _headerJMSStandard.getChild("JMSDestination");
    if (dest != null) {
      // A JMSDestination node with no child, such as one left after passing null to
      // setJMSDestination, is treated as having no destination.
      if (dest.hasChild()) {
        XSTPDestination xstpDest = new XSTPDestination();
        // The returned wrapper views the live child node, so edits made through it change this
        // message.
        xstpDest.setBaseMessage(dest.getFirstChild());
        return xstpDest;
      } else
        return null;
    } else
      return null;
  }

  /**
   * get the JMS Delivery Mode
   */
  public int getJMSDeliveryMode() {
    String deliveryMode = XSTPBase.getChildValue(_headerJMSStandard, "JMSDeliveryMode");
    if (deliveryMode != null) {
      for (int index = 0; index < VAL_JMS_DELIVERYMODE.length; index++) {
        if (deliveryMode.equals(VAL_JMS_DELIVERYMODE[index])) {
          // Stored values map back to JMS constants: index 0 gives 1 and index 1 gives 2. Anything
          // else gives -1.
          if (index == 0) {
            return 1;
          } else if (index == 1) {
            return 2;
          } else {
            return -1;
          }
        }
      }
    } else {
      return -1;
    }
    return -1;
  }

  /**
   * get the JMS MessageID.
   */
  public String getJMSMessageID() {
    return XSTPBase.getChildValue(_headerJMSStandard, "JMSMessageID");
  }

  /**
   * get the JMS Priority
   */
  public int getJMSPriority() {
    String priority = XSTPBase.getChildValue(_headerJMSStandard, "JMSPriority");
    // Integer.valueOf throws NumberFormatException when the stored text is not numeric, for
    // example in a received message.
    if (priority != null)
      return Integer.valueOf(priority).intValue();
    else
      return -1;
  }

  /**
   * get the JMS UserID
   */
  public String getJMSXUserID() {
    return XSTPBase.getChildValue(_propertiesJMSStandard, "JMSXUserID");
  }

  /**
   * get the JMS AppID
   */
  public String getJMSXAppID() {
    return XSTPBase.getChildValue(_propertiesJMSStandard, "JMSXAppID");
  }

  /**
   * get the JMS Delivery Count
   */
  public int getJMSXDeliveryCount() {
    String deliveryCount = XSTPBase.getChildValue(_propertiesJMSStandard, "JMSXDeliveryCount");
    if (deliveryCount != null)
      return Integer.valueOf(deliveryCount).intValue();
    else
      return -1;
  }

  /**
   * get the JMS Group ID.
   */
  public String getJMSXGroupID() {
    return XSTPBase.getChildValue(_propertiesJMSStandard, "JMSXGroupID");
  }

  /**
   * get the JMS Message Sequence.
   */
  public int getJMSXGroupSeq() {
    String groupSeq = XSTPBase.getChildValue(_propertiesJMSStandard, "JMSXGroupSeq");
    if (groupSeq != null) {
      return Integer.valueOf(groupSeq).intValue();
    } else {
      return -1;
    }
  }

  /**
   * get the string representation of the message body.
   */
  public String getBodyValue() {
    return _body.getValue();
  }

  /**
   * get the root node that contains all of the childred of the body node.
   */
  public BaseTreeMessage getBodyNode() {
    return _body;
  }

  ////////////////////////////////////////////////////////////////////////////////////
  // helper methods
  ////////////////////////////////////////////////////////////////////////////////////

  /**
   * clear the properties element of the message
   */
  public void clearProperties() {
    // The property section objects are rebuilt, and the cached fields are reassigned, so later
    // setters write into the new section.
    _message.removeChild("properties");
    _properties = _message.addChild("properties");
    _propertiesAppSpecific = _properties.addChild("app-specific");
    _propertiesJMSStandard = _properties.addChild("JMS-standard");
    _propertiesJMSStandard.addAtt("version", "JMS 1.01");
    _propertiesProviderSpecific = _properties.addChild("provider-specific");
  }

  /**
   * Helper method for determining where a specific property is stored.
   *
   * @return _propertiesAppSpecific, _propertiesJMSStandard or _propertiesProviderSpecific, depending on where the property is located, or null if it isn't found.
   */
  private BaseTreeMessage getPropertyRoot(String propName) {
    if (propName != null) {
      // Lookup is by prefix: JMSX names go to JMS-standard, and JMS_Open3 names go to
      // provider-specific. Other names starting with JMS are never found, even when they were
      // stored through setProviderProperty.
      if (propName.startsWith("JMS")) {
        if (propName.startsWith("JMSX")) {
          if (_propertiesJMSStandard.getChild(propName) != null)
            return _propertiesJMSStandard;
        } else if (propName.startsWith("JMS_Open3")) {
          if (_propertiesProviderSpecific.getChild(propName) != null)
            return _propertiesProviderSpecific;
        }
      } else {
        if (_propertiesAppSpecific.getChild(propName) != null)
          return _propertiesAppSpecific;
      }
    }
    return null;
  }

  /**
   * determine if a specified property exists.
   */
  public boolean propertyExists(String propName) {
    return (getPropertyRoot(propName) != null);
  }

  /**
   * get the value of a specified property.
   */
  public String getProperty(String propName) {
    BaseTreeMessage root = getPropertyRoot(propName);

    if (root != null) {
      String value = root.getChild(propName).getValue();
      if (value == null && root.getChild(propName).hasChild()) {
        // A property that holds nested XML rather than text is returned as that XML.
        value = root.getChild(propName).getChild().getXML();
      }
      return value;
    } else {
      return null;
    }
  }

  /**
   * get an enumeration of all the properties that are registered.
   */
  public Enumeration getPropertyNames() {
    // Names are listed in a fixed order: JMS-standard first, then app-specific, then
    // provider-specific.
    Vector props = new Vector(10,5);
    getChildNames(props, _propertiesJMSStandard);
    getChildNames(props, _propertiesAppSpecific);
    getChildNames(props, _propertiesProviderSpecific);
    return  props.elements();
  }

  /**
   * get the names of all the properties in a specific root property element.
   */
  private void getChildNames(Vector propNames, BaseTreeMessage root) {
    if (root.hasChild()) {
      BaseTreeMessage child;
      root.resetChildEnum();
      // The loop runs until the child just read is the last one. This relies on resetChildEnum
      // having moved the cursor back to the first child.
      do {
        child = root.getChild();
        propNames.addElement(child.getName());
      } while (root.getLastChild() != child);
    }
  }

  /**
   * get the type name of a specified property.
   */
  public String getPropertyTypeName(String propName) {
    BaseTreeMessage root = getPropertyRoot(propName);
    return (root != null) ? root.getChild(propName).getAtt("type") : null;
  }

  /**
   * get the type of a specified property.
   */
  public int getPropertyType(String propName) {
    String typeName = getPropertyTypeName(propName);
    if (typeName != null) {
      for (int index = 0; index < VAL_PROPERTY_TYPE.length; index++) {
        if (typeName.equals(VAL_PROPERTY_TYPE[index]))
          return index;
      }
    } else {
      return -1;
    }
    return -1;
  }

  /**
   * set a message property.
   */
  public void setProperty(String propertyName, String propertyValue, int propertyType)
    throws XSTPException {
    String value = null;
    try {
      // The type index is checked before the name, so a bad type is reported even when the name is
      // null.
      value = VAL_PROPERTY_TYPE[propertyType];
    } catch (Exception exc) {
      throw new XSTPException("Invalid property type");
    }
    // A null name is silently ignored.
    if (propertyName != null) {
      if (propertyName.startsWith("JMS")) {
        // JMSXGroupID and JMSXGroupSeq are the only JMS-prefixed names that callers may set, and
        // they are written to the JMS-standard section.
        if (propertyName.equals("JMSXGroupID") ||
            propertyName.equals("JMSXGroupSeq")) {
          XSTPBase.insertOrReplaceChild(_propertiesJMSStandard, propertyName, propertyValue);
          // setup the type att
          XSTPBase.insertOrReplaceAtt(_propertiesJMSStandard.getChild(propertyName),
                                      "type",
                                      value);
        } else {
          throw new XSTPException("user properties cannot begin with JMS");
        }
      } else {
        XSTPBase.insertOrReplaceChild(_propertiesAppSpecific, propertyName, propertyValue);

        // setup the type att
        XSTPBase.insertOrReplaceAtt(_propertiesAppSpecific.getChild(propertyName),
                                    "type",
                                    value);
      }
    }
  }

  /**
   * set a message provider property.
   */
  public void setProviderProperty(String propertyName, String propertyValue, int propertyType)
    throws XSTPException {
    String value = null;
    try {
      value = VAL_PROPERTY_TYPE[propertyType];
    } catch (Exception exc) {
      throw new XSTPException("Invalid property type");
    }
    if (propertyName != null) {
      // Only a JMS prefix is required here, but getPropertyRoot finds provider properties only
      // when they start with JMS_Open3.
      if (propertyName.startsWith("JMS")) {
        XSTPBase.insertOrReplaceChild(_propertiesProviderSpecific, propertyName, propertyValue);
        // setup the type att
        XSTPBase.insertOrReplaceAtt(_propertiesProviderSpecific.getChild(propertyName),
                                    "type",
                                    value);
      } else {
        throw new XSTPException("provider properties must begin with JMS");
      }
    }
  }

  /**
   * create a new JMS compliant message ID
   */
  public static String createMessageID() {
    Open3GUID guid = Open3GUID.createNewGUID();
    return "ID:" + guid;
  }

  /**
   * create a new JMS compliant message ID from an existing Open3GUID
   *
   * @param guid a pre-existing guid
   */
  public static String createMessageID(Open3GUID guid) {
    return "ID:" + guid;
  }

  /**
   * create a new Open3GUID from a JMS compliant message ID.
   *
   * @param messageID a message ID starting with "ID:".
   */
  public static Open3GUID createOpen3GUID(String messageID) {
    if (messageID != null && messageID.startsWith("ID:")) {
      try {
        // Strips the three-character "ID:" prefix. A string that Open3GUID will not accept yields
        // null, the same as a missing prefix.
        return new Open3GUID(messageID.substring(3));
      } catch (Exception exc) {
        // ignore
      }
    }

    return null;
  }

  /**
   * clear the xml body
   */
  public void clearBody() {
    _message.removeChild("body");
    _body = _message.addChild("body");
  }

  ////////////////////////////////////////////////////////////////////////////////////
  // base message
  ////////////////////////////////////////////////////////////////////////////////////

  /**
   * attach a base message to the XSTPMessage.  All of the other objects in the XSTPMessage
   * class will allow you to get and set individual properties of the message.
   * Only use this method if the underlying data doesn't already have a setter or getter.
   *
   * @return true if the base message is attached, otherwise false
   */
  public boolean setBaseMessage(BaseMessage msg) {
    // The section fields are re-read from the attached tree. A tree missing the header or
    // properties section makes a getChild call here fail with NullPointerException.
    if (super.setBaseMessage(msg)) {
      _header = _message.getChild("header");
      _headerJMSStandard = _header.getChild("JMS-standard");
      _properties = _message.getChild("properties");
      _propertiesAppSpecific = _properties.getChild("app-specific");
      _propertiesJMSStandard = _properties.getChild("JMS-standard");
      _propertiesProviderSpecific = _properties.getChild("provider-specific");
      _body = _message.getChild("body");
    } else {
      return false;
    }

    return true;
  }

  /**
   * clone the object.
   */
  public Object clone() {
    // The default tree built by the constructor is replaced by a deep copy, so the clone and the
    // original stay independent.
    XSTPMessage msg = new XSTPMessage();
    if (_message != null)
      msg.setBaseMessage((BaseTreeMessage)_message.clone());
    return msg;
  }
}
