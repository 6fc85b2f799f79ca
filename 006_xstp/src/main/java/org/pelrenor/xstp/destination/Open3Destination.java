/*
 * Adds acknowledgment tracking, durable subscriptions and optional monitor fan-out to the
 * BasicDestination delivery loop. markForDelivery holds each delivered data message in
 * _savedMessages under a fresh GUID and records that GUID with every recipient RegInstance.
 * Single-ack requests and information call acknowledge, which releases the message and deletes
 * persistent copies, while notifyRemoveRegistration reinstates what a leaving registration never
 * acknowledged. Delivery stops once the held count reaches _outstandingAckLimit and restarts when
 * it drops below. Durable registrations are served by DurableQueue participants that are persisted
 * under this destination's _guid and recreated, or purged, by loadPersistedData.
 */
package org.pelrenor.xstp.destination;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.base.Open3ParticipantBase;
import org.pelrenor.xstp.base.Participant;
import org.pelrenor.xstp.base.ResourceManager;
import org.pelrenor.xstp.message.MessageInstance;
import org.pelrenor.xstp.message.XSTPData;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPInformation;
import org.pelrenor.xstp.message.XSTPMessage;
import org.pelrenor.xstp.message.XSTPRegistration;
import org.pelrenor.xstp.message.XSTPRequest;
import org.pelrenor.xstp.message.XSTPSuperID;
import org.pelrenor.xstp.message.data.DataBrowserMsg;
import org.pelrenor.xstp.message.data.DataMonitorMsg;
import org.pelrenor.xstp.message.information.InfoAckAccepted;
import org.pelrenor.xstp.message.information.InfoAckRejected;
import org.pelrenor.xstp.message.information.InfoRegAccepted;
import org.pelrenor.xstp.message.information.InfoRegRejected;
import org.pelrenor.xstp.message.information.InfoSingleAckMsg;
import org.pelrenor.xstp.message.request.ReqSingleAckMsg;

/**
 * Open3Destination - xstp standard destination implementation, which includes
 * destination state logic.
 */
public abstract class Open3Destination extends BasicDestination 
{	 
    /**==========================================================================
        Open3Destination() Constructors
    ==========================================================================*/	
    public Open3Destination()
    {
        super();
        // Every constructor calls init() after super, so the configuration is read and the enabled
        // monitor threads are started before the object is used; with a null _server, init keeps
        // the field defaults.
        init();
    }
	
    public Open3Destination(ResourceManager server) 
    {
        super(server);
        init();
    }
		
    public Open3Destination(ResourceManager server, int classType) 
    {
        super(server, classType);
        init();
    }

    public Open3Destination(ResourceManager server, int classType, String name, String namespace) 
    {
        super(server, classType, name, namespace);
        init();
    }

    public Open3Destination(ResourceManager server, int classType, String name, String namespace, Open3GUID guid)
    {
    	// Chains to the four-argument constructor so init() has already set _loadDurable before
    	// the load. Only a non-null guid replaces _guid and triggers loadPersistedData; a null
    	// guid leaves the destination without persisted durables.
    	this(server, classType, name, namespace);
    	if (guid != null)
    	{
    		_guid = guid;
    		loadPersistedData();
    	}
    }

    /**==========================================================================
        addToQueue
    ==========================================================================*/	
    public boolean addToQueue(MessageInstance msg)
    {
        // When message monitoring is enabled and the browser has clients, each data message gets
        // the next _counter value as its message ID, and a copy is sent to the browser before
        // normal queueing.
        if (_enableExtMsgMonitor)
        {
            if (_msgMonitor.getClientSize() > 0)
            {
                XSTPMessage message = msg.getMessage();
                if (message instanceof XSTPData)
                {
                    // Locking this makes the read and increment of _counter atomic across callers,
                    // so IDs are handed out 0, 1, 2 and so on without duplicates.
                    synchronized(this)
                    {
                        XSTPSuperID superId = ((XSTPData)msg.getMessage()).getSuperID();
                        superId.setMessageID(_counter++);
                        ((XSTPData)message).setSuperID(superId);
                        // The browser receives a clone, so the instance queued by super.addToQueue
                        // is not the object handed to the monitor.
                        _msgMonitor.addToQueue((XSTPData)((XSTPData)message).clone());
                    }
                }
            }
        }
        // Base queueing always runs, whether or not the monitor copy was made, and its result is
        // returned unchanged.
        return super.addToQueue(msg);
    }


    /**==========================================================================
        handleRequest
    ==========================================================================*/
    protected void handleRequest(Participant participant, XSTPRequest request)
    {
        _err.logMessage(5,  6, "handleRequest()", "request received");
        // Only the single-ack request type is handled here; every other request type goes to the
        // base class.
        switch (request.getRequestType())
        {
            case 4: // single ack request
            {
                ReqSingleAckMsg aack = (ReqSingleAckMsg) request.createXSTPRequest();
                _err.logMessage(5,  6, "handleRequest()", "request single ack");
                // The request form of an ack always gets a reply: accepted when acknowledge found
                // the message for the sender's registration, otherwise the rejection counter is
                // incremented and a rejection is queued back.
                if (acknowledge(aack.getSuperID()))
                {
                    participant.addToQueue(new InfoAckAccepted(aack.getSuperID()), this);
                }
                else
                {
                    _ackRejected++;
                    _err.logMessage(4, 6, "handleRequest()", "unexpected ack:\n" + aack);
                    participant.addToQueue(new InfoAckRejected(aack.getSuperID()), this);
                }
                break;
            }
            default:
                super.handleRequest(participant, request);
        }
    }
   

    /**==========================================================================
         handleInformation
    ==========================================================================*/
    protected void handleInformation(Participant participant, XSTPInformation info)
    {
        _err.logMessage(5,  6, "handleInformation()", "information received");
        switch(info.getInformationType() )
        {
            case 7: // single ack information
            {
               InfoSingleAckMsg aack = (InfoSingleAckMsg) info.createXSTPInformation();
               _err.logMessage(5,  6, "handleInformation()", "information single ack");
               // The information form of an ack replies only on failure; a successful acknowledge
               // sends nothing back to the participant.
               if (!acknowledge(aack.getSuperID()))
               {
                    _ackRejected++;
                    _err.logMessage(4, 6, "handleInformation()", "unexpected ack:\n" + aack);
                    participant.addToQueue(new InfoAckRejected(aack.getSuperID()), this);
               }
               break;
            }
            default:
                super.handleInformation(participant, info);
        }
    }

    /**==========================================================================
     * addRegistration
     ==========================================================================*/
    protected XSTPInformation addRegistration(RegInstance ri)
    {
        // Returns a rejection, an InfoRegAccepted for plain registrations, or null for durable and
        // monitor registrations. Type 0 is the regular participant path; the other types are
        // routed to the monitors below.
        if (ri._clientInfo.getType() == 0)
        {
            if (ri._clientInfo.getDurableName() != null)
            {
                boolean bPersist2Durable = true;

                // If there is a durable name, we are going to find the existing
                //   durable queue, if possible. If not, we'll create a new one...
                DurableQueue dest = null;

                // findDurable matches on the hash of a type 2 XSTPDestination built from the
                // durable name and client ID, so the same pair always finds the same DurableQueue.
                dest = findDurable(ri._clientInfo.getDurableName(),
                                   ri._clientInfo.getSuperID().getClientID());
                if (dest == null)
                {
                    // A newly created durable must be stored in _clients below; clearing this flag
                    // makes the method continue past the accept check instead of returning null.
                    bPersist2Durable = false;
                    
                    // Not found -- create a new DurableQueue.
                    XSTPDestination durDest =
                        new XSTPDestination(ri._clientInfo.getDurableName(),
                                            ri._clientInfo.getSuperID().getClientID(),
                                            2);
                    // The new DurableQueue runs on its own thread. Its GUID is copied into durDest
                    // and persisted under this destination's _guid; that record is what
                    // loadPersistedData recreates the durable from. A persistence failure is only
                    // logged, and the durable still serves the registration in memory.
                    dest = new DurableQueue(this, _server,
                                            0,
                                            durDest.getName(),
                                            durDest.getNamespace());
                    Thread durableThread = 
                        new Thread(dest, new StringBuffer().append("durable [").append(durDest.getHash()).append("]").toString());
                    durableThread.start();
                    durDest.setGUID(dest.getGUID());
                    try
                    {
                        _server.getPersistence().persist(_guid, dest.getGUID(), durDest);
                    }
                    catch(Exception e)
                    {
                        _err.logMessage(3, 6, "addRegistration()",
                                        new StringBuffer()
                                        .append("Could not persist durable: [")
                                        .append(durDest.getHash())
                                        .append("]: ")
                                        .append(e)
                                        .toString());
                    }
                }

                XSTPInformation iRegRej = null;
                // The durable receives a clone of ri under its own lock, because ri itself is
                // repointed at the durable below.
                synchronized(dest)
                {
                    iRegRej = dest.addRegistration((RegInstance) ri.clone());
                }
                // A rejection from the durable is passed straight back. For a durable that already
                // existed, an accepted registration returns null, since that durable already has
                // its entry in _clients.
                if (iRegRej != null)
                {
                    // addRegistration() returned a reject.
                    return iRegRej;
                }
                else if (bPersist2Durable)
                {
                    // The registration for this durable already exists.
                    return null;
                }
                
                // Save this in the registration list...
                ri._participant = dest;
                // From here on this destination delivers to the DurableQueue, not to the client;
                // the durable's own client info replaces the client's.
                ri._clientInfo  = dest.getClientInfo();

                // Increment the registration count.
                _regAccepted++;

                _err.logMessage(5, 6, "addRegistration()",
                                new StringBuffer()
                                .append("durable registeration added :[")
                                .append(dest.getClientInfo().getName())
                                .append("]")
                                .toString());
                
                // Add the registration to our queue...
                _clients.addElement(ri);
                // The registration monitor gets code 0 for an added registration;
                // notifyRemoveRegistration sends code 1 on removal.
                if (_enableExtRegMonitor)
                {
                    if (_regMonitor.getClientSize() > 0)
                    {
                        _regMonitor.addToQueue(new DataMonitorMsg(ri._clientInfo, 0));
                    }
                }
            }
            else
            {
                // For a non-durable registration, any existing registration with an equal super ID
                // causes a rejection with code 3. Otherwise the registration is reported to the
                // monitor and accepted.
                Enumeration enu = _clients.elements();
                while( enu.hasMoreElements() )
                {
                    RegInstance po = (RegInstance) enu.nextElement();
                    if (ri._clientInfo.getSuperID().equals(po._clientInfo.getSuperID()))
                    {
                        return new InfoRegRejected(ri._clientInfo, 3);
                    }
                }
                if (_enableExtRegMonitor)
                {
                    if (_regMonitor.getClientSize() > 0)
                    {
                        _regMonitor.addToQueue(new DataMonitorMsg(ri._clientInfo, 0));
                    }
                }
                return new InfoRegAccepted(ri._clientInfo);
            }
        }
        else
        {
            Open3ParticipantBase mon = null;
            // Message monitors (type 1) go to the browser and registration monitors (type 4) go to
            // the registration monitor. A disabled monitor rejects with code 7, and any other type
            // rejects with code 1.
            switch(ri._clientInfo.getType() )
            {
        	   case 1: // message monitor
        		   if (!_enableExtMsgMonitor)
        		   {
        			   return new InfoRegRejected(ri._clientInfo, 7);
        		   }
                   mon = _msgMonitor;
                   break;
               case 4: // registration monitor
            	   if (!_enableExtRegMonitor)
            	   {
            		   return new InfoRegRejected(ri._clientInfo, 7);
            	   }
    	    	   mon = _regMonitor;
    	    	   break;
               default:
            	   return new InfoRegRejected(ri._clientInfo, 1);
            }
            // mon can still be null when the flag is set but shouldQuit has already cleared the
            // monitor field; the registration is then not forwarded, and null is returned.
            if (mon != null)
            {
                XSTPRegistration reg = new XSTPRegistration();
                reg.setRegAction(0);
                reg.addRegInfo(ri._clientInfo);
                mon.addToQueue(reg, ri._participant);
            }
        }
        return null;
    }
    
    /**==========================================================================
     * shouldRemoveRegistration
     ==========================================================================*/
    protected boolean shouldRemoveRegistration(RegInstance ri)
    {
        // Tells the caller whether to drop ri now. Plain participants and admin-discarded durables
        // return true. A client leaving a durable is forwarded to that durable as a removal
        // (action 1) and returns false. Monitor registrations are forwarded to their monitor and
        // return false, as do unknown types and durables that cannot be found.
        Open3ParticipantBase mon = null;
        if (ri._clientInfo.getType() == 0)
        {
            String durableName = ri._clientInfo.getDurableName();
            if (durableName != null)
            {
                DurableQueue dest = findDurable(durableName, ri._clientInfo.getSuperID().getClientID());
                if (dest == null) 
                {
                    return false; 
                }
        	  

                // A durable ID on the super ID marks an admin discard: the durable's persisted
                // record is deleted under its GUID, the same key addRegistration persisted it
                // with. A failure is only logged, and the registration is still removed.
                if (ri._clientInfo.getSuperID().getDurableID() != null)
                {
                    // This is a durable - if it is an admin discard then remove
                    //   its persisted data and the registration.
                    // Otherwise, pass the discard on to the durable...
                    try
                    {
                        _server.getPersistence().remove(dest.getGUID());
                    }
                    catch(Exception e)
                    {
                        _err.logMessage(3, 6, "addRegistration()",
                                        new StringBuffer()
                                        .append("Could not remove durable persist: [")
                                        .append(dest.getGUID())
                                        .append("]: ")
                                        .append(e)
                                        .toString());
                    }
                    return true;   // remove reg
                }
                else
                {
                    // Without a durable ID, the durable itself handles the client's departure, and
                    // its entry here stays in place.
                    XSTPRegistration reg = new XSTPRegistration();
                    reg.setRegAction(1);
                    reg.addRegInfo(ri._clientInfo);
                    dest.addToQueue(reg, ri._participant);
                }
            }
            else
            {
                // This is a regular participant!
                return true;   // Remove this registration.
            }
        }
        else
        {
            switch(ri._clientInfo.getType() )
            {
               case 1: // message monitor
        		   if (!_enableExtMsgMonitor)
        		   {
                       _err.logMessage(5,  6, "removeRegistration()",
                    		   "External message monitor is disabled - can't remove");
        			   return false;
        		   }
                   mon = _msgMonitor;
                   break;
               case 4: // registration monitor
           		   if (!_enableExtRegMonitor)
        		   {
                       _err.logMessage(5,  6, "removeRegistration()","External registration monitor is disabled - can't remove");
        			   return false;
        		   }
               	   mon = _regMonitor; 
               	   break;
               default:
                    _err.logMessage(5,  6, "removeRegistration()","invalid client type: " + ri._clientInfo.getType());
            	   return false;
            }
            // The removal is queued to the monitor on behalf of the registering participant; false
            // keeps ri, so the monitor decides when the registration ends.
            if (mon != null)
            {
                XSTPRegistration reg = new XSTPRegistration();
                reg.setRegAction(1);
                reg.addRegInfo(ri._clientInfo);
                mon.addToQueue(reg, ri._participant);
            }
        }
        return false;  // don't remove the registration...
    }
    
    /**==========================================================================
     * notifyRemoveRegistration
     ==========================================================================*/
    protected void notifyRemoveRegistration(RegInstance ri)
    {
        // Called once a registration has been removed; the registration monitor receives it with
        // code 1.
        if (_enableExtRegMonitor)
        {
            if (_regMonitor.getClientSize() > 0)
            {
                _regMonitor.addToQueue(new DataMonitorMsg(ri._clientInfo, 1));
            }
        }
        // For durable registrations ri._participant is the DurableQueue that addRegistration
        // attached, so this stops that durable's processing.
        if ((ri._clientInfo.getDurableName() != null)
            && (ri._clientInfo.getSuperID().getDurableID() != null ))
        {
            // This is an admin discard of a durable - shut the durable down.
        	ri._participant.shutdown();
        }
        // Release the messages still awaiting an ack from this registration.
        Enumeration msgList = ri.messages();
        // Each message this registration still owes an ack for is released. For topics, _ackCounts
        // holds how many recipients still owe one: with a count of 3 the entry becomes 2, and the
        // message stays held for the others. A count of 1, or a missing count, lets the message
        // fall through to reinstatement.
        while( msgList.hasMoreElements() )
        {
            Open3GUID guid = (Open3GUID)msgList.nextElement();
            if (_ackCounts != null)
            {
                Integer acks = (Integer) _ackCounts.remove(guid);
                if (acks != null)
                {
                    int value = acks.intValue();
                    if (value > 1)
                    {
                        _ackCounts.put(guid, new Integer(--value));
                        continue;
                    }
                }
            }
            // Undoing the _msgProcessed increment and calling reInstateMessage returns the message
            // for delivery again; a GUID that is no longer in _savedMessages is skipped.
            XSTPData msg = (XSTPData) _savedMessages.remove(guid);
            if (msg != null)
            {
                _msgProcessed--;
                reInstateMessage(msg);
            }
            // Releasing a held message may bring the count back under the limit. With a limit of
            // 10, a drop from 10 to 9 restarts delivery if it was stopped and registrations
            // remain.
            if (_outstandingAckLimit > 0)
            {
                if (!isDataStarted()
                    && (_savedMessages.size() < _outstandingAckLimit)
                    && (_clients.size() > 0))
                {
                    startData();
                }
            }
        }
    }

    /*
     * notifyMessageExpired
     */
    protected void notifyMessageExpired(Participant to, XSTPMessage msg)
    {
        // Only persistent data messages are stored; the JMS message ID converted to an Open3GUID
        // is the persistence key that gets removed. Failures are logged, and the base notification
        // runs in every case.
        if (msg instanceof XSTPData)
        {
            XSTPMessage dataMsg = (XSTPData) msg;
            if (dataMsg.getJMSDeliveryMode() == javax.jms.DeliveryMode.PERSISTENT)
            {
                String jmsMessageId = dataMsg.getJMSMessageID();
                if (jmsMessageId != null)
                {
                    try
                    {
                        Open3GUID guid = XSTPMessage.createOpen3GUID(jmsMessageId);
                        _server.getPersistence().remove(guid);
                    }
                    catch(Exception e)
                    {
                        _err.logMessage(2, 6, "notifyMessageExpired()",
                                        new StringBuffer()
                                        .append("unable to remove from persistence: ")
                                        .append(e)
                                        .toString());
                    }
                }
            }
        }
        super.notifyMessageExpired(to, msg);
    }

    /* 
     * shouldQuit
     */
    protected boolean shouldQuit()
    {
        // Once the base loop decides to quit, each live monitor is shut down and its field cleared
        // so a repeated call skips it; timerEvent() then runs one last time.
        boolean shouldQuit = super.shouldQuit();
        if (shouldQuit)
        {
            if (_msgMonitor != null)
            {
                _msgMonitor.shutdown();
                _msgMonitor = null;
            }
            if (_regMonitor != null)
            {
                _regMonitor.shutdown();
                _regMonitor = null;
            }
            if (_statMonitor != null)
            {
                _statMonitor.shutdown();
                _statMonitor = null;
            }
            timerEvent();
        }
        return shouldQuit;
    }

    /*
     * markForDelivery
     */
    public void markForDelivery(Vector recipients, XSTPData data)
    {
        // Without recipients nothing is held, counted or tracked for acknowledgment.
        if (recipients == null)
        {
            return;
        }
        if (recipients.size() == 0)
        {
            return;
        }
        if (_enableExtMsgMonitor)
        {
            if (_msgMonitor.getClientSize() > 0)
            {
                long msgID = data.getSuperID().getMessageID();
                _msgMonitor.addToQueue(new DataBrowserMsg(msgID));
            }
        }
        // The saved copy is keyed by a new GUID rather than the JMS ID, so each delivery of a
        // message is tracked separately.
        Open3GUID msgGUID = new Open3GUID();
        _savedMessages.put(msgGUID, data);
        // Delivery is throttled at the limit: with a limit of 5, saving the fifth message makes
        // the size 5 and stops data. acknowledge or a registration removal restarts it once the
        // size drops to 4.
        if (_outstandingAckLimit > 0)
        {
            if (_savedMessages.size() >= _outstandingAckLimit)
            {
                stopData();
            }
        }
        _ackSaved++;
        if (_ackCounts != null)
        {
            // For topics, the number of recipients is stored so notifyRemoveRegistration can count
            // down departures before releasing the message.
            _ackCounts.put(msgGUID, new Integer(recipients.size()));
        }
        Enumeration enu = recipients.elements();
        while (enu.hasMoreElements())
        {
            RegInstance ri = (RegInstance)enu.nextElement();
            // Each recipient records the GUID against a copy of its super ID carrying that
            // registration's _messageID; acknowledge later presents the same super ID to find the
            // GUID.
            XSTPSuperID superID = (XSTPSuperID) ri._clientInfo.getSuperID().clone();
            superID.setMessageID(ri._messageID);
            ri.addMessageGUID(superID, msgGUID);
        }
    }
	
    /*
     * getStatistics
     */
    protected String getStatistics()
    {
        // Returns an empty string when nothing was ever saved, accepted or rejected and nothing is
        // held. Otherwise it returns a block of three running counters plus the current held
        // count.
        if (_ackSaved == 0 &&
            _ackAccepted == 0 &&
            _ackRejected == 0 &&
            _savedMessages.size() == 0 )
        {
            return new String();
        }
        StringBuffer tmpStr = new StringBuffer();
        tmpStr.append("\nAcknowledgments:");
        tmpStr.append("\n\tAck Saved             : ").append(_ackSaved);
        tmpStr.append("\n\tAck Accepted          : ").append(_ackAccepted);
        tmpStr.append("\n\tAck Rejected          : ").append(_ackRejected);
        tmpStr.append("\n\tAck Held              : ").append(_savedMessages.size());
        return tmpStr.toString();	
    }

    /*===========================================================================
        Override Instance Fields
    ==========================================================================*/
    protected boolean       _enableExtStatMonitor   = true;
    /**
     * Initial values apply only when there is no server; init replaces all three flags from the
     * monitor configuration.
     */
    protected boolean       _enableExtRegMonitor    = true;
    protected boolean       _enableExtMsgMonitor    = true;
    /**
     * True reloads persisted durables in loadPersistedData, and false purges them instead.
     */
    private   boolean       _loadDurable            = true;
    
    /**
     * Created by init only when their flag is set, and cleared by shouldQuit after shutdown.
     */
    protected Open3Monitor          _statMonitor    = null;
    protected RegistrationMonitor   _regMonitor     = null;
    protected Open3Browser          _msgMonitor     = null;

    /*===========================================================================
        Instance Fields
    ==========================================================================*/
    protected Hashtable		_savedMessages	    = new Hashtable(20);
    /**
     * Non-null only for Open3Topic instances; maps each saved-message GUID to the number of
     * recipients still owing an ack.
     */
    protected Hashtable	    _ackCounts	        = null;
    /**
     * Zero or less disables the held-message throttle; every check here requires a positive value.
     */
    protected int			_outstandingAckLimit= 0;
    /**
     * Next message ID stamped by addToQueue for the message monitor; it is read and incremented
     * while holding the lock on this destination.
     */
    public    long	        _counter		    = 0;

    /*===========================================================================
        Statistics Fields
    ==========================================================================*/
    protected long	_ackSaved;
    /**
     * Incremented by acknowledge only when the saved message was still held.
     */
    protected long	_ackAccepted;
    /**
     * Incremented for each single ack, request or information form, that acknowledge could not
     * match.
     */
    protected long	_ackRejected;

    /*===========================================================================
        init() -- set variables...
    ==========================================================================*/	
    private void init()							
	{
        // Read the destination, monitor and startup settings from the server configuration.
        if (_server != null)
	    {
	        // The three property sets come from the server configuration. Integer.valueOf throws
	        // NumberFormatException when outstanding-ack-limit is absent or not numeric, so that
	        // property must be present.
	        Properties destProps   = _server.getConfiguration().getServerConfig().getDestinationConfig();
	        Properties monProps    = _server.getConfiguration().getServerConfig().getMonitorConfig();
	        Properties startProps  = _server.getConfiguration().getServerConfig().getStartupConfig();

	        // Maximum number of unacknowledged messages before data delivery is stopped.
            _outstandingAckLimit = Integer.valueOf( destProps.getProperty("outstanding-ack-limit") ).intValue();
            
            // Extended monitoring
            _enableExtStatMonitor   = Boolean.valueOf( monProps.getProperty("enable-ext-stat-monitor")).booleanValue();
            // Boolean.valueOf yields true only for "true" in any case; a missing property turns
            // the feature off.
            _enableExtRegMonitor    = Boolean.valueOf( monProps.getProperty("enable-ext-reg-monitor")).booleanValue();
            _enableExtMsgMonitor    = Boolean.valueOf( monProps.getProperty("enable-ext-msg-monitor")).booleanValue();
            
            // Startup / shutdown
            _loadDurable            = Boolean.valueOf( startProps.getProperty("load-durable")).booleanValue();
		}

		String prefix = "(Q)";
		// Topic destinations additionally track per-recipient ack counts, and their monitor
		// threads are labelled (T) instead of (Q).
		if (this instanceof Open3Topic)
		{
		   _ackCounts = new Hashtable(20);
		   prefix     = "(T)";
		}
			
		if (_enableExtStatMonitor)
		{
		   // Each enabled monitor gets this destination as its attached participant and runs on
		   // its own thread, named from the prefix and the monitor's hash; this happens even with
		   // a null _server.
		   _statMonitor = new Open3Monitor(this, _server, _err .getThread(),  "STAT_MON:" + getDestinationName(), getDestinationNamespace());
	       Thread monitorThread = new Thread( _statMonitor, "monitor " + prefix + " [" + _statMonitor.getHash() + "]");
	       monitorThread.start();
		}

        if (_enableExtRegMonitor)
        {
            _regMonitor  = new RegistrationMonitor(this, _server, _err .getThread(), "REG_MON :" + getDestinationName(), getDestinationNamespace());
            Thread monitorThread = new Thread( _regMonitor, "monitor " + prefix + " [" + _regMonitor.getHash() + "]");
		    monitorThread.start();
        }

        if (_enableExtMsgMonitor)
        {
		    _msgMonitor  = new Open3Browser(this, _server, _err .getThread(), "MSG_MON :" + getDestinationName(), getDestinationNamespace());
		    Thread monitorThread = new Thread( _msgMonitor, "monitor " + prefix + " [" + _msgMonitor.getHash() + "]");
		    monitorThread.start();
        }        
	}
	
    /**==========================================================================
     * loadPersistedData
     ==========================================================================*/
    private void loadPersistedData()
    {
    	// Reads every object stored under this destination's _guid. Type 2 XSTPDestination
    	// records, the type addRegistration persists durables with, become running DurableQueues
    	// with their saved GUIDs. Each is registered in _clients and counted as accepted, so
    	// findDurable can find it.
    	if (_loadDurable)
    	{
	        try
	        {
	            Serializable[] arrayPersistedData = _server.getPersistence().retrieveAll(_guid);
	            if (arrayPersistedData != null)
	            {
	    	        for (int i = 0; i < arrayPersistedData.length; i++)
	    	        {
	    	        	if (arrayPersistedData[i] instanceof XSTPDestination)
	    	        	{
	    	        		XSTPDestination xstpDestination = (XSTPDestination) arrayPersistedData[i];
	    	        		if (xstpDestination.getType() == 2)
	    	        		{
					             _err.logMessage(5,  9, "loadPersistedData()",
					                             new StringBuffer()
					                             .append("persisted durable found :[")
					                             .append(xstpDestination.getHash())
					                             .append("]")
					                             .toString());
	    	        			  DurableQueue durableDestination = new DurableQueue(this, 
	    	        				                                                 _server,
	    	        				                                                 0,
	    	        				                                                 xstpDestination.getName(),
	    	        				                                                 xstpDestination.getNamespace(),
	    	        				                                                 xstpDestination.getGUID());
	    	        			  Thread durableThread = 
	    	        				  new Thread(
	    	        						      durableDestination,
	    	        						      new StringBuffer()
			                                        .append("durable [")
			                                        .append(xstpDestination.getHash())
			                                        .append("]")
			                                        .toString()
	    	        						    );
	    	        			  durableThread.start();
	    	        			  
	    	                      _regAccepted++;
	    	        			  _clients.addElement(new RegInstance(durableDestination, durableDestination.getClientInfo()));
	    	        		}
	    	        		else
	    	        		{
	                            // Destination records of any other type are logged and skipped.
	                            _err.logMessage(3,  8, "loadPersistedData()", "Unrecognized destination data:\n" + xstpDestination);
	    	        		}
	    	        	}
	    	        	else if (arrayPersistedData[i] != null)
	    	        	{
	                        _err.logMessage(3,  8, "loadPersistedData()", "Unrecognized persisted data [" + arrayPersistedData[i].getClass().getName() + "]: " + arrayPersistedData[i]);
	    	        	}
	    	        	else
	    	        	{
	                        _err.logMessage(3,  8, "loadPersistedData()", "Persisted data is null [" + i + "]");
	    	        	}
	    	        }
	            }
	        }
	        catch(Exception e)
	        {
	            // Any exception ends the whole load, so records after the failing one are not
	            // restored.
	            _err.logMessage(3,  8, "loadPersistedData()", "Could not load persisted server destination data: " + e);
	        }
    	}
    	else  // Clean out all objects...
    	{
	        try
	        {
	            // Purging deletes this destination's records, and for each XSTPDestination found,
	            // whatever its type, also everything stored under that record's GUID.
	            Serializable[] arrayPersistedData = _server.getPersistence().retrieveAndDeleteAll(_guid);
	            if (arrayPersistedData != null)
	            {
	    	        for (int i = 0; i < arrayPersistedData.length; i++)
	    	        {
	    	        	if (arrayPersistedData[i] instanceof XSTPDestination)
	    	        	{
	    	        		XSTPDestination xstpDestination = (XSTPDestination) arrayPersistedData[i];
                            _server.getPersistence().retrieveAndDeleteAll(xstpDestination.getGUID());   // Clean out all objects attached to durable.
	    	        	}
	    	        	else if (arrayPersistedData[i] != null)
	    	        	{
	                        _err.logMessage(3,  8, "loadPersistedData()", "Unrecognized persisted data [" + arrayPersistedData[i].getClass().getName() + "]: " + arrayPersistedData[i]);
	    	        	}
	    	        	else
	    	        	{
	                        _err.logMessage(3,  8, "loadPersistedData()", "Persisted data is null [" + i + "]");
	    	        	}
	    	        }
	            }
	        }
	        catch(Exception e)
	        {
	            _err.logMessage(3,  8, "loadPersistedData()", "Could not remove persisted server destination data: " + e);
	        }
    	}
    }
    
    /**==========================================================================
     * findDurable
     ==========================================================================*/
    private DurableQueue findDurable(String durableName, String clientID)
    {
    	 DurableQueue dest = null;
    	 // The key is built from the same three values addRegistration persists with, so hashes
    	 // match for the same durable name and client ID. Only registrations with a durable name
    	 // are compared, and the first match is returned; the result is null when none matches.
    	 XSTPDestination xstpDest = new XSTPDestination(durableName, clientID, 2);
    	 Enumeration enu = _clients.elements();
    	 while( enu.hasMoreElements() )
    	 {
    		 RegInstance po = (RegInstance) enu.nextElement();
    		 if (po._clientInfo.getDurableName() != null &&
    		     po._clientInfo.getDestination().getHash().equals(xstpDest.getHash()))
    		 {
    			 dest = (DurableQueue) po._participant;
    			 break;
    		 }
    	 }
    	 return dest;
    }

    /*
     * acknowledge
     */
    private boolean acknowledge(XSTPSuperID superID)
    {
        RegInstance regFound = null;
        XSTPMessage msg		 = null;
		
        // The copy has its message ID set to -1, and that copy is what is compared against each
        // registration's super ID. The original, which still carries the message ID, is used
        // afterwards to look up the GUID.
        XSTPSuperID theSuperID = (XSTPSuperID) superID.clone();
        theSuperID.setMessageID(-1);
		
        Enumeration reginum = _clients.elements();
        while (reginum.hasMoreElements())
        {
            RegInstance regPtr = (RegInstance) reginum.nextElement();
            if (regPtr._clientInfo.getSuperID().equals(theSuperID) )
            {
                regFound = regPtr;
                break;
            }
        }
        // An ack from an unknown registration, or for a message that registration does not hold,
        // fails without changing any state.
        if (regFound == null)
        {
            return false;
        }
        Open3GUID guid = regFound.removeMessageGUID(superID);
        if (guid == null)
        {
            return false;
        }
        // The throttle check runs even when the message had already left _savedMessages, so a
        // stopped destination can restart as soon as the held count is below the limit.
        msg = (XSTPData) _savedMessages.remove(guid);
        if ((_outstandingAckLimit > 0) && 
            !isDataStarted() && 
            (_savedMessages.size() < _outstandingAckLimit) &&
            (_clients.size() > 0))
        {
             startData();
        }
        // Only a message still held counts as accepted; a persistent one is also deleted from
        // persistence under its JMS message ID. A deletion failure is logged, and the ack still
        // succeeds.
        if (msg != null)
        {
            _ackAccepted++;
            if (msg.getJMSDeliveryMode() == javax.jms.DeliveryMode.PERSISTENT)
            {
                String jmsMessageId = msg.getJMSMessageID();
                if (jmsMessageId != null)
                {
                    try
                    {
                        Open3GUID persistGuid = XSTPMessage.createOpen3GUID(jmsMessageId);
                        _server.getPersistence().remove(persistGuid);
                    }
                    catch(Exception e)
                    {
                        _err.logMessage(2, 6, "acknowledge()",
                                        new StringBuffer()
                                        .append("unable to remove from persistence: ")
                                        .append(e)
                                        .toString());
                    }
                }
            }
        }
        // The whole per-topic count entry is dropped here, not decremented as in
        // notifyRemoveRegistration.
        if (_ackCounts != null)
        {
            _ackCounts.remove(guid);
        }
        // Acks carrying a durable ID are also forwarded to that durable as single-ack information,
        // located by durable ID and client ID.
        if (superID.getDurableID() != null)
        {
	        DurableQueue dest = findDurable(superID.getDurableID(), superID.getClientID());
	        if (dest != null) 
	        { 
	    	   dest.addToQueue(new InfoSingleAckMsg(new XSTPDestination(), superID)); 
	        }
        }
        return true;
    }
}
