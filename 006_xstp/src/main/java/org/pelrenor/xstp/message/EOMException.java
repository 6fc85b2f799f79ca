package org.pelrenor.xstp.message;

import org.xml.sax.SAXException;

/**
 * This is a subclass of SAXException. It's used during the parsing
 * of an XML document to indicate to the parser that the document
 * is complete, and to ignore errors that may be generated from
 * having multiple UTF-8 documents within the same Stream.
 * 
 */

public class EOMException extends SAXException
{
    /** Create a new EOMException with the given embedded exception. */
    public EOMException (Exception e)
    {super(e);}

    /** Create a new EOMException from a message. */
    public EOMException (String message)
    {super(message);}

    /** Create a new EOMException from a message and Exception. */
    public EOMException (String message, Exception e)
    {super(message, e);}
}
