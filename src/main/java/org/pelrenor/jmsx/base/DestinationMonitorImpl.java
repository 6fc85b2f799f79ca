/*
 * Monitor variant whose constructor passes its destination and connection to MonitorImpl with
 * fixed subtype 4, inheriting all session, consumer and receive behavior.
 */
package org.pelrenor.jmsx.base;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;

import org.pelrenor.jmsx.DestinationMonitor;
import org.pelrenor.util.Open3Error;

public class DestinationMonitorImpl extends MonitorImpl implements DestinationMonitor {

    private Open3Error _err = new Open3Error("DestinationMonitorImpl");

    public DestinationMonitorImpl(Destination destination, Connection connection) throws JMSException {
        super(destination, connection, 4);
    }

}
