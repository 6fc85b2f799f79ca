package org.pelrenor.xstp.message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.pelrenor.util.Open3Error;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * an XML Parser that is designed for stream reading - this parser
 * will block until a </close> tag is read for an opened element, it
 * creates a BaseTreeMessage data from the strings
 */
public class BaseTreeMessageParser extends DefaultHandler
{
    /**
     * the SAX 2 implementation used for this
     */
    public static final String SAX_IMPL =
        "org.apache.xerces.parsers.SAXParser";  // default SAX parser to use

    /**
     * One shared exception instance is thrown to end every parse, so no new exception has to be
     * built for each message.
     */
    private static final EOMException EOM =
        new EOMException("End of Message reached");
    private Open3Error _err = new Open3Error("BaseTreeMessageParser");
    private XMLReader _reader = null;          // the XML reader being used

    private BaseTreeMessage _message = null;   // top of message structure
    private BaseTreeMessage _current = null;   // the current message
    private boolean _isroot = true; // indicates the root element has not yet
                                    // been parsed
    private ArrayList _path = new ArrayList(10);  // an arrayList for the message
                                                  // we keep track of the parent by the
                                                  // size of this array
    private boolean _notify = false;

    /**
     * create a new parser instance with no parser set
     */
    public BaseTreeMessageParser()
    {
    } //Constructor

    /**
     * create a new parser instance with the given
     * parser set.  The parser name is required
     * @param parser String with the class name of the SAX parser
     * @exception IllegalArgumentException if the parser could not be set
     * @see #setParser
     */
    public BaseTreeMessageParser( String parser )
    {
        if (!setParser( parser ))
        {
            throw new IllegalArgumentException("Invalid parser name - "+parser);
        }
    } //Constructor

    /**
     * set the parser to be used
     * @param parser String name of parser to use
     * @return boolean on success/failure
     */
    public boolean setParser(String parser)
    {
        try
        {
            XMLReader temp = XMLReaderFactory.createXMLReader( parser );
            temp.setContentHandler( this );

            // keep external entities in received messages from being resolved
            try
            {
                // Each feature is set on a best-effort basis: a parser that does not support them
                // is still used, with its default entity handling.
                temp.setFeature("http://xml.org/sax/features/external-general-entities", false);
                temp.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (SAXException fe)
            {
            }

            // if parser is Apache parser, do a fast setup, otherwise leave as is
            if (parser.equals("org.apache.xerces.parsers.SAXParser"))
            {
                Class[] classes = new Class[1];
                classes[0] = Class.forName("org.apache.xerces.readers.XMLEntityReaderFactory");
                Method m = temp.getClass().getMethod("setReaderFactory",classes);
                Class tempClass = Class.forName("org.pelrenor.util.StreamingCharFactory");
                m.invoke(temp,tempClass.newInstance());
            }
            // The reader is stored only after every setup step has succeeded, so a failed
            // setParser keeps the previous reader.
            _reader = temp;
            return true;
        }
        catch (Exception e)
        {
            _err.logMessage( 3, 2, "setParser()",
               "Parser was not set: "+e);
        }
        return false;
    } //setParser()

    /**
     * return a boolean indicating if a parser has been
     * set
     * @return boolean indicating if a parser is set
     */
    public boolean isParserSet()
    {
        return _reader != null;
    }

    /**
     * parse an XSTP Message from a InputSource .  This method will
     * block until an end of message (end tag returning the element
     * back to parent of parent) is reached
     * @param source InputSource that is used to create nodes
     * @return BaseTreeMessage generated or null if there is an error
     * @exception IOException if a read error occurs during the parsing
     * @see #parse( String )
     */
    public BaseTreeMessage parse(InputSource source)
        throws IOException
    {
        // The log level is checked once per parse, not once per SAX event.
        _notify = Open3Error.isLevelEnabled(5,5);

        _isroot = true;
        _message = null;

        if (!isParserSet())
        {
            _err.logMessage( 4, 5, "parse()",
                "Parser not properly defined" );
            return null;
        }

        try
        {
            // A normal message ends with EOMException thrown from endElement. If the stream ends
            // without it, whatever partial message was built is still returned.
            _reader.parse( source );
        }
        catch (EOMException e)
        {
            if (_message != null)
            {
                if (_notify)
                {
                    _err.logMessage( 5, 5,
                        "parse()", "Message Parsed" );
                }
                // return the message
            }
        }
        catch (SAXException e)
        {
            _err.logMessage( 3, 5, "parse()",
                "SAX Parser Error: "+e);
            // On a parse error the message is set to null, and _current and _isroot are reset at
            // the start of the next parse.
            _message = null;
        }
        catch (IOException e)
        {
            _err.logMessage( 3, 5, "parse()",
                "IO Exception: "+e);
            _message = null;
        }

        // The path is cleared so that a message left unfinished by an error does not affect the
        // next parse.
        _path.clear();
        return _message;
    } //parse()

    /**
     * parse an XSTP Message from a String.  This method will
     * block until an end of message (end tag returning the element
     * back to parent of parent) is reached
     * @param source String containing the XML message
     * @return BaseTreeMessage generated or null if there is an error
     * @exception IOException if a read error occurs during the parsing
     * @see #parse( InputSource )
     */
    public BaseTreeMessage parse(String source)
        throws IOException
    {
        return parse( new InputSource( new StringReader(source) ));
    } //parse()

    /**
     * parse an XSTP Message from a input stream.  This method will
     * block until an end of message (end tag returning the element
     * back to parent of parent) is reached
     * @param source InputStream being read to create the message
     * @return BaseTreeMessage generated or null if there is an error
     * @exception IOException if there is a IO problem generating the
     *     message
     */
    public BaseTreeMessage parse(InputStream source)
        throws IOException
    {
        BufferedReader buffer = null;

        try
        {
            // UTF-8 is tried first. If the encoding cannot be set up, the platform default charset
            // is used instead.
            buffer = new BufferedReader( new InputStreamReader(source,"UTF8"));
        }
        catch (Exception e)
        {
            buffer = new BufferedReader( new InputStreamReader(source));
        }

        return parse( new InputSource( buffer ));
    } //parse()

    /**
     * parse an XSTP Message from a input stream.  This method will
     * block until an end of message (end tag returning the element
     * back to parent of parent) is reached
     * @param source InputStreamReader being read to create the
     *     message
     * @return BaseTreeMessage generated or null if there is an error
     * @exception IOException if there is a IO problem generating the
     *     message
     */
    public BaseTreeMessage parse(InputStreamReader source)
        throws IOException
    {
        return parse( new InputSource(source) );
    } //parse()

    // DefaultHandler methods

    /**
     * start a new element
     */
    public void startElement( String uri, String name, String qName, Attributes atts ) throws SAXException
    {

        if (_notify)
        {
            _err.logMessage( 5, 5, "startElement()",
                "name = "+name);
        }

        if (_isroot)
        {
            // first element, create message
            _isroot = false;
            _message = new BaseTreeMessage();
            _current = _message;
            _current.setName(name);
        }
        else
        {
            // The parent is pushed before moving down. The path depth therefore equals the nesting
            // depth, and endElement uses it to find the root.
            _path.add(_current);
            // addChild replaces an existing child with the same name, and getLastChild is relied
            // on to return the newly added child.
            _current.addChild(name);
            _current = _current.getLastChild();
        }

        // add attributes
        for ( int x=0; x < atts.getLength(); x++)
        {
            // The local name is used, so any namespace prefix is dropped; a duplicate local name
            // keeps the first value.
            _current.addAtt( atts.getLocalName(x), atts.getValue(x) );
        }
    } //startElement()

    /**
     * end an element - ending the root element terminates parsing
     */
    public void endElement( String uri, String name, String qName ) throws SAXException, EOMException
    {
        int index = 0;

        if (_notify)
        {
            _err.logMessage( 5, 5, "endElement()",
                "name = "+name);
        }

        // An empty path means the root element is closing, so parsing stops here instead of
        // reading more from the stream.
        if (_path.size() > 0)
        {
            index = _path.size() - 1;
            _current = (BaseTreeMessage) _path.get(index);
            _path.remove(index);
        }
        else
        {
            // we have done a complete message..
            // now get out
            if (_notify)
            {
                _err.logMessage( 5, 5, "endElement()", "end of message");
            }
            // Throwing stops the SAX parser right away, so it never waits for more data on a
            // socket.
            throw EOM; // used to break out
        }
    } // endElement()

    /**
     * get characters into the current element
     */
    public void characters( char[] ch, int offset, int len ) throws SAXException
    {
        // SAX may deliver text in several calls, so the pieces are joined. Whitespace between
        // child elements also ends up in the parent's value.
        if ( _current.getValue() == null )
        {
            _current.setValue(new String(ch,offset,len));
        }
        else
        {
            _current.setValue(_current.getValue() + new String(ch,offset,len));
        }
    }
} // BaseTreeMessageParser
