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
 * Tracks the handling of an XSTP message.  The MessageInstance either
 * holds the message object itself, or keeps it in storage until it
 * is needed again.
 *
 */
public class MessageInstance
{
    // The actual message
    private XSTPMessage _message = null;
    
    // The Participants that handle this message
    private ArrayList _participant = new ArrayList();
    
    // Whether the message is persistent
    private boolean _persistent = false;
    
    // The type of message
    private int _msgType = -1;
    
    // The Message ID of the message 
    private Open3GUID _id = null;
    
    // Basic info for the incoming message
    // that can be quickly accessed
    private int _priority = 4;
    /**
     * Absolute time in milliseconds since the epoch; 0 means the message never expires.
     */
    private long _expiration = 0;
    private long _browserID = -1;
    private XSTPDestination _dest = null;
    private String _username = null;
    
    // Whether data is local to connector or not
    private boolean _local = true;
    /**
     * True once a copy exists in the persistence layer, whether through persisting or plain
     * storing.
     */
    private boolean _stored = false;
    /**
     * True when the copy was written through plain storing rather than persisting.
     */
    private boolean _plainStored = false;

    public MessageInstance(XSTPMessage message)
    {
        if (message == null)
            throw new NullPointerException("Message cannot be null");
            
        // Initialize
        _message = message;
        
        // Set persistence value (2 is the persistent delivery mode)
        _persistent = (_message.getJMSDeliveryMode() == 2);
        _msgType = _message.getMsgType();
        // The ID is derived from the message's JMS ID here, so any later null check on it depends
        // on what that call returns for a missing ID.
        _id = XSTPMessage.createOpen3GUID(_message.getJMSMessageID());
        // -1 means no priority was set, so the default of 4 is used instead.
        _priority = _message.getJMSPriority() == -1 ? 4 : 
            _message.getJMSPriority();
        _dest = _message.getJMSDestination();
        _username = _message.getJMSXUserID();
        
        // Get expiration if there is one (type 0 is a data message)
        if (_msgType == 0)
            _expiration = ((XSTPData)_message).getJMSExpiration();
        
        // Set state if it is not already set
        if (_message.getState() == -1)
            _message.setState(0);
        
        // Only state 0 counts as local; any other state makes the instance remote.
        _local = (_message.getState() == 0 ? true :
           false);
    }
    
    public MessageInstance(XSTPMessage message, Participant participant)
    {
        this(message);
        _participant.add(participant);
    }
    
    public Participant getFirstParticipant()
    {
        if (_participant.size() > 0)
            return (Participant)_participant.get(0);
        else
            return null;
    }
    
    public Iterator getParticipants()
    {
        return _participant.iterator();
    }
    
    public void addParticipant(Participant part)
    {
        _participant.add(part);
    }
    
    public void clearParticipants()
    {
        _participant.clear();
    }
    
    public void setBrowserID(long newID)
    {
        _browserID = newID;
    }
    
    public long getBrowserID()
    {
        return _browserID;
    }
    
    public String getUsername()
    {
        return _username;
    }
    
    public int getMsgType()
    {
        return _msgType;
    }
    
    public XSTPDestination getDestination()
    {
        return _dest;
    }
    
    public boolean isStored()
    {
        return _stored;
    }
    
    public boolean isRemote()
        { return !_local; }
        
    public boolean isPersistent()
    {
        return _persistent;
    }
    
    /**
     * Called to indicate that the message this object tracks has been
     * altered, and as such any persisted form may be consequently 
     * affected.
     */
    public void messageAltered() throws PersistenceException
    {
        // Unstore message if it is stored
        if (isStored())
        {
            // A persisted copy cannot be swapped out quietly, so changing a persisted message is
            // refused rather than leaving the stored form out of date.
            if (_persistent && !_plainStored)
            {
                throw new PersistenceException(
                    "Cannot alter message - has already been persisted");
            }
            
            try
            {
                // A failed unstore is only logged; the flag is still cleared below, so the message
                // is treated as unstored either way.
                ResourceManagerDriver.getPersistence().unstoreMessage(_id);
            }
            catch (Exception e)
            {
                Open3Error.logMessage(4,
                    2, "MessageInstance", "close()",
                    "Could not unstore non-persistent message: " + e);
            }
            
            _stored = false;
            _plainStored = false;
        }
    }
    
    /**
     * Returns whether the message has expired or not.
     */
    public boolean hasExpired()
    {
        if (_msgType == 0)
        {
            // No expiration?
            if (_expiration == 0)
                return false;
                
            // Has it expired?
            long currTime = Calendar.getInstance().getTime().getTime();
            
            // Expired only once the current time is strictly past the expiration time.
            return (_expiration < currTime);
        }
        
        return false;
    }
    
    /**
     * Retrieves the message ID.
     */
    public Open3GUID getMsgGUID()
    {
        return _id;
    }
    
    /**
     * Returns the priority
     */
    public int getPriority()
    {
        return _priority;
    }
    
    /**
     * Persists the message if it hasn't already been persisted.
     */
    public void persistMessage() throws PersistenceException
    {
        if (isStored())
            return;
        
        // Check first to see whether the message can, and should, be persisted
        if (isRemote())
        {
            // A remote message is persisted only for destination types 1, 3 and 4; for any other
            // type this method does nothing.
            switch (getDestination().getType())
            {
                case 1:
                case 3:
                case 4:
                    
                    // Don't do anything here
                    break;
                
                default:
                    return;
            }
        }        
        
        // Set persistent if it isn't already
        if (!_persistent)
        {
            // Persisting turns the message into persistent delivery mode, so getMessage later
            // reads it back from the persisted store and not the stored one.
            _message.setJMSDeliveryMode(2);
            _persistent = true;
        }

        // Set message ID if there isn't one
        if (_id == null)
        {
            _id = new Open3GUID();
            _message.setJMSMessageID(XSTPMessage.createMessageID(_id));
        }
        
        // Tell resource manager to persist it
        try
        {
            ResourceManagerDriver.getPersistence().persistMessage(_message);
        }
        catch (PersistenceException e)
        {
            // Rethrow
            throw e;
        }
        
        // Set state to already been persistently stored
        _stored = true; 
    }
    
    /**
     * Persists the message using the scope of the specified transaction ID.
     */
    public void persistMessage(Open3GUID tranID)
        throws PersistenceException
    {
        // Check state
        if (isStored())
            throw new PersistenceException(
                "Message is already stored - cannot transact");
        // A transaction can only cover a local message that has not already been written.
        if (isRemote())
            throw new PersistenceException(
                "Message cannot be transacted and remote");

        // Set persistent if it isn't already
        if (!_persistent)
        {
            _message.setJMSDeliveryMode(2);
            _persistent = true;            
        }
        
        // Set message ID if there isn't one
        if (_id == null)
        {
            _id = new Open3GUID();
            _message.setJMSMessageID(XSTPMessage.createMessageID(_id));
        }
        
        // Persist message
        try
        {
            ResourceManagerDriver.getPersistence().persistMessage(_message, 
                tranID);
        }
        catch(PersistenceException e)
        {
            // Rethrow
            throw e;
        }
        
        // Set as stored
        _stored = true;
    }
    
    /**
     * Stores the message if it hasn't already been stored.  A persistent
     * local message is persisted instead.
     */
    public void storeMessage() throws PersistenceException
    {
        // A null message means it has already been moved out of memory or the instance is closed.
        if (_message == null)
            return;
            
        // It is already written, so the in-memory copy can simply be released.
        if (isStored())
        {
            _message = null;
            return;
        }
        
        if (_persistent && !isRemote())
            persistMessage();
        else
        {
            try
            {
                // Set message ID if there isn't one
                if (_id == null)
                {
                    _id = new Open3GUID();
                    _message.setJMSMessageID(XSTPMessage.createMessageID(_id));
                }
                
                // Make sure it hasn't already been stored
                if (ResourceManagerDriver.getPersistence()
                    .getLowLevelPersistence().exists(_id))
                {
                    // An entry under this ID already exists, so nothing is written and the message
                    // stays in memory with the stored flag unchanged.
                    return;
                }
                
                // Store message
                ResourceManagerDriver.getPersistence().storeMessage(_message);
                _stored = true;
                _plainStored = true;
            }
            catch(Exception e)
            {
                Open3Error.logMessage(4,
                    2, "MessageInstance", "storeMessage()",
                    "Could not store non-persistent message: " + e);
                // When storing fails, the message is kept in memory so it is not lost.
                return;
            }
        }
        
        // Only reached after a successful write; from here on getMessage has to reload the message
        // by ID.
        _message = null;
    }
    
    /**
     * Closes the current message and deletes any
     * previously stored non-persistent entry.  It also deletes the 
     * message representation in memory, as well as
     * the contained handles to participants.  
     */
    public void close()
    {
        // Make sure the object hasn't already been closed
        if (_participant == null)
            return;
        
        // Delete stored non-persistent message
        if (isStored() && (!_persistent || _plainStored))
        {
            try
            {
                ResourceManagerDriver.getPersistence().unstoreMessage(_id);
            }
            catch (Exception e)
            {
                Open3Error.logMessage(4,
                    2, "MessageInstance", "close()",
                    "Could not unstore non-persistent message: " + e);
            }
        }
        
        // Clear references
        _stored = false;
        _local = true;
        _message = null;
        _id = null;
        _participant.clear();
        // A null list marks the instance as closed and makes later calls here do nothing.
        // Participant methods called after this throw NullPointerException.
        _participant = null;
    }
    
    /**
     * Returns the message, loading it from storage if it is
     * not held in memory.
     */
    public XSTPMessage getMessage() throws PersistenceException
    {
        // Returns null when the instance is neither in memory nor has an ID, which is also the
        // case after close.
        if (_message != null)
            return _message;
        
        // See that ID is not null first.
        if (_id == null)
            return null;
        
        // Determine whether message is stored or not
        if (_persistent && !_plainStored)
            _message = ResourceManagerDriver.getPersistence()
                .getPersistedMessage(_id);
        else
            _message = ResourceManagerDriver.getPersistence()
                .getStoredMessage(_id);
                
        return _message;
    }
    
    public XSTPData getDataMessage() 
        throws PersistenceException, ClassCastException
    {
        // Throws ClassCastException if the message is not of this subtype; the same holds for the
        // other typed getters below.
        return (XSTPData)getMessage();

    }
    
    public XSTPInformation getInfoMessage()
        throws PersistenceException, ClassCastException
    {
        return (XSTPInformation)getMessage();
    }
    
    public XSTPRegistration getRegMessage()
        throws PersistenceException, ClassCastException
    {
        return (XSTPRegistration)getMessage();
    }
    
    public XSTPRequest getReqMessage()
        throws PersistenceException, ClassCastException
    {
        return (XSTPRequest)getMessage();
    }
    
    /**
     * Frees any stored non-persistent copy if the instance is never closed explicitly.
     */
    public void finalize() throws Throwable
    {
        close();
    }
}
