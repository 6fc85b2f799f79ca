/*
 * A JMS message extended with a long key that callers read and set.
 */
package org.pelrenor.jmsx;

import javax.jms.JMSException;
import javax.jms.Message;

public interface BrowserMessage extends Message {
    public long getKey() throws JMSException;
    public void setKey(long key) throws JMSException;
}
