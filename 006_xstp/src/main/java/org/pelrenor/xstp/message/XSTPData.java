package org.pelrenor.xstp.message;

import org.pelrenor.xstp.message.schema.XSTPDataSchema;
import org.pelrenor.xstp.message.schema.XSTPMessageSchema;

/**
 * The <code>XSTPData</code> class represents information relating to an XSTP data payload.
 * This class will most likely be used as a child or inner-class of other classes.
 */
public class XSTPData extends XSTPMessage implements XSTPDataSchema
{
  public XSTPData()
  {
    // A data message starts with priority 4, which stays set unless it is changed.
    super(0, "none");

    //we leave this set
    setJMSPriority(4);
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDataSchema#setJMSTimestamp(long)
   */
  public void setJMSTimestamp(long timestamp)
  {
    if (timestamp < 0)
    {
      throw new IllegalArgumentException("invalid timestamp setting");
    }

    // Negative timestamps are rejected above, so the stored text is always a non-negative decimal
    // number.
    insertOrReplaceChild(_headerJMSStandard, "JMSTimestamp", new Long(timestamp).toString());
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDataSchema#setJMSCorrelationID(String)
   */
  public void setJMSCorrelationID(String correlationID)
  {
    insertOrReplaceChild(_headerJMSStandard, "JMSCorrelationID", correlationID);
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDataSchema#setJMSReplyTo(XSTPDestination)
   */
  public void setJMSReplyTo(XSTPDestination destination)
  {
    // An empty JMSReplyTo child is made first so that the destination can be nested inside it; any
    // old destination in it is replaced.
    insertOrReplaceChild(_headerJMSStandard, "JMSReplyTo", null);
    insertOrReplaceChildNode(_headerJMSStandard.getChild("JMSReplyTo"), destination);
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDataSchema#setJMSRedelivered(boolean)
   */
  public void setJMSRedelivered(boolean isRedelivered)
  {
    insertOrReplaceChild(_headerJMSStandard, "JMSRedelivered", new Boolean(isRedelivered).toString());
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDataSchema#setJMSType(String)
   */
  public void setJMSType(String type)
  {
    insertOrReplaceChild(_headerJMSStandard, "JMSType", type);
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDataSchema#setJMSExpiration(long)
   */
  public void setJMSExpiration(long expiration)
  {
    if (expiration < 0)
    {
      throw new IllegalArgumentException("invalid expiration setting");
    }

    insertOrReplaceChild(_headerJMSStandard, "JMSExpiration", new Long(expiration).toString());
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDataSchema#setJMSXProducerTXID(String)
   */
  public void setJMSXProducerTXID(String id)
  {
    //placing standard message values in the properties
    insertOrReplaceChild(_propertiesJMSStandard, "JMSXProducerTXID", id);
    // Each property child carries a type attribute taken from VAL_PROPERTY_TYPE, and it has to be
    // set after the child exists because getChild would return null before that.
    insertOrReplaceAtt(_propertiesJMSStandard.getChild("JMSXProducerTXID"), "type", XSTPMessageSchema.VAL_PROPERTY_TYPE[8]);
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDataSchema#setJMSXConsumerTXID(String)
   */
  public void setJMSXConsumerTXID(String id)
  {
    //placing standard message values in the properties
    insertOrReplaceChild(_propertiesJMSStandard, "JMSXConsumerTXID", id);
    insertOrReplaceAtt(_propertiesJMSStandard.getChild("JMSXConsumerTXID"), "type", XSTPMessageSchema.VAL_PROPERTY_TYPE[8]);
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDataSchema#setJMSXRcvTimestamp(long)
   */
  public void setJMSXRcvTimestamp(long timestamp)
  {
    if (timestamp < 0)
    {
      throw new IllegalArgumentException("invalid receive timestamp setting");
    }

    //placing standard message values in the properties
    insertOrReplaceChild(_propertiesJMSStandard, "JMSXRcvTimestamp", new Long(timestamp).toString());
    insertOrReplaceAtt(_propertiesJMSStandard.getChild("JMSXRcvTimestamp"), "type", XSTPMessageSchema.VAL_PROPERTY_TYPE[5]);
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDataSchema#setJMSXState(int)
   */
  public void setJMSXState(int state)
  {
    // Only states 1 to 4 are accepted; getJMSXState returns -1 when no state is set.
    if ((state != 1) && (state != 2) && (state != 3) && (state != 4))
    {
      throw new IllegalArgumentException("invalid state setting");
    }

    //placing standard message values in the properties
    insertOrReplaceChild(_propertiesJMSStandard, "JMSXState", new Integer(state).toString());
    insertOrReplaceAtt(_propertiesJMSStandard.getChild("JMSXState"), "type", XSTPMessageSchema.VAL_PROPERTY_TYPE[4]);
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDataSchema#setSuperID(XSTPSuperID)
   */
  public void setSuperID(XSTPSuperID superID)
  {
    if (superID == null)
    {
      throw new NullPointerException("superID cannot be null");
    }

    //we are only ever going to have one of these, so lets delete the outer most tag if it exists
    _propertiesProviderSpecific.removeChild("JMS_Open3SuperID");

    //because of the fact that trees are really accessed by identifier and not property, we need to
    //manipulate the data in the underlying implementation more directly than normal
    BaseTreeMessage tmpChild = _propertiesProviderSpecific.addChild("JMS_Open3SuperID");
    // The type attribute goes on the wrapper element, and the superID tree is nested one level
    // below it.
    insertOrReplaceAtt(_propertiesProviderSpecific.getChild("JMS_Open3SuperID"), "type", XSTPMessageSchema.VAL_PROPERTY_TYPE[10]);
    tmpChild.addChild((BaseTreeMessage) superID.getBaseMessage());
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDataSchema#setDataType(int)
   */
  public void setDataType(int dataType)
  {
    String tmp = null;

    //make sure data type string is a valid value from the schema
    try
    {
      // An index outside VAL_DATATYPE fails the array access and is reported as
      // IllegalArgumentException.
      tmp = VAL_DATATYPE[dataType];
    }
    catch(Exception e)
    {
      throw new IllegalArgumentException("Invalid data type");
    }

    //because of the fact that trees are really accessed by identifier and not property, we need to
    //manipulate the data in the underlying implementation more directly than normal
    insertOrReplaceChild(_propertiesProviderSpecific, "JMS_Open3DataType", tmp);
    insertOrReplaceAtt(_propertiesProviderSpecific.getChild("JMS_Open3DataType"), "type", XSTPMessageSchema.VAL_PROPERTY_TYPE[8]);
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDataSchema#getJMSTimestamp()
   */
  public long getJMSTimestamp()
  {
    String tmp = getChildValue(_headerJMSStandard, "JMSTimestamp");

    if (tmp != null)
    {
      // Text that is not a number makes valueOf throw NumberFormatException; a missing value reads
      // as 0.
      return (Long.valueOf(tmp)).longValue();
    }

    return 0;
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDataSchema#getJMSCorrelationID()
   */
  public String getJMSCorrelationID()
  {
    return getChildValue(_headerJMSStandard, "JMSCorrelationID");
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDataSchema#getJMSReplyTo()
   */
  public XSTPDestination getJMSReplyTo()
  {
    BaseTreeMessage replyToMsg = null;

    if (((replyToMsg = _headerJMSStandard.getChild("JMSReplyTo")) != null) && replyToMsg.hasChild())
    {
      //we pass by reference as to reduce overhead
      XSTPDestination dest = new XSTPDestination();
      // The destination is read from the first child of JMSReplyTo, which is where setJMSReplyTo
      // puts it.
      dest.setBaseMessage(replyToMsg.getFirstChild());

      return dest;
    }
    else
    {
      return null;
    }
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDataSchema#getJMSRedelivered()
   */
  public boolean getJMSRedelivered()
  {
    String tmp = getChildValue(_headerJMSStandard, "JMSRedelivered");

    if (tmp != null)
    {
      // Any text other than "true", ignoring case, reads as false.
      return Boolean.valueOf(tmp);
    }

    return false;
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDataSchema#getJMSType()
   */
  public String getJMSType()
  {
    return getChildValue(_headerJMSStandard, "JMSType");
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDataSchema#getJMSExpiration()
   */
  public long getJMSExpiration()
  {
    String tmp = getChildValue(_headerJMSStandard, "JMSExpiration");

    if (tmp != null)
    {
      return (Long.valueOf(tmp)).longValue();
    }

    return 0;
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDataSchema#getJMSXProducerTXID()
   */
  public String getJMSXProducerTXID()
  {
    return getChildValue(_propertiesJMSStandard, "JMSXProducerTXID");
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDataSchema#getJMSXConsumerTXID()
   */
  public String getJMSXConsumerTXID()
  {
    return getChildValue(_propertiesJMSStandard, "JMSXConsumerTXID");
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDataSchema#getJMSXRcvTimestamp()
   */
  public long getJMSXRcvTimestamp()
  {
    String tmp = getChildValue(_propertiesJMSStandard, "JMSXRcvTimestamp");

    if (tmp != null)
    {
      return (Long.valueOf(tmp)).longValue();
    }

    return 0;
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDataSchema#getJMSXState()
   */
  public int getJMSXState()
  {
    String tmp = getChildValue(_propertiesJMSStandard, "JMSXState");

    if (tmp != null)
    {
      return Integer.valueOf(tmp).intValue();
    }

    return -1;
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDataSchema#getSuperID()
   */
  public XSTPSuperID getSuperID()
  {
    BaseTreeMessage superIDMsg = null;

    if ((superIDMsg = _propertiesProviderSpecific.getChild("JMS_Open3SuperID")) != null)
    {
      //we pass by reference as to reduce overhead
      XSTPSuperID superID = new XSTPSuperID();
      // The superID is the single nested child under the JMS_Open3SuperID wrapper.
      superID.setBaseMessage(superIDMsg.getChild());

      return superID;
    }
    else
    {
      return null;
    }
  }

  /**
  * @see org.pelrenor.xstp.message.schema.XSTPDataSchema#getDataTypeName()
  */
  public String getDataTypeName()
  {
    //because of the fact that trees are really accessed by identifier and not property, we need to
    //manipulate the data in the underlying implementation more directly than normal
    return getChildValue(_propertiesProviderSpecific, "JMS_Open3DataType");
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDataSchema#getDataType()
   */
  public int getDataType()
  {
    String dataType = getDataTypeName();

    if (dataType != null)
    {
      for(int i = 0; i < VAL_DATATYPE.length; i++)
      {
        if (dataType.equals(VAL_DATATYPE[i]))
        {
          return i;
        }
      }

      return -1;
    }

    return -1;
  }

  /**
   * @see org.pelrenor.xstp.message.BaseMessage#clone()
   */
  public Object clone()
  {
    // The clone goes through setBaseMessage, so the copy's message comes from a clone of this one
    // and not from a new default.
    XSTPMessage tmp = new XSTPData();

    if (_message != null)
    {
      tmp.setBaseMessage((BaseTreeMessage) _message.clone());
    }

    return tmp;
  }
}
