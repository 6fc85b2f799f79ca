/*
 * Monitor variant that hands its destination and connection to MonitorImpl with fixed subtype 5;
 * all session, consumer and receive behavior is inherited.
 */
package org.pelrenor.jmsx.base;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;

import org.pelrenor.jmsx.ClientMonitor;
import org.pelrenor.util.Open3Error;

public class ClientMonitorImpl extends MonitorImpl implements ClientMonitor {

    private Open3Error _err = new Open3Error("ClientMonitorImpl");

    public ClientMonitorImpl(Destination destination, Connection connection) throws JMSException {
        super(destination, connection, 5);
    }
}
