/*
 * Implements a point-to-point queue destination: each data message goes to one registered client
 * picked by a configurable delivery algorithm, and the delivery stays tracked until that client
 * acknowledges it. Data flows from handleData through getSelectedClient and markForDelivery to the
 * client's participant, and acknowledgements arriving through handleRequest or handleInformation
 * pass through acknowledge, which frees the slot, restarts a paused flow and updates persistence.
 * Undeliverable notifications and client removal put messages back, either to another client or
 * onto the queue. The ack map _savedMessages and the round-robin cursor _dlvCounter are shared by
 * all these paths. Optional registration and message monitors are created or shut down by
 * startMonitors and fed from the same paths.
 */
package org.pelrenor.xstp.destination;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;

import org.pelrenor.util.Open3Error;
import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.base.DelegatedParticipant;
import org.pelrenor.xstp.base.Participant;
import org.pelrenor.xstp.base.QueuingParticipant;
import org.pelrenor.xstp.base.ResourceManagerDriver;
import org.pelrenor.xstp.base.XSTPException;
import org.pelrenor.xstp.config.ConfigException;
import org.pelrenor.xstp.config.CoreComponent;
import org.pelrenor.xstp.message.MessageInstance;
import org.pelrenor.xstp.message.XSTPClient;
import org.pelrenor.xstp.message.XSTPData;
import org.pelrenor.xstp.message.XSTPInformation;
import org.pelrenor.xstp.message.XSTPMessage;
import org.pelrenor.xstp.message.XSTPRegistration;
import org.pelrenor.xstp.message.XSTPRequest;
import org.pelrenor.xstp.message.XSTPSuperID;
import org.pelrenor.xstp.message.data.DataBrowserMsg;
import org.pelrenor.xstp.message.data.DataMonitorMsg;
import org.pelrenor.xstp.message.information.InfoAckAccepted;
import org.pelrenor.xstp.message.information.InfoAckRejected;
import org.pelrenor.xstp.message.information.InfoMsgList;
import org.pelrenor.xstp.message.information.InfoMsgRemResp;
import org.pelrenor.xstp.message.information.InfoMsgRetResp;
import org.pelrenor.xstp.message.information.InfoRegAccepted;
import org.pelrenor.xstp.message.information.InfoRegRejected;
import org.pelrenor.xstp.message.information.InfoSingleAckMsg;
import org.pelrenor.xstp.message.information.InfoUndeliverable;
import org.pelrenor.xstp.message.request.ReqMsgRemove;
import org.pelrenor.xstp.message.request.ReqMsgRetrieve;
import org.pelrenor.xstp.message.request.ReqSingleAckMsg;
import org.pelrenor.xstp.modules.base.PersistenceException;

public class QueueDestination extends BasicDestination
{
	// delivery algorithms
	public static final int RANDOM = 1;
	public static final int ROUND_ROBIN = 2;
	public static final int FEWEST_ACKS = 3;
	public static final int FIRST = 4;
	public static final int LAST = 5;

	private Open3Error _err = new Open3Error("QueueDestination");
	private AttachedDestination _statMonitor = null;
	private AttachedDestination _regMonitor = null; 
	private AttachedDestination _msgMonitor = null;
	/**
	 * Maps each outstanding ack GUID to the RegInstance holding that message; its size is the
	 * outstanding-ack count compared with _outstandingAckLimit to pause and resume the data flow.
	 */
	private Hashtable _savedMessages = new Hashtable(20);
	/**
	 * Next browser ID to hand out; it only grows, and it is incremented under synchronized(this)
	 * in startMonitors and notifyMsgMonitor.
	 */
	private int _msgCounter = 0;
	/**
	 * Index into _clients of the last chosen client; -1 means none yet, so the first round-robin
	 * step lands on index 0.
	 */
	private int _dlvCounter =  -1;
	private Random _rand = new Random();
	/**
	 * True once this queue has registered itself with the server-transport module; it keeps that
	 * registration to one add and one remove.
	 */
	private boolean _remoteReg = false;
	
	// parameters
	private boolean _enableExtStatMonitor = false;
	private boolean _enableExtRegMonitor = false;
	private boolean _enableExtMsgMonitor = false;
	/**
	 * A value of zero or less turns off the pause and resume of the data flow in markForDelivery,
	 * acknowledge and the requeue paths.
	 */
	private int _outstandingAckLimit = 10;
	private int _noUseTimeLimit = 0;
	/**
	 * getSelectedClient maps any value other than ROUND_ROBIN, FEWEST_ACKS, FIRST or LAST to
	 * RANDOM through its default branch.
	 */
	private int _deliveryAlgorithm = RANDOM;
	
	public QueueDestination(QueuingParticipant mainModule)
	{
		super(mainModule);
		// Type 2 is the value notifyAddRegistration and notifyRemoveRegistration test before they
		// register or deregister with the server transport.
		setDestinationType(2);
	}
	
	public QueueDestination(QueuingParticipant mainModule, String name, String namespace)
	{
		super(mainModule);
		setDestinationName(name);
		setDestinationNamespace(namespace);
		setDestinationType(2);
	}
	
	public void setConfiguration(CoreComponent config)
	{
		// Each parameter is read on its own, and an invalid value is logged and replaced by the
		// schema default; only if that default also throws does the outer catch give up with an
		// InternalError.
		try
		{
			try	{ _deliveryAlgorithm = config.getParam(DestinationSchema.DELIVERY_ALGORITHM).intValue(); }
			catch (ConfigException e)
			{ _err.logMessage(3, 6, "setConfiguration()", "Delivery Algorithm was invalid: " + e); 
				_deliveryAlgorithm = DestinationSchema.DELIVERY_ALGORITHM.toParam().intValue(); }
			
			try	{ _enableExtStatMonitor = config.getParam(DestinationSchema.STAT_MONITOR).booleanValue(); }
			catch (ConfigException e)
			{ _err.logMessage(3, 6, "setConfiguration()", "Stat Monitor was invalid: " + e); 
				_enableExtStatMonitor = DestinationSchema.STAT_MONITOR.toParam().booleanValue(); }
			
			try	{ _enableExtRegMonitor = config.getParam(DestinationSchema.REG_MONITOR).booleanValue(); }
			catch (ConfigException e)
			{ _err.logMessage(3, 6, "setConfiguration()", "Reg Monitor was invalid: " + e); 
				_enableExtRegMonitor = DestinationSchema.REG_MONITOR.toParam().booleanValue(); }
			
			try	{ _enableExtMsgMonitor = config.getParam(DestinationSchema.MSG_MONITOR).booleanValue(); }
			catch (ConfigException e)
			{ _err.logMessage(3, 6, "setConfiguration()", "Msg Monitor was invalid: " + e); 
				_enableExtMsgMonitor = DestinationSchema.MSG_MONITOR.toParam().booleanValue(); }
			
			try	{ _outstandingAckLimit = config.getParam(DestinationSchema.OUTSTANDING_ACK_LIMIT).intValue(); }
			catch (ConfigException e)
			{ _err.logMessage(3, 6, "setConfiguration()", "Outstanding Ack Limit was invalid: " + e); 
				_outstandingAckLimit = DestinationSchema.OUTSTANDING_ACK_LIMIT.toParam().intValue(); }
			
			try	{ _noUseTimeLimit = config.getParam(DestinationSchema.NO_USE_TIMELIMIT).intValue(); }
			catch (ConfigException e)
			{ _err.logMessage(3, 6, "setConfiguration()", "No Use Time Limit was invalid: " + e); 
				_noUseTimeLimit = DestinationSchema.NO_USE_TIMELIMIT.toParam().intValue(); }	
		}
		catch (ConfigException e)
		{ throw new InternalError("Default configuration could not be used: " + e); }
		// Runs after all fields are set, because startMonitors reads the enable flags read just
		// above.
		super.setConfiguration(config);
		startMonitors();
	}
	
	public void notifyRunStarted()
	{
		startMonitors();
	}
	
	public void notifyRunStopped()
	{
		// Fields are set to null after shutdown so that a later notifyRunStarted builds fresh
		// monitors through startMonitors.
		if( _msgMonitor != null )
		{
			_msgMonitor.shutdown();
			_msgMonitor = null;
		}
		if( _regMonitor != null )
		{
			_regMonitor.shutdown();
			_regMonitor = null;
		}
		if( _statMonitor != null )
		{
			_statMonitor.shutdown();
			_statMonitor = null; 
		}
	}
	
	public void notifyMessageExpired(MessageInstance msgInstance)
	{
		if( msgInstance.getMsgType() == XSTPMessage.IDX_TYPE_DATA )
		{
			if( _enableExtMsgMonitor )
			{
				// Sends only the expired message's browser ID, the same DataBrowserMsg that
				// markForDelivery sends when a message leaves the queue for a client.
				if( _msgMonitor != null && _msgMonitor.getClientCount() > 0 )
					_msgMonitor.processMessage(new MessageInstance(new DataBrowserMsg(msgInstance.getBrowserID())));
			}
		}
		super.notifyMessageExpired(msgInstance);
	}
	
	public boolean shouldAddToQueue(MessageInstance msgInstance)
	{
		if( msgInstance.getMsgType() == XSTPMessage.IDX_TYPE_DATA ) 
		{
			// Numbers the message and copies it to the message monitor before the superclass
			// decides; if the data cannot be read, the message is refused here.
			try
			{ notifyMsgMonitor(msgInstance); }
			catch (Exception e)
			{ 
				_err.logMessage(3, 6, "shouldAddToQueue()", "Message is invalid: " + e);
				return false;
			}
		}
		return super.shouldAddToQueue(msgInstance);
	}
	
	public void handleData(MessageInstance msgInstance)
	{
		XSTPData xstpMsgData = null;
		try
		{ xstpMsgData = msgInstance.getDataMessage(); }
		catch (Exception e)
		{ _err.logMessage(3, 6, "handleData()", "Could not get message instance: [" + msgInstance.getMsgGUID() + "]: " + e ); return; }
		
		// A null result means no client accepts the message, whether because none is registered or
		// because every selector rejected it; the message then goes to the undeliverable store.
		RegInstance regInfo = getSelectedClient(xstpMsgData);
		if( regInfo == null )
		{
			_stats._dataUndelivered++;
			getDelegate().addToUndeliverable(msgInstance);
		}
		else
		{
			_stats._dataProcessed++;
			_stats._msgProcessed++;
			// Works on a copy of the client's ID so that setting the durable ID does not alter the
			// registration's own ID.
			XSTPSuperID dlvId = (XSTPSuperID)regInfo._clientInfo.getSuperID().clone();
			if( xstpMsgData.getSuperID().getDurableID() != null )
				dlvId.setDurableID(xstpMsgData.getSuperID().getDurableID());
			// May assign an ack ID to the data, stores it against the client and may pause the
			// data flow before the send below.
			markForDelivery(regInfo, xstpMsgData, msgInstance.getBrowserID());
			xstpMsgData.setSuperID(dlvId);
			if( Open3Error.isLevelEnabled(5, 6) )
				_err.logMessage(5, 6, "handleData()", "sending data to :[" + regInfo._clientInfo.getSuperID().getHash() + "]");
			// The client receives a new instance wrapping the same data with this destination as
			// sender, and the original queue instance is closed afterwards.
			regInfo._participant.processMessage(new MessageInstance(xstpMsgData, this));
			_stats._clientDataDeliveries++;
			msgInstance.close();
		}
	}
		
	public void handleRequest(MessageInstance msgInstance)
	{
		_err.logMessage(5, 6, "handleRequest()", "request received");
		
		XSTPRequest reqMsg = null;
		try
		{ reqMsg = msgInstance.getReqMessage(); }
		catch (Exception e)
		{ _err.logMessage(3, 6, "handleRequest()", "Could not get message instance: [" + msgInstance.getMsgGUID() + "]: " + e ); return; }
		
		// Each handled case falls through to the close at the end; the default case returns early
		// and leaves the instance to the superclass.
		switch (reqMsg.getRequestType())
		{
			case XSTPRequest.IDX_RID_SINGLE_ACK_MSG:
			{
				_stats._msgProcessed++;
				ReqSingleAckMsg ackMsg = (ReqSingleAckMsg)reqMsg.createXSTPRequest();
				
				_err.logMessage(5, 6, "handleRequest()", "request single ack");
				// The reply goes to whichever participant sent the request.
				if( acknowledge(ackMsg.getAckID()) )
				{
					_stats._ackAccepted++;
					msgInstance.getFirstParticipant().processMessage(new MessageInstance(new InfoAckAccepted(ackMsg.getSessionID()), this));
				}
				else
				{
					_stats._ackRejected++;
					_err.logMessage(4, 6, "handleRequest()", "unexpected ack: [" + ackMsg.getAckID() + "] for session [" + ackMsg.getSessionID() + "]");
					msgInstance.getFirstParticipant().processMessage(new MessageInstance(new InfoAckRejected(ackMsg.getSessionID()), this));
				}
				break;
			}
			case XSTPRequest.IDX_RID_MSG_LIST:
			{
				_stats._msgProcessed++;
				// Browser IDs are only assigned while the message monitor is enabled, so the list
				// is keyed on them and needs that monitor.
				if( _enableExtMsgMonitor )
				{
					HashMap list = new HashMap();
					Enumeration dataMessages = getDelegate().peekDataMessages();
					while (dataMessages.hasMoreElements())
					{
						MessageInstance xstpdata = (MessageInstance)dataMessages.nextElement();
						list.put(new Long(xstpdata.getBrowserID()), xstpdata.getMsgGUID());
					}
					msgInstance.getFirstParticipant().processMessage(new MessageInstance(new InfoMsgList(list), this ));
				}
				else
					msgInstance.getFirstParticipant().processMessage(new MessageInstance(new InfoMsgList("Message monitor must be enabled"), this));
				break;
			}
			case XSTPRequest.IDX_RID_MSG_REMOVE:
			{
				_stats._msgProcessed++;
				if( _enableExtMsgMonitor )
				{
					ReqMsgRemove removeMsg = (ReqMsgRemove)reqMsg.createXSTPRequest();
					int browserID = -1;
					// A remove request without a browser ID clears every queued data message.
					if( !removeMsg.containsBrowserID() )
					{
						getDelegate().removeDataMessages();	
						msgInstance.getFirstParticipant().processMessage(new MessageInstance(new InfoMsgRemResp(InfoMsgRemResp.MSG_REMOVED), this ));
					}
					else
					{
						// This break leaves the switch, not a loop, so the request instance is
						// still closed below.
						try
						{ browserID = removeMsg.getBrowserID(); }
						catch (Exception e)
						{ msgInstance.getFirstParticipant().processMessage(new MessageInstance(new InfoMsgRemResp(InfoMsgRemResp.MSG_NOT_FOUND), this)); break; }
						
						boolean delivered = false;
						// Stops at the first message with the matching browser ID; if nothing
						// matches, MSG_NOT_FOUND is sent after the loop.
						Enumeration dataMessages = getDelegate().peekDataMessages();
						while (dataMessages.hasMoreElements())
						{
							MessageInstance xstpdata = (MessageInstance)dataMessages.nextElement();
							if( xstpdata.getBrowserID() == browserID )
							{
								getDelegate().removeDataMessage(xstpdata);
								msgInstance.getFirstParticipant().processMessage(new MessageInstance(new InfoMsgRemResp(InfoMsgRemResp.MSG_REMOVED), this ));
								delivered = true;
								break;
							}
						}
						if( !delivered )
							msgInstance.getFirstParticipant().processMessage(new MessageInstance(new InfoMsgRemResp(InfoMsgRemResp.MSG_NOT_FOUND), this));
					}
				}
				else
					msgInstance.getFirstParticipant().processMessage(new MessageInstance(new InfoMsgRemResp(InfoMsgRemResp.MSG_MON_DISABLED), this));
				break;
			}
			case XSTPRequest.IDX_RID_MSG_RETRIEVE:
			{
				_stats._msgProcessed++;
				if( _enableExtMsgMonitor )
				{
					ReqMsgRetrieve retMsg = (ReqMsgRetrieve)reqMsg.createXSTPRequest();
					int browserID = -1;
					try
					{ browserID = retMsg.getBrowserID(); }
					catch (Exception e)
					{ msgInstance.getFirstParticipant().processMessage(new MessageInstance(new InfoMsgRetResp(InfoMsgRetResp.MSG_NOT_FOUND), this)); break; }
					
					boolean delivered = false;
					Enumeration dataMessages = getDelegate().peekDataMessages();
					while (dataMessages.hasMoreElements())
					{
						MessageInstance xstpdata = (MessageInstance)dataMessages.nextElement();
						if( xstpdata.getBrowserID() == browserID )
						{ 
							// Sends the queued instance itself to the requester without removing
							// it from the queue.
							msgInstance.getFirstParticipant().processMessage(xstpdata);
							delivered = true;
							break;
						}
					}
					if( !delivered )
						msgInstance.getFirstParticipant().processMessage(new MessageInstance(new InfoMsgRetResp(InfoMsgRetResp.MSG_NOT_FOUND), this));
				}
				else
					msgInstance.getFirstParticipant().processMessage(new MessageInstance(new InfoMsgRetResp(InfoMsgRetResp.MSG_MON_DISABLED),this));
				break;
			}
			// Returns instead of breaking so that the close below is skipped for requests the
			// superclass handles.
			default:
			{ super.handleRequest(msgInstance); return; }
		}
		msgInstance.close();
	}

	public void handleInformation(MessageInstance msgInstance)
	{
		_err.logMessage(5, 6, "handleInformation()", "information received");

		XSTPInformation infoMsg = null;
		try
		{ infoMsg = msgInstance.getInfoMessage(); }
		catch (Exception e)
		{ _err.logMessage(3, 6, "handleInformation()", "Could not get message instance: [" + msgInstance.getMsgGUID() + "]: " + e ); return; }
		
		switch (infoMsg.getInformationType())
		{
			case XSTPInformation.IDX_IID_SINGLE_ACK_MSG:
			{
				_stats._msgProcessed++;
				InfoSingleAckMsg ackMsg = (InfoSingleAckMsg)infoMsg.createXSTPInformation();
				_err.logMessage(5, 6, "handleInformation()", "information single ack");
				if( acknowledge(ackMsg.getAckID()) )
				{
					_stats._ackAccepted++;
					// Delivery mode 2 is the JMS persistent mode; for a locally persisted message,
					// the ack message's own stored copy is removed by its GUID.
					if( ackMsg.getJMSDeliveryMode() == 2 &&	ackMsg.getState() == XSTPData.VAL_O3STATE_LOCAL )
					{
						try
						{ ResourceManagerDriver.getPersistence().removeMessage(msgInstance.getMsgGUID()); }
						catch (Exception e)
						{ _err.logMessage(4, 6, "handleInformation()", "could not remove persisted ack message: " + e); }
					}
				}
				else
				{
					_stats._ackRejected++;
					_err.logMessage(4, 6, "handleInformation()", "unexpected ack: [" + ackMsg.getAckID() + "] for session [" + ackMsg.getSessionID() + "]");
					// Information can arrive with no first participant, so a rejection is only
					// sent back when there is one.
					if( msgInstance.getFirstParticipant() != null)  
						msgInstance.getFirstParticipant().processMessage(new MessageInstance(new InfoAckRejected(ackMsg.getSessionID()), this));
				}
				break;
			}
			case XSTPInformation.IDX_IID_UNDELIVERABLE:
			{
				_err.logMessage(5, 6, "handleInformation()", "undeliverable notification received");
				Open3GUID ackID = ((InfoUndeliverable)infoMsg.createXSTPInformation()).getAckID();
				// An unknown ack ID means the delivery was already acknowledged or requeued, and
				// the notification is dropped.
				RegInstance client = (RegInstance)_savedMessages.remove(ackID);
				if( client == null )
					break;
				// Takes the pending message back from the client that could not accept it, so it
				// can be sent again.
				XSTPData resend = client.ackMessage(ackID);
				
				// delivery count
				resend.setJMSRedelivered(true); 
				// Example: a count of 0 or less becomes 1, and a count of 3 becomes 4.
				int deliveryCount = resend.getJMSXDeliveryCount();
				if( deliveryCount <= 0 ) 
					deliveryCount = 1;
				else 
					deliveryCount++;
				resend.setJMSXDeliveryCount(deliveryCount);
				
				// A second choice is made when the first is null or is the failed client; with
				// round robin the second call moves the cursor one step further.
				RegInstance regInfo = getSelectedClient(resend);
				if( (regInfo == null) || (regInfo == client) )
				{
					regInfo = getSelectedClient(resend);
					if( (regInfo == null) || (regInfo == client) )
					{
						_stats._dataUndelivered++;
						getDelegate().addToUndeliverable(new MessageInstance(resend));
						// Undoes the counters handleData raised when the message was first
						// delivered, because it is now counted as undeliverable.
						_stats._dataProcessed--;
						_stats._msgProcessed--;
						// if the outstanding ack limit was exceeded, and now it is not, we should kickstart things
						if( _outstandingAckLimit > 0 )
						{
							// The removed ack may have taken the count below the limit, so a
							// paused flow is restarted if any client remains.
							if( !getDelegate().isDataStarted() && _savedMessages.size() < _outstandingAckLimit && _clients.size() > 0 )
								getDelegate().startData(); 
						}
						break;
					}
				}
				// The new client's ID replaces the failed client's ID on the message before the
				// resend.
				resend.setSuperID((XSTPSuperID)regInfo._clientInfo.getSuperID().clone());
				// The same ack ID is reused, so one entry removed and one added leave the
				// outstanding count unchanged and _ackSaved is not raised.
				_savedMessages.put(ackID, regInfo);
				regInfo.addExpectedAck(ackID, resend);
				regInfo._participant.processMessage(new MessageInstance(resend, this));
				_stats._clientDataDeliveries++;
				break;
			}
			default:
			{ super.handleInformation(msgInstance); return; }
		}
		msgInstance.close();
	}
	
	// returns null if the registration was handed to a monitor, otherwise an info
	protected XSTPInformation shouldAddRegistration(RegInstance regInfo)
	{
		// Standard clients are answered here; browser and monitor clients are passed on to their
		// monitor, which answers them itself.
		if( regInfo._clientInfo.getType() == XSTPClient.IDX_CT_STANDARD )
		{
			// A durable name is rejected because a queue has no durable subscriptions.
			if( regInfo._clientInfo.getDurableName() != null )
			{
				_err.logMessage(4, 6, "addRegistration()", "Durable registration requested for queue: " + regInfo._clientInfo);
				return new InfoRegRejected(regInfo._clientInfo, InfoRegRejected.INVALID_CLIENT);
			}
			// Two standard registrations with equal super IDs are treated as the same client and
			// the second is rejected.
			Iterator it = _clients.iterator();
			while (it.hasNext())
			{
				RegInstance regTest = (RegInstance)it.next();
				if( regInfo._clientInfo.getSuperID().equals(regTest._clientInfo.getSuperID()) )
					return new InfoRegRejected(regInfo._clientInfo, InfoRegRejected.CLIENT_EXISTS);
			}
			return new InfoRegAccepted(regInfo._clientInfo);
		}
		else
		{
			// The monitor is looked up only after its feature flag is checked, so a disabled
			// feature returns FEATURE_DISABLED before any forwarding.
			DelegatedParticipant regMonitor = null;
			switch( regInfo._clientInfo.getType() )
			{ 
				case XSTPClient.IDX_CT_BROWSER: 
				{
					if( !_enableExtMsgMonitor ) 
						return new InfoRegRejected(regInfo._clientInfo, InfoRegRejected.FEATURE_DISABLED);
					regMonitor = _msgMonitor; 
					break; 
				}
				case XSTPClient.IDX_CT_MON_DESTINATION: 
				{
					if( !_enableExtRegMonitor ) 
						return new InfoRegRejected(regInfo._clientInfo, InfoRegRejected.FEATURE_DISABLED);
					regMonitor = _regMonitor; 
					break; 
				}
				default:
					return new InfoRegRejected(regInfo._clientInfo, InfoRegRejected.INVALID_CLIENT);
			}
			// If the monitor field is still null, nothing is forwarded and null is still returned.
			if( regMonitor != null )
			{
				XSTPRegistration regMsg = new XSTPRegistration();
				regMsg.setRegAction(XSTPRegistration.IDX_ACT_ADD);
				regMsg.addRegInfo(regInfo._clientInfo);
				regMonitor.processMessage(new MessageInstance(regMsg, regInfo._participant));
			}
		}
		// Null tells the caller that no info reply is to be sent from here.
		return null;
	}
	
	protected void notifyAddRegistration(RegInstance clientInfo)
	{
		// The registration monitor is only told about registrations when it has clients of its
		// own.
		if( _enableExtRegMonitor )
		{
			if( _regMonitor != null && _regMonitor.getClientCount() > 0 )
				_regMonitor.processMessage(new MessageInstance(new DataMonitorMsg(clientInfo._clientInfo, XSTPRegistration.IDX_ACT_ADD))) ;
		}
		// system clients do not trigger the server transport registration
		if( clientInfo._clientInfo.getProperties() == XSTPClient.IDX_CP_REMOTE )
			return;
		// register this queue once with the server transport module
		if( getDestinationType() == 2 && !_remoteReg )
		{
			// The server transport module may be absent; then _remoteReg stays false and the next
			// local registration tries again.
			Participant mainModule = ResourceManagerDriver.getInstance().getModule("server-transport");
			if( mainModule != null )
			{
				_remoteReg = true;
				int instNum = ResourceManagerDriver.getInstance().getOpen3Config().getServerConfig().getInstanceNum();
				// The queue registers as a remote standard client built from its own hash,
				// instance number and GUID; notifyRemoveRegistration builds the same client for
				// the removal.
				XSTPClient client = new XSTPClient(this.getHash(), new Integer(instNum).toString(), XSTPClient.IDX_CT_STANDARD, XSTPClient.IDX_CP_REMOTE, null, 
					null, new XSTPSuperID(this.getGUID().toString(), 0, 0), this.getXSTPDestination(), null); 
				XSTPRegistration regMsg = new XSTPRegistration();
				regMsg.addRegInfo(client);
				regMsg.setRegAction(XSTPRegistration.IDX_ACT_ADD);
				mainModule.processMessage(new MessageInstance(regMsg, this));
			}
		}
	}
	
	// returns true if we should notify
	protected boolean shouldRemoveRegistration(RegInstance clientInfo)
	{
		// For standard clients, true lets the caller go on to notifyRemoveRegistration; browser
		// and monitor clients are handed to their monitor and false is returned.
		if( clientInfo._clientInfo.getType() == XSTPClient.IDX_CT_STANDARD )
			return true;

		DelegatedParticipant regMonitor = null;

		switch( clientInfo._clientInfo.getType() )
		{ 
			case XSTPClient.IDX_CT_BROWSER: 
			{
				if( !_enableExtMsgMonitor )
				{ _err.logMessage(5, 6, "removeRegistration()", "External message monitor is disabled - can't remove"); return false; }
				regMonitor = _msgMonitor;
				break; 
			}
			case XSTPClient.IDX_CT_MON_DESTINATION: 
			{
				if( !_enableExtRegMonitor )
				{ _err.logMessage(5, 6, "removeRegistration()", "External registration monitor is disabled - can't remove"); return false; }
				regMonitor = _regMonitor;
				break; 
			}
			default:
			{ 
				if( Open3Error.isLevelEnabled(5, 6) )
					_err.logMessage(5, 6, "removeRegistration()", "invalid client type: " + clientInfo._clientInfo.getType()); 
				return false; 
			}
		}
		if( regMonitor != null )
		{
			XSTPRegistration regMsg = new XSTPRegistration();
			regMsg.setRegAction(XSTPRegistration.IDX_ACT_REMOVE);
			regMsg.addRegInfo(clientInfo._clientInfo);
			regMonitor.processMessage(new MessageInstance(regMsg, clientInfo._participant));
		}
		// Monitor clients are removed by the monitor itself, so false is returned even after
		// forwarding.
		return false;
	}
	
	// this allows clients to be cleaned up
	protected void notifyRemoveRegistration(RegInstance clientInfo)
	{
		if( _enableExtRegMonitor )
		{
			if( _regMonitor != null && _regMonitor.getClientCount() > 0 )
				_regMonitor.processMessage(new MessageInstance(new DataMonitorMsg(clientInfo._clientInfo, XSTPRegistration.IDX_ACT_REMOVE))) ;
		}
		
		// remove all outstanding acks
		Enumeration ackGUID = clientInfo.getAckIDs();
		// Walks the ack IDs and their messages in step, pairing each ID with the message at the
		// same position.
		Enumeration messages = clientInfo.getMessages();
		while (ackGUID.hasMoreElements())
		{
			Open3GUID ackID = (Open3GUID)ackGUID.nextElement();
			XSTPData info = (XSTPData)messages.nextElement();
			// Each held ack should map back to this client; a mismatch is logged and the message
			// is still requeued.
			if( _savedMessages.remove(ackID) != clientInfo )
				_err.logMessage(3, 6, "notifyRemoveRegistration()", "Client held acks doesn't match destination acks");
			if( info != null )
			{
				// Undoes the counters from the first delivery, because the message goes back on
				// the queue.
				_stats._dataProcessed--;
				_stats._msgProcessed--;

				// increment similar to undeliverable
				info.setJMSRedelivered(true); 
				// Example: a count of 0 or less becomes 1, and a count of 2 becomes 3.
				int deliveryCount = info.getJMSXDeliveryCount();
				if( deliveryCount <= 0 ) deliveryCount = 1;
				else deliveryCount++;
				info.setJMSXDeliveryCount(deliveryCount);
				
				MessageInstance msgInstance = new MessageInstance(info);
				// The requeued message gets a new browser ID; a failure to report it to the
				// monitor does not stop the requeue.
				try
				{ notifyMsgMonitor(msgInstance); }
				catch (Exception e)
				{ ;}
				// Puts the message back on this destination's queue, marked as redelivered.
				getDelegate().reInstateMessage(msgInstance);
			}
			
			// if the outstanding ack limit was exceeded, and now it is not, we should kickstart things
			if( _outstandingAckLimit > 0 )
			{
				// Each freed ack may take the count below the limit, so a paused flow is restarted
				// if any client remains.
				if( !getDelegate().isDataStarted() && _savedMessages.size() < _outstandingAckLimit && _clients.size() > 0 )
					getDelegate().startData(); 
			}
		}
		
		// With no clients left the cursor goes back to -1, so the next round-robin pick starts at
		// index 0.
		if( _clients.size() == 0 )
			_dlvCounter = -1;
		
		// system clients do not trigger the server transport deregistration
		if( clientInfo._clientInfo.getProperties() == XSTPClient.IDX_CP_REMOTE )
			return;
		
		// deregister from the server transport once only system clients remain
		if( getDestinationType() == 2 && _remoteReg )
		{
			// True when no client other than remote ones is left; only then is the queue
			// deregistered.
			boolean localClient = true;
			Iterator it = _clients.iterator();
			while (it.hasNext())
			{
				RegInstance info = (RegInstance)it.next();
				if( info._clientInfo.getProperties() != XSTPClient.IDX_CP_REMOTE )
				{ localClient = false; break; }
			}
			if( localClient )
			{
				Participant mainModule = ResourceManagerDriver.getInstance().getModule("server-transport");
				if( mainModule != null )
				{
					int instNum = ResourceManagerDriver.getInstance().getOpen3Config().getServerConfig().getInstanceNum();
					XSTPClient client = new XSTPClient(this.getHash(), new Integer(instNum).toString(), XSTPClient.IDX_CT_STANDARD, XSTPClient.IDX_CP_REMOTE, null, 
						null, new XSTPSuperID(this.getGUID().toString(), 0, 0), this.getXSTPDestination(), null); 
					XSTPRegistration regMsg = new XSTPRegistration();
					regMsg.addRegInfo(client);
					regMsg.setRegAction(XSTPRegistration.IDX_ACT_REMOVE);
					mainModule.processMessage(new MessageInstance(regMsg, this));
				}
				// Cleared even when the transport module is absent, so a later local registration
				// tries to register again.
				_remoteReg = false;
			}
		}
		
		// Runs after the loop above has walked the client's ack IDs and messages.
		clientInfo.removeAcks();
	}	
	
	/**
	 * Package-level access to the queued data messages held by the delegate.
	 */
	Enumeration peekDataMessages()
	{
		return getDelegate().peekDataMessages();
	}
	
	/**
	 * Returns the client that should receive the data, or null; local clients are preferred, and a
	 * remote client is returned only when no local one accepts the message.
	 */
	private RegInstance getSelectedClient(XSTPData data)
	{
		boolean found = false; RegInstance regInfo = null;
		// alg may change during the search: RANDOM and FEWEST_ACKS switch to ROUND_ROBIN after the
		// first pick, and a single client forces FIRST.
		int alg = _deliveryAlgorithm;
		int dlvTest = _dlvCounter;
		// Keeps the cursor position at which the first remote client was found, so it can be
		// restored if that client is returned.
		int dlvCounter = dlvTest; 
		RegInstance sysInfo = null;
		do
		{
		  // Checked on every pass because the client list can change between passes.
		  if( _clients.size() == 0 )
				return null;
			else if (_clients.size() == 1)
			// this is to stop looping when there is only one client present
			  alg = FIRST; 
				
			switch (alg)
			{
				// FIRST and LAST try one client only; on the second pass regInfo is non-null, so
				// the search ends with null.
				case LAST:
				{
					_dlvCounter = _clients.size() - 1;
					if( regInfo == null )
						regInfo = (RegInstance)_clients.get(_dlvCounter);
					else 
					{ regInfo = null; found = true; }
					break;
				}
				case FIRST:
				{
					_dlvCounter = 0;
					if( regInfo == null )
						regInfo = (RegInstance)_clients.get(_dlvCounter);
					else 
					{ regInfo = null; found = true; }
					break;
				}
				// Example: busy factors [5,0,3] pick index 1, and the scan stops at i=2 because
				// that choice is not busy at all.
				case FEWEST_ACKS:
				{
					dlvTest = 0;
					regInfo = (RegInstance)_clients.get(0);
					for (int i = 1; i < _clients.size(); i++)
					{
						RegInstance regTest = (RegInstance)_clients.get(i);
						// stop looking once the current choice is not busy at all
						if( regInfo._participant.getBusyFactor() == 0 )
						{ dlvTest = i - 1; break; }
						if( regTest._participant.getBusyFactor() < regInfo._participant.getBusyFactor() )
						{ regInfo = regTest; dlvTest = i; }
					}
					// If the chosen client's selector rejects the data, later passes walk the list
					// from that index.
					alg = ROUND_ROBIN; // this will allow increments of counter which will round robin until we exit having found a low acking client
					_dlvCounter = dlvTest;
					break;
				}
				default:
				case RANDOM:
				{
					// Example: with 4 clients, an index of 2 tries client 2, then 3, 0 and 1 until
					// one is accepted or the walk returns to 2.
					dlvTest = _rand.nextInt(_clients.size());
					regInfo =(RegInstance)_clients.get(dlvTest);
					alg = ROUND_ROBIN; // this will allow increments of counter which will round robin until we exit having found a random client
					_dlvCounter = dlvTest;
					break;
				}
				case ROUND_ROBIN:
				{
					// Example with 3 clients, a cursor at 0 and selectors on clients 1, 2 and 0
					// that all reject: the walk tries 1, 2 and 0, then hits 1 again and ends with
					// null.
					if( ++_dlvCounter >= _clients.size() ) 
						_dlvCounter = 0; // we must have reached the end so lets round robin!
					// regInfo is null only on the first pass of a call, so the wrap test cannot
					// fire before at least one client has been tried.
					if( _dlvCounter == dlvTest && regInfo != null ) 
					{ regInfo = null; found = true; } // we came back to the start without a selected client so yield!
					else
					{
						if( regInfo == null )
							dlvTest = _dlvCounter;
						regInfo = (RegInstance)_clients.get(_dlvCounter);
					}
					// dlvTest is the first index tried in this walk; it is clamped to 0 if clients
					// were removed since, so that the wrap test can still fire.
					if(	dlvTest < 0 || dlvTest >= _clients.size() )
					{
						dlvTest = 0;
					}
					break;
				} 
			}
			
			// A client without a selector accepts everything, and a null regInfo ends the search.
			if( regInfo == null || regInfo._selector == null )
				found = true;
			else
			{
				try
				{
					if( regInfo._selector.isMessageSelected(data) )
						found = true;
				}
				catch (Exception e)
				{ _err.logMessage(3, 6, "getSelectedClient()", "message selector error: " + e); }
			}
			
			// remember the first system client!
			if( found && regInfo != null && regInfo._clientInfo.getProperties() == XSTPClient.IDX_CP_REMOTE )
			{
				// Only the first remote client is kept; found is reset so that the search goes on
				// looking for a local client.
				if( sysInfo == null )
				{
					sysInfo = regInfo;
					dlvCounter = _dlvCounter;
				}
				found = false;
			}
		}
		while (!found);

		// The cursor goes back to the remote client's position so the next round-robin walk starts
		// after it.
		if( regInfo == null && sysInfo != null )
		{
			_dlvCounter = dlvCounter ;
			return sysInfo;
		}
		
		return regInfo;
	}

	/**
	 * Records that the data is now with the client and waiting for its ack; every call adds one
	 * entry to _savedMessages unless the ack ID is already mapped.
	 */
	private void markForDelivery(RegInstance client, XSTPData data, long browserID)
	{
		if( client == null )
			return;
		
		// Tells browser monitor clients that the message with this browser ID has left the queue.
		if( _enableExtMsgMonitor )
		{
			if( _msgMonitor != null && _msgMonitor.getClientCount() > 0 )
				_msgMonitor.processMessage(new MessageInstance(new DataBrowserMsg(browserID)));
		}
		
		// Data that already has an ack ID keeps it, and otherwise a new GUID is assigned.
		if( data.getAckID() == null )
			data.setAckID(new Open3GUID());
		Open3GUID ackID = data.getAckID();
		
		_savedMessages.put(ackID, client);
		client.addExpectedAck(ackID, data);
		
		// stop the data flow once the outstanding ack limit has been reached
		if( _outstandingAckLimit > 0 )
		{
			// Example: with a limit of 10, the 10th outstanding ack pauses the flow until
			// acknowledge or a requeue brings the count back to 9.
			if( _savedMessages.size() >= _outstandingAckLimit )
				getDelegate().stopData();
		}
		_stats._ackSaved++;
	}
	
	/**
	 * Returns false only when the ack ID is not outstanding; otherwise it frees the entry, may
	 * restart the flow and reports persistent messages to the persistence layer.
	 */
	private boolean acknowledge(Open3GUID ackID)
	{
		RegInstance client = null;
		XSTPMessage message = null;
		// Removing the mapping first means a repeated ack of the same ID returns false.
		if( (client = (RegInstance)_savedMessages.remove(ackID)) == null )
			return false;
		if( (message = client.ackMessage(ackID)) == null )
			_err.logMessage(3, 6, "acknowledge()", "Acked message not in client information: " + ackID);

		// if the outstanding ack limit was exceeded, and now it is not, we should kickstart things
		if( _outstandingAckLimit > 0 )
		{
			// Example: with a limit of 10 and the flow paused, the count drops from 10 to 9, so
			// data is restarted if any client remains.
			if( !getDelegate().isDataStarted() && _savedMessages.size() < _outstandingAckLimit && _clients.size() > 0 )
				getDelegate().startData(); 
		}
		
		if( message.getJMSDeliveryMode() == 2 )
		{
			try 
			{ ResourceManagerDriver.getPersistence().notifyAck(message, ackID, getXSTPDestination()); }	
			catch (PersistenceException err)
			{
				_err.logMessage(4, 6, "acknowledge()", "error removing message from persist on acknowledge - will retry: " + err);
				// One retry is made after a 500 ms pause; a second failure is logged and the ack
				// still counts as accepted.
				try { Thread.sleep(500); } catch (Exception e) {};
				try 
				{ ResourceManagerDriver.getPersistence().notifyAck(message, ackID, getXSTPDestination()); }
				catch (PersistenceException e)
				{ _err.logMessage(2, 6, "acknowledge()", "could not remove message [" + ackID + "] from persist on acknowledge: " + e); }
			}
		}
		return true;
	}
	
	/**
	 * Creates or shuts down each monitor to match its enable flag; a monitor that already exists
	 * is left alone, so repeated calls do not duplicate monitors.
	 */
	private void startMonitors()
	{
		// The statistics monitor is only ever shut down here, never created.
		if( !_enableExtStatMonitor && _statMonitor != null )
		{
			_statMonitor.shutdown();
			_statMonitor = null;
		}
		
		if( _enableExtRegMonitor && _regMonitor == null )
			_regMonitor = new RegistrationMonitor(this);
		else if( !_enableExtRegMonitor && _regMonitor != null )
		{
			_regMonitor.shutdown();
			_regMonitor = null;
		}
			
		if( _enableExtMsgMonitor && _msgMonitor == null )
		{
			// we have to tell each stored message that it has a number!
			synchronized (this) 
			{				
				// Messages queued before the monitor existed have no browser ID, so they are
				// numbered under the same lock as notifyMsgMonitor before the monitor starts.
				Enumeration dataMessages = getDelegate().peekDataMessages();
				while (dataMessages.hasMoreElements())
				{
					MessageInstance xstpdata = (MessageInstance)dataMessages.nextElement();
					xstpdata.setBrowserID(_msgCounter++);
				}
			}	
			// Created only after the numbering above, so the new monitor starts when every queued
			// message has a browser ID.
			_msgMonitor = new MessageMonitor(this);  
		}
		else if( !_enableExtMsgMonitor && _msgMonitor != null )
		{	
			_msgMonitor.shutdown();
			_msgMonitor = null;
		}
	}
	
	private void notifyMsgMonitor(MessageInstance msgInstance) throws XSTPException
	{
		if( _enableExtMsgMonitor )
		{
			// Every data message gets a browser ID while the monitor is enabled, even when no
			// browser is attached, so the list, remove and retrieve requests can find it.
			synchronized (this) 
			{ msgInstance.setBrowserID(_msgCounter++); }
			if( _msgMonitor != null && _msgMonitor.getClientCount() > 0 )
			{
				XSTPData xstpMsgData = null;
				try
				{ xstpMsgData = msgInstance.getDataMessage(); }
				catch (Exception e)
				{ _err.logMessage(3, 6, "notifyMsgMonitor()", 
					"Could not get message instance for monitor: [" + msgInstance.getMsgGUID() + "]: " + e ); throw new XSTPException("Could not get message instance", e); }
				
				// The monitor gets a clone that carries the same browser ID, so later changes to
				// the queued message do not reach the monitor's copy.
				MessageInstance dlvMsg = new MessageInstance((XSTPMessage)xstpMsgData.clone());
				dlvMsg.setBrowserID(msgInstance.getBrowserID());
				_msgMonitor.processMessage(dlvMsg);
			}
		}
	}
}
