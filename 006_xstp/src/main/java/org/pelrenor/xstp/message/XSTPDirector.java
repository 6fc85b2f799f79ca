package org.pelrenor.xstp.message;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.message.schema.XSTPDirectorSchema;

/**
 * The <code>XSTPDirector</code> class represents information relating to an XSTP director,
 * described by its name, namespace, type, guid and an optional server.
 * <p>
 * This class will most likely be used as a child or inner-class of other classes.
 *
 * @see org.pelrenor.util.Open3GUID
 * @see org.pelrenor.xstp.message.XSTPDestination
 * @see org.pelrenor.xstp.message.XSTPServer
 */
public class XSTPDirector extends XSTPBase implements XSTPDirectorSchema
{
  /**
   * Default Constructor.<br>
   * All values are optional.
   */
  public XSTPDirector()
  {
    // Type 0 is passed, so a default director has the first type instead of no type attribute.
    this(null, null, 0, null, null);
  }

  /**
   * One step above default Constructor.<br>
   * @see XSTPDirector#XSTPDirector()
   */
  public XSTPDirector(String name, String namespace, int type)
  {
    this(name, namespace, type, null, null);
  }

  /**
   * One step above previous Constructor.<br>
   * @see XSTPDirector#XSTPDirector(String, String, int)
   */
  public XSTPDirector(String name, String namespace, int type, Open3GUID guid)
  {
    this(name, namespace, type, guid, null);
  }

  /**
   * Full Constructor.<br>
   * @see XSTPDirector#XSTPDirector()
   */
  public XSTPDirector(String name, String namespace, int type, Open3GUID guid, XSTPServer server)
  {
    //allow for fragmentation
    _message.enableFragment();

    //set roll name
    _message.setName("director");

    //area to authorize upon
    setName(name);
    setNamespace(namespace);
    setType(type);

    //set server information
    setGUID(guid);
    setServer(server);
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDirectorSchema#setName(String)
   */
  public void setName(String name)
  {
    insertReplaceOrDeleteAtt(_message, "name", name);
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDirectorSchema#setNamespace(String)
   */
  public void setNamespace(String namespace)
  {
    insertReplaceOrDeleteAtt(_message, "namespace", namespace);
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDirectorSchema#setType(int)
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
      // Indices outside VAL_DIR_TYPE are reported as IllegalArgumentException; -1 is handled above
      // as removal.
      insertOrReplaceAtt(_message, "type", VAL_DIR_TYPE[type]);
    }
    catch(Exception e)
    {
      throw new IllegalArgumentException("Invalid type");
    }
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDirectorSchema#setGUID(Open3GUID)
   */
  public void setGUID(Open3GUID guid)
  {
    if (guid != null)
    {
      // The guid is kept as its text form; passing null removes the attribute.
      insertReplaceOrDeleteAtt(_message, "guid", guid.toString());
    }
    else
    {
      insertReplaceOrDeleteAtt(_message, "guid", null);
    }
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDirectorSchema#setServer(XSTPServer)
   */
  public void setServer(XSTPServer server)
  {
    if (server != null)
    {
      // Any existing server child is replaced, so a director holds at most one.
      insertOrReplaceChildNode(_message, server);
    }
    else
    {
      _message.removeChild("server");
    }
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDirectorSchema#getName()
   */
  public String getName()
  {
    return _message.getAtt("name");
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDirectorSchema#getNamespace()
   */
  public String getNamespace()
  {
    return _message.getAtt("namespace");
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDirectorSchema#getType()
   */
  public int getType()
  {
    String type = getTypeName();

    if (type != null)
    {
      // The index in VAL_DIR_TYPE is the type code, so the order of that array must match the
      // codes passed to setType.
      for(int i = 0; i < VAL_DIR_TYPE.length; i++)
      {
        if (type.equals(VAL_DIR_TYPE[i]))
        {
          return i;
        }
      }

      return -1;
    }

    return -1;
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDirectorSchema#getTypeName()
   */
  public String getTypeName()
  {
    return _message.getAtt("type");
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDirectorSchema#getGUID()
   */
  public Open3GUID getGUID()
  {
    if (_message.getAtt("guid") != null)
    {
      Open3GUID guid = new Open3GUID();
      guid.setGUID(_message.getAtt("guid"));

      return guid;
    }
    else
    {
      return null;
    }
  }

  /**
   * @see org.pelrenor.xstp.message.schema.XSTPDirectorSchema#getServer()
   */
  public XSTPServer getServer()
  {
    if (_message.hasChild())
    {
      XSTPServer server  = new XSTPServer();
      // The first child is taken as the server whatever its name is.
      server.setBaseMessage(_message.getFirstChild());

      return server;
    }
    else
    {
      return null;
    }
  }

  /**
   * @see org.pelrenor.xstp.message.BaseMessage#clone()
   */
  public Object clone()
  {
    // The copy starts as a default director and then takes a clone of this message, so the two
    // share no tree.
    XSTPBase base = new XSTPDirector();

    if (_message != null)
    {
      base._message = (BaseTreeMessage) _message.clone();
    }

    return base;
  }
}
