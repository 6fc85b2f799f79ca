/*
 * Getter-only description of a client: its name, namespace, durable name, username, destination,
 * the client, session and consumer IDs, a type code, and its no-local and durable flags.
 */
package org.pelrenor.jmsx;

import javax.jms.JMSException;

public interface Client {

    public String getName() throws JMSException;

    public String getNamespace() throws JMSException;

    public String getDurableName() throws JMSException;

    public String getUsername() throws JMSException;

    public javax.jms.Destination getDestination() throws JMSException;

    public String getClientID() throws JMSException;

    public int getSessionID() throws JMSException;

    public int getConsumerID() throws JMSException;

    public int getType() throws JMSException;

    public boolean isNoLocal() throws JMSException;

    public boolean isDurable() throws JMSException;
    
    public String toString();
}
