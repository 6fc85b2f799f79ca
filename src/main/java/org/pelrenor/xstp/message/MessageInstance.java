package org.pelrenor.xstp.message;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.pelrenor.util.Open3Error;
import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.base.Participant;
import org.pelrenor.xstp.base.ResourceManagerDriver;
import org.pelrenor.xstp.modules.base.PersistenceException;

/**
 * MessageInstance is a wrapper that contains an XSTPMessage. It handles issues with persistence and transparent
 * access to stored information.
 *
 */
public class MessageInstance {

	//----------------
	//
	//	variables
	//
	//----------------

	private XSTPMessage		_message = null;		// message contained
	private ArrayList			_participant = new ArrayList();			// participant list	
	private boolean				_persistent = false;	// is the message persistent
	private int					_msgType = -1;			// message type
	private Open3GUID	_id = null;				// message guid
	private int					_priority = XSTPData.DEFAULT_DATA_PRIORITY;				// message priority
	private long				_expiration = 0;		// absolute time of expire
	private long				_browserID = -1;
	private XSTPDestination	_dest = null;
	private String				_username = null;
	private boolean				_local = true;
	private boolean				_stored = false;		// has this message been stored


	//----------------
	//
	//	methods
	//
	//----------------

	/**
	 * MessageInstance Constructor
	 * 
	 * @param message XSTPMessage to be used
	 */
	public MessageInstance(XSTPMessage message) {

		// A null message is rejected here, because every property below is read from it and
		// getMessage treats a null message as released storage.
		if (message == null) throw new NullPointerException("Message cannot be null");

		_message = message;
		
		// get message properties

		_persistent = (_message.getJMSDeliveryMode() == 2);
		// The type code decides whether expiration is read below; only type 0 is cast to XSTPData,
		// so another class carrying type 0 would fail that cast.
		_msgType = _message.getMsgType();
		_id = XSTPMessage.createOpen3GUID(_message.getJMSMessageID());
		// A priority of -1 means unset and falls back to 4, the same default that XSTPData sets in
		// its constructor.
		_priority = (_message.getJMSPriority() == -1) ? XSTPData.DEFAULT_DATA_PRIORITY : _message.getJMSPriority();
		_dest = _message.getJMSDestination();
		_username	= _message.getJMSXUserID();
		
		if (_msgType == XSTPMessage.IDX_TYPE_DATA)
			_expiration = ((XSTPData)_message).getJMSExpiration();

		// A state of -1 is normalized to 0 before the local check, so a fresh message with no
		// state counts as local.
		if (_message.getState() == -1)
			_message.setState(XSTPMessage.VAL_O3STATE_LOCAL);

		// Only state 0 is local; any other state makes isRemote true, and a remote message cannot
		// be persisted in a transaction.
		_local = (_message.getState() == XSTPMessage.VAL_O3STATE_LOCAL);
	}

	/**
	 * MessageInstance Constructor
	 * 
	 * @param message XSTPMessage to be used
	 * @param participant Participant handling this instance
	 */
	public MessageInstance(XSTPMessage message, Participant participant) {

		this(message);
		_participant.add(participant);
	}

	/**
	 * Gets the first participant associated with this message.
	 * 
	 * @return Participant associated with this message
	 */
	public Participant getFirstParticipant() {
		// Returns null rather than throwing when no participant has been added, for example after
		// the single-argument constructor.
		if (_participant.size() > 0)
			return (Participant)_participant.get(0);
		return null;
	}

	/**
	 * Gets an iterator of all participants associated with this message.
	 * 
	 * @return Iterator of participants associated with this message
	 */
	public Iterator getParticipants() {
		return _participant.iterator();
	}

	/**
	 * Adds a participant to the participant list.
	 * 
	 * @param participant Participant to add
	 */
	public void addParticipant(Participant participant) {
		_participant.add(participant);
	}

	/**
	 * Removes all participants from the participant list.
	 */
	public void clearParticipants() {
		_participant.clear();
	}
	
	public void setBrowserID(long id) {
		_browserID = id;
	}
	
	public long getBrowserID() {
		return _browserID;
	}
	
	public String getUsername() {
		return _username;
	}
	
	public int getMsgType() {
		return _msgType;
	}
	
	public XSTPDestination getDestination() {
		return _dest;
	}

	/**
	 * Signals whether store or persist has been called on this message.
	 * 
	 * @return boolean signaling whether this message has been physically stored or persisted
	 */
	public boolean isStored() {
		return _stored;
	}
	
	public boolean isRemote() {
		return !_local;
	}

	/**
	 * Signals whether the message is flagged PERSISTENT.
	 * 
	 * @return boolean signaling whether the message is flagged PERSISTENT
	 */
	public boolean isPersistent() {
		return _persistent;
	}

	/**
	 * Tells the message instance that the contents of the message have been altered, and will cause a reset of the
	 * physical storage if neccessary.
	 * 
	 * @throws PersistenceException
	 */
	public void messageAltered() throws PersistenceException {

		// Only stored instances need attention; an unstored message can be altered freely with no
		// storage change.
		if (isStored()) {
			// persisted messages cannot be altered
			if (_persistent) throw new PersistenceException("Cannot alter message - has already been persisted");

			// unstore non-persistent messages
			try { ResourceManagerDriver.getPersistence().unstoreMessage(_id); }
			catch (Exception e) { Open3Error.logMessage(4, 2, "MessageInstance", "close()", "Could not unstore non-persistent message: " + e); }
			// The flag is cleared even when unstore failed and was only logged, so the next store
			// call will write the message again.
			_stored = false;
		}
	}

	/**
	 * Signals whether this message has expired based upon it's expiration property.
	 * 
	 * @return boolean of hasExpired
	 */
	public boolean hasExpired() {
		// Only type 0 messages carry an expiration; every other type never expires.
		if (_msgType == XSTPMessage.IDX_TYPE_DATA) {
			// An expiration of 0 means the message never expires, matching the 0 that
			// getJMSExpiration returns when the header is absent.
			if (_expiration == 0) return false;
			// Current wall-clock time in milliseconds; a message expires once the stored absolute
			// time is strictly earlier than this.
			long now = Calendar.getInstance().getTime().getTime();
			if (_expiration < now) return true;
		}

		return false;
	}

	/**
	 * Gets the Open3GUID associated with this message.
	 * 
	 * @return Open3GUID associated with this message.
	 */
	public Open3GUID getMsgGUID() {
		return _id;
	}

	/**
	 * Gets the message priority
	 * 
	 * @return message priority
	 */
	public int getPriority() {
		return _priority;
	}

	/**
	 * Persists the associated message.
	 * 
	 * @throws PersistenceException
	 */
	public void persistMessage() throws PersistenceException {

		// if the message is already stored, do nothing
		if (isStored()) return;

		// check persistence
		if (!_persistent) {
			// Persisting forces delivery mode 2 on the message itself, so the flag survives a
			// reload from storage.
			_message.setJMSDeliveryMode(2);
			_persistent = true;
		}
			
		// prepare
		if (_id == null) {		// if a messageGUID was not initialized, create one
			// A GUID is created only if the message had no ID, and it is written back as the JMS
			// message ID so the stored key and the header agree.
			_id = new Open3GUID();
			_message.setJMSMessageID(XSTPMessage.createMessageID(_id));
		}

		// execute
		try { ResourceManagerDriver.getPersistence().persistMessage(_message); }
		catch (PersistenceException pe) { throw pe; }
		// The stored flag is set only after the persistence call returns; a thrown
		// PersistenceException leaves it false.
		_stored = true;
	}

	/**
	 * Persists the associated message in a transaction.
	 * 
	 * @param txGUID Transaction GUID
	 * @throws PersistenceException
	 */
	public void persistMessage(Open3GUID txGUID) throws PersistenceException {

		// data sanity
		if (isStored())
			throw new PersistenceException("Message is already stored - cannot transact");
		// Transactional persistence is limited to local messages that are not yet stored; both
		// cases fail instead of returning silently.
		if (isRemote())
			throw new PersistenceException("Message cannot be transacted and remote");
		
		// check persistence
		if (!_persistent) {
			_message.setJMSDeliveryMode(2);
			_persistent = true;
		}
			
		// prepare
		if (_id == null) {		// if a messageGUID was not initialized, create one
			_id = new Open3GUID();
			_message.setJMSMessageID(XSTPMessage.createMessageID(_id));
		}

		// execute
		try { ResourceManagerDriver.getPersistence().persistMessage(_message, txGUID); }
		catch (PersistenceException pe) { throw pe; }
		// Marked stored only once the transactional persist has succeeded.
		_stored = true;
	}

	/**
	 * Stores the message. Persistent messages are persisted, non-persistent messages are put into non-persistent
	 * storage.
	 * 
	 * @throws PersistenceException
	 */
	public void storeMessage() throws PersistenceException {

		// A null message means it was already released to storage or closed, so there is nothing
		// to store.
		if (_message == null) return;
		
		// sanity
		if (isStored()) {
			// Already stored: drop the in-memory copy so it can be collected, and let getMessage
			// reload it by ID.
			_message = null;				// allow for quick release of storage
			return;
		}

		// if we are checking for persistence state and set to persistent, we'll automatically persist
		if (_persistent) {
			// Persistent messages go through persistMessage, which sets the ID and the stored flag
			// itself.
			persistMessage();
		}

		// physically store the message
		else {

			// store the message
			try {
				// prepare
				if (_id == null) {		// if a messageGUID was not initialized, create one
					// The ID must exist before the exists check below, which looks the message up
					// by this GUID.
					_id = new Open3GUID();
					_message.setJMSMessageID(XSTPMessage.createMessageID(_id));
				}

				// quick sanity check
				if (ResourceManagerDriver.getPersistence().getLowLevelPersistence().exists(_id)) {
					// If the ID already exists in low-level storage, the method returns early and
					// keeps both the message and the not-stored flag.
					return; 
				}
									
				ResourceManagerDriver.getPersistence().storeMessage(_message);
				// The stored flag is set only after storeMessage succeeds, so getMessage can rely
				// on the ID being present in storage.
				_stored = true;
			}

			catch (Exception e) {
				// A failed non-persistent store is logged and does not propagate; the message
				// stays in memory and unstored.
				Open3Error.logMessage(4, 2, "MessageInstance", "storeMessage()", "Could not store non-persistent message: " + e);
				return;
			}
		}
		
		// Reached only after a successful persist or store, so releasing the reference is safe and
		// getMessage reloads it by ID.
		_message = null;
	}

	/**
	 * Called to do any and all pre-destruction necessities. This includes any unstore functionality and such.
	 */
	public void close() {

		// A null participant list marks an instance that was already closed, so repeated calls,
		// including from finalize, do nothing.
		if (_participant == null) return;

		// unstore non-persistent messages
		if (isStored() && !_persistent) {
			// Only non-persistent stored copies are removed; persisted messages stay in persistent
			// storage after close.
			try { ResourceManagerDriver.getPersistence().unstoreMessage(_id); }
			catch (Exception e) { Open3Error.logMessage(4, 2, "MessageInstance", "close()", "Could not unstore non-persistent message: " + e); }
		}

		_stored = false;
		_local = true;

		_message = null;
		_id = null;

		_participant.clear();
		// Nulling the list is the closed marker that the guard at the top of this method checks.
		_participant = null;
	}

	/**
	 * Gets the contained message. If the message has been persisted, it will be retrieved from persistent storage.
	 * 
	 * @return Requested message.
	 */
	public XSTPMessage getMessage() throws PersistenceException {

		// if the message has been released, load it from storage
		if (_message == null) {

			// With no ID there is nothing to load by, for example after close.
			if (_id == null) return null;

			// persisted messages
			if (_persistent) {
				// The persistence flag chooses which store is read; it has to match the path that
				// storeMessage or persistMessage used.
				_message = ResourceManagerDriver.getPersistence().getPersistedMessage(_id);
			}

			// stored non-persistent message
			else {
				_message = ResourceManagerDriver.getPersistence().getStoredMessage(_id);
				
			}
		}

		return _message;
	}

	/**
	 * Gets the contained message as a XSTPData object. If the message has been persisted, it will be retrieved from
	 * persistent storage.
	 * 
	 * @return Requested message.
	 * @throws PersistenceException
	 * @throws ClassCastException
	 */
	public XSTPData getDataMessage() throws PersistenceException, ClassCastException {
		return (XSTPData)getMessage();
	}

	/**
	 * Gets the contained message as a XSTPInformation object. If the message has been persisted, it will be retrieved
	 * from persistent storage.
	 * 
	 * @return Requested message.
	 * @throws PersistenceException
	 * @throws ClassCastException
	 */
	public XSTPInformation getInfoMessage() throws PersistenceException, ClassCastException {
		return (XSTPInformation)getMessage();
	}

	/**
	 * Gets the contained message as a XSTPRegistration object. If the message has been persisted, it will be retrieved
	 * from persistent storage.
	 * 
	 * @return Requested message.
	 * @throws PersistenceException
	 * @throws ClassCastException
	 */
	public XSTPRegistration getRegMessage() throws PersistenceException, ClassCastException {
		return (XSTPRegistration)getMessage();
	}

	/**
	 * Gets the contained message as a XSTPRequest object. If the message has been persisted, it will be retrieved from
	 * persistent storage.
	 * 
	 * @return Requested message.
	 * @throws PersistenceException
	 * @throws ClassCastException
	 */
	public XSTPRequest getReqMessage() throws PersistenceException, ClassCastException {
		return (XSTPRequest)getMessage();
	}

	/**
	 * Finalize override.
	 */
	public void finalize() throws Throwable {
		// finalize closes the instance, so non-persistent stored copies are unstored once it is
		// collected; close is idempotent.
		close();
	}

}
