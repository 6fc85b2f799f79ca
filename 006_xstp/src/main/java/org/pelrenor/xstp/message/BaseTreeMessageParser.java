package org.pelrenor.xstp.message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.Vector;

import org.pelrenor.util.Open3Error;
import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;

/**
 * The BaseTreeMessageParser is an internal workhorse Object for XSTP,
 * based on what SAX implementation is available. It receives the SAX
 * events and returns a BaseTreeMessage.
 *
 */

public class BaseTreeMessageParser extends HandlerBase
{
    /**
     * When this implementation is chosen, setParser also installs the streaming reader factory.
     */
    public final static String SAX_IMPL = "org.apache.xerces.parsers.SAXParser";
    
    private Open3Error _err = new Open3Error();
    private Parser _parser = null;
    private BaseTreeMessage _message = null;
    private BaseTreeMessage _current = null;
    private boolean _isroot = true;
    private Vector _path = new Vector(10);

    public BaseTreeMessageParser()
    {this(SAX_IMPL);}

    public BaseTreeMessageParser(String impl)
    {
        _err.setClassName( "BaseTreeMessageParser" );

        if (!setParser(impl))
        {
            throw new IllegalArgumentException("Invalid parser name - " + impl);
        }
    }
    
    // Set the current parser to one specified - note that it
    // must be a SAX implementation.
    public boolean setParser(String impl)
    {
        try
        {
            // Initialize parser and send output to this object as the receiver
            _parser = (Parser) Class.forName(impl).newInstance();
            _parser.setDocumentHandler(this);
            _parser.setEntityResolver(this);

            // For Xerces, install a StreamingCharFactory as the reader factory
            if (_parser.getClass().getName().equals(SAX_IMPL))
            {
                // Reflection keeps the Xerces reader classes out of the compile-time dependencies.
                // Any failure makes setParser return false.
                Class[] args = {Class.forName("org.apache.xerces.readers.XMLEntityReaderFactory")};
                Method met = _parser.getClass().getMethod("setReaderFactory", args);
                Object[] param = {new StreamingCharFactory()};
                met.invoke(_parser, param);
            }

            return(true);
        }

        catch (Exception e)
        {_parser = null;}
            
        return(false);
    }

    public boolean isParserSet() {return(_parser != null);}
    
    // Parse returns a structure. If null is returned, there was a problem
    // with parsing the document.
    public BaseTreeMessage parse(InputSource source)
    {
        // Parser state is reset on each call, so one instance can parse successive messages, but
        // not concurrently.
        _isroot = true;
        _message = null;
        
        // make sure parser is set
        if (!isParserSet())
        {
            _err.logMessage(4,
                             5,
                             "parse()",
                             "Parser not properly defined");
        }

        // Parse the tree
        else try
        {_parser.parse(source);}

        catch (EOMException e)
        {
            // EOMException is the normal end, thrown when the root element closes. The message
            // parsed so far is returned.
            if (_message != null)
            {
                _err.logMessage(5,
                                 5,
                                 "parse()",
                                 "Message Parsed");
            }
        }

        catch (SAXException e)
        {
            _err.logMessage(3,
                             5,
                             "parse()",
                             "SAX Parser Error: " + e);
            _message = null;
        }

        catch (IOException e)
        {
            _err.logMessage(3,
                             5,
                             "parse()",
                             "IO Exception: " + e);
            _message = null;
        }
        
        // return a structure
        _path.removeAllElements();
        return(_message);
    }

    public BaseTreeMessage parse(String msg)
    {return(parse(new InputSource(new StringReader(msg))));}
    
    public BaseTreeMessage parse(InputStream in)
    {
        BufferedReader bufferedReader = null;
        
        try
        {bufferedReader = new BufferedReader(new InputStreamReader(in, "UTF8"));}

        catch (Exception e)
        {bufferedReader = new BufferedReader(new InputStreamReader(in));}

        return(parse(new InputSource(bufferedReader)));
    }

    public BaseTreeMessage parse(InputStreamReader in)
    {return(parse(new InputSource(in)));}

    // External entities and DTDs are read as empty documents
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException
    {return(new InputSource(new StringReader("")));}
    
    public void startElement(String name, AttributeList attrs) throws SAXException
    {
        _err.logMessage(5,
                         5,
                         "startElement()",
                         "name = " + name);

        // create a new structure for the root
        if (_isroot)
        {
            _isroot = false;
            _message = new BaseTreeMessage();
            _current = _message;
            _current.setName(name);
        }

        // If we're past the root node, then push old structure on the Vector
        // and add new child object
        else
        {
            // The parent is pushed so endElement can return to it.
            _path.addElement(_current);
            _current.addChild(name);
            // This relies on addChild(name) placing the new child last in the list.
            _current = _current.getLastChild();
        }

        // set the attributes
        for (int i = 0; i < attrs.getLength(); i++)
        {_current.addAtt(attrs.getName(i), attrs.getValue(i));}
    }

    public void endElement(String name) throws SAXException, EOMException 
    {
        _err.logMessage(5,
                         5,
                         "endElement()",
                         "name = " + name);

        // Return to parent structure if not at root
        if (_path.size() > 0)
        {
            int lastpos = _path.size() - 1;
            _current = (BaseTreeMessage) _path.elementAt(lastpos);
            _path.removeElementAt(lastpos);
        }

        else
        {
            _err.logMessage(5,
                             5,
                             "endElement()",
                             "end of message");
            throw new EOMException( "End of Message reached" );
        }
    }

    public void characters(char ch[], int start, int length) throws SAXException
    {
        // add onto end of structure
        if (_current.getValue() == null)
        {_current.setValue(new String(ch, start, length));}
        
        else
        {_current.setValue(_current.getValue() + new String(ch, start, length));}
    }
}
