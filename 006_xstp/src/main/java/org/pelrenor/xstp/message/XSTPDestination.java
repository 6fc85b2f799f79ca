package org.pelrenor.xstp.message;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.message.schema.XSTPDestinationSchema;

/**
 * The <code>XSTPDestination</code> class represents an XSTP destination, described by its
 * name, namespace, type, guid and an optional director.
 *
 * @see org.pelrenor.util.Open3GUID
 * @see org.pelrenor.xstp.message.XSTPDirector
 * @see org.pelrenor.xstp.message.XSTPServer
 */
public class XSTPDestination extends XSTPBase implements XSTPDestinationSchema
{
  /**
   * Default Constructor.<br>
   * All values are optional.
   */
  public XSTPDestination()
  {
    // Type 0 is passed, so a default destination has the first type instead of no type attribute.
    this(null, null, 0, null, null);
  }

  /**
   * One step above default Constructor.<br>
   * @see XSTPDestination#XSTPDestination()
   */
  public XSTPDestination(String name, String namespace, int type)
  {
    this(name, namespace, type, null, null);
  }

  /**
   * One step above previous Constructor.<br>
   * @see XSTPDestination#XSTPDestination(String, String, int)
   */
  public XSTPDestination(String name, String namespace, int type, Open3GUID guid)
  {
    this(name, namespace, type, guid, null);
  }

  /**
   * Full Constructor.<br>
   * @see XSTPDestination#XSTPDestination()
   */
  public XSTPDestination(String name, String namespace, int type, Open3GUID guid, XSTPDirector director)
  {
    //allow for fragmentation
    _message.enableFragment();

    //set roll name
    _message.setName("destination");

    //area to authorize upon
    setName(name);
    setNamespace(namespace);
    setType(type);

    //set guid and director information
    setGUID(guid);
    setDirector(director);
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDestinationSchema#setName(String)
   */
  public void setName(String name)
  {
    insertReplaceOrDeleteAtt(_message, "name", name);
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDestinationSchema#setNamespace(String)
   */
  public void setNamespace(String namespace)
  {
    insertReplaceOrDeleteAtt(_message, "namespace", namespace);
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDestinationSchema#setType(int)
   */
  public void setType(int type)
  {
    //check if we are supposed to delete this
    if (type == -1)
    {
      _message.removeAtt("type");
      return;
    }

    //check if type is ok
    try
    {
      // Indices outside VAL_DEST_TYPE are reported as IllegalArgumentException; -1 is handled
      // above as removal.
      insertOrReplaceAtt(_message, "type", VAL_DEST_TYPE[type]);
    }
    catch(Exception e)
    {
      throw new IllegalArgumentException("Invalid type");
    }
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDestinationSchema#setGUID(Open3GUID)
   */
  public void setGUID(Open3GUID guid)
  {
    if (guid != null)
    {
      // The guid is stored as the text form from toString, and getGUID parses that same text back.
      insertReplaceOrDeleteAtt(_message, "guid", guid.toString());
    }
    else
    {
      insertReplaceOrDeleteAtt(_message, "guid", null);
    }
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDestinationSchema#setDirector(XSTPDirector)
   */
  public void setDirector(XSTPDirector director)
  {
    if (director != null)
    {
      // Any existing director child is replaced, so a destination holds at most one.
      insertOrReplaceChildNode(_message, director);
    }
    else
    {
      _message.removeChild("director");
    }
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDestinationSchema#getName()
   */
  public String getName()
  {
    return _message.getAtt("name");
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDestinationSchema#getNamespace()
   */
  public String getNamespace()
  {
    return _message.getAtt("namespace");
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDestinationSchema#getType()
   */
  public int getType()
  {
    String type = getTypeName();

    if (type != null)
    {
      for(int i = 0; i < VAL_DEST_TYPE.length; i++)
      {
        if (type.equals(VAL_DEST_TYPE[i]))
        {
          return i;
        }
      }

      return -1;
    }

    return -1;
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDestinationSchema#getTypeName()
   */
  public String getTypeName()
  {
    return _message.getAtt("type");
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDestinationSchema#getGUID()
   */
  public Open3GUID getGUID()
  {
    if (_message.getAtt("guid") != null)
    {
      Open3GUID guid = new Open3GUID();
      // Every call builds a new Open3GUID from the stored text.
      guid.setGUID(_message.getAtt("guid"));

      return guid;
    }
    else
    {
      return null;
    }
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDestinationSchema#getDirector()
   */
  public XSTPDirector getDirector()
  {
    if (_message.hasChild())
    {
      XSTPDirector director  = new XSTPDirector();
      // The first child is taken as the director whatever its name is.
      director.setBaseMessage(_message.getFirstChild());

      return director;
    }
    else
    {
      return null;
    }
  }

  /**
   * The <code>getHash()</code> method simply returns the concatenation of the <code>namespace</code>
   * and the <code>name</code> attributes of this object, separated by a colon.
   */
  public String getHash()
  {
    // A missing part shows up as the text "null", so for example a name "q" with no namespace
    // gives "null:q".
    return getNamespace() + ":" + getName();
  }

  /**
   * @see org.pelrenor.xstp.message.BaseMessage#clone()
   */
  public Object clone()
  {
    // The copy starts as a default destination and then takes a clone of this message, so the two
    // share no tree.
    XSTPBase base = new XSTPDestination();

    if (_message != null)
    {
      base._message = (BaseTreeMessage) _message.clone();
    }

    return base;
  }
}
