package org.pelrenor.jmsx.base;

import org.pelrenor.jmsx.Director;
import org.pelrenor.xstp.message.XSTPDestination;

/**
 * Monitoring destination built on the JMS destination class, so it can be passed where that class
 * is expected.
 */
public class DestinationImpl extends org.pelrenor.jms.base.DestinationImpl
    implements org.pelrenor.jmsx.Destination {

    /**
     * Default constructor
     */
    public DestinationImpl() {
        super();
    }

    /**
     * Constructs a destination from an XSTPDestination object
     *
     * @param destination an XSTPDestination object
     */
    public DestinationImpl(XSTPDestination destination) {
        // Takes all fields from the given XSTPDestination.
        setDestination(destination);
    }

    /**
     * instanceNum and type are passed separately to the superclass setter.
     */
    public DestinationImpl(String name,
                           String namespace,
                           int instanceNum,
                           int type,
                           org.pelrenor.util.Open3GUID id,
                           Director director) {
        setDestination(name, namespace, instanceNum, type, id, director);
    }
}
