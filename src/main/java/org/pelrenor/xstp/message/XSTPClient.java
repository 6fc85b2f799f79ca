package org.pelrenor.xstp.message;

import org.pelrenor.xstp.message.schema.XSTPClientSchema;

/**
 * The <code>XSTPClient</code> class represents information relating to an XSTP client.
 * This class will most likely be used as a child or inner-class of other classes.
 * <p>
 * A client is described by the following attributes:
 * <li> name - The logical name of the client
 * <li> namespace - The organizational group that the client is a part of
 * <li> type - The type of the client
 * <li> properties - The properties pertaining to the client
 * <li> durable-name - The durable name of the client
 * <li> username - The username associated with the client
 * <p>
 * It may also carry a super id, a destination and a selector as children.
 */
public class XSTPClient extends XSTPBase implements XSTPClientSchema
{
  /**
   * Default Constructor.<br>
   * All values are optional.
   */
  public XSTPClient()
  {
    // Type 0 is passed, so a default client starts with the first type and the first properties
    // value, not with those attributes removed.
    this(null, null, IDX_CT_STANDARD, IDX_CP_STANDARD, null, null, null, null, null);
  }

  /**
   * One step above default Constructor.<br>
   * @see XSTPClient#XSTPClient()
   */
  public XSTPClient(String name, String namespace, int type)
  {
    this(name, namespace, type, IDX_CP_STANDARD, null, null, null, null, null);
  }

  /**
   * One step above previous Constructor.<br>
   * @see XSTPClient#XSTPClient(String, String, int)
   */
  public XSTPClient(String name, String namespace, int type, int properties)
  {
    this(name, namespace, type, properties, null, null, null, null, null);
  }

  /**
   * Full Constructor.<br>
   * @see XSTPClient#XSTPClient()
   */
  public XSTPClient(String name, String namespace, int type, int properties, String durableName, String username, XSTPSuperID superID, XSTPDestination destination, String selector)
  {
    //allow for fragmentation
    _message.enableFragment();

    //set roll name
    _message.setName("client");

    //area to authorize upon
    setName(name);
    // A null name or namespace removes the attribute rather than storing null.
    setNamespace(namespace);

    //set properties
    setType(type);
    setProperties(properties);

    //set client login id and name
    setDurableName(durableName);
    setUsername(username);

    //set super id
    setSuperID(superID);

    //set default destination
    setDestination(destination);

    //set selector
    setSelector(selector);
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPClientSchema#setName(String)
   */
  public void setName(String name)
  {
    insertReplaceOrDeleteAtt(_message, "name", name);
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPClientSchema#setNamespace(String)
   */
  public void setNamespace(String namespace)
  {
    insertReplaceOrDeleteAtt(_message, "namespace", namespace);
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPClientSchema#setType(int)
   */
  public void setType(int type)
  {
    //check if we are supposed to delete this
    if (type == VAL_CLNT_NOVALUE)
    {
      // A type of -1 removes the attribute; getType returns -1 for both a missing and an unknown
      // type.
      _message.removeAtt("type");
      return;
    }

    //check if type is ok
    try
    {
      // Any index outside VAL_CLNT_TYPE fails the array access and is reported as
      // IllegalArgumentException.
      insertOrReplaceAtt(_message, "type", VAL_CLNT_TYPE[type]);
    }
    catch(Exception e)
    {
      throw new IllegalArgumentException("Invalid type");
    }
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPClientSchema#setProperties(int)
   */
  public void setProperties(int properties)
  {
    //check if we are supposed to delete this
    if (properties == VAL_CLNT_NOVALUE)
    {
      _message.removeAtt("properties");
      return;
    }

    //check if properties is ok
    try
    {
      // Indices outside VAL_CLNT_PROPS are rejected the same way, with the same message text as
      // setType.
      insertOrReplaceAtt(_message, "properties", VAL_CLNT_PROPS[properties]);
    }
    catch(Exception e)
    {
      throw new IllegalArgumentException("Invalid type");
    }
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPClientSchema#setDurableName(String)
   */
  public void setDurableName(String durableName)
  {
    insertReplaceOrDeleteAtt(_message, "durable-name", durableName);
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPClientSchema#setUsername(String)
   */
  public void setUsername(String username)
  {
    insertReplaceOrDeleteAtt(_message, "username", username);
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPClientSchema#setSuperID(XSTPSuperID)
   */
  public void setSuperID(XSTPSuperID superID)
  {
    if (superID != null)
    {
      // An existing superID child is replaced, so the client keeps at most one.
      insertOrReplaceChildNode(_message, superID);
    }
    else
    {
      _message.removeChild("superID");
    }
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPClientSchema#setDestination(XSTPDestination)
   */
  public void setDestination(XSTPDestination destination)
  {
    if (destination != null)
    {
      insertOrReplaceChildNode(_message, destination);
    }
    else
    {
      _message.removeChild("destination");
    }
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPClientSchema#setSelector(String)
   */
  public void setSelector(String selector)
  {
    if (selector != null)
    {
      // The selector is stored as a child element's text, not as an attribute.
      insertOrReplaceChild(_message, "selector", selector);
    }
    else
    {
      _message.removeChild("selector");
    }
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPClientSchema#getName()
   */
  public String getName()
  {
    return _message.getAtt("name");
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPClientSchema#getNamespace()
   */
  public String getNamespace()
  {
    return _message.getAtt("namespace");
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPClientSchema#getType()
   */
  public int getType()
  {
    String type = getTypeName();

    if (type != null)
    {
      for(int i = 0; i < VAL_CLNT_TYPE.length; i++)
      {
        // The index in VAL_CLNT_TYPE is the type code, so the order of that array must match the
        // codes passed to setType.
        if (type.equals(VAL_CLNT_TYPE[i]))
        {
          return i;
        }
      }

      return VAL_CLNT_NOVALUE;
    }

    return VAL_CLNT_NOVALUE;
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPClientSchema#getTypeName()
   */
  public String getTypeName()
  {
    return _message.getAtt("type");
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPClientSchema#getProperties()
   */
  public int getProperties()
  {
    String properties = getPropertiesName();

    if (properties != null)
    {
      for(int i = 0; i < VAL_CLNT_PROPS.length; i++)
      {
        if (properties.equals(VAL_CLNT_PROPS[i]))
        {
          return i;
        }
      }

      return VAL_CLNT_NOVALUE;
    }

    return VAL_CLNT_NOVALUE;
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPClientSchema#getPropertiesName()
   */
  public String getPropertiesName()
  {
    return _message.getAtt("properties");
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPClientSchema#getDurableName()
   */
  public String getDurableName()
  {
    return _message.getAtt("durable-name");
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPClientSchema#getUsername()
   */
  public String getUsername()
  {
    return _message.getAtt("username");
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPClientSchema#getSuperID()
   */
  public XSTPSuperID getSuperID()
  {
    // A wrapper is returned only when the client has a superID child.
    if (_message.hasChild() && _message.getChild("superID") != null)
    {
      XSTPSuperID superID = new XSTPSuperID();
      superID.setBaseMessage(_message.getChild("superID"));

      return superID;
    }
    else
    {
      return null;
    }
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPClientSchema#getDestination()
   */
  public XSTPDestination getDestination()
  {
    // As in getSuperID, a wrapper is returned only when a destination child exists.
    if (_message.hasChild() && _message.getChild("destination") != null)
    {
      XSTPDestination destination  = new XSTPDestination();
      destination.setBaseMessage(_message.getChild("destination"));

      return destination;
    }
    else
    {
      return null;
    }
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPClientSchema#getSelector()
   */
  public String getSelector()
  {
    if (_message.hasChild())
    {
      BaseTreeMessage selector  = _message.getChild("selector");

      // A client can have children but no selector, so a null child is checked for here.
      if (selector != null)
      {
        return selector.getValue();
      }
    }

    return null;
  }

  /**
   * @see org.pelrenor.xstp.message.BaseMessage#clone()
   */
  public Object clone()
  {
    // The new client's default message is replaced by a clone of this one, so the copy does not
    // share its tree with the original.
    XSTPBase base = new XSTPClient();

    if (_message != null)
    {
      base._message = (BaseTreeMessage) _message.clone();
    }

    return base;
  }
}
