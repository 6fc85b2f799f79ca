/*
 * Builds and reads a "director" element inside the inherited _message tree. Name, namespace, type
 * and GUID are stored as attributes, and an optional server is stored as a child node. Setters
 * write straight into the tree and getters read back from it, so no state is kept outside
 * _message. The type is stored as its VAL_DIR_TYPE name and turned back into an index on read.
 */
package org.pelrenor.xstp.message;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.message.schema.XSTPDirectorSchema;

public class XSTPDirector extends XSTPBase implements XSTPDirectorSchema
{
    public XSTPDirector()
    {
        // A director made without arguments still gets the IDX_DRT_STANDARD type, so its type
        // attribute is set from the start.
        this(null, null, IDX_DRT_STANDARD, null, null);
    }

    public XSTPDirector(String name, String namespace, int type)
    {
        this(name, namespace, type, null, null);
    }

    public XSTPDirector(String name, String namespace, int type, Open3GUID guid)
    {
        this(name, namespace, type, guid, null);
    }

    public XSTPDirector(String name, String namespace, int type, Open3GUID guid, XSTPServer server)
    {
        // This renames the element itself to "director", which is separate from the name attribute
        // that setName writes on the next line.
        _message.enableFragment();
        _message.setName("director");
        setName(name);
        setNamespace(namespace);
        setType(type);
        setGUID(guid);
        setServer(server);
    }

    public void setName(String str)
    {
        insertReplaceOrDeleteAtt(_message, "name", str);
    }
    
    public void setNamespace(String str)
    {
        insertReplaceOrDeleteAtt(_message, "namespace", str);
    }

    public void setType(int type)
    {
        // -1 clears the type attribute
        if (type == VAL_DIR_NOVALUE)
            _message.removeAtt("type");
        else
            try
            {
                // An index outside VAL_DIR_TYPE throws while indexing the array, and the catch
                // reports it as an IllegalArgumentException.
                insertOrReplaceAtt(_message, "type", VAL_DIR_TYPE[type]);
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException("Invalid type");
            }
    }
    
    public void setGUID(Open3GUID guid)
    {
        if (guid != null)
            insertReplaceOrDeleteAtt(_message, "guid", guid.toString());
        else
            insertReplaceOrDeleteAtt(_message, "guid", null);
    }
    
    public void setServer(XSTPServer server)
    {
        if (server != null)
            insertOrReplaceChildNode(_message, server);
        else  
            _message.removeChild("server");
    }
    
    public String getName()
    {
        return _message.getAtt("name");
    }
    
    public String getNamespace()
    {
        return _message.getAtt("namespace");
    }
    
    public int getType()
    {
        String strType = getTypeName();
        if (strType != null)
        {
            // Reverse lookup of the stored name: an attribute equal to VAL_DIR_TYPE[2] returns 2,
            // and an unknown name gives VAL_DIR_NOVALUE.
            for (int i=0; i<VAL_DIR_TYPE.length; i++)
                if (strType.equals(VAL_DIR_TYPE[i]))
                    return i;
            return VAL_DIR_NOVALUE;
        }
        return VAL_DIR_NOVALUE;
    }
    
    public String getTypeName()
    {
        return _message.getAtt("type");
    }

    public Open3GUID getGUID()
    {
        if(_message.getAtt("guid") != null)
            return new Open3GUID(_message.getAtt("guid"));
        return null; 
    }

    public XSTPServer getServer()
    {
        if (_message.hasChild())
        {
            XSTPServer ret = new XSTPServer();
            // Whatever node comes first is wrapped, and each call builds a new XSTPServer over it.
            ret.setBaseMessage(_message.getFirstChild());
            return ret;
        }
        return null;
    }
    
    public Object clone()
    {
        XSTPBase ret = new XSTPDirector();
        // With a null _message the copy keeps the defaults set by the no-argument constructor.
        if (_message != null)
            ret._message = (BaseTreeMessage)_message.clone();
        return ret;
    }
}
