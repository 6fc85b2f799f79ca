package org.pelrenor.xstp.destination;

import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.base.Open3ParticipantBase;
import org.pelrenor.xstp.base.Participant;
import org.pelrenor.xstp.base.ResourceManager;
import org.pelrenor.xstp.config.ServerConfigSchema;
import org.pelrenor.xstp.message.MessageInstance;
import org.pelrenor.xstp.message.XSTPClient;
import org.pelrenor.xstp.message.XSTPData;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPInformation;
import org.pelrenor.xstp.message.XSTPMessage;
import org.pelrenor.xstp.message.XSTPRegistration;
import org.pelrenor.xstp.message.XSTPRequest;
import org.pelrenor.xstp.message.XSTPSuperID;
import org.pelrenor.xstp.message.information.InfoRegAccepted;
import org.pelrenor.xstp.message.information.InfoRegRejected;
import org.pelrenor.xstp.message.selector.MessageSelector;

/**
 * Base for destinations: keeps registered clients, fans incoming data out to them and counts
 * registration and delivery statistics for periodic logging. Subclasses decide who gets each
 * message and whether a registration is accepted or removed.
 */
public abstract class BasicDestination extends Open3ParticipantBase {

    /**
       Used internally as a java object to keep track of all the 
       registration info for specific to this registering participant.
     */
    protected static class RegInstance {

        /**
         * Message counter starts at zero; the other fields stay null until assigned.
         */
        public RegInstance() {
            _messageID = 0;
        }

        public RegInstance(Participant part, XSTPClient client) {
            _participant = part;
            _clientInfo = client;
            _messageID = 0;
        }

        /**
         * The selector may be null, meaning the client gave no selector.
         */
        public RegInstance(Participant part, XSTPClient client, 
                           MessageSelector select) {
            this(part, client);
            _selector = select;
            _messageID = 0;
        }

        public RegInstance(Participant part, XSTPClient client, 
                           MessageSelector select, long messageID) {
            this(part, client, select);
            _messageID = messageID;
        }

        /**
         * Copy used by callers needing their own registration: the participant is shared, the
         * client info is cloned and the selector is rebuilt from its query and message.
         */
        public Object clone() {
            RegInstance retVal = new RegInstance();
            retVal._participant = _participant;
            retVal._clientInfo = (XSTPClient)_clientInfo.clone();
            retVal._messageID = _messageID;
            try {
                retVal._selector = new MessageSelector(_selector.getQuery(), 
                                                       _selector.getMessage());
            }
            catch (Exception ex) { }
            return retVal;
        }

        /**
         * The map is created on first use so registrations that never track messages carry no
         * table; entries are keyed by the super ID hash, so a repeated ID replaces the earlier
         * GUID.
         */
        public void addMessageGUID(XSTPSuperID superID, Open3GUID guid) {
            if (_messages == null) {
                _messages = new Hashtable(20);
            }
            _messages.put(superID.getHash(), guid);
        }

        /**
         * Returns null both when nothing has been stored yet and when the ID is not present.
         */
        public Open3GUID removeMessageGUID(XSTPSuperID superID) {
            if (_messages != null) {
                return (Open3GUID)_messages.remove(superID.getHash());
            }
            else {
                return null;
            }
        }

        /**
         * Gives an empty enumeration rather than null before any message was added.
         */
        public Enumeration messages() {
            if (_messages == null) {
                return (new Hashtable()).elements();
            }
            else {
                return _messages.elements();
            }
        }

        public Participant _participant; 
        public XSTPClient _clientInfo;
        public long _messageID;
        public MessageSelector _selector;
        private Hashtable _messages;
    }

    protected String _name;
    protected String _namespace;

    /**
     * Default of 2 is replaced by the configured REPORT_TYPE when a server is available.
     */
    protected int _reportType;

    protected Vector _clients;

    protected long _regRejected;
    protected long _regAccepted;
    protected long _regRemoveAccepted;
    protected long _regRemoveRejected;
    protected long _startTime;
    protected long _msgDelivered;
    protected long _msgProcessed;
    protected long _msgUndelivered;
    protected long _msgTossed;
    protected long _msgReceived;
    protected long _msgExpired;
    protected long _msgTotal;
    protected long _msgReinstate;

    protected abstract XSTPInformation addRegistration(RegInstance part);
    protected abstract boolean shouldRemoveRegistration(RegInstance part);
    protected abstract void notifyRemoveRegistration(RegInstance part);
    protected abstract Vector getDeliveryList(XSTPData data);
    protected abstract String getStatistics();

    /**
     * Without a manager there is no server, so configured defaults are not read.
     */
    public BasicDestination() {
        this(null);
    }

    public BasicDestination(ResourceManager mgr) {
        // Keepalive -1 is passed through to the base class.
        this(mgr, -1);
    }

    /**
     * The destination name defaults to the participant GUID text and the namespace to "default".
     */
    public BasicDestination(ResourceManager mgr, int keepalive) {
        super(mgr, keepalive);
        _clients = new Vector();
        _reportType = 2;
        setDestinationName(_guid.toString());
        setDestinationNamespace("default");
        _startTime = System.currentTimeMillis();
        if (_server != null) {
            Properties prop = _server.getConfiguration().getServerConfig().getDestinationConfig();
            // Integer.valueOf throws NumberFormatException if the configured value is missing or
            // not numeric.
            _reportType = Integer.valueOf(prop.getProperty(ServerConfigSchema.REPORT_TYPE)).intValue();
            setTimer(Integer.valueOf(prop.getProperty(ServerConfigSchema.LOG_TIMER)).intValue());
        }
    }

    /**
     * Same setup as the other constructor but with caller-supplied name and namespace.
     */
    public BasicDestination(ResourceManager mgr, int keepalive, String name, String namespace) {
        super(mgr, keepalive);
        _clients = new Vector();
        _reportType = 2;
        setDestinationName(name);
        setDestinationNamespace(namespace);
        _startTime = System.currentTimeMillis();
        if (_server != null) {
            Properties prop = _server.getConfiguration().getServerConfig().getDestinationConfig();
            _reportType = Integer.valueOf(prop.getProperty(ServerConfigSchema.REPORT_TYPE)).intValue();
            setTimer(Integer.valueOf(prop.getProperty(ServerConfigSchema.LOG_TIMER)).intValue());
        }
    }

    public String getDestinationName() {
        return _name;
    }

    public String getDestinationNamespace() {
        return _namespace;
    }

    /**
     * Hash comes from a temporary XSTPDestination built from name and namespace with -1 as its
     * third argument, so it changes if either is renamed.
     */
    public String getHash() {
        XSTPDestination dest = 
            new XSTPDestination(_name, _namespace, -1);
        return dest.getHash();
    }
        
    /**
     * The error log class name includes the destination name, so renaming updates log output as
     * well.
     */
    public void setDestinationName(String name) {
        _name = name;
        _err.setClassName(getClass().getName() + "[" + name + "]");
    }

    public void setDestinationNamespace(String namespace) {
        _namespace = namespace;
    }

    public int getClientSize() {
        return _clients.size();
    }

    /**
     * Every queued message counts toward the total; only data messages also count as received.
     */
    public boolean addToQueue(MessageInstance msg) {
        _msgTotal++;
        if (msg.getMessage() instanceof XSTPData) {
            _msgReceived++;
        }
        return super.addToQueue(msg);
    }

    // Update stats for our destination if the message expires.
    protected void notifyMessageExpired(Participant part, XSTPMessage msg) {
        if (msg instanceof XSTPData) {
            _msgExpired++;
        }
    }

    /**
     * Stats are printed a final time only when the base class agrees to quit.
     */
    protected boolean shouldQuit() {
        // Print the stats one last time, but only if
        // we are going to throw away the destination.
        boolean retVal = super.shouldQuit();
        if (retVal) {
            timerEvent();
        }
        return retVal;
    }

    // The really important part of this class is that it manages
    // the data flow. Data that arrives is checked against the
    // delivery list and then a copy of the original message is
    // sent to every client registered for it.
    protected void handleData(Participant part, XSTPData data) {
        _err.logMessage(5, 6,
                        "handleData()", "data received");
        // Null from getDeliveryList means toss the message; an empty list means keep it as
        // undeliverable.
        Vector vect = getDeliveryList(data);
        if (vect == null) {
            // If vect is null, then the destination's delivery 
            // mechanism has determined that this message should not 
            // be delivered anywhere. 
            _msgTossed++;
        }
        else if (vect.isEmpty()) {
            // If vect is empty, then the delivery list is empty,
            // in this case, we'll put this message into our
            // undeliverable queue. 
            _msgUndelivered++;
            addToUndeliverable(data, part);
        }
        else {
            _msgProcessed++;
            // Each client after cloning gets an independent copy; the last one receives the
            // original object to save one clone.
            for (Enumeration e = vect.elements(); e.hasMoreElements(); ) {
                XSTPData copy;
                RegInstance retReg = (RegInstance)e.nextElement();
                // Clone the message for every client but the last.
                if (e.hasMoreElements()) {
                    copy = new XSTPData();
                    copy.setBaseMessage((XSTPData)data.clone());
                }
                else {
                    copy = data; // optimize the last one
                }
                // Every copy gets the client's super ID with the
                // client's own running message ID.
                XSTPSuperID superID = (XSTPSuperID)retReg._clientInfo.getSuperID().clone();
                superID.setMessageID(retReg._messageID);
                // Log when the message ID counter is about to wrap.
                if (retReg._messageID == Long.MAX_VALUE) {
                    _err.logMessage(5, 6,
                                    "handleData()", "message counter rolling over");
                }
                retReg._messageID++;
                copy.setSuperID(superID);
                _err.logMessage(5, 6,
                                "handleData()", "sending data to :[" + 
                                retReg._clientInfo.getName() + "]");

                // Update stats and hand the message off to the
                // appropriate client.
                _msgDelivered++;
                // _msgDelivered counts one per client, so it can exceed _msgProcessed.
                retReg._participant.addToQueue(copy, this);
            }
        }
    }

    // Registration for a destination is quite simple. If a client
    // touches us, they are expected to follow the protocol carefully.
    // If they screw it up, the failed registration is logged and the
    // don't get to play. Clients that play correctly get the
    // go-ahead from the destination and also get past data.
    protected void handleRegistration(Participant part, 
                                      XSTPRegistration reg) {
        _err.logMessage(5, 6,
                        "handleRegistration()", "registration received");
        // Action 0 adds registrations and action 1 removes them; anything else is only logged.
        if (reg.getRegAction() == 0) {
            for (Enumeration e = reg.getRegInfo().elements(); e.hasMoreElements(); ) {
                RegInstance retReg;
                // Get the next client registration in the list
                // and create a new clientinfo to represent it
                // make sure that the selector works before continuing.
                //
                XSTPClient client = (XSTPClient)e.nextElement();
                MessageSelector select = null;
                if (client.getSelector() != null) {
                    try {
                        // A selector that fails to build rejects that client with code 2 and moves
                        // on to the next client.
                        select = new MessageSelector(client.getSelector());
                    }
                    catch (Exception ex) {
                        part.addToQueue(new InfoRegRejected(client, 2), this);
                        continue;
                    }
                }
                retReg = new RegInstance(part, client, select);
                // Ask the destination for permission to be registered
                // and handle the response.
                XSTPInformation info = addRegistration(retReg);
                // A null answer from addRegistration means the client is neither stored nor
                // answered.
                if (info == null) {
                    // No response to send for this client.
                    continue; 
                }
                else if (info instanceof InfoRegAccepted) {
                    _regAccepted++;
                    _err.logMessage(5, 6,
                                    "handleRegistration()", "registeration added :[" + client.getName() + "]");
                    // Only accepted registrations enter _clients, so the delivery list draws from
                    // accepted clients.
                    _clients.addElement(retReg);
                    part.addToQueue(info, this);
                }
                else {
                    _regRejected++;
                    _err.logMessage(4, 6,
                                    "handleRegistration()", "illegal registeration :[" + client.getName() + "]");
                    part.addToQueue(info ,this);
                } 
            }

            // Always start data if we haven't.
            //
            if (_clients.size()>0 && !isDataStarted()) {
                _err.logMessage(5, 6,
                                "handleRegistration()", "starting data flow");
                super.startData();
            }

            // Whenever the component has data flowing
            // and NEW clients register, then have
            // The undeliverables integrated
            if (isDataStarted() && getUndeliverableLength()>0) {
                integrateUndeliverable();
            }

        }
        else if (reg.getRegAction() == 1) {
            for (Enumeration e = reg.getRegInfo().elements(); e.hasMoreElements(); ) {
                XSTPClient client = (XSTPClient)e.nextElement();
                RegInstance retReg;
                // Get the next client registration in the list
                // and create a new clientinfo to represent it
                //
                retReg = new RegInstance(part, client);
                // Ask the destination for permission to be removed
                // and handle the response.
                if (shouldRemoveRegistration(retReg)) {
                    _err.logMessage(5, 6,
                                    "handleRegistration()", "delete normal registeration :[" + client.getName() + "]");
                    // Index is tracked alongside the enumeration so the match can be removed by
                    // position; the loop breaks right after, so the changed Vector is not iterated
                    // further.
                    int index = 0;
                    Enumeration ee = _clients.elements();
                    while (ee.hasMoreElements()) {
                        retReg = (RegInstance)ee.nextElement();
                        // Matching is by super ID, so only the first registration with that ID is
                        // removed.
                        if (retReg._clientInfo.getSuperID().equals(client.getSuperID())) {
                            _err.logMessage(5, 6,
                                            "handleRegistration()", "item removed :[" + client.getName() + "]");
                            _clients.removeElementAt(index);
                            notifyRemoveRegistration(retReg);
                            // Setting ee to null marks success; a non-null ee after the loop means
                            // no match was found.
                            ee = null; // Marks the client as found.
                            _regRemoveAccepted++;
                            break;
                        }
                        index++;
                    }
                    // We were unable to find the user 
                    // in our list. The solution
                    // is to send a rejected letter back 
                    // to the client, so they know 
                    // we didn't remove him/her/it.
                    if (ee != null) {    
                        _regRemoveRejected++;
                        _err.logMessage(4, 6,
                                        "handleRegistration()", "item to be removed not found :[" + client.getName() + "]");
                        // Code 4 tells the client the removal did not happen.
                        part.addToQueue(new InfoRegRejected(client, 4), this);
                    }
                }
            }

            // Whenever the client count is zero, then have
            // the data flow stopped
            if (_clients.size()==0) {
                _err.logMessage(5, 6,
                                "handleRegistration()", "stopping data flow");
                super.stopData();
            }
        }
        else {
            // Houston, we've have a problem. The action to be
            // taken by the xstp protocol in regards to the
            // registration action is undefined.
            _err.logMessage(4, 6,
                            "handleRegistration()", "invalid action: " + reg.getRegAction());
        }
    }

    protected void handleRequest(Participant part, XSTPRequest req) {
        _err.logMessage(5, 6,
                        "handleRequest()", "request received");
        _err.logMessage(4, 6,
                        "handleRequest()", "unhandled request message");
    }

    protected void handleInformation(Participant part, 
                                     XSTPInformation info) {
        _err.logMessage(5, 6,
                        "handleInformation()", "information received");
        _err.logMessage(4, 6,
                        "handleRequest()", "unhandled information message");
    }

    public Enumeration getRegisteredClients() {
        return _clients.elements();
    }

    /**
     * Each block is added only when its counters are nonzero, so an idle destination logs nothing
     * unless getStatistics adds text.
     */
    protected void timerEvent() {
        String out = new String();
        // Before we go blubbing about stats,
        // make sure they're valid stats. 
        if (_regRejected != 0 ||
            _regAccepted != 0 ||
            _regRemoveRejected != 0 ||
            _regRemoveAccepted != 0 ||
            _clients.size() != 0) {
            out += "\nRegistration Information:" + 
                "\n" + "\tAdd Accepted          : " + _regAccepted +
                "\n" + "\tRem Accepted          : " + _regRemoveAccepted +
                "\n" + "\tAdd Rejected          : " + _regRejected +
                "\n" + "\tRem Rejected          : " + _regRemoveRejected +
                "\n" + "\tCurrent               : " + _clients.size();
        }
        if (_msgProcessed != 0 ||
            _msgDelivered != 0 ||
            getUndeliverableLength() != 0 || 
            _msgTossed != 0 ||
            _msgReceived != 0 ||
            _msgExpired != 0 ||
            getQueueLength() != 0) {
            // The rows marked + sum to the received count marked =: for example 10 received might
            // show 6 processed, 2 in queue, 1 expired, 1 undeliverable and 0 tossed.
            out += "\nMessage Delivery:" +
                "\n" + "\tTotal Msgs            : " + _msgTotal +
                "\n" + "\tTotal in Queue        : " + getQueueLength() +
                "\n" + "\tDeliveries to Client  : " + _msgDelivered +
                "\n" + "\tData Received      =  : " + _msgReceived +
                "\n" + "\tData Processed     +  : " + _msgProcessed +
                "\n" + "\tData in Queue      +  : " + 
                (getQueueLength() - getNonDataLength()) + 
                "\n" + "\tData Expired       +  : " + _msgExpired + 
                "\n" + "\tDate Undeliverable +  : " + 
                getUndeliverableLength() +
                "\n" + "\tData Tossed        +  : " + _msgTossed;
        }
        out += getStatistics();
        // Output starts with the destination start time so counts can be read against uptime.
        if (out.length() > 0)
            _err.logMessage(5, 1,
                            "printStats()", 
                            "\nStart Time: " +
                            DateFormat.getDateTimeInstance().format(
                                                                    new Date(_startTime)) + out);
    }
}
