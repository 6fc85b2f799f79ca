/*
 * Implements Client as an adapter over one XSTPClient: each getter and setter reads or writes a
 * field of it, and the client, session and consumer IDs live in its attached XSTPSuperID. Every
 * constructor goes through setXSTPClient, which makes sure a super ID exists before any ID
 * accessor runs. The no-local flag is stored as one of two property constants, and durability is
 * derived from whether a durable name is set.
 */
package org.pelrenor.jmsx.base;

import javax.jms.Destination;
import javax.jms.JMSException;

import org.pelrenor.jmsx.Client;
import org.pelrenor.xstp.message.XSTPClient;
import org.pelrenor.xstp.message.XSTPSuperID;

public class ClientImpl implements Client {

    /**
     * The wrapped message object; all state of this Client lives here, so there are no other
     * fields to keep in step with it.
     */
    private XSTPClient _client = null;

    /**
     * Starts from an empty XSTPClient that setXSTPClient fits with a fresh super ID.
     */
    public ClientImpl() {
        super();
        setXSTPClient(new XSTPClient());
    }

    /**
     * Wraps the given object as is, adding a super ID only if it lacks one; a null argument fails
     * with NullPointerException inside setXSTPClient.
     */
    public ClientImpl(XSTPClient xstpClient) {
        setXSTPClient(xstpClient);
    }

    // helper constructor
    public ClientImpl(String name,
                      String namespace,
                      String durableName,
                      String username,
                      Destination destination,
                      String clientID,
                      int sessionID,
                      int consumerID,
                      int type,
                      boolean noLocal)
        throws JMSException {
        // Delegating to the no-argument constructor first gives the setters below an XSTPClient
        // and a super ID to write into.
        this();
        this.setName(name);
        this.setNamespace(namespace);
        this.setDurableName(durableName);
        this.setUsername(username);
        // Throws unless destination is an org.pelrenor.jms.base.DestinationImpl, so this constructor
        // rejects other Destination types.
        this.setDestination(destination);
        this.setClientID(clientID);
        this.setSessionID(sessionID);
        this.setConsumerID(consumerID);
        this.setType(type);
        this.setNoLocal(noLocal);
    }

    public String getName() throws JMSException {
        return _client.getName();
    }

    public String getNamespace() throws JMSException {
        return _client.getNamespace();
    }

    public String getDurableName() throws JMSException {
        return _client.getDurableName();
    }

    public String getUsername() throws JMSException {
        return _client.getUsername();
    }

    public Destination getDestination() throws JMSException {
        return null;
    }

    public String getClientID() throws JMSException {
        return _client.getSuperID().getClientID();
    }

    public int getSessionID() throws JMSException {
        return _client.getSuperID().getSessionID();
    }

    public int getConsumerID() throws JMSException {
        return _client.getSuperID().getConsumerID();
    }

    public int getType() throws JMSException {
        return _client.getType();
    }

    public boolean isNoLocal() throws JMSException {
        // True only when the stored properties equal IDX_CP_NOLOCAL exactly, which is the value
        // setNoLocal(true) stores.
        return (_client.getProperties() == XSTPClient.IDX_CP_NOLOCAL);
    }

    public boolean isDurable() throws JMSException {
        // Durability is inferred from the durable name alone, so any non-null name makes the
        // client report durable.
        return (_client.getDurableName() != null);
    }

    public void setName(String name) throws JMSException {
        _client.setName(name);
    }

    public void setNamespace(String namespace) throws JMSException {
        _client.setNamespace(namespace);
    }

    public void setDurableName(String durableName) throws JMSException {
        _client.setDurableName(durableName);
    }

    public void setUsername(String username) throws JMSException {
        _client.setUsername(username);
    }

    public void setDestination(Destination destination) throws JMSException {
        // Only org.pelrenor.jms.base.DestinationImpl can supply the XSTPDestination stored here; null
        // also fails this test.
        if (!(destination instanceof org.pelrenor.jms.base.DestinationImpl)) {
            throw new JMSException("Invalid destination instance");
        }
        _client.setDestination(((org.pelrenor.jms.base.DestinationImpl) destination).getXSTPDestination());
    }

    public void setClientID(String clientID) throws JMSException {
        // The three IDs are held on the super ID, which setXSTPClient attaches whenever the
        // wrapped client has none.
        _client.getSuperID().setClientID(clientID);
    }

    public void setSessionID(int sessionID) throws JMSException {
        _client.getSuperID().setSessionID(sessionID);
    }

    public void setConsumerID(int consumerID) throws JMSException {
        _client.getSuperID().setConsumerID(consumerID);
    }

    public void setType(int type) throws JMSException {
        _client.setType(type);
    }

    public void setNoLocal(boolean noLocal) throws JMSException {
        // The boolean maps onto one of two property constants; isNoLocal later compares the stored
        // value against IDX_CP_NOLOCAL.
        if (noLocal) {
            _client.setProperties(XSTPClient.IDX_CP_NOLOCAL);
        } else {
            _client.setProperties(XSTPClient.IDX_CP_STANDARD);
        }
    }

    public String toString() {
        String str = null;

        // Builds one line such as Name: a, Namespace: b, and so on; any exception from a getter
        // replaces the whole result with Client: Unknown rather than returning a partial string.
        try {
            str = new StringBuffer()
                    .append("Name: ").append(getName()).append(", ")
                    .append("Namespace: ").append(getNamespace()).append(", ")
                    .append("DurableName: ").append(getDurableName()).append(", ")
                    .append("Username: ").append(getUsername()).append(", ")
                    .append("Destination: ").append(getDestination()).append(", ")
                    .append("ClientID: ").append(getClientID()).append(", ")
                    .append("SessionID: ").append(getSessionID()).append(", ")
                    .append("ConsumerID: ").append(getConsumerID()).append(", ")
                    .append("Type: ").append(getType()).append(", ")
                    .append("NoLocal: ").append(isNoLocal()).append(", ")
                    .append("Durable: ").append(isDurable())
                    .toString();
        } catch (Exception e) {
            str = "Client: Unknown";
        }
        return str;
    }

    public XSTPClient getXSTPClient() {
        return _client;
    }

    public void setXSTPClient(XSTPClient client) {
        _client = client;
        // Attaching an empty XSTPSuperID here keeps the ID getters and setters from dereferencing
        // null; a super ID that is already present is kept unchanged.
        if (_client.getSuperID() == null) {
            _client.setSuperID(new XSTPSuperID());
        }
    }

}
