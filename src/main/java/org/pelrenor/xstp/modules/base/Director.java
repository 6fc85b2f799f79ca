package org.pelrenor.xstp.modules.base;

import java.util.Iterator;

import org.pelrenor.xstp.base.Participant;
import org.pelrenor.xstp.message.XSTPData;
import org.pelrenor.xstp.message.XSTPDestination;

/**
 * XSTP Director Module interface
 * 
 */
public interface Director extends Participant {
    /**
     * returns a count of the number of destinations registered with the system
     * 
     * @return number of registered destinations
     */
    public int getRegisteredDestinationsCount();

    /**
     * returns an iterator over all registered destinations<br>
     * <br>
     * Note: The objects returned by the Iterator are of type
     * <code>XSTPDestination</code>.
     * 
     * @return registered destinations Iterator
     */
    public Iterator getRegisteredDestinations();

    /**
     * checks if the specified destination is registered with the system<br>
     * <br>
     * Note:Destinations are compared by name. For Topics/Queues, the high-level
     * destination type <B>is</B> considered when performing the comparison
     * (e.g. <code>Destination.TOPIC</code> != <code>Destination.QUEUE</code>).
     * 
     * @param destination <code>XSTPDestination</code> to check
     * 
     * @return true if destination is registered, else false
     */
    public boolean destinationExists(XSTPDestination destination);

    /**
     * resend's all pre-persisted messages to the specified destination<br>
     * <br>
     * Note:All messages to resend must already be persisted.<br>
     * Messages resent will not be re-persisted automatically.
     * 
     * @param data <code>XSTPData</code> to resend
     * @param dest destination to resend data to
     */
    public void resendToDurable(XSTPData data, XSTPDestination dest);
}
