package org.pelrenor.xstp.destination;

import java.util.Iterator;

import org.pelrenor.xstp.base.LiteParticipant;
import org.pelrenor.xstp.base.Participant;
import org.pelrenor.xstp.message.XSTPInformation;
import org.pelrenor.xstp.message.information.InfoRegAccepted;
import org.pelrenor.xstp.message.information.InfoRegRejected;

/**
 * This destination is associated with another participant (or itself).
 */
public abstract class AttachedDestination extends TopicDestination{
	private Participant _monitored=null;

	/**
	 * Creates a new <code>AttachedDestination</code> object and associates
	 * it with a participant.
	 * @param p The monitored participant.
	 */
	public AttachedDestination(Participant p){
		// The destination has its own fresh participant; the monitored one is held separately.
		super(new LiteParticipant());
		setDestinationType(0);
		enableIgnore(true);
		setMonitored(p);
	}

	public void setMonitored(Participant p)
		throws IllegalArgumentException{
		_monitored=p;
	}

	public Participant getMonitored(){return _monitored;}

	protected XSTPInformation shouldAddRegistration(RegInstance reg){
		// registrants of type 0 are rejected
		if(reg._clientInfo.getType()==0){
			return new InfoRegRejected(reg._clientInfo, InfoRegRejected.INVALID_CLIENT);
		}
	
		RegInstance r;
		for(Iterator i=_clients.iterator(); i.hasNext(); ){
			r=(RegInstance)i.next();
	
			// if already registered, it is an error
			if(reg._clientInfo.getSuperID().equals(r._clientInfo.getSuperID())){
				return new InfoRegRejected(reg._clientInfo, InfoRegRejected.CLIENT_EXISTS);
			}
		}
	
		// accept me
		return new InfoRegAccepted(reg._clientInfo);
	}
	protected boolean shouldRemoveRegistration(RegInstance reg){
		// always remove
		return true;
	}
}
