package org.pelrenor.xstp.message;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Enumeration;

import org.apache.xerces.framework.XMLParser;
import org.apache.xerces.parsers.DOMParser;
import org.pelrenor.util.Open3Error;
import org.pelrenor.util.Open3Hash;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Object represents a tree of Objects representing an XML document.
 * The XML data is simply included in as a tree structure with the
 * _att_list, _value and child objects. This object can be used in the
 * reception, creation, and sending of messages.
 * 
 */

public class BaseTreeMessage implements BaseMessage, Serializable
{
    /**
     * Largest number of characters per string when _value is serialized in chunks; see
     * writeObject.
     */
    static public final int CHUNK_SIZE = 32768;
    
    /** Element name and text value */
    private String _name = null;
    private String _value = null;
    /**
     * Attributes keyed by name; addAtt keeps the first value given for a name.
     */
    private Open3Hash _att_list = new Open3Hash();

    /** If the object is currently in a "tree" */
    private transient boolean _hasParent = false;
    /**
     * Fragment only suppresses the XML header on a root object; the header is also skipped for any
     * object that has a parent.
     */
    private boolean _fragment = false;

    /** Structure contents, if any */
    private Open3Hash _child_list = new Open3Hash();
    /**
     * Enumeration state for getChild(), getNextChild() and getAtt(). It is transient, so it
     * restarts after deserialization.
     */
    private transient String _named_child = null;
    private transient Enumeration _named_enum = null;
    private transient Enumeration _child_enum = null;
    private transient Enumeration _att_enum = null;
    
    private static final String CLASS_NAME = "BaseTreeMessage";

    public BaseTreeMessage()
    {}

    /**
     * Creates a Name/Value BaseTreeMessage Object.
     * 
     * @param name    Name of the Object
     * @param value   Value for the Object
     * @param parent  Whether the Object is part of a "Tree" 
     * 
     */
    
    public BaseTreeMessage(String name, String value, boolean parent)
    {
        setName(name);
        setValue(value);
        _hasParent = parent;
    }

    /**
     * Create a BaseTreeMessage Structure from an XML DOM document.
     * 
     * @param doc  XML DOM document
     * 
     */
    
    public BaseTreeMessage(Document doc)
    {this(doc.getDocumentElement());}
    
    /**
     * Create a BaseTreeMessage Structure from an XML DOM node
     * and specify if the Object is part of a "Tree".
     * 
     * @param node  XML DOM node
     * @param parent  Whether the node has a parent
     * 
     */
    
    public BaseTreeMessage(Node node, boolean parent)
    {
        this(node);
        _hasParent = parent;
    }
    
    /**
     * Create a BaseTreeMessage Object from an XML DOM node.
     * 
     * @param node  XML DOM node
     * 
     */
    
    public BaseTreeMessage(Node node)
    {
        // A node that is not an element leaves the name null, and getXML() then returns an empty
        // string for it.
        if (node.getNodeType() == Node.ELEMENT_NODE)
        {
            setName(node.getNodeName());
            NamedNodeMap attArray = node.getAttributes();

            // get the node's atributes
            if (attArray != null)
            {
                int attCount = attArray.getLength();
                for (int i = 0; i < attCount; ++i)
                {
                    Attr attr = (Attr) attArray.item(i);

                    // add the attribute
                    addAtt(attr.getNodeName(),attr.getNodeValue());
                }
            }
                    
            // get the node's children
            NodeList nl = node.getChildNodes();
            if (nl != null)
            {
                int length = nl.getLength();
                for (int i = 0; i < length; ++i)
                {
                    // setValue replaces the value, so when text is split over several text nodes
                    // only the last one is kept.
                    if ((nl.item(i).getNodeType() == Node.TEXT_NODE) || (nl.item(i).getNodeType() == Node.CDATA_SECTION_NODE))
                    {setValue(nl.item(i).getNodeValue());}
                    
                    else
                    {
                        // if it's not TEXT, call recursively
                        // NOTE: This call assumes a parent
                        addChild(new BaseTreeMessage(nl.item(i),true));
                    }
                }
            }
        }
    }
    
    /**
     * Set the Name value of the Object.
     * 
     * @param name  New Name Object
     * 
     * @return  whether the name change was successful
     * 
     */
    
    public boolean setName(String name)
    {
        _name = name;
        return(true);
    }

    /**
     * Return the current Object Name.
     * 
     * @return  Object Name
     * 
     */
    
    final public String getName() {return(_name);}

    /**
     * Set the Value of the Object.
     * 
     * @param value  New Object Value
     * 
     * @return  whether new Value was set
     * 
     */
    
    public boolean setValue(String value)
    {
        _value = value;
        return(true);
    }

    /**
     * Return the Object Value. This is generally used only if
     * this is a Name/Value BaseTreeMessage Object, but will return
     * whatever value has possibly been set for all BaseTreeMessage
     * Objects, regardless of whether this is a structural Object.
     * 
     * @return  Current Object Value
     * 
     */
    
    final public String getValue() {return(_value);}

    /**
     * Set the current BaseTreeMessage Object as a fragment.
     * The <?xml.. > header tag will not be generated if this
     * flag is set. Has no effect on an Object with a parent.
     * 
     */
    
    final public void enableFragment()
    {
        if (!_hasParent)
        {_fragment = true;}
    }

    /**
     * Turn off Fragment flag. Look for enableFragment() above
     * for description of what this flag does to the Object.
     * 
     */
    
    final public void disableFragment() {_fragment = false;}

    /**
     * Return true if Object is currently set as a "Fragment"
     * 
     * @return  Fragment Property of Object
     * 
     */
    
    final public boolean isFragment() {return(_fragment);}
    
    /**
     * Add a new Name/Child Object pair to the current BaseTreeMessage.
     * 
     * @param name   Name of the Child
     * @param value  Value of the Child
     * 
     * @return  the new child
     * 
     */
    
    final public BaseTreeMessage addChild(String name, String value)
    {
        // The child is created with a parent, so its XML carries no header.
        BaseTreeMessage child = new BaseTreeMessage(name,value,true);
        _child_list.put(name,child);
        
        return(child);
    }

     /**
     * Add a new Name Child Object to the current BaseTreeMessage.
     * This is just a simple structure Object.
     * 
     * @param name  Name of the Child
     * 
     * @return  the new child
     * 
     */
    
    final public BaseTreeMessage addChild(String name)
    {return(addChild(name,null));}

    /**
     * Add a new Child Object to the current BaseTreeMessage.
     * 
     * @param child  New Child BaseTreeMessage Object
     * 
     * @return  the added child
     * 
     */
    
    final public BaseTreeMessage addChild(BaseTreeMessage child)
    {
        _child_list.put(child.getName(),child);
        // Marking the parent suppresses the header when this child is written inside the tree.
        child._hasParent = true;
        
        return(child);
    }

    /**
     * Remove a child with name requested.
     * 
     * @param name  Name of Child 
     * 
     */
    
    final public void removeChild(String name)
    {
        BaseTreeMessage child;
        
        child = (BaseTreeMessage) _child_list.removeElement(name);
    }

    /**
     * Return the first child of a specific name. If the
     * value of the requested tag is of interest, a call to
     * getValue() is required.
     * 
     * @param name  Name of Child 
     * 
     * @return BaseTreeMessage of first requested occurance 
     * 
     */
    
    final public BaseTreeMessage getChild(String name)
    {
        // This is important for getNextChild(), as we know
        // a name enumeration is on going
        _named_child = name;
        if (resetNamedEnum())
        {_named_enum.nextElement();}
        
        return((BaseTreeMessage) _child_list.get(name));
    }

    /**
     * Return the next child of the child enumeration, restarting
     * the enumeration when it is exhausted. Clears the name used
     * by getNextChild().
     * 
     * @return Next child, null if there are no children
     * 
     */
    
    final public BaseTreeMessage getChild()
    {
        _named_child = null;
        // The enumeration restarts when exhausted, so repeated calls cycle through the children.
        // Null is returned only when there are none.
        if (((_child_enum != null) && (_child_enum.hasMoreElements())) || (resetChildEnum()))
        {return((BaseTreeMessage) _child_enum.nextElement());}
        
        return(null);
    }

    /**
     * Returns the first Child considered to be in the
     * "lead" of the structure. This is the Object at
     * position 0. Note this is only meaningful if no
     * deletion has occurred at this point.
     * 
     * @return BaseTreeMessage containing requested Object 
     * 
     */
    
    final public BaseTreeMessage getFirstChild()
    {return((BaseTreeMessage) _child_list.getFirst());}
    
    /**
     * Returns the subsequent child of the current child enumeration
     * with previous name specified by a call to getChild(name).
     * 
     * @return BaseTreeMessage containing requested Object 
     * 
     */
    
    final public BaseTreeMessage getNextChild()
    {
        // Uses the name from the last getChild(name). When that name is null, as after getChild(),
        // this returns null.
        if (((_named_enum != null) && (_named_enum.hasMoreElements())) || (resetNamedEnum()))
        {
            return((BaseTreeMessage) _named_enum.nextElement());
        }

        return(null);
    }
       
    /**
     * Returns the last Child considered to be in the
     * "lead" of the structure. This is the Object at
     * the last position. Note this is only meaningful if
     * no deletion has occurred at this point.
     * 
     * @return BaseTreeMessage containing requested Object 
     * 
     */
    
    final public BaseTreeMessage getLastChild()
    {return((BaseTreeMessage) _child_list.getLast());}
    
    /**
     * Add a new Attribute/Value pair to the current BaseTreeMessage.
     * 
     * @param attName   Name of the Attribute
     * @param attValue  Value of the Attribute
     * 
     * @return  name/value pair successfully added
     * 
     */
    
    final public boolean addAtt(String attName, String attValue)
    {
        // A duplicate name is rejected with false, and the existing value is kept.
        boolean rc = true;
        
        // make sure att doesn't already exist
        if (!_att_list.containsKey(attName))
        {_att_list.put(attName,attValue);}

        else
        {rc = false;}
        
        return(rc);
    }

    /**
     * Retrieve the value of the specific Attribute.
     *    
     * @return String that is value of the Attribute 
     * 
     */
   
    final public String getAtt(String attName)
    {return((String) _att_list.get(attName));}

    /**
     * Retrieve the value of the next attribute in the list.
     *    
     * @return String that is value of the Attribute 
     * 
     */
   
    final public String getAtt()
    {
        // Returns attribute values, not names, and restarts the enumeration when it is exhausted.
        if (((_att_enum != null) && (_att_enum.hasMoreElements())) || (resetAttEnum()))
        {return((String) _att_enum.nextElement());}

        return(null);
    }
   
    /**
     * Retrieve a list of the names of the Attributes.
     * 
     * @return Enumeration of Attribute names
     * 
     */
   
    final public Enumeration getAttNames()
    {return(_att_list.keys());}

    /**
     * Retrieve a list of the values of the Attributes.
     * 
     * @return Enumeration of Attribute results
     * 
     */
   
    final public Enumeration getAttValues()
    {return(_att_list.elements());}

    /**
     * Replace the value of an Attribute.
     * 
     * @return True if Attribute successfully replaced
     * 
     */
   
    final public boolean replaceAtt(String attName, String attValue)
    {
        boolean rc = true;
        
        // Only an attribute that already exists can be replaced; otherwise nothing is added and
        // false is returned.
        if (_att_list.removeElement(attName) != null)
        {_att_list.put(attName, attValue);}

        else
        {rc = false;}
        
        return(rc);
    }

    /**
     * Removes a specific Attribute.
     * 
     * @return Value of the removed attribute, null if not removed
     * 
     */
   
    final public String removeAtt(String attName)
    {
        Object obj;

        obj = _att_list.removeElement(attName);

        return((String) obj);
    }

    /**
     * Returns if the current Object has a parent
     * Object.
     * 
     * @return true if the Object has a parent
     * 
     */
    
    final public boolean hasParent() {return(_hasParent);}
    
    /**
     * Returns if the current Object has a child
     * Objects.
     * 
     * @return  true if the Object is structured
     * 
     */
    
    final public boolean hasChild() {return(!_child_list.isEmpty());}

    /**
     * Returns if the current Object has child with
     * name passed in.
     * 
     * @return whether Object has child with passed in name
     * 
     */
    
    final public boolean hasChild(String name)
    {return(_child_list.containsKey(name));}
    
    /**
     * Returns if the current Object has Attributes.
     * 
     * @return whether Object has Attributes
     * 
     */
    
    final public boolean hasAtt() {return(!_att_list.isEmpty());}
        
    /**
     * Returns if the current Object has Attribute of
     * name specified.
     * 
     * @return whether Object has an Attribute of name specified
     * 
     */
    
    final public boolean hasAtt(String name)
    {return(_att_list.containsKey(name));}

    /**
     * Resets the current child enumeration for getChild().
     * 
     * @return whether the enumeration was successful
     * 
     */
    
    final public boolean resetChildEnum()
    {
        _child_enum = _child_list.elements();
        return((_child_enum != null) && _child_enum.hasMoreElements());
    }

    /**
     * Resets the current attribute enumeration for getAtt().
     * 
     * @return whether the enumeration was successful
     * 
     */
    
    final public boolean resetAttEnum()
    {
        if (_att_list != null)
        {
            _att_enum = _att_list.elements();
            return(_att_enum.hasMoreElements());
        }
         
        return(true);
    }

    /**
     * Resets the current child enumeration for getNextChild().
     * 
     * @return whether the enumeration was successful
     * 
     */
    
    final public boolean resetNamedEnum()
    {
        // With no name recorded by getChild(name), there is nothing to enumerate.
        if (_named_child == null)
        {
            _named_enum = null;
            return(false);
        }

        _named_enum = _child_list.getElementsByKey(_named_child);
        return(_named_enum.hasMoreElements());
    }
    
    /**
     * Returns a DOM document of the BaseTreeMessage Object.
     * NOTE: due to the time consuming operation of this,
     * only use when necessary.
     * 
     * @return org.w3c.dom.Document of the BaseTreeMessage
     * 
     * @exception InstantiationException if there is a problem in Document creation
     * 
     */
    
    final public Document getDocument()
        throws InstantiationException
    {
        Document doc;

        // The tree is written out unformatted and reparsed with Xerces. Any parse failure becomes
        // an InstantiationException.
        try
        {
            DOMParser domParser = new DOMParser();
            ((XMLParser) domParser).parse(new InputSource(new StringReader(this.getXML(true))));
            doc = domParser.getDocument();
        }
        catch (Exception e)
        {throw new InstantiationException("Unable to create document");}

        return(doc);
    }

    final public XSTPMessage createXSTPMessage()
    {
        XSTPMessage msg = null;

        // Type codes: 0 data, 1 registration, 2 request, 3 information. Any other code logs and
        // returns null.
        switch(XSTPMessage.getMsgType(this))
        {
            case 0:
                msg = new XSTPData();
                break;

            case 2:
                msg = new XSTPRequest();
                break;

            case 3:
                msg = new XSTPInformation();
                break;

            case 1:
                msg = new XSTPRegistration();
                break;

            default:
                Open3Error.logMessage(3,
                                      5,
                                      CLASS_NAME,
                                      "createXSTPMessage()",
                                      "unrecognized type: " + XSTPMessage.getMsgType(this));
                break;
        }

        if (msg != null)
        {msg.setBaseMessage(this);}
        
        return(msg);
    }

    /**
    * Return a String representation of this structure with
    * XML encapsulation.
    * <P>
    * <B>WARNING:</B> Tree structures formatted for human consumption are
    * much lengthier than if not.
    * @param noFormat - Indication whether to format the XML for
    *                   human consumption
    * @return XML representation of object
    */
    
    final public String getXML(boolean noFormat)
    {return(getXML(noFormat,null));}

    /**
    * Return a String representation of this structure with
    * XML encapsulation. The XML will be formatted for human
    * consumption.
    * @return XML representation of object
    */
    
    final public String getXML() {return(getXML(false));}

    /**
    * Return the formatted XML representation of this object.
    * @return XML representation of object
    */
    
    final public String toString() {return(getXML());}
   
    /**
     * Import a message from another objects. This allows you to use a
     * simple object swap or imply some type of conversion.
     * 
     * @param msg  message to import
     * 
     * @return True if the import went well.
     * 
     */
    
    final public boolean setBaseMessage(BaseMessage msg)
    {
        boolean rc = true;
        BaseTreeMessage btm = null;
        String method = new String("setBaseMessage()");
        
        // A null message is rejected, and passing this object is a no-op that returns true.
        if (msg == null)
        {
            rc = false;
            Open3Error.logMessage( 4, 
                                   5,
                                   CLASS_NAME,
                                   method,
                                   "Empty message passed in" );
        }

        else if (msg == this) {}
        
        else if (msg instanceof BaseTreeMessage)
        {btm = (BaseTreeMessage) msg;}

        else if (msg instanceof XSTPMessage)
        {btm = (BaseTreeMessage) ((XSTPMessage) msg).getBaseMessage();}

        else try
        {btm = (BaseTreeMessage) msg.clone();}
        
        catch (Exception e)
        {rc = false;}

        if (btm != null)
        {
            // The attribute and child lists are shared by reference with the source, not copied,
            // so later changes show in both. _fragment and _hasParent are left as they were.
            _name = btm._name;
            _value = btm._value;
            _att_list = btm._att_list;
            _child_list = btm._child_list;
            rc = true;
        }

        else if ((msg != null) && (msg != this))
        {rc = false;}
         
        return(rc);
    }
    
    // Deep copy of the message tree
    public Object clone()
    {
        // Deep copy. The copy's own _hasParent stays false even if this object has a parent; only
        // the copied children are marked as having one.
        BaseTreeMessage copy = null;
        BaseTreeMessage child;
        Enumeration keys;
        
        copy = new BaseTreeMessage();
        copy._name = _name;
        copy._value = _value;
        copy._fragment = _fragment;
        
        // Here keys holds the attribute values and elements holds the names. The pairing relies on
        // both enumerations walking the list in the same order.
        keys = _att_list.elements();
        Enumeration elements = _att_list.keys();
        while( keys.hasMoreElements() )
        {copy._att_list.put( elements.nextElement(), keys.nextElement() );}
      
        keys = _child_list.elements();
        while( keys.hasMoreElements() )
        {
            child = (BaseTreeMessage)((BaseTreeMessage) keys.nextElement()).clone();
            child._hasParent = true;
            copy._child_list.put(child.getName(),child);
        }
       
        return( copy );
    }

    // Custom serialization of the object: the _value is written
    // as an array of strings of at most CHUNK_SIZE characters
    private void writeObject(ObjectOutputStream stream)
        throws IOException
    {
        // Field order here must match readObject exactly.
        stream.writeObject(_name);
        stream.writeObject(_att_list);
        stream.writeObject(new Boolean(_fragment));
        stream.writeObject(_child_list);
        
        if (_value != null)
        {
            // For example, a value of 70000 characters gives 70000/32768 = 2, plus 1 = 3 chunks of
            // 32768, 32768 and 4464. A length of exactly 65536 also gives 3 chunks, the last one
            // empty.
            int length = (int)(_value.length() / CHUNK_SIZE);
            length++;
            String chunkArray[] = new String[length];
            
            for (int i = 0; i < chunkArray.length; i++)
            {
               if (i == chunkArray.length - 1)
               {chunkArray[i] = _value.substring(i * CHUNK_SIZE);}
                         
               else
               {chunkArray[i] = _value.substring(i * CHUNK_SIZE, (i + 1) * CHUNK_SIZE);}
            }
            
            stream.writeObject(chunkArray);
        }
        
        else
        {stream.writeObject(( String[] ) null);}
        
        stream.flush();
    }

    // Rebuild the _value from its chunks in a buffer big enough
    // to hold the entire _value
    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException
    {
        _name = (String) stream.readObject();
        _att_list = (Open3Hash) stream.readObject();
        _fragment = ((Boolean) stream.readObject()).booleanValue();
        _child_list = (Open3Hash) stream.readObject();
        // A null array stands for a null _value, as distinct from an empty string.
        String[] chunkArray = (String[] ) stream.readObject();
        
        if (chunkArray != null)
        {
           // The capacity is an upper bound, since the last chunk may be shorter than CHUNK_SIZE.
           StringBuffer buff = new StringBuffer(chunkArray.length * CHUNK_SIZE);
         
           for (int i = 0; i < chunkArray.length; i++)
           {buff.append(chunkArray[i]);}
      
           _value = buff.toString();
        }
        
        else
        {_value = null;}

        // If it's in an ObjectSerialization, it either is or will be in a parent message,
        // so set it as having a parent
        Enumeration children = _child_list.elements();
        while (children.hasMoreElements())
        {((BaseTreeMessage)children.nextElement())._hasParent = true;}
    }
   
    
    /* ************************************************************
     * PRIVATE XML GENERATION ROUTINES
     * ************************************************************
     */
    
   /**
    * Return a String representation of this structure with
    * XML encapsulation. Without formatting, the XML has no
    * indentation and no new lines; this is the case if noFormat
    * is true. Otherwise the XML is indented with tabs and has
    * new lines.
    * 
    * @param noFormat - Indication whether to format the XML for
    *                   human consumption
    * @param tabStr   - String to hold the current indentation
    * 
    * @return XML representation of object
    * 
    */
    
    private final String getXML(boolean noFormat, String tabStr)
    {
        String objStr = new String();

        // If the name is null, it's been cleaned -- return ""
        if (_name == null)
        {return(objStr);}
        
        // If this is not a root object or if it's a fragment, do not use Header
        if ((!_hasParent) && (!_fragment))
        {objStr = objStr + "<?xml version=\"1.0\"?>\n";}
        
        // If formatting, add the current indentation
        if (!noFormat)
        {
            if (tabStr == null)
            {tabStr = new String();}

            objStr = objStr + tabStr;
        }
        
        // If it has no children and no value, use an empty tag
        if ((!hasChild()) && (_value == null))
        {
            objStr = objStr + "<" + _name + getAttString() + "/>";

            if (!noFormat)
            {objStr = objStr + "\n";}
        }
        
        else
        {
            // Create Parental tag
            objStr = objStr + "<" + _name + getAttString() + ">";

            // Add the value, or a new line if formatting
            if (_value != null)
            {objStr = objStr + escapeAtt(_value);}
            
            else if (!noFormat)
            {objStr = objStr + "\n";}

            // Loop through the entire list of children
            if (hasChild())
            {
                for (int i = 0; i < _child_list.size(); i++)
                {
                    if (!noFormat)
                    {
                        // Each level adds one tab to the indentation passed down.
                        objStr = objStr + ((BaseTreeMessage) _child_list.elementAt(i)).getXML(noFormat,"\t" + tabStr);
                    }
                    
                    else
                    {
                        objStr = objStr + ((BaseTreeMessage) _child_list.elementAt(i)).getXML(noFormat,null);
                    }
                }
                
                // Only use indentation for structured objects
                if (!noFormat)
                {objStr = objStr + tabStr;}
            }

            // Encapsulate string with final values
            objStr = objStr + "</" + _name + ">";
            if (!noFormat)
            {objStr = objStr + "\n";}
        }
    
        return(objStr);
    }

    /** 
    * Returns the String representing all the Attributes of this
    * object, each as name="value" preceded by a space.
    * 
    * @return XML representation of the Attributes
    * 
    */
    
    private final String getAttString()
    {
        String attStr = new String();
        String currentAtt;

        currentAtt = new String();

        // Cycle through all the Attribute names
        Enumeration attNames = _att_list.keys();

        while (attNames.hasMoreElements())
        {
            currentAtt = (String) attNames.nextElement();

            // Attribute values are always wrapped in double quotes.
            attStr = attStr + " " + currentAtt + "=\"" + escapeAtt((String)_att_list.get(currentAtt)) + "\"";
        }

        return(attStr);
    }

    private static String escapeAtt(String value)
    {
        if (value == null)
        {return(value);}

        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (c == '&') {buff.append("&amp;");}
            else if (c == '<') {buff.append("&lt;");}
            else if (c == '"') {buff.append("&quot;");}
            else {buff.append(c);}
        }
        return(buff.toString());
    }
}
