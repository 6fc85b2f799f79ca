/*
 * Destination that Open3Destination runs as its statistics monitor, with the owning destination
 * kept as the attached participant. Only non-regular registrations with unique super IDs are
 * accepted; removals are always allowed and need no cleanup. Every message is delivered to a
 * snapshot of all current registrations, and no statistics are reported.
 */
package org.pelrenor.xstp.destination;

import java.util.Enumeration;
import java.util.Vector;

import org.pelrenor.xstp.base.Participant;
import org.pelrenor.xstp.base.ResourceManager;
import org.pelrenor.xstp.message.XSTPData;
import org.pelrenor.xstp.message.XSTPInformation;
import org.pelrenor.xstp.message.information.InfoRegAccepted;
import org.pelrenor.xstp.message.information.InfoRegRejected;

/**
 * Open3Monitor - destination that delivers to monitor registrations.
 */
public class Open3Monitor extends BasicDestination
{
    /*==========================================================================
        Constructors
    ==========================================================================*/
    public Open3Monitor(Participant attached) 
    {
        super();
        _attachedParticipant = attached;
    }

	public Open3Monitor(Participant attached, ResourceManager server) 
	{
		super(server);
        _attachedParticipant = attached;
	}
	
	public Open3Monitor(Participant attached, ResourceManager server, int classType) 
	{
		super(server, classType);
        _attachedParticipant = attached;
	}
	
	public Open3Monitor(Participant attached, ResourceManager server, int classType, String name, String namespace) 
	{
		super(server, classType, name, namespace);
        _attachedParticipant = attached;
	}

    /*--------------------------------------------------------------------------
        Abstract Method Implementation
    --------------------------------------------------------------------------*/
    protected XSTPInformation addRegistration(RegInstance ri)
    {
        // Regular participants can't register with a monitor.
        if (ri._clientInfo.getType() == 0)
        {
            // Regular participants (type 0) are rejected with code 1; a super ID that is already
            // registered is rejected with code 3.
            return new InfoRegRejected(ri._clientInfo, 1);
        }
        
        Enumeration enu = _clients.elements();
        while (enu.hasMoreElements())
        {
            RegInstance po = (RegInstance) enu.nextElement();
            if (ri._clientInfo.getSuperID().equals(po._clientInfo.getSuperID()))
            {
                return new InfoRegRejected(ri._clientInfo, 3);
            }
        }
        return new InfoRegAccepted(ri._clientInfo);
    }
    
    /**
     * Monitors hold no acknowledgment state, so a registration is always dropped immediately and
     * the removal notification has nothing to do.
     */
    protected boolean shouldRemoveRegistration(RegInstance ri)
    {
        return true;
    }
    
    protected void notifyRemoveRegistration(RegInstance ri)
    {
    }

    /*
     * getDeliveryList
     */
    protected Vector getDeliveryList(XSTPData msg) 
    {
        // Returns null, not an empty vector, when there are no registrations. Vector.clone makes a
        // shallow copy, so registrations added or removed later do not change the list for this
        // message.
        Vector tmpVec = null;
        if (!_clients.isEmpty()) 
        {
            tmpVec = (Vector)_clients.clone();
        }
        return tmpVec;
    }
	
	
    /*==========================================================================
        Override getStatistics()
    ==========================================================================*/	
    protected String getStatistics()
    {
        // Monitors keep no counters, so they always contribute an empty statistics string.
        return new String();
    }	
    
	/*==========================================================================
        Instance Fields
    ==========================================================================*/
	protected Participant       _attachedParticipant = null;
}
