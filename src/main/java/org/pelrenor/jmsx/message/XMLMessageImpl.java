/*
 * Carries an XML document as the body of a JMS message, holding it as a tree in the inherited XSTP
 * payload. Text is parsed into a BaseTreeMessage before it is stored, while a DOM Document is
 * handed to the payload directly. Reading back goes through the first child of the body node,
 * either as XML text or as a Document. Writes are refused once the body is read-only, and every
 * other failure surfaces as a JMSException with the cause linked.
 */
package org.pelrenor.jmsx.message;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;
import javax.jms.Session;

import org.pelrenor.jms.message.MessageImpl;
import org.pelrenor.jmsx.XMLMessage;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.BaseTreeMessageParser;
import org.pelrenor.xstp.message.XSTPData;
import org.pelrenor.xstp.message.XSTPMessage;
import org.w3c.dom.Document;

public class XMLMessageImpl extends MessageImpl 
    implements XMLMessage 
{
	/*
	 * Constructor
	 */
	public XMLMessageImpl(Session session) throws JMSException 
	{
		super(session);
		_message.setDataType(XSTPData.IDX_DID_XML);
	}
	public XMLMessageImpl(Session session, String xml) throws JMSException 
	{
		this(session);
		// A null string leaves the body as the session-only constructor left it instead of
		// failing; the Document constructor below does the same for a null document.
		if (xml != null) {
		    setDocument(xml);
		}
	}
	public XMLMessageImpl(Session session, Document document) throws JMSException 
	{
		this(session);
		if (document != null) {
		    setDocument(document);
		}
	}
    public XMLMessageImpl(Session session, XSTPData data) throws JMSException 
    {
    	// Unlike the other constructors, this one passes the received data to the superclass and
    	// then forces the XML type on the result.
    	super(session, data);
		_message.setDataType(XSTPData.IDX_DID_XML);
    }
	/*
	 * XMLMessage Implementation
	 */	
    public String getString() throws JMSException 
	{
		try {
		    return ((XSTPMessage)_message).getBodyNode().getChild().getXML();
		} catch (Exception e) {
			JMSException jmsEx = new JMSException("Problem with the message.");
			jmsEx.setLinkedException(e);
			throw jmsEx;
		}
	}
    public Document getDocument() throws JMSException 
	{
		try {
		    // Get the message body
			return ((XSTPMessage)_message).getBodyNode().getChild().getDocument();
		} catch (Exception e) {
			JMSException jmsEx = new JMSException("Problem with the message.");
			jmsEx.setLinkedException(e);
			throw jmsEx;
		}
	}
    public void setDocument(String xml) throws JMSException 
	{
		// check to make sure message is writeable
		if (getBodyState() == STATE_READONLY) {
			// The read-only check comes before the try block, so a read-only message throws
			// MessageNotWriteableException even for malformed XML, and that exception is not
			// wrapped by the catch below.
			throw new MessageNotWriteableException("Message is read-only.");
		}
		try {
			// create BaseTreeMessage from the xml document string
			BaseTreeMessage message = new BaseTreeMessageParser().parse(xml);

			// use xstp setBody method to set the doc
			((XSTPMessage)_message).setBody(message);
		} catch (Exception e) {
			JMSException jmsEx = new JMSException("Problem with the document.");
			jmsEx.setLinkedException(e);
			throw jmsEx;
		}
	}
    public void setDocument(Document document) throws JMSException 
	{
		// check to make sure message is writeable
		if (getBodyState() == STATE_READONLY) {
			throw new MessageNotWriteableException("Message is read-only.");
		}
		try {
			// use xstp setBody method to set the doc
			((XSTPMessage)_message).setBody(document);
		} catch (Exception e) {
			JMSException jmsEx = new JMSException("Problem with the document.");
			jmsEx.setLinkedException(e);
			throw jmsEx;
		}
	}

    public void onSend() throws JMSException 
    {
        // Set message type if it is still unset (-1)
        if (_message.getDataType() == -1) {
            _message.setDataType(XSTPData.IDX_DID_XML);
        }
        super.onSend();        
    }
}
