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

/**
 * Implements a store-and-forward queue delivery mechanism.
 * This will deliver each message only once,
 * to one client.  If for some reason the
 * message is not accepted by a client, it will be forwarded to another
 * client.  If extended monitoring has been enabled, then there can
 * be multiple client registrations, but queue messages can 'see' only
 * one client, even if there are several QueueBrowsers. <BR><BR>
 *
 * If registration changes, previously unacknowledged messages are returned
 * to the queue. <BR><BR>
 *
 * If an message is sent as persistent, it will not be removed from the
 * queue until it is acknowledged.
 *
 */
public class QueueDestination extends BasicDestination
{
    /**
     * Use a random number to select the next delivery client <BR>
     */
    public static final int RANDOM = 1;

    /**
     * Use round robin to select the next delivery client <BR>
     */
    public static final int ROUND_ROBIN = 2;

    /**
     * Use the least busy client.  Round Robin
     * is employed for any further attempts <BR>
     */
    public static final int FEWEST_ACKS = 3;

    /**
     * Always use the first client in the registration <BR>
     */
    public static final int FIRST = 4;

    /**
     * Always use the last client in the registration <BR>
     */
    public static final int LAST = 5;

    private Open3Error         _err                    = new Open3Error("QueueDestination");
    private AttachedDestination _statMonitor            = null;
    private AttachedDestination _regMonitor             = null;
    private AttachedDestination _msgMonitor             = null;

    /* map for saved unacknowledged messages */
    private Hashtable          _savedMessages          = new Hashtable(20);

    private int                _msgCounter             = 0;
    private int                _dlvCounter             = -1;

    private Random             _rand                   = new Random();
    private boolean            _remoteReg              = false;

    private boolean            _enableExtStatMonitor   = false;
    private boolean            _enableExtRegMonitor    = false;
    private boolean            _enableExtMsgMonitor    = false;
    private int                _outstandingAckLimit    = 10;
    private int                _noUseTimeLimit         = 0;
    private int                _deliveryAlgorithm      = RANDOM;

    /**
     * Creates a new Queue Destination with no name.
     * 
     * @param del  the delegate participant
     */
    public QueueDestination(QueuingParticipant del)
    {
        super(del);

        // queue destination type
        setDestinationType(2);
    }

    /**
     * Creates a new Queue Destination with a specifc name
     * and namespace.
     * 
     * @param del        the delegate participant
     * @param name       the destination name
     * @param namespace  the destination namespace
     */
    public QueueDestination(QueuingParticipant del, String name,
                            String namespace)
    {
        super(del);

        setDestinationName(name);
        setDestinationNamespace(namespace);
        setDestinationType(2);
    }

    /**
     * Set the configuration for this destination
     * 
     * @param conf  the configuration
     */
    public void setConfiguration(CoreComponent conf)
    {
        try
        {
            try
            {
                // Each setting falls back to its schema default when the configured value is
                // invalid. If the default itself cannot be read, the outer catch turns that into
                // an InternalError.
                _deliveryAlgorithm = conf.getParam(DestinationSchema.DELIVERY_ALGORITHM).intValue();
            }
            catch (ConfigException e)
            {
                _err.logMessage(3, 6, "setConfiguration()",
                                "Delivery Algorithm was invalid: " + e);

                _deliveryAlgorithm = DestinationSchema.DELIVERY_ALGORITHM.toParam().intValue();
            }

            try
            {
                _enableExtStatMonitor = conf.getParam(DestinationSchema.STAT_MONITOR).booleanValue();
            }
            catch (ConfigException e)
            {
                _err.logMessage(3, 6, "setConfiguration()",
                                "Stat Monitor was invalid: " + e);

                _enableExtStatMonitor = DestinationSchema.STAT_MONITOR.toParam().booleanValue();
            }

            try
            {
                _enableExtRegMonitor = conf.getParam(DestinationSchema.REG_MONITOR).booleanValue();
            }
            catch (ConfigException e)
            {
                _err.logMessage(3, 6, "setConfiguration()",
                                "Reg Monitor was invalid: " + e);

                _enableExtRegMonitor = DestinationSchema.REG_MONITOR.toParam().booleanValue();
            }

            try
            {
                _enableExtMsgMonitor = conf.getParam(DestinationSchema.MSG_MONITOR).booleanValue();
            }
            catch (ConfigException e)
            {
                _err.logMessage(3, 6, "setConfiguration()",
                                "Msg Monitor was invalid: " + e);

                _enableExtMsgMonitor = DestinationSchema.MSG_MONITOR.toParam().booleanValue();
            }

            try
            {
                _outstandingAckLimit = conf.getParam(DestinationSchema.OUTSTANDING_ACK_LIMIT).intValue();
            }
            catch (ConfigException e)
            {
                _err.logMessage(3, 6, "setConfiguration()",
                                "Outstanding Ack Limit was invalid: " + e);

                _outstandingAckLimit = DestinationSchema.OUTSTANDING_ACK_LIMIT.toParam().intValue();
            }

            try
            {
                _noUseTimeLimit = conf.getParam(DestinationSchema.NO_USE_TIMELIMIT).intValue();
            }
            catch (ConfigException e)
            {
                _err.logMessage(3, 6, "setConfiguration()",
                                "No Use Time Limit was invalid: " + e);

                _noUseTimeLimit = DestinationSchema.NO_USE_TIMELIMIT.toParam().intValue();
            }

        }
        catch (ConfigException e)
        {
            throw new InternalError("Default configuration could not be used: " + e);
        }

        super.setConfiguration(conf);

        // Monitors are created or shut down according to the flags just read, after the base class
        // is configured.
        startMonitors();
    }

    /**
     * Notify the destination that the engine has started
     */
    public void notifyRunStarted()
    {
        startMonitors();
    }

    /**
     * Notify the destination that the engine has stopped
     */
    public void notifyRunStopped()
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
    }

    /**
     * Notify the destination that a message instance has expired.
     * Cleanup monitor data.
     * 
     * @param msg  the MessgaeInstane to notify
     */
    public void notifyMessageExpired(MessageInstance msg)
    {
        // data messages only
        if (msg.getMsgType() == 0)
        {
            // _msgMonitor can be null while the engine is stopped, so it is checked before use.
            if ((_enableExtMsgMonitor) && (_msgMonitor != null) && (_msgMonitor.getClientCount() > 0))
            {
                _msgMonitor.processMessage(new MessageInstance(new DataBrowserMsg(msg.getBrowserID())));
            }
        }

        super.notifyMessageExpired(msg);
    }

    public boolean shouldAddToQueue(MessageInstance msg)
    {
        if (msg.getMsgType() == 0)
        {
            try
            {
                // Assigns the browser ID and informs the message monitor before the message is
                // queued. A failure here drops the message.
                notifyMsgMonitor(msg);
            }
            catch (Exception e)
            {
                _err.logMessage(3, 6, "shouldAddToQueue()",
                                "Message is invalid: " + e);

                // cannot process this message
                return false;
            }
        }

        return super.shouldAddToQueue(msg);
    }

    /**
     * Receives data.  Should only be called by delivery thread.
     *
     * @param msg  the MessageInstance to be delivered.
     */
    public void handleData(MessageInstance msg)
    {
        XSTPData xmsg;

        try
        {
            xmsg = msg.getDataMessage();
        }
        catch (Exception e)
        {
            _err.logMessage(3, 6, "handleData()",
                            "Could not get message instance: [" + msg.getMsgGUID() + "]: " + e);

            return;
        }

        /* if there are no clients, or for some 
         * reason a client can't receive this message,
         * then it is undeliverable
         */
        RegInstance ri = getSelectedClient(xmsg);

        if (ri == null)
        {
            ++_stats._dataUndelivered;

            // remote message on a queue destination
            if ((xmsg.getState() == 1) && (getDestinationType() == 2))
            {
                // if this is remote, notify the sender

                // cannot deliver
                XSTPMessage um;

                um = (XSTPMessage) new InfoUndeliverable(xmsg.getAckID());
                um.setJMSDestination(xmsg.getJMSDestination());

                // send through the server transport
                ResourceManagerDriver.getInstance().getModule("server-transport").
                    processMessage(new MessageInstance(um, this));
            }
            else
            {
                getDelegate().addToUndeliverable(msg);
            }
        }
        else
        {
            ++_stats._dataProcessed;
            ++_stats._msgProcessed;

            // Use the actual super ID for this delivery
            XSTPSuperID sid = (XSTPSuperID) ri._clientInfo.getSuperID().clone();

            // if we have a durable, put it back on so we actually
            // deliver it to the right subscriber
            if (xmsg.getSuperID().getDurableID() != null)
            {
                sid.setDurableID(xmsg.getSuperID().getDurableID());
            }

            // save info about message, then set our ID
            markForDelivery(ri, xmsg, msg.getBrowserID());

            xmsg.setSuperID(sid);

            if (Open3Error.isLevelEnabled(5, 6))
            {
                _err.logMessage(5, 6, "handleData()",
                                "sending data to :[" + ri._clientInfo.getSuperID().getHash() + "]");
            }

            // always send to actual client
            ri._participant.processMessage(new MessageInstance(xmsg, this));

            ++_stats._clientDataDeliveries;

            // The instance is closed only on delivery. Undeliverable instances are handed on open.
            msg.close();
        }
    }

    /**
     * Handles requests.
     * 
     * @param msg  the MessageInstance with the Request message
     */
    public void handleRequest(MessageInstance msg)
    {
        _err.logMessage(5, 6, "handleRequest()",
                         "request received");

        XSTPRequest xmsg;

        try
        {
            xmsg = msg.getReqMessage();
        }
        catch (Exception e)
        {
            _err.logMessage(3, 6, "handleRequest()",
                            "Could not get message instance: [" + msg.getMsgGUID() + "]: " + e);

            return;
        }

        switch (xmsg.getRequestType())
        {
            // single ack
            case 4:
                ++_stats._msgProcessed;
                ReqSingleAckMsg msg2 = (ReqSingleAckMsg) xmsg.createXSTPRequest();

                _err.logMessage(5, 6, "handleRequest()",
                                "request single ack");

                if (acknowledge(msg2.getAckID()))
                {
                    ++_stats._ackAccepted;
                    msg.getFirstParticipant().processMessage(new MessageInstance(new InfoAckAccepted(msg2.getSessionID()), this));
                }
                else
                {
                    ++_stats._ackRejected;
                    _err.logMessage(4, 6, "handleRequest()",
                                    "unexpected ack: [" + msg2.getAckID() + "] for session [" +
                                    msg2.getSessionID());

                    msg.getFirstParticipant().processMessage(new MessageInstance(new InfoAckRejected(msg2.getSessionID()), this));
                }
                break;
            // message list
            case 22:
                ++_stats._msgProcessed;

                if (_enableExtMsgMonitor)
                {
                    HashMap hm = new HashMap();
                    Enumeration enm = getDelegate().peekDataMessages();

                    while (enm.hasMoreElements())
                    {
                        MessageInstance m = (MessageInstance) enm.nextElement();

                        // Maps each queued message's browser ID to its GUID.
                        hm.put(new Long(m.getBrowserID()), m.getMsgGUID());
                    }

                    msg.getFirstParticipant().processMessage(new MessageInstance(new InfoMsgList(hm), this));
                }
                else
                {
                    msg.getFirstParticipant().processMessage(new MessageInstance(new InfoMsgList("Message monitor must be enabled"), this));
                }
                break;
            // message retrieve
            case 24:
                ++_stats._msgProcessed;

                if (_enableExtMsgMonitor)
                {
                    ReqMsgRetrieve ecm = (ReqMsgRetrieve) xmsg.createXSTPRequest();
                    MessageInstance m;
                    int id = -1;

                    try
                    {
                        id = ecm.getBrowserID();
                    }
                    catch (Exception e)
                    {
                        // A browser ID that cannot be read gets the same reply code (0) as an
                        // unknown ID.
                        msg.getFirstParticipant().processMessage(new MessageInstance(new InfoMsgRetResp(0), this));
                        break;
                    }

                    boolean sent = false;

                    Enumeration enm = getDelegate().peekDataMessages();

                    while (enm.hasMoreElements())
                    {
                        m = (MessageInstance) enm.nextElement();

                        if (m.getBrowserID() == id)
                        {
                            // The queued instance itself is sent to the requester. It stays on the
                            // queue.
                            msg.getFirstParticipant().processMessage(m);
                            sent = true;
                            break;
                        }
                    }

                    if (!sent)
                    {
                        /* invalid browser ID */
                        msg.getFirstParticipant().processMessage(new MessageInstance(new InfoMsgRetResp(0), this));
                    }
                }
                else
                {
                    msg.getFirstParticipant().processMessage(new MessageInstance(new InfoMsgRetResp(2), this));
                }
                break;
            // message remove
            case 23:
                ++_stats._msgProcessed;

                if (_enableExtMsgMonitor)
                {
                    ReqMsgRemove rmc = (ReqMsgRemove) xmsg.createXSTPRequest();
                    MessageInstance m;
                    int id = -1;

                    //
                    // if no ID was sent, remove them all
                    //
                    if (!rmc.containsBrowserID())
                    {
                        // A remove request with no browser ID clears every queued data message.
                        getDelegate().removeDataMessages();

                        msg.getFirstParticipant().processMessage(new MessageInstance(new InfoMsgRemResp(0), this));
                        break;
                    }
                    else
                    {
                        try
                        {
                            id = rmc.getBrowserID();
                        }
                        catch (Exception e)
                        {
                            msg.getFirstParticipant().processMessage(new MessageInstance(new InfoMsgRemResp(1), this));
                            break;
                        }
                    }

                    //
                    // remove one specific message
                    //
                    boolean removed = false;
                    Enumeration enm = getDelegate().peekDataMessages();

                    while (enm.hasMoreElements())
                    {
                        m = (MessageInstance) enm.nextElement();

                        if (m.getBrowserID() == id)
                        {
                            getDelegate().removeDataMessage(m);
                            msg.getFirstParticipant().processMessage(new MessageInstance(new InfoMsgRemResp(0), this));
                            removed = true;
                            break;
                        }
                    }

                    if (!removed)
                    {
                        msg.getFirstParticipant().processMessage(new MessageInstance(new InfoMsgRemResp(1), this));
                    }
                }
                else
                {
                    msg.getFirstParticipant().processMessage(new MessageInstance(new InfoMsgRemResp(3), this));
                }
                break;
            default:
                // Requests not handled here go to the base class, which takes over closing msg, so
                // this method returns without closing it.
                super.handleRequest(msg);
                return;
        }

        msg.close();
    }

    /**
     * Handles information.
     * 
     * @param msg  the MessageInstance with the Information message
     */
    public void handleInformation(MessageInstance msg)
    {
        _err.logMessage(5, 6, "handleInformation()",
                         "information received");

        XSTPInformation xmsg;

        try
        {
            xmsg = msg.getInfoMessage();
        }
        catch (Exception e)
        {
            _err.logMessage(3, 6, "handleInformation()",
                            "Could not get message instance: [" + msg.getMsgGUID() + "]: " + e);

            return;
        }

        switch (xmsg.getInformationType())
        {
            // single ack
            case 7:
                ++_stats._msgProcessed;
                InfoSingleAckMsg msg2 = (InfoSingleAckMsg) xmsg.createXSTPInformation();

                _err.logMessage(5, 6, "handleInformation()",
                                "information single ack");

                if (acknowledge(msg2.getAckID()))
                {
                    ++_stats._ackAccepted;

                    // persistent and local
                    if ((msg2.getJMSDeliveryMode() == 2) && (msg2.getState() == 0))
                    {
                        try
                        {
                            ResourceManagerDriver.getPersistence().removeMessage(msg.getMsgGUID());
                        }
                        catch (Exception e)
                        {
                            _err.logMessage(4, 6, "handleInformation()",
                                            "could not remove persisted ack message: " + e);
                        }
                    }
                }
                else
                {
                    ++_stats._ackRejected;
                    _err.logMessage(4, 6, "handleInformation()",
                                    "unexpected ack: [" + msg2.getAckID() + "] for session [" +
                                    msg2.getSessionID());

                    msg.getFirstParticipant().processMessage(new MessageInstance(new InfoAckRejected(msg2.getSessionID()), this));
                }
                break;
            // undeliverable
            case 39:
                _err.logMessage(5, 6, "handleInformation()",
                                "undeliverable notification received");

                Open3GUID dmid = ((InfoUndeliverable) xmsg.createXSTPInformation()).getAckID();

                /* remove from saved set */
                RegInstance oldri = (RegInstance) _savedMessages.remove(dmid);

                if (oldri == null)
                {
                    break;
                }

                /* remove from client registration */
                XSTPData xdm = oldri.ackMessage(dmid);

                /* set redelivery flag for new client */
                xdm.setJMSRedelivered(true);
                int cnt = xdm.getJMSXDeliveryCount();

                // A delivery count of 0 or less is treated as the first redelivery, so the count
                // becomes 1. Otherwise it goes up by one, for example from 2 to 3.
                if (cnt <= 0)
                {
                    cnt = 1;
                }
                else
                {
                    cnt += 1;
                }

                xdm.setJMSXDeliveryCount(cnt);

                RegInstance ri = getSelectedClient(xdm);

                /* make sure the server doesn't try to send it back to the
                 * client that explicitly rejected it
                 */
                if ((ri == null) || (ri == oldri))
                {
                    ri = getSelectedClient(xdm);

                    if ((ri == null) || (ri == oldri))
                    {
                        /* there isn't anyone else to send it to */
                        /* couldn't deliver data */
                        ++_stats._dataUndelivered;
                        getDelegate().addToUndeliverable(new MessageInstance(xdm));

                        // The undeliverable path undoes the counts added at the first delivery.
                        --_stats._dataProcessed;
                        --_stats._msgProcessed;

                        // if the outstanding ack limit was exceeded, and now it is not, get the
                        // data flowing again
                        if ((_outstandingAckLimit > 0) && !getDelegate().isDataStarted())
                        {
                            if (_savedMessages.size() < _outstandingAckLimit)
                            {
                                if (_clients.size() > 0)
                                {
                                    getDelegate().startData();
                                }
                            }
                        }
                        break;
                    }
                }

                /* set the super ID for the delivery node */
                xdm.setSuperID((XSTPSuperID) ri._clientInfo.getSuperID().clone());

                /* save and update the client registration structs as if this
                 * were a normal delivery
                 */
                _savedMessages.put(dmid, ri);
                ri.addExpectedAck(dmid, xdm);

                ri._participant.processMessage(new MessageInstance(xdm, this));

                ++_stats._clientDataDeliveries;
                break;
            default:
                super.handleInformation(msg);
                return;
        }

        msg.close();
    }

    /**
     * Handles registration before it is added to the registrar.
     * 
     * @param ri  the new registration instance.
     *
     * @return A XSTPInformation confirmation message or null.
     */
    protected XSTPInformation shouldAddRegistration(RegInstance ri)
    {
        DelegatedParticipant infoPart = null;

        // For type 0 clients, durable names are refused and a client with a super ID already
        // registered is refused. Returning an accept or reject message means this method handles
        // the registration itself.
        if (ri._clientInfo.getType() == 0)
        {
            if (ri._clientInfo.getDurableName() != null)
            {
                _err.logMessage(4, 6, "addRegistration()",
                                "Durable registration requested for queue: " + ri._clientInfo);

                return (new InfoRegRejected(ri._clientInfo, 1));
            }
            else
            {
                Iterator i = _clients.iterator();

                while (i.hasNext())
                {
                    RegInstance ori = (RegInstance) i.next();

                    if (ri._clientInfo.getSuperID().equals(ori._clientInfo.getSuperID()))
                    {
                        // this client is already registered
                        return (new InfoRegRejected(ri._clientInfo, 3));
                    }
                }

                return (new InfoRegAccepted(ri._clientInfo));
            }
        }
        else
        {
            // message monitor
            if (ri._clientInfo.getType() == 1)
            {
                if (_enableExtMsgMonitor)
                {
                    // forward info to message monitor
                    infoPart = _msgMonitor;
                }
                else
                {
                    return (new InfoRegRejected(ri._clientInfo, 7));
                }
            }
            // registration monitor
            else if (ri._clientInfo.getType() == 4)
            {
                if (_enableExtRegMonitor)
                {
                    // forward info to registration monitor
                    infoPart = _regMonitor;
                }
                else
                {
                    return (new InfoRegRejected(ri._clientInfo, 7));
                }
            }
            else
            {
                return (new InfoRegRejected(ri._clientInfo, 1));
            }

            //
            // process the registration with the appropriate
            // subscription monitor
            //
            if (infoPart != null)
            {
                // forward info to monitor
                XSTPRegistration r = new XSTPRegistration();

                r.setRegAction(0);
                r.addRegInfo(ri._clientInfo);

                infoPart.processMessage(new MessageInstance(r, ri._participant));
            }
        }

        return (null);
    }

    /**
     * Notifies the destination that a client has successfully registered.
     * <BR><BR>
     *
     * If an external registration monitor client exists, then the
     * information is sent to the monitor.
     * 
     * @param ri  the RegInstance for the new registration.
     */
    protected void notifyAddRegistration(RegInstance ri)
    {
        // _regMonitor can be null while the engine is stopped, so it is checked before use.
        if ((_enableExtRegMonitor) && (_regMonitor != null) && (_regMonitor.getClientCount() > 0))
        {
            _regMonitor.processMessage(new MessageInstance(new DataMonitorMsg(ri._clientInfo, 0)));
        }

        // if this doesn't persist, we don't need to notify the server
        if (ri._clientInfo.getProperties() == 2)
        {
            return;
        }

        //
        // since clients only persist intermittently, consider
        // this a registration
        //
        if (getDestinationType() == 2)
        {
            if (!_remoteReg)
            {
                Participant p = ResourceManagerDriver.getInstance().getModule("server-transport");

                if (p != null)
                {
                    _remoteReg = true;

                    XSTPClient xc;
                    int instNum = ResourceManagerDriver.getInstance().getOpen3Config().getServerConfig().getInstanceNum();

                    xc = new XSTPClient(getHash(), (new Integer(instNum)).toString(), 0,
                                        2, null, null,
                                        new XSTPSuperID(getGUID().toString(), 0, 0),
                                        getXSTPDestination(), null);

                    XSTPRegistration r = new XSTPRegistration();

                    r.addRegInfo(xc);
                    r.setRegAction(0);
                    p.processMessage(new MessageInstance(r, this));
                }
            }
        }
    }

    /**
     * Handles registration removal before it is removed from the registrar.
     * 
     * @param ri  the new registration instance.
     *
     * @return Returns true if this client can be removed, false
     *         if the registration monitor must first notify a client.
     */
    protected boolean shouldRemoveRegistration(RegInstance ri)
    {
        DelegatedParticipant infoPart = null;

        // Type 0 clients are removed at once. Monitor clients are always kept here (false is
        // returned), and their removal is forwarded to the monitor when it is enabled.
        if (ri._clientInfo.getType() == 0)
        {
            // no special consideration for producers
            return (true);
        }
        else if (ri._clientInfo.getType() == 1)
        {
            if (_enableExtMsgMonitor)
            {
                infoPart = _msgMonitor;
            }
            else
            {
                _err.logMessage(5, 6, "removeRegistration()",
                                "External message monitor is disabled - can't remove");

                return (false);
            }
        }
        else if (ri._clientInfo.getType() == 4)
        {
            if (_enableExtRegMonitor)
            {
                infoPart = _regMonitor;
            }
            else
            {
                _err.logMessage(5, 6, "removeRegistration()",
                                "External registration monitor is disabled - can't remove");

                return (false);
            }
        }
        else
        {
            if (Open3Error.isLevelEnabled(5, 6))
                _err.logMessage(5, 6, "removeRegistration()",
                                "invalid client type: " + ri._clientInfo.getType());

            return (false);
        }

        //
        // process the removal with the appropriate
        // subscription monitor
        //
        if (infoPart != null)
        {
            // forward info to monitor
            XSTPRegistration r = new XSTPRegistration();

            r.setRegAction(1);
            r.addRegInfo(ri._clientInfo);

            infoPart.processMessage(new MessageInstance(r, ri._participant));
        }

        return (false);
    }

    /**
     * Notifies the destination that a client has been successfully
     * removed.  Any unacknowledged messages for this client are
     * returned to the queue.
     *
     * If an external registration monitor client exists, then the
     * information is sent to the monitor.
     * 
     * @param ri  the RegInstance for the removed registration
     */
    protected void notifyRemoveRegistration(RegInstance ri)
    {
        if ((_enableExtRegMonitor) && (_regMonitor != null) && (_regMonitor.getClientCount() > 0))
        {
            _regMonitor.processMessage(new MessageInstance(new DataMonitorMsg(ri._clientInfo, 1)));
        }

        // The two enumerations are read in step. This assumes the client's messages and its ack
        // IDs come back in the same order and have the same length.
        Enumeration dmes = ri.getMessages();
        Enumeration ids = ri.getAckIDs();

        while (ids.hasMoreElements())
        {
            Open3GUID acid = (Open3GUID) ids.nextElement();
            XSTPData dmi = (XSTPData) dmes.nextElement();

            // Each held ack must be owned by this client in _savedMessages. Removing it here keeps
            // the outstanding-ack count accurate for the restart check below.
            if (_savedMessages.remove(acid) != ri)
            {
                /* counting or iteration logic is broken */
                _err.logMessage(3, 6, "notifyRemoveRegistration()",
                                "Client held acks doens't match destination acks");
            }

            if (dmi != null)
            {
                --_stats._dataProcessed;
                --_stats._msgProcessed;

                // remote message
                if (dmi.getState() == 1)
                {
                    // cannot deliver
                    XSTPMessage um;

                    um = (XSTPMessage) new InfoUndeliverable(dmi.getAckID());
                    um.setJMSDestination(dmi.getJMSDestination());

                    // send through the server transport
                    ResourceManagerDriver.getInstance().getModule("server-transport").
                        processMessage(new MessageInstance(um, this));
                }
                else
                {
                    /* set redelivery flag for new client */
                    dmi.setJMSRedelivered(true);
                    int cnt = dmi.getJMSXDeliveryCount();

                    if (cnt <= 0)
                    {
                        cnt = 1;
                    }
                    else
                    {
                        cnt += 1;
                    }

                    dmi.setJMSXDeliveryCount(cnt);

                    MessageInstance nm = new MessageInstance(dmi);

                    try
                    {
                        // The requeued message gets a new browser ID. A monitor failure here does
                        // not block the requeue.
                        notifyMsgMonitor(nm);
                    }
                    catch (Exception e)
                    {
                    }

                    getDelegate().reInstateMessage(nm);
                }
            }

            // if there is another registered queue listener, get them started
            if ((_outstandingAckLimit > 0) && !getDelegate().isDataStarted())
            {
                if (_savedMessages.size() < _outstandingAckLimit)
                {
                    if (_clients.size() > 0)
                    {
                        getDelegate().startData();
                    }
                }
            }
        }

        // With no clients left, the rotation restarts at the first client next time.
        if (_clients.size() == 0)
            _dlvCounter = -1;

        // if this doesn't persist, then we don't need to make a decision here
        if (ri._clientInfo.getProperties() == 2)
        {
            return;
        }

        //
        // check for any remaining registrations
        // if these are all transient registrations,
        // then remove the remote one
        //
        if (getDestinationType() == 2)
        {
            if (_remoteReg)
            {
                // check to see if all the remaining registrations
                // are transient
                boolean removable = true;
                Iterator li = _clients.iterator();

                while (li.hasNext())
                {
                    RegInstance cli = (RegInstance) li.next();

                    if (cli._clientInfo.getProperties() != 2)
                    {
                        removable = false;
                        break;
                    }
                }

                if (removable)
                {
                    Participant p = ResourceManagerDriver.getInstance().getModule("server-transport");

                    if (p != null)
                    {
                        XSTPClient xc;

                        int instNum = ResourceManagerDriver.getInstance().getOpen3Config().getServerConfig().getInstanceNum();

                        xc = new XSTPClient(getHash(), (new Integer(instNum)).toString(), 0,
                                            2, null, null,
                                            new XSTPSuperID(getGUID().toString(), 0, 0),
                                            getXSTPDestination(), null);

                        XSTPRegistration r = new XSTPRegistration();

                        r.addRegInfo(xc);
                        r.setRegAction(1);

                        p.processMessage(new MessageInstance(r, this));
                    }

                    _remoteReg = false;

                    // remove all remote messages since the
                    // server is no longer aware of this destination
                    synchronized (getDelegate())
                    {
                        MessageInstance msg;
                        Enumeration enm = getDelegate().peekDataMessages();

                        while (enm.hasMoreElements())
                        {
                            msg = (MessageInstance) enm.nextElement();

                            if (msg.isRemote())
                                getDelegate().removeDataMessage(msg);
                        }
                    }
                }
            }
        }

        /* clear the acks held by the removed client */
        ri.removeAcks();
    }

    /**
     * Returns an enumeration of peeked-at messages.
     * 
     * @return the Enumeration of current data messages.
     */
    Enumeration peekDataMessages()
    {
        return getDelegate().peekDataMessages();
    }

    /* find the next registered client for the specified message */
    private RegInstance getSelectedClient(XSTPData msg)
    {
        // Picks the next registered client whose selector accepts msg, or null. RANDOM and
        // FEWEST_ACKS make one pick and then continue as ROUND_ROBIN, so each later pass tries the
        // next index. A client whose properties equal 2 is only remembered, not returned at once,
        // and the search keeps going for another client.
        RegInstance ri = null;
        int alg = _deliveryAlgorithm;
        // The round-robin pass stops when _dlvCounter comes back to the first index it tried, so
        // each client is tried at most once per call. For example, with 3 clients and a start of 1,
        // the pass tries 2, 0 and 1, and coming back to 2 ends the loop.
        int initialIndex = _dlvCounter;
        boolean rrStarted = (alg != ROUND_ROBIN);
        int c = initialIndex;
        boolean stop = false;
        RegInstance dlvRi = null;
        int dlvCounter = initialIndex;

        while (!stop)
        {
            // This check sits inside the loop and not before it because the client list is read on
            // every pass.
            if (_clients.size() == 0)
                return (null);

            if (_clients.size() == 1)
            {
                // With only one client there is nothing to rotate through. FIRST returns that
                // client on the first pass and then stops with null on the next pass, so the loop
                // cannot spin.
                alg = FIRST;
            }

            switch (alg)
            {
                case ROUND_ROBIN:

                    if (++_dlvCounter >= _clients.size())
                    {
                        _dlvCounter = 0;
                    }

                    // Coming back to the starting index means every client has been tried without
                    // a match.
                    if (!rrStarted)
                    {
                        c = _dlvCounter;
                        rrStarted = true;
                        ri = (RegInstance) _clients.get(_dlvCounter);
                    }
                    else if (_dlvCounter == c)
                    {
                        ri = null;
                        stop = true;
                    }
                    else
                    {
                        ri = (RegInstance) _clients.get(_dlvCounter);
                    }

                    // c is the first index tried. It is clamped to 0 if clients were removed
                    // since, so that the wrap-around check can still fire.
                    if ((c < 0) || (c >= _clients.size()))
                    {
                        c = 0;
                    }

                    break;
                case FEWEST_ACKS:
                    // Picks the client with the lowest busy factor and records its index. The loop
                    // continues from there in ROUND_ROBIN, starting at index c.
                    ri = (RegInstance) _clients.get(0);
                    c = 0;

                    for (int i = 1; i < _clients.size(); i++)
                    {
                        RegInstance cri = (RegInstance) _clients.get(i);

                        if (ri._participant.getBusyFactor() == 0)
                        {
                            // if we already have one that has no
                            // busy factor, don't bother checking
                            // any more
                            c = i - 1;
                            break;
                        }

                        if (cri._participant.getBusyFactor() < ri._participant.getBusyFactor())
                        {
                            ri = cri;
                            c = i;
                        }
                    }

                    alg = ROUND_ROBIN;
                    _dlvCounter = c;

                    break;
                case FIRST:
                    _dlvCounter = 0;

                    // FIRST and LAST can offer only one client. On the next pass ri is still set
                    // from the pass before, so the loop stops with null.
                    if (ri == null)
                    {
                        ri = (RegInstance) _clients.get(_dlvCounter);
                    }
                    else
                    {
                        ri = null;
                        stop = true;
                    }

                    break;
                case LAST:
                    _dlvCounter = _clients.size() - 1;

                    if (ri == null)
                    {
                        ri = (RegInstance) _clients.get(_dlvCounter);
                    }
                    else
                    {
                        ri = null;
                        stop = true;
                    }

                    break;
                case RANDOM:
                default:
                    // Random start. Any later pass walks round-robin from this index, and the
                    // wrap-around check stops at c.
                    c = _rand.nextInt(_clients.size());
                    ri = (RegInstance) _clients.get(c);

                    alg = ROUND_ROBIN;
                    _dlvCounter = c;

                    break;
            }
            // A client with no selector, or a null result that ends a round-robin pass, ends the
            // search as it stands.
            if ((ri == null) || (ri._selector == null))
            {
                stop = true;
            }
            else
            {
                try
                {
                    // If the selector throws, stop stays false, so the next client is tried.
                    if ((stop = ri._selector.isMessageSelected(msg)) == true)
                    {
                        stop = true;
                    }
                }
                catch (Exception e)
                {
                    _err.logMessage(3, 6, "getSelectedClient()",
                                    "message selector error: " + e);
                }
            }

            // remember the first transient client, but keep looking
            if ((stop) && (ri != null) && (ri._clientInfo.getProperties() == 2))
            {
                // Only the first client with properties equal to 2 is kept as a fallback.
                // _dlvCounter is saved too, so the rotation can resume from that client.
                if (dlvRi == null)
                {
                    dlvRi = ri;
                    dlvCounter = _dlvCounter;
                }

                stop = false;
            }
        }

        // if the message is local and no other
        // client was found, fall back to the
        // first transient client
        if ((ri == null) && (msg.getState() == 0))
        {
            _dlvCounter = dlvCounter;

            ri = dlvRi;
        }

        return (ri);
    }

    /* mark message as pending acknowledgement from this client */
    private void markForDelivery(RegInstance ri, XSTPData msg, long bid)
    {
        if (ri == null)
            return;

        if ((_enableExtMsgMonitor) && (_msgMonitor != null) && (_msgMonitor.getClientCount() > 0))
        {
            _msgMonitor.processMessage(new MessageInstance(new DataBrowserMsg(bid)));
        }

        // An ack ID is assigned here if the message has none. This ID is the key in both
        // _savedMessages and the client's expected-ack list.
        if (msg.getAckID() == null)
        {
            msg.setAckID(new Open3GUID());
        }

        Open3GUID amid = msg.getAckID();

        /* save the message instance, for ack-tracking */
        _savedMessages.put(amid, ri);

        /* the RegInstance is saved so we can remove any acks
         * for a deregistration event
         * the XSTPData is saved so we can redeliver on
         * a deregistration event
         */
        ri.addExpectedAck(amid, msg);

        /* stop delivery once the outstanding ack limit is reached */
        if ((_outstandingAckLimit > 0) && (_savedMessages.size() >= _outstandingAckLimit))
        {
            getDelegate().stopData();
        }

        ++_stats._ackSaved;
    }

    /* returns true if the ack is legitimate, false if not */
    private boolean acknowledge(Open3GUID amid)
    {
        XSTPMessage smsg;
        RegInstance ri;

        /* clear client acks */
        if ((ri = (RegInstance) _savedMessages.remove(amid)) == null)
        {
            // invalid ack
            return (false);
        }
        else
        {
            // If smsg is null here, the getJMSDeliveryMode() call below will throw.
            if ((smsg = ri.ackMessage(amid)) == null)
            {
                _err.logMessage(3, 6, "acknowledge()",
                                "Acked message not in client information: " + amid);
            }

            // if there is another registered queue listener, get them started
            if ((_outstandingAckLimit > 0) && !getDelegate().isDataStarted())
            {
                if (_savedMessages.size() < _outstandingAckLimit)
                {
                    if (_clients.size() > 0)
                    {
                        getDelegate().startData();
                    }
                }
            }
        }

        boolean persist = false;

        switch (getDestinationType())
        {
            // On a queue (type 2), only persistent local messages are acked in persistence. Types
            // 4 and 5 do this for every persistent message.
            case 2:

                // persistent and local
                if (smsg.getJMSDeliveryMode() == 2)
                {
                    if (smsg.getState() == 0)
                    {
                        persist = true;
                    }
                }

                break;
            case 4:
            case 5:

                if (smsg.getJMSDeliveryMode() == 2)
                {
                    persist = true;
                }

                break;
            default:
                persist = false;
        }

        if (persist)
        {
            try
            {
                ResourceManagerDriver.getPersistence().notifyAck(smsg, amid, getXSTPDestination());
            }
            catch (PersistenceException e)
            {
                _err.logMessage(4, 6, "acknowledge()",
                                "error removing message from persist on acknowledge - will retry: " + e);

                try
                {
                    // One retry after half a second. A second failure is logged and the ack still
                    // counts as accepted.
                    Thread.sleep(500);
                }
                catch (Exception e2)
                {
                }

                try
                {
                    ResourceManagerDriver.getPersistence().notifyAck(smsg, amid, getXSTPDestination());
                }
                catch (PersistenceException e2)
                {
                    _err.logMessage(2, 6, "acknowledge()",
                                    "could not remove message [" + amid + "] from persist on acknowledge: " + e2);
                }
            }
        }

        /* see if we need to do an ack notification to
         * the server transport
         */
        if (smsg.getState() == 1)
        {
            // message was received from remote client
            if (getDestinationType() == 2)
            {
                // source expects to be notified
                InfoSingleAckMsg resp = new InfoSingleAckMsg(smsg.getJMSDestination(), amid, 0);

                ResourceManagerDriver.getInstance().getModule("server-transport").
                    processMessage(new MessageInstance(resp, this));
            }
        }

        return (true);
    }

    /* initialize or remove monitors based on configuration */
    private void startMonitors()
    {
        // The stat monitor is only ever shut down here, never created, so enabling it has no
        // effect in this method.
        if (!_enableExtStatMonitor)
        {
            if (_statMonitor != null)
            {
                _statMonitor.shutdown();
                _statMonitor = null;
            }
        }

        if (_enableExtRegMonitor)
        {
            if (_regMonitor == null)
            {
                _regMonitor = new RegistrationMonitor(this);
            }
        }
        else
        {
            if (_regMonitor != null)
            {
                _regMonitor.shutdown();
                _regMonitor = null;
            }
        }

        if (_enableExtMsgMonitor)
        {
            if (_msgMonitor == null)
            {
                // initialize browser IDs for current messages
                synchronized (this)
                {
                    MessageInstance msg;
                    Enumeration enm = getDelegate().peekDataMessages();

                    while (enm.hasMoreElements())
                    {
                        msg = (MessageInstance) enm.nextElement();
                        msg.setBrowserID(_msgCounter++);
                    }
                } // end sync

                // create the browser
                _msgMonitor = new MessageMonitor(this);
            }
        }
        else
        {
            if (_msgMonitor != null)
            {
                _msgMonitor.shutdown();
                _msgMonitor = null;
            }
        }
    }

    /* notifies the message monitor, if it exists */
    private void notifyMsgMonitor(MessageInstance msg)
        throws XSTPException
    {
        if (_enableExtMsgMonitor)
        {
            // set browser Id for outside observers
            synchronized (this)
            {
                msg.setBrowserID(_msgCounter++);
            }

            // if we are monitoring this subject,
            // notify the monitor
            if ((_msgMonitor != null) && (_msgMonitor.getClientCount() > 0))
            {
                XSTPData xmsg;

                try
                {
                    xmsg = msg.getDataMessage();
                }
                catch (Exception e)
                {
                    _err.logMessage(3, 6, "notifyMsgMonitor()",
                                    "Could not get message instance for monitor: [" + msg.getMsgGUID() + "]: " + e);

                    // Rethrowing makes shouldAddToQueue refuse the message.
                    throw new XSTPException("Could not get message instance", e);
                }

                // The monitor gets a clone, so changes made to the delivered message later do not
                // reach it.
                MessageInstance tmsg = new MessageInstance((XSTPMessage) xmsg.clone());

                tmsg.setBrowserID(msg.getBrowserID());

                _msgMonitor.processMessage(tmsg);
            }
        }
    }
}
