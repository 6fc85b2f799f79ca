/*
 * Monitor variant that passes fixed subtype 2 to MonitorImpl with its destination and connection,
 * inheriting all session, consumer and receive behavior.
 */
package org.pelrenor.jmsx.base;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;

import org.pelrenor.jmsx.ServerMonitor;
import org.pelrenor.util.Open3Error;

public class ServerMonitorImpl extends MonitorImpl implements ServerMonitor {

    private Open3Error _err = new Open3Error("ServerMonitorImpl");

    public ServerMonitorImpl(Destination destination, Connection connection) throws JMSException {
        super(destination, connection, 2);
    }
}
