/*
 * Builds and reads a JMS-style message held as a tree of BaseTreeMessage nodes. The root is named
 * message and has header, properties and body children. Header holds a JMS-standard section, and
 * properties holds app-specific, JMS-standard and provider-specific sections. The constructor
 * creates that tree and caches each section in a field, and most setters and getters then work
 * through those fields and the static XSTPBase helpers, writing values as named children or
 * attributes and reading them back by the same names. setBaseMessage, clearProperties and
 * clearBody replace parts of the tree, so each rebinds the matching cached fields. Subclasses pass
 * a message type to the second constructor and override clone to keep their own class.
 */
package org.pelrenor.xstp.message;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.base.XSTPException;
import org.pelrenor.xstp.message.schema.XSTPMessageSchema;
import org.w3c.dom.Document;

public class XSTPMessage extends XSTPBase implements XSTPMessageSchema
{

  /**
   * Cached references into the tree; each must point at a node of the current _message, which is
   * why setBaseMessage and the clear methods reassign them.
   */
  protected BaseTreeMessage _header;
  protected BaseTreeMessage _headerJMSStandard;
  
  protected BaseTreeMessage _properties;
  protected BaseTreeMessage _propertiesAppSpecific;
  protected BaseTreeMessage _propertiesJMSStandard;
  protected BaseTreeMessage _propertiesProviderSpecific;
  
  protected BaseTreeMessage _body;

  
  public XSTPMessage()
  {
    super();

    _message.setName("message");
    _header = _message.addChild("header");
    {
      // Header Children
      _headerJMSStandard = _header.addChild("JMS-standard");
      {
        // Header-JMS-Standard Attributes & Children
        _headerJMSStandard.addAtt("version", "JMS 1.01");
      }

      // The braces are plain blocks: properties and body are added to _message, so they sit beside
      // header, not inside it.
      _properties = _message.addChild("properties");
      {
        // properties children
        _propertiesAppSpecific = _properties.addChild("app-specific");

        _propertiesJMSStandard = _properties.addChild("JMS-standard");
        {
          // JMS standard attributes & children
          _propertiesJMSStandard.addAtt("version", "JMS 1.01");
        }
        _propertiesProviderSpecific = _properties.addChild("provider-specific");
      }
      
      _body = _message.addChild("body");
    }
    
    // Defaults for every new message are delivery mode 1 (non-persistent) and priority 4; subclass
    // constructors may overwrite the priority afterwards, as the request and registration
    // constructors do.
    setJMSDeliveryMode(1);
    setJMSPriority(4);
  }
  
  /**
   * set up basic values for this message (extended by other classes)
   * @param msgType Index into VAL_MSG_TYPE.
   * @param compression Compression name, e.g. "none".
   */
  public XSTPMessage(int msgType, String compression)
  {
    // this() runs first so the tree and its cached fields exist before the type and compression
    // attributes are set on the root.
    this();
    setMsgType(msgType);
    setCompression(compression);
  }
  
  
  
  // ----------------
  //  Header Methods
  // ----------------
  
  /**
   * When sending a message, this method determines what queue/topic the message is going to.
   */
  public void setJMSDestination(XSTPDestination dest)
  {
    // The JMSDestination child is ensured first with no text, then dest's node is placed under it;
    // getJMSDestination reads that node back as the child's first child.
    XSTPBase.insertOrReplaceChild(_headerJMSStandard, "JMSDestination", null);
    XSTPBase.insertOrReplaceChildNode(_headerJMSStandard.getChild("JMSDestination"), dest);
  }
  
  public void setMsgType(int type)
  {
    String v = null;
    try
    {
      // An index outside VAL_MSG_TYPE, negative included, throws ArrayIndexOutOfBoundsException,
      // which is turned into IllegalArgumentException; the name, not the index, is stored as the
      // msg-type attribute.
      v = VAL_MSG_TYPE[type];
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException("Invalid format type");
    }
    XSTPBase.insertOrReplaceAtt(_message, "msg-type", v);
  }
  
  public void setCompression(String compressionType)
  {
    XSTPBase.insertOrReplaceAtt(_message, "compression", compressionType);
  }
  
  /**
   * Accepts 1 (non-persistent) or 2 (persistent).
   */
  public void setJMSDeliveryMode(int deliveryMode)
  {
    // Only 1 and 2 are accepted; each is stored as the matching name from VAL_JMS_DELIVERYMODE,
    // and getJMSDeliveryMode maps the name back to 1 or 2.
    if (deliveryMode == 1)
    {
      XSTPBase.insertOrReplaceChild(_headerJMSStandard, "JMSDeliveryMode", XSTPMessageSchema.VAL_JMS_DELIVERYMODE[IDX_JDM_NON_PERSISTENT]);
    }
    else if (deliveryMode == 2)
    {
      XSTPBase.insertOrReplaceChild(_headerJMSStandard, "JMSDeliveryMode", XSTPMessageSchema.VAL_JMS_DELIVERYMODE[IDX_JDM_PERSISTENT]);
    }
    else
    {
      throw new IllegalArgumentException("invalid delivery mode");
    }
  }

  public void setJMSMessageID(String messageID)
  {
    XSTPBase.insertOrReplaceChild(_headerJMSStandard, "JMSMessageID", messageID);
  }

  public void setJMSPriority(int priority)
  {
    // The valid range is 0 to 9 inclusive, so 9 is stored as the text 9 and 10 throws.
    if (priority < 0 || priority > 9)
    {
      throw new IllegalArgumentException("invalid priority setting");
    }
    XSTPBase.insertOrReplaceChild(_headerJMSStandard, "JMSPriority", new Integer(priority).toString());
  }

  
  // -----------------------
  //  JMSX Properties Setup
  // -----------------------
  
  public void setJMSXUserID(String userID)
  {
    // The child is written first so that getChild finds it when the type attribute is attached;
    // every typed property setter below uses the same two steps in this order.
    XSTPBase.insertOrReplaceChild(_propertiesJMSStandard, "JMSXUserID", userID);
    XSTPBase.insertOrReplaceAtt(_propertiesJMSStandard.getChild("JMSXUserID"), "type", XSTPMessageSchema.VAL_PROPERTY_TYPE[TYPE_JMSX_USERID]);
  }
  
  public void setJMSXAppID(String appID)
  {
    XSTPBase.insertOrReplaceChild(_propertiesJMSStandard, "JMSXAppID", appID);
    XSTPBase.insertOrReplaceAtt(_propertiesJMSStandard.getChild("JMSXAppID"), "type", XSTPMessageSchema.VAL_PROPERTY_TYPE[TYPE_JMSX_APPID]);
  }
  
  public void setJMSXDeliveryCount(int deliveryCount)
  {
    // Counts start at 1; 0 or a negative value is rejected.
    if (deliveryCount <= 0)
    {
      throw new IllegalArgumentException("invlaid delivery count value.");
    }
    XSTPBase.insertOrReplaceChild(_propertiesJMSStandard, "JMSXDeliveryCount", new Integer(deliveryCount).toString());
    XSTPBase.insertOrReplaceAtt(_propertiesJMSStandard.getChild("JMSXDeliveryCount"), "type", XSTPMessageSchema.VAL_PROPERTY_TYPE[TYPE_JMSX_DELIVERYCOUNT]);
  }
  
  public void setJMSXGroupID(String groupID)
  {
    XSTPBase.insertOrReplaceChild(_propertiesJMSStandard, "JMSXGroupID", groupID);
    XSTPBase.insertOrReplaceAtt(_propertiesJMSStandard.getChild("JMSXGroupID"), "type", XSTPMessageSchema.VAL_PROPERTY_TYPE[TYPE_JMSX_GROUPID]);
  }
  
  public void setJMSXGroupSeq(int groupSeq)
  {
    // Any int is accepted here, including 0 and negatives.
    XSTPBase.insertOrReplaceChild(_propertiesJMSStandard, "JMSXGroupSeq", new Integer(groupSeq).toString());
    XSTPBase.insertOrReplaceAtt(_propertiesJMSStandard.getChild("JMSXGroupSeq"), "type", XSTPMessageSchema.VAL_PROPERTY_TYPE[TYPE_JMSX_GROUPSEQ]);
  }
  
  
  // ------------------------
  //  Provider-specific Additions
  // ------------------------
  
  public void setState(int state)
  {
    // Stored under provider-specific so that getPropertyRoot finds it through its JMS_Open3
    // prefix.
    XSTPBase.insertOrReplaceChild(_propertiesProviderSpecific, "JMS_Open3State", new Integer(state).toString());
    XSTPBase.insertOrReplaceAtt(_propertiesProviderSpecific.getChild("JMS_Open3State"), "type", XSTPMessageSchema.VAL_PROPERTY_TYPE[TYPE_O3STATE]);
  }
  
  
  // --------------------------
  //  App Specific Data Setups
  // --------------------------
  
  public void setBody(String body)
  {
    // Clearing first makes the body hold only one form at a time: a text value, or a single child
    // node from the overloads below.
    clearBody();
    _body.setValue(body);
  }
  
  public void setBody(Document body)
  {
    clearBody();
    // The DOM document is wrapped in a new BaseTreeMessage before being added as the body's child.
    _body.addChild(new BaseTreeMessage(body));
  }
  
  public void setBody(BaseTreeMessage body)
  {
    clearBody();
    _body.addChild(body);
  }
  
  
  // -----------------------------
  //  header property value methods
  // -----------------------------

  public String getMsgTypeName()
  {
    return XSTPBase.getAttValue(_message, "msg-type");
  }
  
  public int getMsgType()
  {
    // Reads the stored name and maps it back to its VAL_MSG_TYPE index; see the static overload
    // for the no-value case.
    return getMsgType(getMsgTypeName());
  }
  
  /**
   * Allows an external source to request a message type without going through our class
   * @param msg The BaseTreeMessage that is an XSTP message
   * @return -1 if the correct value can not be found, otherwise the value of this message
   */
  public static int getMsgType(BaseTreeMessage msg)
  {
    // Reads the msg-type attribute straight from a raw tree, so callers can classify a message
    // before wrapping it in a subclass.
    return getMsgType(msg.getAtt("msg-type"));
  }
  
  public static int getMsgType(String type)
  {
    if (type != null)
    {
      // Linear search by exact, case-sensitive name; a null, unknown or differently cased name
      // yields VAL_MSG_NOVALUE.
      for (int i = 0; i < VAL_MSG_TYPE.length; i++)
      {
        if (type.equals(VAL_MSG_TYPE[i]))
        {

          return i;
        }
      }
      return VAL_MSG_NOVALUE;
    }
    return VAL_MSG_NOVALUE;
  }
  
  public String getCompression()
  {
    return XSTPBase.getAttValue(_message, "compression");
  }
  
  public XSTPDestination getJMSDestination()
  {
    BaseTreeMessage msg = _headerJMSStandard.getChild("JMSDestination");
    // A JMSDestination child with no node under it counts as no destination, the same as a missing
    // child.
    if (msg != null && msg.hasChild())
    {
      XSTPDestination dest = new XSTPDestination();
      dest.setBaseMessage(msg.getFirstChild());
      return dest;
    }
    return null;
  }
  
  public int getJMSDeliveryMode()
  {
    String mode = XSTPBase.getChildValue(_headerJMSStandard, "JMSDeliveryMode");
    if (mode != null)
    {
      // The stored name is matched against VAL_JMS_DELIVERYMODE; 1 or 2 is returned only for the
      // two known indices, and -1 for an absent value, an unknown name, or a name at any other
      // index.
      for (int i = 0; i < XSTPMessageSchema.VAL_JMS_DELIVERYMODE.length; i++)
      {
        if (mode.equals(XSTPMessageSchema.VAL_JMS_DELIVERYMODE[i]))
        {
          if (i == IDX_JDM_NON_PERSISTENT)
          {
            return 1;
          }
          else if (i == IDX_JDM_PERSISTENT)
          {
            return 2;
          }
          return -1;
        }
      }
      return -1;
    }
    return -1;
  }
  
  public String getJMSMessageID()
  {
    return XSTPBase.getChildValue(_headerJMSStandard, "JMSMessageID");
  }
  
  public int getJMSPriority()
  {
    String p = XSTPBase.getChildValue(_headerJMSStandard, "JMSPriority");
    // -1 marks an unset priority, since valid priorities are 0 to 9; a non-numeric stored value
    // makes Integer.valueOf throw NumberFormatException.
    if (p != null)
    {
      return Integer.valueOf(p).intValue();
    }
    return -1;
  }
  
  
  
  // --------------------------
  //  JMSX standard fields
  // --------------------------
  
  public String  getJMSXUserID()
  {
    return XSTPBase.getChildValue(_propertiesJMSStandard, "JMSXUserID");
  }

  public String  getJMSXAppID()
  {
    return XSTPBase.getChildValue(_propertiesJMSStandard, "JMSXAppID");
  }

  public int     getJMSXDeliveryCount()
  {
    String cs = XSTPBase.getChildValue(_propertiesJMSStandard, "JMSXDeliveryCount");
    // -1 means unset and cannot clash with a count written by the setter, which requires at least
    // 1; non-numeric text throws NumberFormatException.
    if (cs != null)
    {
      return Integer.valueOf(cs).intValue();
    }
    return -1;
  }
  
  public String  getJMSXGroupID()
  {
    return XSTPBase.getChildValue(_propertiesJMSStandard, "JMSXGroupID");
  }
  
  public int     getJMSXGroupSeq()
  {
    String ss = XSTPBase.getChildValue(_propertiesJMSStandard, "JMSXGroupSeq");
    if (ss != null)
    {
      // Unlike the delivery count, a stored sequence of -1 is possible, so -1 here does not prove
      // the property is absent.
      return Integer.valueOf(ss).intValue();
    }
    return -1;
  }
  

  //--------------------------
  // Provider-specific Additions
  //--------------------------

  public int getState()
  {
    // -1 stands for no state; setState accepts any int, so a stored -1 reads the same.
    String state = XSTPBase.getChildValue(_propertiesProviderSpecific, "JMS_Open3State");
    if (state != null)
    {
      return Integer.valueOf(state).intValue();
    }
    return -1;
  }
  
  
  // -------------------------
  //  App-Specific Data Calls
  // -------------------------
  
  public String getBodyValue()
  {
    return _body.getValue();
  }
  
  public BaseTreeMessage getBodyNode()
  {
    // Returns the live node, so edits to it change this message; clearBody rebinds _body, so a
    // reference taken before clearBody is not the new body.
    return _body;
  }
  
  // ------------------------
  //  Property getters/etc
  // ------------------------
  
  public void clearProperties()
  {
    // Rebuilds the same properties subtree as the constructor, JMS-standard version attribute
    // included, and rebinds all four property fields so later setters write into the new nodes.
    _message.removeChild("properties");
    _properties = _message.addChild("properties");
    _propertiesAppSpecific = _properties.addChild("app-specific");
    _propertiesJMSStandard = _properties.addChild("JMS-standard");
    _propertiesJMSStandard.addAtt("version", "JMS 1.01");
    _propertiesProviderSpecific = _properties.addChild("provider-specific");
  }
  
  private BaseTreeMessage getPropertyRoot(String propName)
  {
    // Routes by prefix: JMSX names go to JMS-standard, JMS_Open3 names to provider-specific, names
    // without JMS to app-specific, and any other JMS name, such as JMSCorrelationID, gives null. A
    // section is returned only if it already holds that child, so JMSXGroupID is found only after
    // it has been set.
    if (propName != null)
    {
      if (propName.startsWith("JMS"))
      {
        if (propName.startsWith("JMSX"))
        {
          if (_propertiesJMSStandard.getChild(propName) != null)
          {
            return _propertiesJMSStandard;
          }
        }
        else if (propName.startsWith("JMS_Open3"))
        {
          if (_propertiesProviderSpecific.getChild(propName) != null)
          {
            return _propertiesProviderSpecific;
          }
        }
      }
      else
      {
        if (_propertiesAppSpecific.getChild(propName) != null)
        {
          return _propertiesAppSpecific;
        }
      }
    }
    return null;
  }
  
  public boolean propertyExists(String propName)
  {
    // True only when the name routes to a section that holds that child; see getPropertyRoot for
    // the prefix rules.
    return getPropertyRoot(propName) != null;
  }
  
  /**
   * Returns the property's text value, or the XML of its child node when it has no text value.
   */
  public String getProperty(String propName)
  {
    String v = null;
    BaseTreeMessage root = getPropertyRoot(propName);
    
    if (root != null)
    {
      // A non-null root guarantees the named child exists, so these getChild(propName) calls find
      // it.
      v = root.getChild(propName).getValue();
      if (v == null && root.getChild(propName).hasChild())
      {
        v = root.getChild(propName).getChild().getXML();
      }
    }
    
    return v;
  }
  
  public Enumeration getPropertyNames()
  {
    // Names come in section order: JMS-standard, then app-specific, then provider-specific; the
    // enumeration is over a fresh Vector, so later changes to the message do not alter it.
    Vector v = new Vector(10);
    
    getChildNames(v, _propertiesJMSStandard);
    getChildNames(v, _propertiesAppSpecific);
    getChildNames(v, _propertiesProviderSpecific);

    return v.elements();
  }
  
  private void getChildNames(Collection col, BaseTreeMessage parent)
  {
    // Empty sections are skipped because the loop always reads at least one child. resetChildEnum
    // restarts the parent's child cursor, each getChild() moves to the next child, and the loop
    // ends when the node just read is the same object as the last child.
    if (parent.hasChild())
    {
      BaseTreeMessage child = null;
      parent.resetChildEnum();
      
      do
      {
        child = parent.getChild();
        col.add(child.getName());
      } while (parent.getLastChild() != child);
    }
  }
  
  public String getPropertyTypeName(String propName)
  {
    BaseTreeMessage root = getPropertyRoot(propName);

    if (root != null)
    {
      // Returns the raw type attribute; getPropertyType maps it to an index.
      return root.getChild(propName).getAtt("type");
    }

    return null;
  }
  
  public int getPropertyType(String propName)
  {
    String type = getPropertyTypeName(propName);
    
    if (type != null)
    {
      // Linear search of VAL_PROPERTY_TYPE; -1 covers an unknown property, a missing type
      // attribute and an unrecognised type name alike.
      for (int i = 0; i < VAL_PROPERTY_TYPE.length; i++)
      {
        if (type.equals(VAL_PROPERTY_TYPE[i]))
        {
          return i;
        }
      }
      return -1;
    }
    
    return -1;
  }
  
  public void setProperty(String propName, String propValue, int propType) throws XSTPException
  {
    String type = null;
    
    try
    {
      // The type index is checked before the name, so a bad index throws XSTPException even for a
      // null name; a null name with a valid index does nothing.
      type = VAL_PROPERTY_TYPE[propType];
    }
    catch (Exception e)
    {
      throw new XSTPException("Invalid property type");
    }
    
    if (propName != null)
    {
      // Among JMS-prefixed names, only JMSXGroupID and JMSXGroupSeq are settable here, and each
      // must carry its own fixed type index; JMSXGroupSeq with any other type throws, and a
      // non-numeric value for it throws NumberFormatException rather than XSTPException.
      if (propName.startsWith("JMS"))
      {
        if (propName.equals("JMSXGroupID"))
        {
          if (propType != TYPE_JMSX_GROUPID)
          {
            throw new XSTPException("JMSXGroupID must be of type " + VAL_PROPERTY_TYPE[TYPE_JMSX_GROUPID] + " - not " + type);
          }
          setJMSXGroupID(propValue);
        }
        else if (propName.equals("JMSXGroupSeq"))
        {
          if (propType != TYPE_JMSX_GROUPSEQ)
          {
            throw new XSTPException("JMSXGroupSeq must be of type " + VAL_PROPERTY_TYPE[TYPE_JMSX_GROUPSEQ] + " - not " + type);
          }
          setJMSXGroupSeq(Integer.valueOf(propValue).intValue());
        }
        else
        {
          throw new XSTPException("user properties cannot begin with JMS");
        }
      }
      else
      {
        // Any other name becomes an app-specific child written through insertOrReplaceChild, with
        // the type name attached as its type attribute.
        XSTPBase.insertOrReplaceChild(_propertiesAppSpecific, propName, propValue);
        XSTPBase.insertOrReplaceAtt(_propertiesAppSpecific.getChild(propName), "type", type);
      }
    }
  }
  
  public void setProviderProperty(String propName, String propValue, int propType) throws XSTPException
  {
    String type = null;
    
    try
    {
      type = VAL_PROPERTY_TYPE[propType];
    }
    catch (Exception e)
    {
      throw new XSTPException("Invalid property type");
    }
    
    if (propName != null)
    {
      // Provider names only need the JMS prefix here, but getPropertyRoot looks in
      // provider-specific only for names starting with JMS_Open3, so other names stored here are
      // listed by getPropertyNames yet not reported by propertyExists or getProperty.
      if (!propName.startsWith("JMS"))
      {
        throw new XSTPException("provider properties must begin with JMS");
      }
      else
      {
        XSTPBase.insertOrReplaceChild(_propertiesProviderSpecific, propName, propValue);
        XSTPBase.insertOrReplaceAtt(_propertiesProviderSpecific.getChild(propName), "type", type);
      }
    }
  }
  
  static public String createMessageID()
  {
    // Message IDs are the GUID text prefixed with ID:; createOpen3GUID strips that three-character
    // prefix.
    return "ID:" + Open3GUID.createNewGUID();
  }
  
  static public String createMessageID(Open3GUID guid)
  {
    return "ID:" + guid;
  }
  
  static public Open3GUID createOpen3GUID(String msgID)
  {
    // Returns null for a null ID, one without the ID: prefix, or text the Open3GUID constructor
    // rejects with an exception.
    if ((msgID != null) && msgID.startsWith("ID:"))
    {
      try
      {
        return new Open3GUID(msgID.substring(3));
      }
      catch (Exception e) { }
    }
    
    return null;
  }
  
  public void clearBody()
  {
    // The body node is dropped and a new empty one added, and _body is rebound so setBody and
    // getBodyNode use the new node.
    _message.removeChild("body");
    _body = _message.addChild("body");
  }
  
  public boolean setBaseMessage(BaseMessage msg)
  {
    // The cached section fields are looked up again by name only when the base class accepts the
    // new tree; on refusal they keep their previous nodes.
    if (super.setBaseMessage(msg))
    {
      _header = _message.getChild("header");
      _headerJMSStandard = _header.getChild("JMS-standard");
      
      _properties = _message.getChild("properties");
      _propertiesAppSpecific = _properties.getChild("app-specific");
      _propertiesJMSStandard = _properties.getChild("JMS-standard");
      _propertiesProviderSpecific = _properties.getChild("provider-specific");
      
      _body = _message.getChild("body");
      
      return true;
    }
    return false;
  }
  
  public Object clone()
  {
    // A fresh message is built, then its tree is replaced by a clone of this one; subclasses
    // override this to create their own class before the same swap.
    XSTPMessage msg = new XSTPMessage();
    
    if (_message != null)
    {
      msg.setBaseMessage((BaseTreeMessage)_message.clone());
    }
    
    return msg;
  }
}
