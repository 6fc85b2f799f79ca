/*
 * Monitor variant that supplies fixed subtype 3 to MonitorImpl along with its destination and
 * connection; everything else is inherited.
 */
package org.pelrenor.jmsx.base;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;

import org.pelrenor.jmsx.DirectorMonitor;
import org.pelrenor.util.Open3Error;

public class DirectorMonitorImpl extends MonitorImpl implements DirectorMonitor {

    private Open3Error _err = new Open3Error("DirectorMonitorImpl");

    public DirectorMonitorImpl(Destination destination, Connection connection) throws JMSException {
        super(destination, connection, 3);
    }
}
