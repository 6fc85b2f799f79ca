/*
 * Describes a server by name, namespace, URI, GUID, type code and an identifier string, all read
 * through getters that may throw JMSException.
 */
package org.pelrenor.jmsx;

import javax.jms.JMSException;

public interface Server {
    public String getName() throws JMSException;

    public String getNamespace() throws JMSException;

    public String getURI() throws JMSException;
    public org.pelrenor.util.Open3GUID getGUID() throws JMSException;
    public int getType() throws JMSException;

    public String toString();
    public String getIdentifier() throws JMSException;
}
