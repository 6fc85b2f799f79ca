package org.pelrenor.xstp.message;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.pelrenor.util.Open3Error;
import org.pelrenor.util.Open3Hash;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * a data message that stores a key/value pair, as well as
 * key/value child elements
 */
public class BaseTreeMessage implements BaseMessage, java.io.Serializable
{
    /**
     * size for each chunk when messages are being serialized
     */
    public static final int CHUNK_SIZE = 32768; // 32k

    /**
     * the name of the message - analogous to an XML element name
     */
    private String _name = null;
    /**
     * the message value - used to store a value within an element
     */
    private String _value = null;
    /**
     * the list of attributes to this message - analogous to an XML
     * attribute's name/value pair.  There can only be one instance
     * of each attribute
     */
    private Open3Hash _att_list = new Open3Hash();

    /**
     * boolean indicating if this message is a child, or the top
     * level message - this is a transient value
     */
    private transient boolean _hasParent = false;
    /**
     * boolean indicating if this is top-level message, but should be
     * treated as a child element
     */
    private boolean _fragment = false;

    /**
     * the list of child elements to this message - analogous to the
     * list of XML elements enclosed within another element.
     */
    private Open3Hash _child_list = new Open3Hash();
    /**
     * the current selected child name for enumeration purposes -
     * this is a transient value
     */
    private transient String _named_child = null;

    /**
     * the enumeration of the children named by _named_child... note
     * that when an enumeration is in progress, the list should not be
     * modified - this is a transient value
     */
    private transient Iterator _named_enum = null;
    /**
     * the enumeration of _child_list... note that when an
     * enumeration is in progress, the list must not be modified.
     */
    private transient Iterator _child_enum = null;
    /**
     * the enumeration of _att_list... note that when an enumeration
     * is in progress, the list must not be modified - this is a
     * transient value
     */
    private transient Iterator _att_enum = null;

    /**
     * Name used when logging from the static Open3Error.logMessage calls.
     */
    private static final String CLASS_NAME = "BaseTreeMessage";

    /** a default constructor, with no arguments defaults to name=null,
     * value=null, no parent
     * @see #BaseTreeMessage(String, String, boolean)
     */
    public BaseTreeMessage()
    {
    }

    /**
     *  a constructor for BaseTreeMessage where the name, value and
     *  parent are set
     * @param name a String with the name of this message
     * @param value a String with the value stored for this message
     * @param parent boolean indicator of a parent
     * @see #getName
     * @see #getValue
     */
    public BaseTreeMessage(String name, String value, boolean parent)
    {
        setName(name);
        setValue(value);
        _hasParent =  parent;
    }

    /**
     * construct a BaseTreeMessage from an XML Document instance
     * @param doc XML Document instance to use for constructing
     *             BaseTreeMessage
     * @see #BaseTreeMessage( Node )
     */
    public BaseTreeMessage(Document doc)
    {
        this(doc.getDocumentElement());
    }

    /**
     * construct a BaseTreeMessage from a DOM Node, forcing parent
     * @param node DOM Node to use for construction
     * @param hasParent boolean defining the message parent status
     * @see #BaseTreeMessage( Node )
     */
    public BaseTreeMessage(Node node, boolean hasParent)
    {
        this(node);
        _hasParent = hasParent;
    }

    /**
     * construct a BaseTreeMessage from a DOM Node instance
     * @param node DOM Node being used for construction
     * @see #BaseTreeMessage(Node, boolean)
     */
    public BaseTreeMessage(Node node)
    {
        short type = -1;

        // Nodes that are not elements, such as comments, give an empty message with a null name,
        // and getXML renders that as an empty string.
        if (node.getNodeType() == Node.ELEMENT_NODE)
        {
            NamedNodeMap node_atts = null;
            NodeList child_nodes = null;
            Attr att = null;

            setName(node.getNodeName());
            node_atts = node.getAttributes();
            if (node_atts != null)
            {
                int att_length = node_atts.getLength();
                for ( int y = 0; y < att_length; y++ )
                {
                    att = (Attr)node_atts.item(y);
                    // If an attribute name repeats, addAtt keeps the first value.
                    addAtt(att.getNodeName(),att.getNodeValue());
                }
            }

            // now setup the subnodes
            child_nodes = node.getChildNodes();
            if (child_nodes != null)
            {
                int child_length = child_nodes.getLength();
                for ( int y=0; y < child_length; y++ )
                {
                    type = child_nodes.item(y).getNodeType();
                    if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE)
                    {
                        // Each text node replaces the value, so for mixed content only the last
                        // text segment is kept; whitespace between child elements counts as text
                        // too.
                        setValue(child_nodes.item(y).getNodeValue());
                    }
                    else
                    {
                        // Every non-text node becomes a child, including comments, which end up
                        // with a null name.
                        addChild(new BaseTreeMessage(child_nodes.item(y), true));
                    }
                }
            }
        }
    }

    /**
     * set the name for this object
     * @param name String being used as name
     * @return boolean indicating success
     * @see #getName
     */
    public boolean setName(String name)
    {
        _name = name;
        return true;
    }

    /**
     * get the name for this object
     * @return String with name of object
     * @see #setName
     */
    public final String getName()
    {
        return _name;
    }

    /**
     * set the value for this object
     * @param value String being used as value
     * @return boolean indicating success
     * @see #getValue
     */
    public boolean setValue(String value)
    {
        _value = value;
        return true;
    }

    /**
     * get the value for this object
     * @return String with object value
     * @see #setValue
     */
    public final String getValue()
    {
        return _value;
    }

    /**
     * set message as a fragment (message with no parent,
     * but acting as a child)
     * @see #disableFragment
     */
    public final void enableFragment()
    {
        // Only top-level messages can become fragments; a message that has a parent is left
        // unchanged.
        if ( !_hasParent )
        {
            _fragment = true;
        }
    }

    /**
     * reset fragment status
     * @see #enableFragment
     */
    public final void disableFragment()
    {
        _fragment = false;
    }

    /**
     * get the fragment status of the messasge
     * @return boolean indicating if message is a fragment
     * @see #enableFragment
     */
    public final boolean isFragment()
    {
        return _fragment;
    }

    /**
     * add a child element.  If a child with this
     * name already exists, then it is replaced.
     * @param name String indicating the name of the child to add
     * @param value String containing value for the new child
     * @return BaseTreeMessage the newly created child element
     * @see #addChild( String )
     * @see #removeChild
     */
    public final BaseTreeMessage addChild( String name, String value )
    {
        BaseTreeMessage obj = new BaseTreeMessage( name, value, true);
        // Replacement on a duplicate name is up to Open3Hash.put; getNextChild iterates by key, so
        // it can return several children with the same name.
        _child_list.put(name,obj);
        return obj;
    }

    /**
     * add a child element.  If a child with this name already
     * exists, then it is replaced
     * @param name String of new child to be created.
     * @return BaseTreeMessage newly created child element
     * @see #addChild( String, String )
     * @see #removeChild
     */
    public final BaseTreeMessage addChild(String name)
    {
        return addChild( name, null );
    }

    /**
     *  add a child element.  If a child with this name already
     * exists, then it is replaced
     * @param child BaseTreeMessage instance to add as a child
     * @see #addChild( String, String )
     * @see #removeChild
     */
    public final BaseTreeMessage addChild(BaseTreeMessage child)
    {
        _child_list.put(child.getName(),child);
        child._hasParent = true;
        return child;
    }

    /**
     * remove a child element with the given name
     * @param name String of child name to be removed from the
     *             message
     * @see #getChild
     * @see #addChild
     */
    public final void removeChild(String name)
    {
        // The removed child keeps its _hasParent flag, so it will not print an XML header unless
        // that flag is reset.
        _child_list.remove(name);
    }

    /**
     * get a child with a given name
     * @param name String with child name to be retreived
     * @return BaseTreeMessage instance if child for this name is found,
     *     if no children with this name exist, null is returned
     * @see #addChild
     * @see #removeChild
     */
    public final BaseTreeMessage getChild(String name)
    {
        // The name is remembered so that getNextChild() can enumerate all children with this name.
        _named_child = name;
        _named_enum = null;
        return (BaseTreeMessage)_child_list.get(name);
    }

    /**
     * get the next child element
     * @return BaseTreeMessage instance being returned,
     *     if there are no more items, null is returned
     * @see #addChild
     * @see #removeChild
     */
    public final BaseTreeMessage getChild()
    {
        BaseTreeMessage obj = null;

        // Clears the named selection, so getNextChild() returns null until getChild(String) is
        // called again.
        _named_child = null;
        // When the iterator is used up, it restarts: after returning null once for an empty list,
        // the next call starts again from the first child. The list must not change during this
        // enumeration.
        if ((_child_enum != null && _child_enum.hasNext()) ||
                resetChildEnum())
        {
            obj = (BaseTreeMessage)_child_enum.next();
        }

        return obj;
    }

    /**
     *  get the first child element
     * @return BaseTreeMessage instance being returned,
     *     if there are no more items, null is returned
     * @see #addChild
     * @see #removeChild
     */
    public final BaseTreeMessage getFirstChild()
    {
        return (BaseTreeMessage)_child_list.getFirst();
    }

    /**
     * retrieve the next named child element
     * @return BaseTreeMessage next child with specified name, null if
     *     all names are exhausted or child of this name does not exist
     * @see #addChild
     * @see #getChild
     */
    public final BaseTreeMessage getNextChild()
    {
        BaseTreeMessage obj = null;

        // Same restart rule as getChild(): after running out, the enumeration starts again over
        // the children that share the selected name.
        if ((_named_enum != null && _named_enum.hasNext()) ||
                resetNamedEnum())
        {
            obj = (BaseTreeMessage)_named_enum.next();
        }

        return obj;
    }

    /**
     * get the last child element
     * @return BaseTreeMessage instance being returned,
     *     if there are no more items, null is returned
     * @see #addChild
     * @see #removeChild
     */
    public final BaseTreeMessage getLastChild()
    {
        return (BaseTreeMessage)_child_list.getLast();
    }

    /**
     * add a new attribute and value to the message
     * @param name String of attribute name
     * @param value String of attribute value
     * @return boolean indicating success of adding
     * @see #getAtt
     * @see #removeAtt
     * @see #replaceAtt
     */
    public final boolean addAtt(String name, String value)
    {
        // Unlike addChild, an existing attribute is never overwritten; use replaceAtt to change
        // it.
        if (!_att_list.containsKey(name))
        {
            _att_list.put(name,value);
            return true;
        }

        return false;
    }

    /**
     * get an attribute value given the name
     * @param name String with the name of the attribute to be retrieved
     * @return String containing attribute value, null if no
     *     attribute of this name exists
     * @see #addAtt
     * @see #replaceAtt
     * @see #removeAtt
     * @see #hasAtt(String)
     */
    public final String getAtt(String name)
    {
        return (String) _att_list.get(name);
    }

    /**
     * retrieve the next attribute value of this message
     * @return String containing the value of the next attribute,
     *     null is returned if no more attributes are to be
     *     enumerated or at the end of enumeration (if enumeration
     *     was over all attributes of this message)
     * @see #addAtt
     * @see #getAtt(String)
     * @see #getAttNames
     * @see #hasAtt()
     */
    public final String getAtt()
    {
        String obj = null;

        if ((_att_enum != null && _att_enum.hasNext()) ||
                resetAttEnum())
        {
            obj = (String)_att_enum.next();
        }
        return obj;
    }

    /**
     * get an iterator over the attribute names
     * @return Iterator of attribute names
     * @see #getAtt()
     * @see #getAttValues
     * @see #hasAtt()
     */
    public final Iterator getAttNames()
    {
        return _att_list.keys();
    }

    /**
     * get an iterator over the attribute values
     * @return Iterator of attribute values
     * @see #getAtt()
     * @see #getAttNames
     * @see #hasAtt()
     */
    public final Iterator getAttValues()
    {
        return _att_list.iterator();
    }

    /**
     * replace the attribute value of an attribute with a new one
     * @param name String with attribute to be replaced
     * @param newValue String containing new value of named attribute
     * @return boolean indicating if named attribute existed
     * @see #addAtt
     * @see #getAtt
     * @see #removeAtt
     */
    public final boolean replaceAtt(String name, String newValue)
    {
        // The attribute is removed and then put back, so an attribute whose stored value is null
        // counts as absent and is not replaced.
        if ( _att_list.remove(name) != null )
        {
            _att_list.put(name,newValue);
            return true;
        }
        return false;
    }

    /**
     * remove an existing attribute
     * @param name String with name of attribute to be removed
     * @return String with attribute value or null if named attribute
     *     did not exist
     * @see #addAtt
     * @see #getAtt
     * @see #replaceAtt
     */
    public final String removeAtt(String name)
    {
        return (String)_att_list.remove(name);
    }


    /**
     * check if object has a parent
     * @return boolean indicator of a parent
     * @see #hasChild()
     * @see #hasAtt()
     */
    public final boolean hasParent()
    {
        return _hasParent;
    }

    /**
     * check if object has any children
     * @return boolean indicator of any children
     * @see #hasParent()
     * @see #hasAtt()
     */
    public final boolean hasChild()
    {
        return !_child_list.isEmpty();
    }

    /**
     * check if object has a specific child element
     * @param name String of child to check for
     * @return boolean indicating if the name exists in the object
     * @see #hasChild
     */
    public final boolean hasChild(String name)
    {
        return _child_list.containsKey(name);
    }

    /**
     * check if an object has any attributes
     * @return boolean indicator of the presence/absence of
     *     attributes
     * @see #hasParent()
     * @see #hasChild()
     * @see #hasAtt(String)
     * @see #addAtt
     * @see #removeAtt
     */
    public final boolean hasAtt()
    {
        return !_att_list.isEmpty();
    }

    /**
     * check if an object has a specific attribute
     * @return boolean indicating if attribute exists
     * @see #hasAtt()
     * @see #addAtt
     * @see #removeAtt
     */
    public final boolean hasAtt(String name)
    {
        return _att_list.containsKey(name);
    }

    /**
     * Reset the child enumeration
     * @return boolean indicating of there are still children
     * @see #getChild()
     */
    public final boolean resetChildEnum()
    {
        _child_enum = _child_list.iterator();
        return (_child_enum != null && _child_enum.hasNext());
    }

    /**
     * reset the attribute enumeration
     * @return boolean indicating of there are still attributes
     * @see #getAtt()
     */
    public final boolean resetAttEnum()
    {
        if (_att_list != null)
        {
            _att_enum = _att_list.iterator();
            return( _att_enum.hasNext());
        }
        else
        {
            // A null attribute list reports true, and getAtt() would then call next() on a stale
            // or null iterator.
            return true;
        }
    }

    /**
     * reset the named child enumeration
     * @return boolean indicating of there are still children
     * @see #getNextChild()
     */
    public final boolean resetNamedEnum()
    {
        if (_named_child == null)
        {
            _named_enum = null;
            return false;
        }

        _named_enum = _child_list.getElementsByKey(_named_child);
        return _named_enum.hasNext();
    }

    /**
     * get this object encapsolated as an XML Document
     * @return org.w3c.dom.Document if SYS property javax.xml.parsers.DocumentBuilderFactory
     *     is set and a valid XML parser is in the classpath
     * @exception InstantiationException if the factory cannot be instantiated
     */
    public final Document getDocument() throws InstantiationException
    {
        try
        {
            DocumentBuilderFactory factory = null;
            DocumentBuilder builder = null;
            // The XML is rendered densely and parsed again, so the Document shows exactly what
            // send() would put on the wire.
            InputSource source = new InputSource(
                new StringReader (getXML(true)));


            factory = DocumentBuilderFactory.newInstance();
            builder = factory.newDocumentBuilder();

            return builder.parse(source);
        }
        catch (Exception e)
        {
            throw new InstantiationException(
                "Unable to create document: "+e);
        }
    }

    /**
     * given this object's name, attempt to instantiate the new XSTP
     * message type.
     * @return XSTPMessage of proper type, or null if it could not be
     *     instantiated
     */
    public final XSTPMessage createXSTPMessage()
    {
        XSTPMessage msg = null;
        // The type number comes from XSTPMessage.getMsgType. Type 5 and unknown types both give
        // null, but only unknown types are logged.
        switch (XSTPMessage.getMsgType(this))
        {
        case XSTPMessage.IDX_TYPE_DATA:
            msg = new XSTPData();
            break;
        case XSTPMessage.IDX_TYPE_REG:
            msg = new XSTPRegistration();
            break;
        case XSTPMessage.IDX_TYPE_REQ:
            msg = new XSTPRequest();
            break;
        case XSTPMessage.IDX_TYPE_INFO:
            msg = new XSTPInformation();
            break;
        case XSTPMessage.IDX_TYPE_PING:
            msg = new XSTPPing();
            break;
        case XSTPMessage.IDX_TYPE_KEEP_ALIVE:
            msg = null;
            break;
        default:
            Open3Error.logMessage( 3, 5, CLASS_NAME, "createXSTPMessage()", "unrecognized type: "+XSTPMessage.getMsgType(this)+", type = ["+getAtt("msg-type")+"]" );
            break;
        }
        if (msg != null)
        {
            // The new typed message takes its content from this message through setBaseMessage.
            msg.setBaseMessage( this );
        }
        return msg;
    }

    /**
     * render the message as XML, compact if dense is set
     * @return String containing object in XML format
     */
    public final String getXML(boolean dense)
    {
        return getXML( dense, null );
    }

    /**
     * render the message as XML (pretty)
     * @return String containing object in XML format
     */
    public final String getXML()
    {
        return getXML( false );
    }

    /**
     * render the message as XML (pretty)
     * @return String containing object in XML format
     */
    public final String toString()
    {
        return getXML();
    }

    /**
     * set the base message for this instance to the given message.
     * The name, value, attributes and children are taken over from
     * the given message.
     * @param input message to use as generate data for base message
     * @return boolean success / failure
     */
    public final boolean setBaseMessage(BaseMessage input)
    {
        if (input == null)
        {
            Open3Error.logMessage( 4, 5, CLASS_NAME,
                "setBaseMessage()","Empty message passed in");
            return false;
        }

        // Taking content from itself would change nothing, so it returns at once.
        if (input == this)
        {
            return true;
        }

        BaseTreeMessage temp = null;

        if (input instanceof BaseTreeMessage)
        {
            temp = (BaseTreeMessage)input;
        }
        else if (input instanceof XSTPMessage)
        {
            temp = (BaseTreeMessage)((XSTPMessage)input).getBaseMessage();
        }
        else
        {
            try
            {
                // Any other BaseMessage must clone into a BaseTreeMessage; a ClassCastException
                // here is caught and returns false.
                temp = (BaseTreeMessage)input.clone();
            }
            catch (Exception e)
            {
                return false;
            }
        }
        if (temp != null)
        {
            _name = temp._name;
            _value = temp._value;
            // The attribute and child lists are shared, not copied, so later changes through
            // either message show up in both. Use clone() to get an independent copy.
            _att_list = temp._att_list;
            _child_list = temp._child_list;
        }

        return temp != null;
    }

    /**
     * clone the given message
     * @return a copy of this object
     */
    public Object clone()
    {
        BaseTreeMessage n = null;
        Iterator ename = null;
        Iterator avalue = null;
        Iterator child = null;

        n = new BaseTreeMessage();
        n._name = _name;
        n._value = _value;
        n._fragment = _fragment;

        // clone att_list
        avalue = _att_list.iterator();
        ename = _att_list.keys();

        while (avalue.hasNext())
        {
            // Keys and values are walked side by side; this relies on both iterators of Open3Hash
            // giving the same order.
            n._att_list.put( ename.next(), avalue.next());
        }
        // clone children
        child = _child_list.iterator();

        while (child.hasNext())
        {
            BaseTreeMessage temp_c = (BaseTreeMessage) child.next();

            // every cloned child belongs to the new message
            BaseTreeMessage temp_n = (BaseTreeMessage) temp_c.clone();
            // A deep-cloned child always has a parent, so it never prints its own XML header. The
            // top-level clone starts with no parent.
            temp_n._hasParent = true;

            n._child_list.put( temp_n.getName(), temp_n);
        }
        return n;
    }

    /**
     * exists to support serializable, and override default writing of
     * the object - the value is written in chunks to avoid the string
     * size limitations of Java's DataOutputStreams
     */
    private void writeObject( ObjectOutputStream out ) throws IOException
    {
        out.writeObject( _name );
        out.writeObject( _att_list );
        // The order of writes here must match the order of reads in readObject exactly.
        out.writeObject( new Boolean( _fragment ));
        out.writeObject( _child_list );

        if (_value != null)
        {
            // The value is split into chunks of 32768 characters. For example, a value of 70000
            // characters gives 3 chunks: 32768, 32768 and 4464. A length that is an exact multiple
            // gives one trailing empty chunk.
            String value[] = new String[(_value.length()/CHUNK_SIZE)+1];
            for (int x=0; x < value.length; x++ )
            {
                if ( x == value.length-1 )
                {
                    value[x] = _value.substring( x * CHUNK_SIZE );
                }
                else
                {
                    value[x] = _value.substring( x * CHUNK_SIZE,
                                                 (x + 1) * CHUNK_SIZE );
                }
            }
            out.writeObject( value );
        }
        else
        {
            // A null array is written for a null value, so readObject can tell a null value apart
            // from an empty string.
            out.writeObject((String[])null);
        }

        out.flush();
    }

    /**
     * exists to support serializable, and override default reading of
     * the object - the value is read back from the chunks written by
     * writeObject
     */
    private void readObject( ObjectInputStream in ) throws IOException,
        ClassNotFoundException
    {
        _name = (String) in.readObject();
        _att_list = (Open3Hash) in.readObject();
        _fragment = ((Boolean)in.readObject()).booleanValue();
        _child_list = (Open3Hash) in.readObject();
        String value[] = (String[]) in.readObject();

        // only build the string if it was defined on write
        if (value != null)
        {
            // The buffer is sized to the largest possible total, so appending the chunks never
            // makes it grow.
            StringBuffer temp_str = new StringBuffer(CHUNK_SIZE * value.length );

            for (int x=0; x < value.length; x++)
            {
                temp_str.append(value[x]);
            }

            _value = temp_str.toString();
        }
        else
        {
            _value = null;
        }

        // now reset all children to have parents, the transient
        // parent flag is not serialized
        Iterator child_enum = _child_list.iterator();
        // The parent flag is transient and reads back as false, so direct children are marked
        // again here. Deeper levels are handled when their own readObject runs.
        while (child_enum.hasNext())
        {
            ((BaseTreeMessage) child_enum.next())._hasParent = true;
        }
    }

    /**
     * render the message as XML
     * @return String containing object in XML format
     */
    private final String getXML( boolean dense, String linePrefix )
    {
        String returnString = new String();   // return string

        // A message without a name renders as an empty string, and so do its children.
        if (_name == null)
        {
            // return nothing if nothing is set
            return returnString;
        }

        // (re-)start message with <?xml ... ?>
        if ((!_hasParent && !_fragment))
            returnString += "<?xml version=\"1.0" + "\"?>\n";  // xml header

        if (!dense)
        {
            if (linePrefix == null) linePrefix = new String();
            returnString += linePrefix;
        }

        // A value of "" still uses open and close tags; only a null value with no children gives a
        // self-closing tag.
        if ((!hasChild()) && (_value == null) )
        {
            // no children, no value, shorten tag
            returnString += "<"+_name+getAttString()+"/>";

            if (!dense)
            {
                returnString += "\n";  // end xml tag
            }
        }
        else
        {
            returnString += "<"+_name+getAttString()+">";

            if (_value != null)
            {
                // put the value inside the tag, any children
                // will be put after it
                returnString +=escapeXml(_value);
            }
            else
            {
                if (!dense)
                {
                    returnString += "\n";  // end xml tag
                }
            }

            if (hasChild())
            {
                // make sure we have children to grab
                for (int x=0; x < _child_list.size(); x++)
                {
                    // Each nesting level adds one tab of indentation in pretty mode.
                    if (!dense)
                    {
                        // Children are fetched by position with get(x), so the output order
                        // follows Open3Hash's insertion order.
                        returnString += ((BaseTreeMessage) _child_list.get(x)).getXML( dense, "\t"+linePrefix);
                    }
                    else
                    {
                        returnString += ((BaseTreeMessage) _child_list.get(x)).getXML( dense, null);
                    }
                }

                // indent the closing tag
                if (!dense)
                {
                    returnString += linePrefix;
                }
            }

            returnString += "</"+_name+">";

            if (!dense)
            {
                returnString += "\n";  // end xml tag
            }
        }

        return returnString;        // return the string
    }

    /**
     * combine all attributes of this message into a single
     * string of name="value" pairs, each preceded by a space
     */
    private final String getAttString()
    {
        // iterate through and add all the attibutes to the string
        String aString = new String();
        Iterator attName = _att_list.keys();

        while (attName.hasNext())
        {
            String name = (String)attName.next();
            // Attribute values are written inside quotes with markup characters escaped.
            aString += " "+name+"="+"\""+escapeXml((String) _att_list.get(name)) +"\"";
        }

        return aString;
    }

    /**
     * escape the XML markup characters of a string for output
     */
    public static String escapeXml(String s)
    {
        if (s == null)
        {
            return null;
        }
        StringBuffer buf = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
            case '&': buf.append("&amp;"); break;
            case '<': buf.append("&lt;"); break;
            case '>': buf.append("&gt;"); break;
            case '"': buf.append("&quot;"); break;
            default: buf.append(c); break;
            }
        }
        return buf.toString();
    }
}
