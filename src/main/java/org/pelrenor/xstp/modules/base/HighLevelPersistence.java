package org.pelrenor.xstp.modules.base;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPMessage;

/**
 * HighLevelPersistence interface
 * 
 */
public interface HighLevelPersistence {
    /**
     * Message persistence states; the value 1 is not used among these constants.
     */
    public static final int PS_INIT = 0;
    public static final int PS_HOLD = 2;
    public static final int PS_DLV = 3;

    /**
     * checks the specified "server-id" key and either throws an exception if
     * not valid, compares the passed ID with the previous one (if compareID
     * passed) or generates a new Open3GUID mapped to the serverKey if new
     * 
     * @param sidKey SID key
     * @param compareID id to compare to stored one (<code>null</code> - skip
     * check)
     * 
     * @return either a new or non-null but valid SID Open3GUID (if comparison
     * succeeds)
     * 
     * @throws PersistenceException if any errors occur
     */
    public Open3GUID checkServerInfo(String sidKey, Open3GUID compareID) throws PersistenceException;

    /**
     * persists a destination to the persistence mechanism<br>
     * <br>
     * Note: If a destination is already persisted, it will be replaced
     * 
     * @param dest Destination descriptor to persist
     * 
     * @throws PersistenceException if any errors occur
     */
    public void persistDestination(XSTPDestination dest) throws PersistenceException;

    /**
     * remove the specified destination from the persistence mechanism
     * 
     * @param dest Destination to remove
     * 
     * @throws PersistenceException if any errors occur
     */
    public void removeDestination(XSTPDestination dest) throws PersistenceException;

    /**
     * persists a message headed towards a destination to the persistence
     * mechanism that will be delivered as-is, this message does not go through
     * staged commit (i.e. XA would commit immediately)
     * 
     * @param m message to persist (and commit)
     * 
     * @throws PersistenceException if any errors occur
     */
    public void persistMessage(XSTPMessage m) throws PersistenceException;

    /**
     * persists a message headed towards a destination to the persistence
     * mechanism that already has an assigned id, this message does not go
     * through staged commit (i.e. XA would commit immediately)
     * 
     * @param m message to persist (and commit)
     * @param linkID id assigned to the message
     * 
     * @throws PersistenceException if any errors occur
     */
    public void persistMessage(XSTPMessage m, Open3GUID linkID) throws PersistenceException;

    /**
     * stores a message to the persistence mechanism perparing it for future
     * persistence
     * 
     * @param m message to store
     * 
     * @throws PersistenceException if any errors occur
     */
    public void storeMessage(XSTPMessage m) throws PersistenceException;

    /**
     * removes a message from the storage list
     * 
     * @param uid id of message to remove from storage
     * 
     * @throws PersistenceException if exception is thrown from low-level
     */
    public void unstoreMessage(Open3GUID uid) throws PersistenceException;

    /**
     * retrieves a stored message from the persistence mechanism
     * 
     * @param uid id of message to retrieve
     * 
     * @return <code>XSTPMessage</code> corresponding to the id specified or
     * <code>null</code> if not found
     * 
     * @throws PersistenceException if any errors occur
     */
    public XSTPMessage getStoredMessage(Open3GUID uid) throws PersistenceException;

    /**
     * retrieves a persisted message from the persistence mechanism
     * 
     * @param uid id of message to retrieve
     * 
     * @return <code>XSTPMessage</code> corresponding to the id specified or
     * <code>null</code> if not found
     * 
     * @throws PersistenceException if any errors occur
     */
    public XSTPMessage getPersistedMessage(Open3GUID uid) throws PersistenceException;

    /**
     * commits a message to the persistence mechanism
     * 
     * @param id ID of data to persist
     * 
     * @throws PersistenceException if any errors occur
     */
    public void commit(Open3GUID id) throws PersistenceException;

    /**
     * rolls back a message from the persistence mechanism
     * 
     * @param id ID of data to remove
     * 
     * @throws PersistenceException if any errors occur
     */
    public void rollback(Open3GUID id) throws PersistenceException;

    /**
     * removes the specified <code>XSTPMessage</code> from the persistence
     * mechanism<br>
     * <br>
     * Note: If the message cannot be found (or is an orphan-message), no action
     * is taken
     * 
     * @param id id of the message to remove
     * 
     * @throws PersistenceException if any errors occur
     */
    public void removeMessage(Open3GUID id) throws PersistenceException;

    /**
     * called when a durable dest is found and should be expecting an ACK
     * 
     * @param msg - message sent to the durable receiver
     * @param id - UID for the Ack Counter
     * @param dest - durable destination
     */
    public void expectDurableAck(XSTPMessage msg, Open3GUID id, XSTPDestination dest) throws PersistenceException;

    /**
     * called to notify waiting Ack Counter
     * 
     * @param msg - message sent to the durable receiver
     * @param id - UID for the Ack Counter
     * @param dest - durable destination
     */
    public void notifyAck(XSTPMessage msg, Open3GUID id, XSTPDestination dest) throws PersistenceException;

    /**
     * returns the list of destinations at startup
     * 
     * @return persisted destinations
     */
    public XSTPDestination[] getDestinations() throws PersistenceException;

    /**
     * resend's all setup messages (and associated data) that are not being sent
     * or staged, but "set-up" for resend. (Happens between instances of boot !)
     */
    public void resendMessages() throws PersistenceException;

    /**
     * returns the low-level persistence object for use by other objects
     * (temporarily) that might like a low-level interface
     */
    public LowLevelPersistence getLowLevelPersistence() throws PersistenceException;
}
