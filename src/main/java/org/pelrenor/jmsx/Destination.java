/*
 * Describes a named destination in a namespace with a type code, GUID, linked Director and
 * XSTPDestination form; OPEN3_TOPIC and OPEN3_QUEUE are the two type values defined here.
 */
package org.pelrenor.jmsx;

import javax.jms.JMSException;

import org.pelrenor.xstp.message.XSTPDestination;

public interface Destination {

    public final static int OPEN3_TOPIC = 1;
	public final static int OPEN3_QUEUE = 2;

	public String getName() throws JMSException;
	public String getNamespace() throws JMSException;
	public int getType() throws JMSException;
	public org.pelrenor.util.Open3GUID getGUID() throws JMSException;
	public Director getDirector() throws JMSException;
    
    public XSTPDestination getXSTPDestination() throws JMSException;
    
    public String toString();
}
