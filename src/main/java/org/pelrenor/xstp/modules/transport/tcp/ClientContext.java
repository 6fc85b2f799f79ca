package org.pelrenor.xstp.modules.transport.tcp;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.base.Participant;
import org.pelrenor.xstp.base.ResourceManagerDriver;
import org.pelrenor.xstp.message.MessageInstance;
import org.pelrenor.xstp.message.XSTPClient;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPRegistration;
import org.pelrenor.xstp.message.information.InfoDestroyQueue;
import org.pelrenor.xstp.message.information.InfoDestroyTopic;
import org.pelrenor.xstp.modules.base.ModuleException;

/**
 * This class keeps track of the context for this client's connection (a
 * clientID). It also tracks registrations associated with the connection
 * so that those registrations can easily be removed if the connection
 * drops.
 */

public class ClientContext
{
    /**
     * The clientID of the client context - tracked to keep things straight
     * in the client connection manager. The ID is unique, but different
     * sessions on that client connection may have different IDs associated
     * with them.
     */
    private Open3GUID _clientID = null;

    /**
     * The clientID context for the object - provides additional information
     * regarding the details of the connection and the user it represents.
     *
     * HashMap of XSTPClient IDs / stored as key; XSTPClient stored as value.
     */
    private HashMap _clientReg = new HashMap();

    /**
     * The temporary queue associated with the connection
     */
    private XSTPDestination _tempQueue = null;

    /**
     * The temporary topic associated with the connection
     */
    private XSTPDestination _tempTopic = null;

    /**
     * Points to the manager that handles clientID's
     */
    private ClientConnectionManager _manager = null;

    /**
     * The socket being used for the current connection
     */
    private Socket _socket = null;

    /**
     * This is the displayable username associated with the client after the
     * client logs in successfully to the system - use to identify the
     * client logged into the ClientContext if available.
     */
    private String _username = null;

    /**
     * Set to true if the user has verified successfully
     */
    private boolean _userVerified = false;

    /**
     * Track the number of verification attempts the client has made
     */
    private int _verifyCount = 0;

    /**
     * Set of transaction IDs associated with the client - key is the session
     * ID as given by the client, value is the transaction ID.
     */
    private HashMap _transIDs = new HashMap();

    /**
     * Set of transacted messages in the context - key is the session ID, value
     * is a list of MessageInstances (in order received).
     */
    private HashMap _transData = new HashMap();

    ////////////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////////////

    /**
     * The only constructor for this object
     */

    public ClientContext(ClientConnectionManager manager)
    {
        // The manager is required. Every ID operation is delegated to it, and a null manager would
        // fail on the first setClientID.
        _manager = manager;
    }

    ////////////////////////////////////////////////////////////////////////////
    // ClientID methods
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the clientID associated with the clientID context, if any.
     */

    public Open3GUID getClientID()
    {
        return _clientID;
    }

    /**
     * Sets the client's ID
     *
     * @param guid The ID to set the client to
     * @exception ModuleException Thrown if the ID is invalid or in use
     */

    public void setClientID(Open3GUID guid) throws ModuleException
    {
        // Register the new clientID with the connection manager, which
        // tracks the guids associated with client contexts to ensure
        // they aren't re-used while the context is still valid.
        if (_clientID == null)
        {
            // The first ID is added fresh. A later ID is renamed through the manager, so a
            // duplicate is rejected before the local field changes.
            _manager.addClientID(guid);
        }
        else
        {
            _manager.changeClientID(_clientID, guid);
        }
        // This is only reached if the manager accepted the ID, so _clientID never holds a value
        // that the manager refused.
        _clientID = guid;
    }

    /**
     * Removes a clientID from the list of active clients. If the ID isn't in
     * use nothing happens (fails silently).
     */

    public void removeClientID()
    {
        // After clean this can be called with a null ID; removeElement(null) on the Vector simply
        // finds nothing.
        _manager.removeClientID(_clientID);
        _clientID = null;
    }


    ////////////////////////////////////////////////////////////////////////////
    // Register Methods
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Gives iterator to all XSTPClients registered on the ClientContext.
     *
     * @return The Iterator of XSTPClients
     */

    public Iterator getAllClientReg()
    {
        // Possible concurrent modification problem here - references
        // _clientReg directly.
        return _clientReg.values().iterator();
    }

    /**
     * Removes a registration from the ClientContext.
     *
     * @param key The registration key to remove.
     */

    public void removeClientReg(String key)
    {
        _clientReg.remove(key);
    }

    /**
     * Registers an XSTPClient on the context.
     *
     * @param client The XSTPClient to register.
     */

    public void addClientReg(XSTPClient client)
    {
        // Registrations are keyed by the hash of the super ID, so a second client with the same
        // hash replaces the first.
        _clientReg.put(client.getSuperID().getHash(), client);
    }

    /**
     * Unregisters all clients registered on the clientID context.
     */

    public void unregAllClientReg()
    {
        // Unchecked cast: the map is raw but only ever filled by addClientReg, so every value is
        // an XSTPClient.
        for (XSTPClient client: (Collection<XSTPClient>)_clientReg.values())
        {
            // Build an XSTPRegistration
            XSTPRegistration reg = new XSTPRegistration();
            // Registration action 1 is sent to the director as an unregister request for each
            // client.
            reg.setRegAction(XSTPRegistration.IDX_ACT_REMOVE);
            reg.addRegInfo(client);

            // Build a participant message to unregister the client
            ((Participant)ResourceManagerDriver.getDirector()).processMessage(
                new MessageInstance(reg));
        }
        // The map is cleared only after the loop. Removing entries inside the for-each would throw
        // ConcurrentModificationException.
        _clientReg.clear();
    }

    ////////////////////////////////////////////////////////////////////////////
    // Username Methods
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Sets the username associated with the client.
     */

    public void setUsername(String uname)
    {
        _username = uname;
    }

    /**
     * Returns the username associated with the client (if one is set). Null
     * indicates no username available.
     */

    public String getUsername()
    {
        return _username;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Temporary Destination handling methods
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Sets the temporary queue associated with the clientID.
     *
     * @param dest The temporary queue
     */

    public void setTemporaryQueue(XSTPDestination dest)
    {
        _tempQueue = dest;
    }

    /**
     * Returns the temporary queue associated with the clientID if one exists,
     * otherwise returns null.
     */

    public XSTPDestination getTemporaryQueue()
    {
        return _tempQueue;
    }

    /**
     * Removes the temporary queue associated with the object and kills it. If
     * none exists do nothing.
     */

    public void removeTemporaryQueue()
    {
        // Remove the queue from the system
        if (_tempQueue != null)
        {
            Participant parti = (Participant)ResourceManagerDriver.getDirector();
            parti.processMessage(new MessageInstance(
                new InfoDestroyQueue(_tempQueue)));
        }

        // Clear the queue
        _tempQueue = null;
    }

    /**
     * Sets the temporary topic associated with the clientID.
     *
     * @param dest The temporary topic
     */

    public void setTemporaryTopic(XSTPDestination dest)
    {
        _tempTopic = dest;
    }

    /**
     * Returns the temporary topic associated with the clientID if one exists,
     * otherwise returns null.
     */

    public XSTPDestination getTemporaryTopic()
    {
        return _tempTopic;
    }

    /**
     * Removes the tempoary topic associated with the object and removes it
     * from the system. If none exists do nothing.
     */

    public void removeTemporaryTopic()
    {
        // Remove the topic from the system
        if (_tempTopic != null)
        {
            Participant parti = (Participant)ResourceManagerDriver.getDirector();
            parti.processMessage(new MessageInstance(
                new InfoDestroyTopic(_tempTopic)));
        }

        // Clear the topic
        _tempTopic = null;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Connection methods
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the connection manager that handles the client context.
     */

    public ClientConnectionManager getManager()
    {
        return _manager;
    }

    /**
     * Sets the socket associated with the client context
     */

    public void setSocket(Socket s)
    {
        _socket = s;
    }

    /**
     * Returns the socket for the client context, if one is associated with
     * it, otherwise returns null.
     */

    public Socket getSocket()
    {
        return _socket;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Credential methods
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Marks an attempt to verify that the client is valid. Returns the total
     * number of attempts made on the current session.
     *
     * @param success True if the verification was a success
     * @return Returns the total number of verification attempts.
     */

    public int verificationAttempt(boolean success)
    {
        _verifyCount++;
        // The verified flag reflects only the latest attempt, so a failed retry revokes an earlier
        // success.
        _userVerified = success;
        return _verifyCount;
    }

    /**
     * Returns true if the client is verified, false otherwise.
     */

    public boolean isVerified()
    {
        return _userVerified;
    }

    /**
     * Returns the number of verification attempts so far.
     */

    public int verifyCount()
    {
        return _verifyCount;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Transaction methods
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Transacts a sessionID
     *
     * @param sessID The sessionID to begin the transaction on
     */

    public void transactSession(int sessID)
    {
        // Assign a unique transaction ID for this session.
        _transIDs.put(new Integer(sessID), new Open3GUID());
        // The transaction ID map and the message map are always written and removed together,
        // keyed by the same boxed session ID.
        _transData.put(new Integer(sessID), new ArrayList());
    }

    /**
     * Adds a transacted message to the session.
     *
     * @param sessID The session ID for the message
     * @param mi The message instance to add
     */

    public void addTransactedMessage(int sessID, MessageInstance mi)
    {
        if (!isTransacted(sessID))
        {
            // The first transacted message on a session starts its transaction implicitly, with a
            // new transaction ID.
            transactSession(sessID);
        }
        ((ArrayList)_transData.get(new Integer(sessID))).add(mi);
    }

    /**
     * Returns an ordered collection of the MessageInstances that are
     * associated with the given session.
     *
     * @param sessID The session ID to get messages for
     * @return Collection of transacted MessageInstances, in order received.
     */

    public Collection getTransactedMessages(int sessID)
    {
        // An untransacted session gets a new empty list, not null. Adding to that list does not
        // store anything in the context.
        if (!isTransacted(sessID)) return new ArrayList();
        // This returns the live stored list, so the caller sees, and can change, later additions.
        return (ArrayList)_transData.get(new Integer(sessID));
    }

    /**
     * Ends (rolls back) a transaction on a sessionID.
     *
     * @param sessID The sessionID to roll back.
     */

    public void endTransaction(int sessID)
    {
        _transIDs.remove(new Integer(sessID));
        _transData.remove(new Integer(sessID));
    }

    /**
     * Returns true if the sessionID has a transaction running.
     *
     * @param sessID The sessionID who's transaction information is being
     * requested.
     */

    public boolean isTransacted(int sessID)
    {
        // This is a shortcut for the common case where no sessions are transacted; the containsKey
        // call alone would give the same answer.
        if (!hasTransactions()) return false;
        return _transIDs.containsKey(new Integer(sessID));
    }

    /**
     * Returns the transaction ID associated with the given session. If one
     * isn't available for the given sessionID, returns null.
     */

    public Open3GUID getTransaction(int sessID)
    {
        return (Open3GUID)_transIDs.get(new Integer(sessID));
    }

    /**
     * Returns true if one or more sessions is currently transacted.
     */

    public boolean hasTransactions()
    {
        return (_transIDs.size() != 0);
    }

    /**
     * Performs cleanup on the ClientContext.
     */

    public void clean()
    {
        // Remove our client registrations
        unregAllClientReg();

        // Remove our temporary destinations
        if ((getTemporaryQueue() != null) || (getTemporaryTopic() != null))
        {
            // Slight pause after the unregistration before destroying the
            // temporary destinations.
            try
            {
                // Registrations are unregistered first and the temporary destinations are
                // destroyed about a second later. Both go as messages to the director.
                Thread.sleep((long)1000);
            }
            catch (Exception e)
            {
            }
            // The pause only happens when there is at least one temporary destination to remove.
            removeTemporaryQueue();
            removeTemporaryTopic();
        }

        // Clear the clientID and socket
        removeClientID();
        // The client ID is released last. Until then the manager still counts this context toward
        // the client limit.
        setSocket(null);
        _username = null;
    }
}
