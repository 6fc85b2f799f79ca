package org.pelrenor.xstp.modules.persistence;

import java.io.Serializable;

import org.pelrenor.util.Open3Error;
import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.base.Participant;
import org.pelrenor.xstp.base.ResourceManagerDriver;
import org.pelrenor.xstp.config.ConfigException;
import org.pelrenor.xstp.config.ModuleConfig;
import org.pelrenor.xstp.message.MessageInstance;
import org.pelrenor.xstp.message.XSTPData;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPMessage;
import org.pelrenor.xstp.modules.base.HighLevelPersistence;
import org.pelrenor.xstp.modules.base.LowLevelPersistence;
import org.pelrenor.xstp.modules.base.ModuleException;
import org.pelrenor.xstp.modules.base.NoOpModuleBase;
import org.pelrenor.xstp.modules.base.PersistenceException;

/**
 * An implementation of HighLevelPersistence that uses
 * ObjectLLPersistence as its low-level persistence.
 **/

public final class ObjectHLPersistence 
    extends 	NoOpModuleBase
    implements	HighLevelPersistence {
		
    /** "Destination database" **/
    public static final String DEST_GUID = "destination-guid";
    /** Messages database **/
    public static final String MSG_GUID = "message-guid";
    /** Transactions database **/
    public static final String TRANS_GUID = "transaction-guid";
    /** Persistent store database **/
    public static final String STORED_GUID = "stored-guid";
	
    /** "persistence" generic name **/
    public static final String GENERIC_NAME = "persistence";

    /**
     * Whether persisted messages are resent on startup - off by default
     */
    private boolean _startLoadMsg = false;

    /** Error source for logging **/
    private final Open3Error _err = new Open3Error("Open3HLPersistence");

    /** Low-level persistence **/
    private ObjectLLPersistence _llPersist = null;

    /** True if the internal state allows operation **/
    private boolean _state = true;
    /** Destination database id **/
    private Open3GUID _destGUID = null;
    /** Messages database id **/
    private Open3GUID _msgGUID = null;
    /** Transactions database id **/
    private Open3GUID _transGUID = null;
    /** Persistent store database id **/
    private Open3GUID _storedGUID = null;
	
    /**
     * Creates a new ObjectHLPersistence instance.  Basically, this does
     * nothing until connection information is entered (with the
     * <i>checkServerInfo(..)</i> method).
     **/
    public ObjectHLPersistence() {
        super(GENERIC_NAME);
    }
	
    /**
     * Called when the ResourceManager is stopping.  Performs cleanup
     * if necessary.
     *
     * @exception ModuleException Thrown if the persistence store
     * could not be cleanly stopped.
     **/
    public void onDestroy() throws ModuleException {
        // Logged at 5,9 like the other lifecycle notices; the flag is cleared before closing so
        // later onInit and setModuleConfig calls are refused even if the close below throws.
        _err.logMessage(5,9,
                        "onDestroy()","Destroy notification");
        _state = false;
		
        // stop low-level persistence
        try {
            // If onInit never ran, _llPersist is null here, so this throws and the catch block's
            // second close also fails and is swallowed before the ModuleException is raised.
            _llPersist.close();
            _llPersist = null;
        } catch(Exception e) {
            // A second close is attempted after a failure, and its own error is discarded so the
            // first failure is the one linked to the ModuleException.
            try {
                _llPersist.close();
            } catch(Exception exception) {}
            _llPersist = null;
            ModuleException exception = new ModuleException("Could not close low-level persistence");
            exception.setLinkedException(e);
            throw exception;
        }
    }

    /**
     * Called when the ResourceManager is starting.  Performs
     * initialization if necessary.
     *
     * @exception ModuleException Thrown if the persistent store
     * cannot be successfully connected to by the ResourceManager.
     **/
    public void onInit() throws ModuleException {
        _err.logMessage(5,9,
                        "onInit()","Init notification");
        // Once onDestroy has run, the module cannot be started again on this instance.
        if(!checkState())
            throw new ModuleException("Internal state doesn't allow operation");
		
        // start low-level persistence
        _llPersist = new ObjectLLPersistence();
        // The connection is tested before the pool is created, so a bad connection fails init
        // without leaving a half-built pool.
        _llPersist.testConnection();
        _llPersist.createPool();
    }
	
    /**
     * Sets the module configuration, including the start-load-msg value.
     **/
    public void setModuleConfig(ModuleConfig c) throws ModuleException {
        if(!checkState())
            throw new ModuleException("Internal state doesn't allow operation");
		
        try {
            // The start-load-msg value is read first, so an invalid boolean rejects the whole
            // config before the shared schema config is replaced.
            _startLoadMsg = c.getParam(PersistenceSchema.START_LOAD_MSG).booleanValue();
        } catch(ConfigException e) {
            throw new ModuleException("Module setting [" + PersistenceSchema.START_LOAD_MSG.getName() + "] is invalid",e);
        }
		
        // A clone is stored so that later changes to the caller's ModuleConfig do not alter the
        // shared schema config.
        PersistenceSchema.setConfig((ModuleConfig)c.clone());
        
        // restart low-level persistence only if it has already been created
        if (_llPersist != null) 
            _llPersist.restart();
    }
	
    /**
     * Implementation of the ModuleBase method to return the configuration
     * of the module.
     *
     * @return A copy of the configuration
     **/
    public ModuleConfig getModuleConfig() {
        // A clone is returned so callers cannot change the live shared config without going
        // through setModuleConfig.
        return (ModuleConfig)PersistenceSchema.getConfig().clone();
    }

    /**
     * @see		HighLevelPersistence#checkState
     **/
    public boolean checkState() {
        return _state;
    }
	
    /**
     * @see		HighLevelPersistence#checkServerInfo
     **/
    public Open3GUID checkServerInfo(String serverName, Open3GUID serverID)
        throws PersistenceException {
        // This must run after onInit, because it dereferences _llPersist.
        if(serverName == null || serverID == null)
            throw new PersistenceException("Arguments cannot be null - cannot check server info");
		
        // search for server information, create if necessary
        Open3GUID serverGUID = _llPersist.getServerID(serverName);
        // The first run for a server name records the caller's id; later runs return the id stored
        // then, even if a different serverID is passed.
        if(serverGUID == null) {
            _llPersist.setServerID(serverName,serverID);
            serverGUID = serverID;
        }
		
        // get the other Open3GUIDs (default persistence collections)
        // if necessary create and persist corresponding Open3GUIDs
        Open3GUID[] lst = _llPersist.getAllDataID(serverGUID);
        // Each child of the server entry holds one of the four marker strings, which maps it back
        // to its collection field. Unknown values are ignored.
        for(int i = 0; i < lst.length; i++) {
            Object obj = _llPersist.retrieve(lst[i]);
            if(obj instanceof String) {
                if(obj.equals(DEST_GUID))
                    _destGUID = lst[i];
                else if(obj.equals(MSG_GUID))
                    _msgGUID = lst[i];
                else if(obj.equals(TRANS_GUID))
                    _transGUID = lst[i];
                else if(obj.equals(STORED_GUID))
                    _storedGUID = lst[i];
            }
        }
        // Any of the four collection ids not found above is created and saved under the server, so
        // each collection exists after the first call and is reused on later starts.
        if(_destGUID == null) {
            _destGUID = new Open3GUID();
            _llPersist.persist(serverGUID,_destGUID,DEST_GUID);
        }
        if(_msgGUID == null) {
            _msgGUID = new Open3GUID();
            _llPersist.persist(serverGUID,_msgGUID,MSG_GUID);
        }
        if(_transGUID == null) {
            _transGUID = new Open3GUID();
            _llPersist.persist(serverGUID,_transGUID,TRANS_GUID);
        }
        if(_storedGUID == null) {
            _storedGUID = new Open3GUID();
            _llPersist.persist(serverGUID,_storedGUID,STORED_GUID);
        }
		
        return serverGUID;
    }
	
    /**
     * @see		HighLevelPersistence#persistDestination
     **/
    public void persistDestination(XSTPDestination destination)
        throws PersistenceException {
        // The destination entry is keyed by the destination's own GUID.
        if(destination.getGUID() == null)
            throw new PersistenceException("Destination GUID cannot be null - cannot persist");
		
        // if an entry exists and does not match, then remove it
        if(_llPersist.exists(destination.getGUID())) {
            Object obj = _llPersist.retrieve(destination.getGUID());
            if(obj instanceof XSTPDestination) {
                XSTPDestination dest = (XSTPDestination)obj;
                // An existing entry with the same hash and type is left in place. Anything else
                // under that GUID, including a non-destination object, is replaced.
                if(dest.getHash().equals(destination.getHash()) && dest.getType() == destination.getType())
                    return;
            }
            _err.logMessage(4,9,
                            "persistDestination()","Entry already exists for [" + destination.getGUID() + "] - replacing");
            // The old entry is removed before persisting, because persist is given the same GUID
            // as its key.
            _llPersist.remove(destination.getGUID());
        }
			
        // store the destination
        _llPersist.persist(_destGUID,destination.getGUID(),destination);
    }

    /**
     * @see		HighLevelPersistence#removeDestination
     **/
    public void removeDestination(XSTPDestination destination)
        throws PersistenceException {
        if(destination.getGUID() == null)
            throw new PersistenceException("Destination GUID cannot be null - cannot remove");	
		
        // remove collection and member
        _llPersist.removeAll(destination.getGUID());
        // Children go first, then the entry itself.
        _llPersist.remove(destination.getGUID());
    }

    /**
     * Identical to the persistMessage(XSTPMessage,Open3GUID)
     * method, but with the second parameter set to null.
     **/
    public void persistMessage(XSTPMessage message) throws PersistenceException {
        // A null transID stores the message without linking it to any transaction.
        persistMessage(message,null);
    }
    
    /**
     * @see		HighLevelPersistence#persistMessage
     **/
    public void persistMessage(XSTPMessage message, Open3GUID transID)
        throws PersistenceException {
        // The storage key comes from the JMS message ID, so persisting the same message ID again
        // targets the same entry.
        if(message.getJMSMessageID() == null)
            throw new PersistenceException("Message ID cannot be null - cannot persist");	
		
        // build store message Open3GUID
        Open3GUID msgID = XSTPMessage.createOpen3GUID(message.getJMSMessageID());
		
        // if transactional, enter message ownership under transID
        if(transID != null) {
            // if TRANS_GUID entry does not exist, create new one
            if(!_llPersist.exists(transID))
                _llPersist.persist(_transGUID,transID,transID);
		  
            // persist as part of transaction
            _llPersist.persist(transID,new Open3GUID(),msgID);
        }
		  
        // create outgoing message collection
        _llPersist.persist(_msgGUID,msgID,message);
    }

    /**
     * @see		HighLevelPersistence#storeMessage
     **/
    public void storeMessage(XSTPMessage message)
        throws PersistenceException {
        // Stored messages go under the stored collection, which resendMessages empties on startup,
        // so they do not survive a restart.
        if(message.getJMSMessageID() == null)
            throw new PersistenceException("Message ID cannot be null - cannot store");	
		
        // build store message Open3GUID
        Open3GUID msgID = XSTPMessage.createOpen3GUID(message.getJMSMessageID());
		
        // persist message in message manager
        _llPersist.persist(_storedGUID,msgID,message);
    }
	
    /**
     * @see		HighLevelPersistence#unstoreMessage
     **/
    public void unstoreMessage(Open3GUID msgID)
        throws PersistenceException {
        // remove message
        _llPersist.remove(msgID);
    }

    /**
     * @see		HighLevelPersistence#getPersistedMessage
     **/
    public XSTPMessage getPersistedMessage(Open3GUID msgID) throws PersistenceException {
        // Persisted and stored messages share one keyspace, so both getters perform the same
        // lookup, and the cast fails if another type is stored under msgID.
        return (XSTPMessage)_llPersist.retrieve(msgID);
    }
	
    /**
     * @see		HighLevelPersistence#getStoredMessage
     **/
    public XSTPMessage getStoredMessage(Open3GUID msgID) throws PersistenceException {
        return (XSTPMessage)_llPersist.retrieve(msgID);
    }
	
    /**
     * @see		HighLevelPersistence#commit
     **/
    public void commit(Open3GUID transID) throws PersistenceException {
        // A commit keeps the messages and drops only the transaction's link entries and the
        // transaction itself.
        _llPersist.removeAll(transID);
        _llPersist.remove(transID);
    }

    /**
     * @see		HighLevelPersistence#rollback
     **/
    public void rollback(Open3GUID transID) throws PersistenceException {
        // A rollback deletes every message the transaction recorded, with its children, then the
        // transaction itself.
        Object[] lst = _llPersist.retrieveAll(transID);
        if(lst != null) {
            for(int i = 0; i < lst.length; i++) {
                if(lst[i] instanceof Open3GUID) {
                    _llPersist.removeAll((Open3GUID)lst[i]);
                    _llPersist.remove((Open3GUID)lst[i]);
                } else {
                    // Non-GUID values are logged and skipped, so one bad entry does not stop the
                    // rollback.
                    _err.logMessage(3,9,
                                    "rollback()","Invalid data type stored with transID [" + transID + "] type = " + lst[i].getClass().getName());
                }
            }
        }
        _llPersist.removeAll(transID);
        _llPersist.remove(transID);
    }
	
    /**
     * @see		HighLevelPersistence#removeMessage
     **/
    public void removeMessage(Open3GUID messageGUID)
        throws PersistenceException {
	 if(messageGUID == null)
	    throw new PersistenceException("Message ID cannot be null - cannot remove");
	 
	// now remove the entry
	 _llPersist.removeAll(messageGUID);
	 _llPersist.remove(messageGUID);
    }
	
    /**
     * @see		HighLevelPersistence#expectDurableAck
     **/
    public void expectDurableAck(XSTPMessage message, Open3GUID ackID, XSTPDestination destination)
        throws PersistenceException {
        // Type 5 is the only type accepted here. notifyAck treats it as the durable case.
        if(destination.getType() != XSTPDestination.IDX_DT_DURABLE)
            throw new PersistenceException("Illegal destination type - must be durable destination");	

        if(message.getJMSMessageID() == null)
            throw new PersistenceException("Message ID cannot be null - cannot expect ack");	

        // get message ID for stored message
        Open3GUID msgID = XSTPMessage.createOpen3GUID(message.getJMSMessageID());
		
        // change the counter and persist (only for the first DurableDestination)
        int cnt = _llPersist.getCounter(msgID);
        // Counter 0 is a message with no pending durable acks. The first durable destination moves
        // it to 2; later ones must find it already at 2.
        if(cnt == 0)
            _llPersist.changeCounter(msgID,2);
        else if(cnt != 2)
            throw new PersistenceException("Message is in invalid state for expect ack: " + cnt);
        // Each expected ack is a child of the message, keyed by ackID and holding the destination.
        // resendMessages uses this to resend.
        _llPersist.persist(msgID,ackID,destination);
    }
	
    /**
     * @see		HighLevelPersistence#notifyAck
     **/
    public void notifyAck(XSTPMessage message, Open3GUID ackID, XSTPDestination destination)
        throws PersistenceException {

        if(message.getJMSMessageID() == null)
            throw new PersistenceException("Message ID cannot be null - cannot expect ack");	

        // get message ID for stored message
        Open3GUID msgID = XSTPMessage.createOpen3GUID(message.getJMSMessageID());
		
        // kill off the connected message entries if the destination is
        // durable and update the counter if necessary
        if(destination.getType() == XSTPDestination.IDX_DT_DURABLE) {
            int cnt = _llPersist.getCounter(msgID);
            // The first ack moves the counter from 2 to 3; further acks must find it at 3. A
            // message still at 0 is rejected.
            if(cnt == 2)
                _llPersist.changeCounter(msgID,3);
            else if(cnt != 3)
                throw new PersistenceException("Message is in invalid state for ack: " + cnt);

            // remove the ack entry - shouldn't be a child entry
            _llPersist.remove(ackID);
			
            // if no more children, remove the message GUID
            if(!_llPersist.hasItems(msgID))
                _llPersist.remove(msgID);
        } else {
            // remove message
            _llPersist.remove(msgID);
        }
    }

    /**
     * @see		HighLevelPersistence#getDestinations
     **/
    public XSTPDestination[] getDestinations() throws PersistenceException {
        // A null result means the collection is empty, and an empty array is returned. The
        // arraycopy throws ArrayStoreException if any entry is not an XSTPDestination.
        Object[] lst = _llPersist.retrieveAll(_destGUID);
        if(lst == null)
            return new XSTPDestination[0];
		
        XSTPDestination[] destLst = new XSTPDestination[lst.length];
        System.arraycopy(lst,0,destLst,0,lst.length);
			
        return destLst;
    }

    /**
     * @see		HighLevelPersistence#resendMessages
     **/
    public void resendMessages() throws PersistenceException {
        Object tmp;

        // get all persisted transaction entries and remove them
        Object[] transLst = _llPersist.retrieveAll(_transGUID);
        if(transLst != null) {
            // Uncommitted transactions are rolled back in full on startup: every message a
            // transaction references is deleted before the transaction entry.
            _err.logMessage(5,1,
                            "Removing [" + transLst.length + "] non-commited transactions from persistence");
            for(int i = 0; i < transLst.length; i++) {		
                // get transaction entries and kill them
                Object[] lst = _llPersist.retrieveAll((Open3GUID)transLst[i]);
                if(lst != null) {
                    for(int j = 0; j < lst.length; j++) {
                        _llPersist.removeAll((Open3GUID)lst[j]);
                        _llPersist.remove((Open3GUID)lst[j]);
                    }
                }

                // remove this transaction entry
                _llPersist.removeAll((Open3GUID)transLst[i]);
                _llPersist.remove((Open3GUID)transLst[i]);
            }
        }
		
        // remove all guids from the stored collection - these are 
        // not persistent
        Open3GUID[] storedLst = _llPersist.getAllDataID(_storedGUID);			
        // This throws if getAllDataID returns null; only the count is used for logging.
        _err.logMessage(5,1,
                        "resendMessages()","Removing [" + storedLst.length + "] non-persistent stored messages");
        _llPersist.removeAll(_storedGUID);
        tmp = null;
		
        // get all message data entries and send the messages (if the
        // configuration settings request this)
        Open3GUID[] messageLst = _llPersist.getAllDataID(_msgGUID);
        // The stored collection has already been cleared at this point. Only the persisted
        // messages remain.
        if(messageLst == null)
            return;

        if(_startLoadMsg)		
            _err.logMessage(5,1,
                            "Resending [" + messageLst.length + "] persisted messages");
        else 
            _err.logMessage(5,1,
                            "Removing [" + messageLst.length + "] persisted messages");

        // A message's counter decides what happens to it: 0 is sent or dropped, 2 has its pending
        // acks cleared and is then sent or dropped, and 3 is resent to its remaining durable
        // destinations or removed.
        for(int i = 0; i < messageLst.length; i++) {
            tmp = _llPersist.retrieve(messageLst[i]);
            if(tmp == null) {
                // the stored message is invalid - just log it
                _err.logMessage(4,9,
                                "resendMessages()","Null message stored for GUID [" + messageLst[i] + "]");
            } else if(!(tmp instanceof XSTPMessage)) {
                // the stored message is invalid - just log it
                _err.logMessage(3,9,
                                "resendMessages()","Invalid data type stored for with messages " +
                                "under [" + messageLst[i] + "]: " + tmp.getClass().getName());
            } else {
                XSTPMessage message = (XSTPMessage)tmp;
                Object[] lst;
                int cnt = _llPersist.getCounter(messageLst[i]);
                switch(cnt) {
                case 0:
                    if(_startLoadMsg) {
                        // send to Director
                        MessageInstance mi = new MessageInstance(message);
							
                        // send to the Director for processing
                        ((Participant)ResourceManagerDriver.getDirector()).processMessage(mi);						
                    } else {
                        // remove message
                        _llPersist.remove(messageLst[i]);
                    }
                    break;
                case 2:	
                    // kill off all children
                    _llPersist.removeAll(messageLst[i]);
					
                    if(_startLoadMsg) {
                        // send to Director
                        MessageInstance mi = new MessageInstance(message);
							
                        // send to the Director for processing
                        ((Participant)ResourceManagerDriver.getDirector()).processMessage(mi);
                    } else {
                        // remove message
                        _llPersist.remove(messageLst[i]);
                    }
                    break;						
                case 3:	
                    // just remove the entry - all work is done
                    if(!_llPersist.hasItems(messageLst[i]))
                        _llPersist.remove(messageLst[i]);
                    else {
                        // get the Destinations remaining on the message - if there is a destination and the message
                        // has been persisted, then send with persistence to it
                        if(!(message instanceof XSTPData)) {
                            _err.logMessage(3,9,
                                            "resendMessages()","Illegal durable message [" + messageLst[i] + "] stored: " + message.getMsgTypeName());
                        } else {
                            if(!_startLoadMsg) {
                                // kill off all children and stored entry
                                _llPersist.removeAll(messageLst[i]);
                                _llPersist.remove(messageLst[i]);
                            } else {
                                // send on the message by re-sending to outstanding destinations
                                Open3GUID[] ackLst = _llPersist.getAllDataID(messageLst[i]);
                                lst = _llPersist.retrieveAll(messageLst[i]);
                                if(lst == null)
                                    continue;
								
                                for(int j = 0; j < lst.length; j++) {
                                    if(lst[j] instanceof XSTPDestination) {
                                        ((XSTPData)message).setAckID(ackLst[j]);
                                        ResourceManagerDriver.getDirector().resendToDurable((XSTPData)message,(XSTPDestination)lst[j]);
                                    }
                                }
                            }
                        }
                    }
                    break;
                default:
                    _err.logMessage(3,9,
                                    "resendMessages()","Invalid counter value with msg [" + messageLst[i] + "] value = " + cnt);
                }
            }
        }
    }

    /**
     * @see		HighLevelPersistence#getLowLevelPersistence
     **/
    public LowLevelPersistence getLowLevelPersistence() throws PersistenceException {
        return _llPersist;
    }
}
