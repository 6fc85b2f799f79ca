/*
 * Describes a director by name, namespace, GUID and type code, linked to a Server and convertible
 * to its XSTPDirector form.
 */
package org.pelrenor.jmsx;

import javax.jms.JMSException;

import org.pelrenor.xstp.message.XSTPDirector;

public interface Director {
	public String getName() throws JMSException;
	public String getNamespace() throws JMSException;
	public Server getServer() throws JMSException;
	public org.pelrenor.util.Open3GUID getGUID() throws JMSException;
	public int getType() throws JMSException;
	
	public String toString();
    
    public XSTPDirector getXSTPDirector()  ;
}
