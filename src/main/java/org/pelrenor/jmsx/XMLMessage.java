/*
 * JMS message carrying an XML document, readable as a string or a DOM Document and settable from
 * either form.
 */
package org.pelrenor.jmsx;

import javax.jms.JMSException;
import javax.jms.Message;

import org.w3c.dom.Document;

public interface XMLMessage extends Message {

    public String getString() throws JMSException;
    public Document getDocument() throws JMSException;

    public void setDocument(String xmlString) throws JMSException;
    public void setDocument(Document document) throws JMSException;
}
