/*
 * Acts as the message router and registry for topics, queues and durable queues, holding them in
 * three Hashtables keyed by destination hash, with temporary topics and queues sharing the maps of
 * their permanent kinds. Data, registration, request and information messages are each looked up
 * by destination and either forwarded to the matching destination or answered with an Info reply
 * to the sender. Create and destroy information messages build or remove destinations, persist or
 * unpersist them, and notify the director monitor when it is enabled and has clients.
 * setModuleConfig reads the instance number and config templates, which onInit then uses to build
 * the work pool and replay persisted and file-listed destinations through processMessage.
 * onDestroy clears the state flag and tears down the pool.
 */
package org.pelrenor.xstp.modules.director;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.pelrenor.util.Open3Error;
import org.pelrenor.xstp.base.DelegatedParticipant;
import org.pelrenor.xstp.base.LiteParticipant;
import org.pelrenor.xstp.base.Participant;
import org.pelrenor.xstp.base.PooledRunParticipant;
import org.pelrenor.xstp.base.ResourceManagerDriver;
import org.pelrenor.xstp.base.StartedParticipant;
import org.pelrenor.xstp.base.WorkPool;
import org.pelrenor.xstp.base.XSTPException;
import org.pelrenor.xstp.config.ConfigException;
import org.pelrenor.xstp.config.CoreComponent;
import org.pelrenor.xstp.config.ModuleConfig;
import org.pelrenor.xstp.destination.BasicDestination;
import org.pelrenor.xstp.destination.Destination;
import org.pelrenor.xstp.destination.DirectorMonitor;
import org.pelrenor.xstp.destination.DurableQueue;
import org.pelrenor.xstp.destination.QueueDestination;
import org.pelrenor.xstp.destination.ReportType;
import org.pelrenor.xstp.destination.TemporaryQueue;
import org.pelrenor.xstp.destination.TemporaryTopic;
import org.pelrenor.xstp.destination.TopicDestination;
import org.pelrenor.xstp.message.MessageInstance;
import org.pelrenor.xstp.message.XSTPClient;
import org.pelrenor.xstp.message.XSTPData;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPInformation;
import org.pelrenor.xstp.message.XSTPMessage;
import org.pelrenor.xstp.message.XSTPRegistration;
import org.pelrenor.xstp.message.XSTPRequest;
import org.pelrenor.xstp.message.data.DirMonitorMsg;
import org.pelrenor.xstp.message.information.InfoCreateDurable;
import org.pelrenor.xstp.message.information.InfoCreateQueue;
import org.pelrenor.xstp.message.information.InfoCreateQueueError;
import org.pelrenor.xstp.message.information.InfoCreateTopic;
import org.pelrenor.xstp.message.information.InfoCreateTopicError;
import org.pelrenor.xstp.message.information.InfoDeregRejected;
import org.pelrenor.xstp.message.information.InfoDestroyDurable;
import org.pelrenor.xstp.message.information.InfoDestroyQueue;
import org.pelrenor.xstp.message.information.InfoDestroyTopic;
import org.pelrenor.xstp.message.information.InfoInvalidDest;
import org.pelrenor.xstp.message.information.InfoMsgList;
import org.pelrenor.xstp.message.information.InfoMsgRemResp;
import org.pelrenor.xstp.message.information.InfoMsgRetResp;
import org.pelrenor.xstp.message.information.InfoQueueResponse;
import org.pelrenor.xstp.message.information.InfoRegList;
import org.pelrenor.xstp.message.information.InfoRegRejected;
import org.pelrenor.xstp.message.information.InfoRemDrblRejected;
import org.pelrenor.xstp.message.information.InfoTopicResponse;
import org.pelrenor.xstp.message.information.InfoValidDest;
import org.pelrenor.xstp.message.request.ReqCreateTempQueue;
import org.pelrenor.xstp.message.request.ReqCreateTempTopic;
import org.pelrenor.xstp.message.request.ReqDeleteTempQueue;
import org.pelrenor.xstp.message.request.ReqDeleteTempTopic;
import org.pelrenor.xstp.message.request.ReqMsgList;
import org.pelrenor.xstp.message.request.ReqMsgRemove;
import org.pelrenor.xstp.message.request.ReqMsgRetrieve;
import org.pelrenor.xstp.message.request.ReqRegList;
import org.pelrenor.xstp.message.request.ReqRemoveDurable;
import org.pelrenor.xstp.message.request.ReqValidateDest;
import org.pelrenor.xstp.modules.base.DelegatedModule;
import org.pelrenor.xstp.modules.base.Director;
import org.pelrenor.xstp.modules.base.ModuleException;

/**
 * This class is the reference Director implementation for open3.
 */
public class Open3Director extends DelegatedModule implements Director {

    /**
     * Module name passed to the DelegatedModule constructor.
     */
    public static final String GENERIC_NAME = "director";

    /* Internal variables */
    private Open3Error _err = new Open3Error("Open3Director");
    /**
     * True until onDestroy runs; checkState returns it, and onInit and setModuleConfig throw
     * ModuleException once it is false.
     */
    private boolean                        _state = true;
    /**
     * Created by loadConfiguration when the monitor setting is on, and shut down and nulled when
     * the setting is turned off or notifyRunStopped runs.
     */
    private DirectorMonitor                _monitor = null;

    /* Destination components */
    private Hashtable                      _topics      = new Hashtable();
    /**
     * Holds both QueueDestination and TemporaryQueue entries, keyed by destination hash, just as
     * the map above holds permanent and temporary topics together.
     */
    private Hashtable                      _queues      = new Hashtable();
    /**
     * DurableQueue entries keyed by hash; these are not counted against the destination limit or
     * by getRegisteredDestinationsCount.
     */
    private Hashtable                      _durable     = new Hashtable();
    /**
     * Each template starts as an empty CoreComponent and is replaced by loadConfiguration; new
     * destinations take the matching template, and setModuleConfig re-applies templates to
     * destinations that already exist.
     */
    private CoreComponent                  _topicConfig = new CoreComponent();
    private CoreComponent                  _queueConfig = new CoreComponent();
    private CoreComponent                  _tempTopicConfig = new CoreComponent();
    private CoreComponent                  _tempQueueConfig = new CoreComponent();
    private CoreComponent                  _durableConfig = new CoreComponent();
    /**
     * Stays -1 until setModuleConfig reads the server's instance number; it is stamped onto every
     * destination built or loaded here and compared in validation requests.
     */
    private int                            _instanceNum = -1;
    /**
     * Built in onInit and shut down and nulled in onDestroy; queues, temporary queues and durables
     * run on it through PooledRunParticipant, while topics use LiteParticipant.
     */
    private WorkPool                       _workPool;

    /* Config values */
    private int                            _maxDestinations = 0;
    /**
     * Sizes the work pool built in onInit; loadConfiguration rejects negative values but accepts
     * zero.
     */
    private int                            _maxThreads = 20;
    /**
     * Set by loadConfiguration from the integer setting via ReportType.get.
     */
    private ReportType                     _reportType = ReportType.DISABLED;
    /**
     * Gates both director monitor registrations and the add or remove events sent when
     * destinations change.
     */
    private boolean                        _enableDirectorMonitor = false;
    /**
     * Path of the destination list read by loadDestinations; the default is used until
     * loadConfiguration replaces it.
     */
    private String                         _destinationFile = "destinations.xml";
    /**
     * When false, persisted topics and queues found at init are removed from persistence instead
     * of being recreated.
     */
    private boolean                        _loadPersistDests = false;
    /**
     * Durables are recreated only when both this flag and the one above are true; otherwise they
     * are removed from persistence.
     */
    private boolean                        _loadPersistDurable = false;

    /**
     * Default constructor
     */
    public Open3Director() throws ModuleException {
	// Uses -1 as the logging thread number.
	this(-1);
    }

    /**
     * Constructor with the thread number used for logging
     */
    public Open3Director(int thread) throws ModuleException {
	// The logging thread is set after the super call, so the creation message below carries it.
	super(new StartedParticipant("Open3Director", true), GENERIC_NAME);
	_err.setThread(thread);
	_err.logMessage(5, 9,
			"Open3Director()", "Director module created");
    }

    /**
     * Directs module to clean up resources
     */
    public void onDestroy() throws ModuleException {
	_err.logMessage(5, 9,
			"onDestroy()", "Destroy notification");
	// Cleared first so any later onInit or setModuleConfig call is refused.
	_state = false;
	shutdown();
	getDelegate().removeAllMessages();
	// Pool shutdown comes after queued messages are removed; the field is nulled so the stopped
	// pool cannot be reused.
	_workPool.shutdown();
	_workPool = null;
    }

    /**
     * Directs module to perform initialization, but nothing else yet.
     */
    public void onInit() throws ModuleException {
	_err.logMessage(5, 9,
			"onInit()", "Init notification");
	// Init is refused once onDestroy has run.
	if (!checkState())
	    throw new ModuleException("Internal state doesn't allow operation");
	// Must exist before loading, because queues and durables created during loading take a
	// PooledRunParticipant on this pool.
	_workPool = new WorkPool("DirectorPool", _maxThreads);
	// Data is started before loading so the messages submitted by the loaders are dispatched;
	// setModuleConfig checks isDataStarted to decide whether to reload the file.
	getDelegate().startData();

	// Load persistent data and config user specified destinations
	loadFromPersist();
	// Persisted destinations are loaded before file-listed ones; a file entry whose hash already
	// exists reaches the exists branch of handleInformation and is only logged.
	loadDestinations();

	// Wait for initial dispatch to finish
        for(int i = 0; i < 100; ++i) {
            // Polls at most 100 times at 100 ms, so roughly ten seconds, and stops early once the
            // process queue is empty; onInit returns either way.
            if(getDelegate().getProcessQueueLength() == 0)
                break;
            try {
                // An interrupted sleep is ignored and polling goes on.
                Thread.sleep(100);
            } catch (Exception e) {
		// Okay
	    }
        }
    }

    /**
     * This method sets the configuration of the module
     */
    public void setModuleConfig(ModuleConfig mc) throws ModuleException {
	// Reconfiguration is refused once onDestroy has run.
	if(!checkState())
	    throw new ModuleException("Internal state doesn't allow operation");

	/* Get Instance Number for next generation of destinations */
	_instanceNum = ResourceManagerDriver.getInstance().getOpen3Config()
	    .getServerConfig().getInstanceNum();

	// Stores a clone of the given config in DirectorSchema, which loadConfiguration then reads.
	DirectorSchema.setConfig((ModuleConfig) mc.clone());
	// Fields are assigned one setting at a time, so if a later setting fails the earlier ones are
	// already updated when the ModuleException is thrown.
	loadConfiguration();
	// Existing durables take the new durable template.
	DurableQueue dq = null;
	for(Enumeration e = _durable.elements(); e.hasMoreElements();) {
	    dq = (DurableQueue)(e.nextElement());
	    dq.setConfiguration(_durableConfig);
	}
	// TemporaryTopic entries get the temporary template and all other topics the permanent one,
	// because both kinds share one map.
	TopicDestination topic = null;
	for(Enumeration e = _topics.elements(); e.hasMoreElements();) {
	    topic = (TopicDestination)(e.nextElement());
	    if(topic instanceof TemporaryTopic)
		topic.setConfiguration(_tempTopicConfig);
	    else
		topic.setConfiguration(_topicConfig);
	}
	// Same split for queues: TemporaryQueue entries get the temporary queue template.
	QueueDestination queue = null;
	for(Enumeration e = _queues.elements(); e.hasMoreElements();) {
	    queue = (QueueDestination)(e.nextElement());
	    if(queue instanceof TemporaryQueue)
		queue.setConfiguration(_tempQueueConfig);
	    else
		queue.setConfiguration(_queueConfig);
	}
	// Before onInit the file is not read here, since onInit loads it; after onInit it is reread,
	// and entries that already exist are only logged.
	if(getDelegate().isDataStarted())
	    loadDestinations();
    }

    /**
     * This method retrieves the configuration of the module
     */
    public ModuleConfig getModuleConfig() {
	// Returns a clone of the schema's config rather than the stored object.
	return (ModuleConfig) DirectorSchema.getConfig().clone();
    }

    /**
     * This methods verifies that the current state allows further
     * operation.
     */
    public boolean checkState() {
	return _state;
    }

    /**
     * This methods returns the total number of registered
     * destinations.
     */
    public int getRegisteredDestinationsCount() {
        // Durables are not included, so this can be smaller than the number of entries
        // getRegisteredDestinations returns; the same topic-plus-queue sum drives the destination
        // limit.
        return _topics.size() + _queues.size();
    }

    /**
     * This method returns a list of the currently registered XSTPDestinations.
     */
    public Iterator getRegisteredDestinations() {
        BasicDestination dest = null;
        // The capacity is only a starting size; durables are added past it.
        ArrayList al = new ArrayList(getRegisteredDestinationsCount());
        for(Enumeration en = _topics.elements(); en.hasMoreElements();) {
            dest = (BasicDestination)(en.nextElement());
            al.add(dest.getXSTPDestination());
        }
        for(Enumeration en = _queues.elements(); en.hasMoreElements();) {
            dest = (BasicDestination)(en.nextElement());
            al.add(dest.getXSTPDestination());
        }
        for(Enumeration en = _durable.elements(); en.hasMoreElements();) {
            dest = (BasicDestination)(en.nextElement());
            al.add(dest.getXSTPDestination());
        }
        // Iterates over a separate list, so later map changes do not alter what the caller sees.
        return al.iterator();
    }

    /**
     * Checks to see if a given destination exists on the
     * director.
     */
    public boolean destinationExists(XSTPDestination aDestination) {
	// Temporary types are checked in the same maps as their permanent kinds; any other type
	// answers false.
	if(aDestination.getType() == XSTPDestination.IDX_DT_QUEUE
	   || aDestination.getType() == XSTPDestination.IDX_DT_TEMP_QUEUE)
	    return _queues.containsKey(aDestination.getHash());
	else if(aDestination.getType() == XSTPDestination.IDX_DT_TOPIC
		|| aDestination.getType() == XSTPDestination.IDX_DT_TEMP_TOPIC)
	    return _topics.containsKey(aDestination.getHash());
	else if(aDestination.getType() == XSTPDestination.IDX_DT_DURABLE)
	    return _durable.containsKey(aDestination.getHash());
	else
	    return false;
    }

    /**
     * This method reroutes messages to a durable which were sent directly
     * to the destination.
     */
    public void resendToDurable(XSTPData data, XSTPDestination dest) {
	// Non-durable destinations are ignored, and a durable hash with no entry drops the data
	// without any reply.
	if(dest.getType() != XSTPDestination.IDX_DT_DURABLE)
	    return;
	// The data is wrapped in a fresh MessageInstance and passed straight to the durable.
	DurableQueue durable = (DurableQueue)_durable.get(dest.getHash());
	if(durable != null)
	    durable.processMessage(new MessageInstance(data));
    }

    /**
     * Notification of stopped run.
     */
    public void notifyRunStopped() {
	// The monitor is stopped first, then each durable, topic and queue; the maps keep their
	// entries, so the destinations stay registered after the run stops.
	if(_monitor != null) {
            _monitor.shutdown();
	    _monitor = null;
	}
	DurableQueue dq = null;
	for(Enumeration e = _durable.elements(); e.hasMoreElements();) {
	    dq = (DurableQueue)(e.nextElement());
	    dq.shutdown();
	}
	TopicDestination topic = null;
	for(Enumeration e = _topics.elements(); e.hasMoreElements();) {
	    topic = (TopicDestination)(e.nextElement());
	    topic.shutdown();
	}
	QueueDestination queue = null;
	for(Enumeration e = _queues.elements(); e.hasMoreElements();) {
	    queue = (QueueDestination)(e.nextElement());
	    queue.shutdown();
	}
    }

    /**
     * Handles data messages.
     */
    public void handleData(MessageInstance mi) {
	// Incoming data is logged before lookup.
	_err.logMessage(5, 6,
			"handleData()", "data received");

	// Looked up before the security check; for a temporary destination of another instance this
	// can be the server-transport module rather than a local destination.
	Participant p = getDestination(mi);

	/* Security Checkpoint */
	if(!SecurityHandler.checkDestinationWrite(mi, mi.getFirstParticipant(), this)) {
	    // A denied write closes the message without any reply to the sender.
	    mi.close();
	    return;
	}

        /* Forward message to destination */
        if(p != null)
	    p.processMessage(mi);
        else {
	    // With no destination found, the message cannot be delivered anywhere.
	    _err.logMessage(4, 6,
			    "handleData()", "destination not found:" + mi.getDestination());

	    /* Remove unroutable messages from persistence */
	    if(mi.isPersistent()) {
		try {
		    // A persistent message with nowhere to go is removed from persistence by GUID; a
		    // failure there is only logged, and the message is closed either way.
		    ResourceManagerDriver.getPersistence().removeMessage(mi.getMsgGUID());
		}
		catch(Exception e) {
		    _err.logMessage(3, 6,
				    "handleData()", "Invalid message [" + mi.getMsgGUID() + "] could not be removed from persistence: " + e);
		}
	    }
	    // Closing here matches the denied-write path; found destinations take ownership of the
	    // message instead.
	    mi.close();
	    return;
	}
    }

    /**
     * Handles registration messages.
     */
    public final void handleRegistration(MessageInstance mi) {
	// Each client in the registration is handled separately below.
	_err.logMessage(5, 6,
			"handleRegistration()", "registration received");

	/* Handle registration for either a destination or a durable */
	XSTPRegistration xr = null;
	try {
	    // If parsing fails the method returns without reaching mi.close() at the end.
	    xr = mi.getRegMessage();
	}
	catch(Exception e) {
	    _err.logMessage(3, 6,
			    "handleRegistration()", "Could not get message instance: [" +
			    mi.getMsgGUID() + "]: " + e);
	    return;
	}
	// Each client takes one of three branches: director monitor clients, clients naming a durable,
	// and clients of an ordinary destination.
	for(XSTPClient xc: (Collection<XSTPClient>)xr.getRegInfo()) {
	    // Monitor clients are checked first, so a monitor client naming a durable still goes to
	    // the monitor branch.
	    if(xc.getType() == XSTPClient.IDX_CT_MON_DIRECTOR) {
		// With the monitor disabled, an add is answered with InfoRegRejected and any other action
		// with InfoDeregRejected, both with code 0; errors while replying are swallowed.
		if(!_enableDirectorMonitor) {
		    _err.logMessage(4, 6,
				    "handleRegistration()", "director monitor is disabled:" + xc.getTypeName());
		    try {
			if(xr.getRegAction() == XSTPRegistration.IDX_ACT_ADD)
			    mi.getFirstParticipant().processMessage(new MessageInstance(new InfoRegRejected(xc, 0), this));
			else
			  mi.getFirstParticipant().processMessage(new MessageInstance(new InfoDeregRejected(xc, 0), this));
		    }
		    catch(Exception e) {}
		}
		else {
		    // A denied check stops handling of all remaining clients, not just this one; the
		    // message is still closed at the end.
		    if(!SecurityHandler.checkDirectorMonitor(xr, xc, mi.getFirstParticipant(), this))
			break;
		    try {
			// A single-client registration with the same action is built so the monitor sees only
			// this client, with the original sender as reply participant.
			XSTPRegistration temp = new XSTPRegistration();
			temp.setRegAction(xr.getRegAction());
			temp.addRegInfo(xc);
			_monitor.processMessage(new MessageInstance(temp, mi.getFirstParticipant()));
		    }
		    catch(Exception e) {
			_err.logMessage(4, 6,
					"handleRegistration()", "Could not handle monitor registration: " + e);
		    }
		}
	    }
	    else if(xc.getDurableName() != null) {
		// The durable's identity comes from the durable name, the client ID of the super ID, and
		// this director's instance number.
		XSTPDestination dest = new XSTPDestination(xc.getDurableName(),
							   xc.getSuperID().getClientID(),
							   _instanceNum,
							   XSTPDestination.IDX_DT_DURABLE);
		// A denied durable check breaks out of the loop, skipping the remaining clients.
		if(!SecurityHandler.checkDurable(xr ,xc, mi.getFirstParticipant(), this))
		    break;

                DurableQueue dq = (DurableQueue)_durable.get(dest.getHash());
                // Removing a registration from a durable that does not exist is rejected with
                // INVALID_DEST and the loop moves to the next client.
                if(dq == null && xr.getRegAction() == XSTPRegistration.IDX_ACT_REMOVE) {
                    _err.logMessage(4, 6,
				    "handleRegistration()", "requested registration removal from non-existent durable: " + dest.getHash());
                    try {
			mi.getFirstParticipant().processMessage(new MessageInstance(new InfoDeregRejected(xc, InfoDeregRejected.INVALID_DEST), this));
		    } catch(Exception e) {}
		    continue;
                }
		// Any non-remove action on a missing durable creates it on demand with the durable
		// template and a pooled participant.
		if(dq == null) {
                    try {
                        dq = new DurableQueue(xc, new PooledRunParticipant(_workPool));
                        dq.setConfiguration(_durableConfig);
                    }
                    catch(XSTPException se) {
                        _err.logMessage(3, 6,
                                        "handleRegistration()", "Could not create durable: " + se);
                        try {
			    // Creation failure is answered with an InfoDeregRejected carrying INVALID_DEST,
			    // and this client is skipped.
			    mi.getFirstParticipant().processMessage(new MessageInstance(new InfoDeregRejected(xc, InfoDeregRejected.INVALID_DEST), this));
			}
                        catch(Exception e) {}
                        continue;
                    }
		    // Stored before persisting; a persistence failure is only logged, so the durable still
		    // lives in memory for this run.
		    _durable.put(dq.getHash(), dq);
		    /* Persist destination so it can be recovered later */
		    try {
			ResourceManagerDriver.getPersistence().persistDestination(dq.getXSTPDestination());
		    }
		    catch(Exception e) {
			_err.logMessage(3, 6,
					"handleRegistration()", "Could not persist durable destination: [" + dq.getHash() + "]: " + e);
		    }
		    // Update monitors
		    if(_enableDirectorMonitor && _monitor.getClientCount() > 0)
			_monitor.processMessage(new MessageInstance(new DirMonitorMsg(dq.getXSTPDestination(), XSTPRegistration.IDX_ACT_ADD)));
		    // The level check avoids building the log text when that level is off.
		    if(Open3Error.isLevelEnabled(5, 6))
			_err.logMessage(5, 6,
					"handleRegistration()", "creating durable: [" + dq.getHash() + "]");
		}
		// The registration is forwarded as a single-client copy, whether the durable was found or
		// just created.
		XSTPRegistration temp = new XSTPRegistration();
		temp.setRegAction(xr.getRegAction());
		temp.addRegInfo(xc);
		dq.processMessage(new MessageInstance(temp, mi.getFirstParticipant()));
	    }
	    else {
		// Looked up before the read check, so a denial still breaks out even when the destination
		// is missing.
		Participant p = getDestination(xc.getDestination());

		/* Security Checkpoint */
		if(!SecurityHandler.checkDestinationRead(xr, xc, mi.getFirstParticipant(), this))
		    break;    // Stop handling the remaining clients
		/* Send registration to destination*/
		if(p != null) {
		    // Forwarded as a single-client registration with the sender kept as reply participant.
		    XSTPRegistration temp = new XSTPRegistration();
		    temp.setRegAction(xr.getRegAction());
		    temp.addRegInfo(xc);
		    p.processMessage(new MessageInstance(temp, mi.getFirstParticipant()));

		}
		else {
		    // Unknown destinations are logged by hash and rejected with INVALID_DEST.
		    _err.logMessage(4, 6,
				    "handleRegistration()", "destination not found:" + xc.getDestination().getHash());
		    // An add is rejected with InfoRegRejected; every other action gets InfoDeregRejected.
		    if(xr.getRegAction() == XSTPRegistration.IDX_ACT_ADD)
			mi.getFirstParticipant().processMessage(new MessageInstance(new InfoRegRejected(xc, InfoRegRejected.INVALID_DEST), this));
		    else
		    	mi.getFirstParticipant().processMessage(new MessageInstance(new InfoDeregRejected(xc, InfoDeregRejected.INVALID_DEST), this));
		    continue;
		}
	    }
	}
	// Reached after the loop ends normally or through a break from a failed security check.
	mi.close();
    }

    /**
     * Handles request messages.
     */
    public void handleRequest(MessageInstance mi) {
	// Requests are dispatched on request type below.
	_err.logMessage(5, 6,
			"handleRequest()", "request received");

	/* We will be handling several actions differently */
	XSTPRequest msg = null;
	Destination d = null;
	try {
	    // On a parse failure the method returns without closing the message.
	    msg = mi.getReqMessage();
	}
	catch(Exception e) {
	    _err.logMessage(3, 6,
			    "handleRequest()", "Could not get message instance: [" +
			    mi.getMsgGUID() + "]: " + e);
	    return;
	}

        // Cases that hand mi to a destination return at once, so the destination owns it; all
        // others fall through to mi.close() at the end.
        switch(msg.getRequestType()) {
        case XSTPRequest.IDX_RID_CREATE_TEMP_TOPIC:
            _err.logMessage(5, 6,
                            "handleRequest()", "Create temp topic request");
            // A denied temporary-topic request breaks out with no reply and the message is closed.
            ReqCreateTempTopic rctt = (ReqCreateTempTopic)msg.createXSTPRequest();
            if(!SecurityHandler.checkTempTopic(rctt, mi.getFirstParticipant(), this))
                break;
            // The destination is built from the literal name temporary, the requester's client ID
            // and the instance number; the map check below decides whether it already exists.
            XSTPDestination dest = new XSTPDestination("temporary", rctt.getTopicClientID(),
                                                       _instanceNum, XSTPDestination.IDX_DT_TEMP_TOPIC);
            /* Check if we've reached our limit of destinations */
            if(_maxDestinations != 0) {
                // A limit of 0 turns the check off; otherwise topics and queues, temporary ones
                // included, are counted against it, while durables are not. With a limit of 10 and
                // 6 topics plus 4 queues, the next creation is refused.
                if((_topics.size() + _queues.size()) >= _maxDestinations) {
                    _err.logMessage(4, 6,
                                    "handleRequest()", "Temp topic creation error: Too many " +
                                    "destinations: Limit = " + _maxDestinations);
                    // Replies here and below are sent only when the message has a sender
                    // participant.
                    if(mi.getFirstParticipant() != null)
                        mi.getFirstParticipant().processMessage(new MessageInstance(new InfoCreateTopicError(dest, InfoCreateTopicError.DEST_LIMIT_EXCEEDED), this));
                    break;
                }
            }
            TemporaryTopic tt;
            // A new temporary topic runs on a LiteParticipant, copies the GUID when one is set,
            // and is stored under the hash of the destination the topic reports; temporary topics
            // are not persisted here.
            if(!_topics.containsKey(dest.getHash())) {
                tt = new TemporaryTopic(new LiteParticipant(), dest.getName(),
                                        dest.getNamespace());
                tt.setConfiguration(_tempTopicConfig);
                if(dest.getGUID() != null)
                    tt.setGUID(dest.getGUID());
                XSTPDestination ndest = tt.getXSTPDestination();
                _topics.put(ndest.getHash(), tt);
                if(Open3Error.isLevelEnabled(5, 6))
                    _err.logMessage(5, 6,
                                    "handleRequest()", "creating topic: [" + ndest.getHash() + "]");
                // Monitor clients hear of the new topic only when monitoring is on and at least
                // one monitor client exists.
                if(_enableDirectorMonitor && _monitor.getClientCount() > 0)
		    _monitor.processMessage(new MessageInstance(new DirMonitorMsg(ndest, XSTPRegistration.IDX_ACT_ADD)));
                if(mi.getFirstParticipant() != null)
                    mi.getFirstParticipant().processMessage(new MessageInstance(new InfoTopicResponse(ndest, InfoTopicResponse.TOPIC_CREATED), this));
            }
            else {
                _err.logMessage(4, 6,
                                "handleRequest()", "topic exists: [" + dest.getHash() + "]");
                // An existing topic is answered with its own destination and TOPIC_EXISTS, so a
                // repeat request still gets a usable destination.
                tt = (TemporaryTopic)_topics.get(dest.getHash());
                if(mi.getFirstParticipant() != null)
                    mi.getFirstParticipant().processMessage(new MessageInstance(new InfoTopicResponse(tt.getXSTPDestination(), InfoTopicResponse.TOPIC_EXISTS), this));
            }
            break;
        case XSTPRequest.IDX_RID_CREATE_TEMP_QUEUE:
            _err.logMessage(5, 6,
                            "handleRequest()", "Create temp queue request");
            // Temporary queues follow the same steps as temporary topics but run on the work pool.
            ReqCreateTempQueue rctq = (ReqCreateTempQueue)msg.createXSTPRequest();
            if(!SecurityHandler.checkTempQueue(rctq, mi.getFirstParticipant(), this))
                break;
            dest = new XSTPDestination("temporary", rctq.getQueueClientID(),
                                       _instanceNum, XSTPDestination.IDX_DT_TEMP_QUEUE);
            /* Check if we've reached our limit of destinations */
            if(_maxDestinations != 0) {
                // Same limit rule as for temporary topics: durables are excluded from the count.
                if((_topics.size() + _queues.size()) >= _maxDestinations) {
                    _err.logMessage(4, 6,
                                    "handleRequest()", "Temp queue creation error: Too many " +
                                    "destinations: Limit = " + _maxDestinations);
                    if(mi.getFirstParticipant() != null)
                        mi.getFirstParticipant().processMessage(new MessageInstance(new InfoCreateQueueError(dest, InfoCreateQueueError.DEST_LIMIT_EXCEEDED), this));
                    break;
                }
            }
            TemporaryQueue tq;
            if(!_queues.containsKey(dest.getHash())) {
		/* Create and register temporary destination and inform client */
                PooledRunParticipant opr = new PooledRunParticipant(_workPool);
                // The queue runs on a PooledRunParticipant built on the shared work pool, so this
                // case needs onInit to have created the pool.
                tq = new TemporaryQueue(opr, dest.getName(),
                                        dest.getNamespace());
                tq.setConfiguration(_tempQueueConfig);
                if(dest.getGUID() != null)
                    tq.setGUID(dest.getGUID());
                XSTPDestination ndest = tq.getXSTPDestination();
                // Stored under the hash of the queue's own destination; temporary queues are not
                // persisted here.
                _queues.put(ndest.getHash(), tq);
                if(Open3Error.isLevelEnabled(5, 6))
                    _err.logMessage(5, 6,
                                    "handleRequest()", "creating queue: [" + ndest.getHash() + "]");
                if(_enableDirectorMonitor && _monitor.getClientCount() > 0)
		    _monitor.processMessage(new MessageInstance(new DirMonitorMsg(ndest, XSTPRegistration.IDX_ACT_ADD)));
                if(mi.getFirstParticipant() != null)
                    mi.getFirstParticipant().processMessage(new MessageInstance(new InfoQueueResponse(ndest, InfoQueueResponse.QUEUE_CREATED), this));
            }
            else {
                // This log names the request body value rather than the hash.
                _err.logMessage(4, 6,
                                "handleRequest()", "queue exists: [" + msg.getBodyValue() + "]");
                // An existing temporary queue is answered with its own destination and
                // QUEUE_EXISTS.
                tq = (TemporaryQueue)_queues.get(dest.getHash());
                if(mi.getFirstParticipant() != null)
                    mi.getFirstParticipant().processMessage(new MessageInstance(new InfoQueueResponse(tq.getXSTPDestination(), InfoQueueResponse.QUEUE_EXISTS), this));
            }
            break;
        case XSTPRequest.IDX_RID_DELETE_TEMP_TOPIC:
            // Deletion is keyed by the same client ID and instance used at creation, so it finds
            // the matching entry.
            ReqDeleteTempTopic rdtt = (ReqDeleteTempTopic)msg.createXSTPRequest();
            if(!SecurityHandler.checkTempTopic(rdtt, mi.getFirstParticipant(), this))
                break;
            dest = new XSTPDestination("temporary", rdtt.getTopicClientID(),
                                       _instanceNum, XSTPDestination.IDX_DT_TEMP_TOPIC);
            /* Check that a temporary topic of this name exists */
            if(_topics.containsKey(dest.getHash())) {
                /* Check to see that the temporary topic is not in use */
                tt = (TemporaryTopic)_topics.get(dest.getHash());
                // Deletion only happens when no clients are attached; otherwise the caller gets
                // TOPIC_IN_USE and the topic stays.
                if(tt.getClientCount() == 0) {
                    if(Open3Error.isLevelEnabled(5, 6))
                        _err.logMessage(5, 6,
                                        "handleRequest()", "removing temporary topic: [" + dest.getHash() + "]");
                    /* Destroy Temporary Topic and inform caller of success */
		    _topics.remove(dest.getHash());
		    // Removed from the map before shutdown, so later lookups no longer reach it while it
		    // stops.
		    tt.shutdown();
		    /* Remove persisted destination */
		    try {
			// Removal from persistence is attempted even though temporary topics are not persisted
			// here; a failure is only logged.
			ResourceManagerDriver.getPersistence().removeDestination(tt.getXSTPDestination());
		    }
		    catch(Exception e) {
			_err.logMessage(4, 6,
					"handleRequest()", "Could not remove persisted topic: [" + dest.getHash() + "]");
		    }
                    if(_enableDirectorMonitor && _monitor.getClientCount() > 0)
			_monitor.processMessage(new MessageInstance(new DirMonitorMsg(dest, XSTPRegistration.IDX_ACT_REMOVE)));
                    // The caller is told of success after the map, persistence and monitor
                    // updates.
                    mi.getFirstParticipant().processMessage(new MessageInstance(new InfoTopicResponse(tt.getXSTPDestination(), InfoTopicResponse.TOPIC_DESTROYED),this));
                }
                else {
                    /* Inform caller that topic is in use */
                    if(Open3Error.isLevelEnabled(5, 6))
                        _err.logMessage(5, 6,
                                        "handleRequest()", "temporary topic in use: [" + dest.getHash() + "]");
                    mi.getFirstParticipant().processMessage(new MessageInstance(new InfoTopicResponse(tt.getXSTPDestination(), InfoTopicResponse.TOPIC_IN_USE), this));
                }
            }
            else {
                /* Invalid topic removal, inform caller */
                _err.logMessage(4, 6,
                                "handleRequest()", "invalid temp topic removal: [" + dest.getHash() +"]");
                // A topic that is not in the map is answered with an InfoTopicResponse naming the
                // requested destination.
                mi.getFirstParticipant().processMessage(new MessageInstance(new InfoTopicResponse(dest, 2), this));
            }
            break;
        case XSTPRequest.IDX_RID_DELETE_TEMP_QUEUE:
            // Temporary queue deletion mirrors the temporary topic case.
            ReqDeleteTempQueue rdtq = (ReqDeleteTempQueue)msg.createXSTPRequest();
            if(!SecurityHandler.checkTempQueue(rdtq, mi.getFirstParticipant(), this))
                break;
            dest = new XSTPDestination("temporary", rdtq.getQueueClientID(),
                                       _instanceNum, XSTPDestination.IDX_DT_TEMP_QUEUE);
            /* Check that a temporary queue of this name exists */
            if(_queues.containsKey(dest.getHash())) {
                /* Check to see that the temporary queue is not in use */
                tq = (TemporaryQueue)_queues.get(dest.getHash());
                // A queue with clients attached is kept and answered with QUEUE_IN_USE.
                if(tq.getClientCount() == 0) {
                    if(Open3Error.isLevelEnabled(5, 6))
                        _err.logMessage(5, 6,
                                        "handleRequest()", "removing temporary queue: [" + dest.getHash() + "]");
                    /* Destroy Temporary Queue and inform caller of success */
                    _queues.remove(dest.getHash());
		    // Removed from the map before shutdown, the same order as for topics.
		    tq.shutdown();
		    /* Remove persisted destination */
		    try {
			ResourceManagerDriver.getPersistence().removeDestination(tq.getXSTPDestination());
		    }
		    catch(Exception e) {
			_err.logMessage(4, 6,
					"handleRequest()", "Could not remove persisted queue: [" + dest.getHash() + "]");
		    }
		    if(_enableDirectorMonitor && _monitor.getClientCount() > 0)
			_monitor.processMessage(new MessageInstance(new DirMonitorMsg(dest, XSTPRegistration.IDX_ACT_REMOVE)));
                    // Success reply follows the persistence and monitor updates.
                    mi.getFirstParticipant().processMessage(new MessageInstance(new InfoQueueResponse(tq.getXSTPDestination(), InfoQueueResponse.QUEUE_DESTROYED), this));
                }
                else {
                    /* Inform caller that queue is in use */
                    if(Open3Error.isLevelEnabled(5, 6))
                        _err.logMessage(5, 6,
                                        "handleRequest()", "temporary queue in use: [" + dest.getHash() + "]");
                    mi.getFirstParticipant().processMessage(new MessageInstance(new InfoQueueResponse(tq.getXSTPDestination(), InfoQueueResponse.QUEUE_IN_USE), this));
                }
            }
            else {
                /* Invalid queue removal, inform caller */
                _err.logMessage(4, 6,
                                "handleRequest()", "invalid temp queue removal: [" + dest.getHash() + "]");
                // A missing temporary queue is answered with an InfoQueueResponse naming the
                // requested destination.
                mi.getFirstParticipant().processMessage(new MessageInstance(new InfoQueueResponse(dest, 2), this));
            }
            break;
        case XSTPRequest.IDX_RID_VALIDATE_DEST:
            _err.logMessage(5, 6,
                            "handleRequest()", "Validating destination");
            // Validation needs no security check.
            ReqValidateDest rv = (ReqValidateDest)msg.createXSTPRequest();
            dest = rv.getDestination();
            // A destination stamped by another instance is invalid at once, whatever its type; for
            // example instance 2 checked on a director with instance 1.
            if(dest.getInstance() != _instanceNum) {
                mi.getFirstParticipant().processMessage(new MessageInstance(new InfoInvalidDest(rv.getSessionID()), this));
                break;
            }
            // Each type is checked in its own map; a type matching none of the three branches gets
            // no reply.
            if(dest.getType() == XSTPDestination.IDX_DT_DURABLE) {
                if(_durable.containsKey(dest.getHash()))
                    mi.getFirstParticipant().processMessage(new MessageInstance(new InfoValidDest(rv.getSessionID()), this));
                else
                    mi.getFirstParticipant().processMessage(new MessageInstance(new InfoInvalidDest(rv.getSessionID()), this));
            }
            else if(dest.getType() == XSTPDestination.IDX_DT_TOPIC || dest.getType() == XSTPDestination.IDX_DT_TEMP_TOPIC) {
                if(_topics.containsKey(dest.getHash()))
                    mi.getFirstParticipant().processMessage(new MessageInstance(new InfoValidDest(rv.getSessionID()), this));
                else
                    mi.getFirstParticipant().processMessage(new MessageInstance(new InfoInvalidDest(rv.getSessionID()), this));
            }
            else if(dest.getType() == XSTPDestination.IDX_DT_QUEUE || dest.getType() == XSTPDestination.IDX_DT_TEMP_QUEUE) {
                if(_queues.containsKey(dest.getHash()))
                    mi.getFirstParticipant().processMessage(new MessageInstance(new InfoValidDest(rv.getSessionID()), this));
                else
                    mi.getFirstParticipant().processMessage(new MessageInstance(new InfoInvalidDest(rv.getSessionID()), this));
            }
            break;
        case XSTPRequest.IDX_RID_REMOVE_DURABLE:
            _err.logMessage(5, 6,
                            "handleRequest()", "Remove durable attempt");
            // The durable itself handles the removal request, with the original sender kept as
            // reply participant.
            ReqRemoveDurable rrd = (ReqRemoveDurable)msg.createXSTPRequest();
            if(!SecurityHandler.checkDurable(rrd, mi.getFirstParticipant(), this))
                break;
            try {
                dest = new XSTPDestination(rrd.getDurableName(),
                                           rrd.getClientID(), _instanceNum,
                                           XSTPDestination.IDX_DT_DURABLE);
		// The durable hash is rebuilt from the durable name, client ID and instance number.
		DurableQueue dq = (DurableQueue)_durable.get(dest.getHash());
                if(dq != null)
                    dq.processMessage(new MessageInstance(rrd, mi.getFirstParticipant()));
                else
                    /* If here, then the remove failed due to non-existent durable */
                    mi.getFirstParticipant().processMessage(new MessageInstance(new InfoRemDrblRejected(rrd.getSessionID(), InfoRemDrblRejected.DOES_NOT_EXIST), this));
            }
            catch(Exception e) {
                _err.logMessage(4, 6,
                                "handleRequest()", "error removing durable queue information: " + e);
            }
            break;
        case XSTPRequest.IDX_RID_REG_LIST:
            /* Retrieve client list of destination */
            ReqRegList rrl = (ReqRegList)msg.createXSTPRequest();
            // The destination is cast to Destination to read its registered clients; a missing one
            // gets an InfoRegList carrying a text message.
            d = (Destination)getDestination(rrl.getDestination());
            if(d != null)
                mi.getFirstParticipant().processMessage(new MessageInstance(new InfoRegList(d.getRegisteredClients()),this));
            else
                mi.getFirstParticipant().processMessage(new MessageInstance(new InfoRegList("Destination not found"), this));
            break;
        case XSTPRequest.IDX_RID_MSG_LIST:
            /* Retrieve message list for destination */
            ReqMsgList rml = (ReqMsgList)msg.createXSTPRequest();
            // The whole request is forwarded and the method returns, so the destination owns the
            // message and it is not closed here.
            d = (Destination)getDestination(rml.getDestination());
            if(d != null) {
                d.processMessage(mi);
                return;
            }
            else
                mi.getFirstParticipant().processMessage(new MessageInstance(new InfoMsgList("Destination not found"), this));
            break;
        case XSTPRequest.IDX_RID_MSG_REMOVE:
            /* Remove message from message database */
            ReqMsgRemove rmr = (ReqMsgRemove)msg.createXSTPRequest();
            // Message removal is also handed to the destination itself, which replies.
            d = (Destination)getDestination(rmr.getDestination());
            if(d != null) {
                d.processMessage(mi);
                return;
            }
            else
                mi.getFirstParticipant().processMessage(new MessageInstance(new InfoMsgRemResp(InfoMsgRemResp.DEST_NOT_FOUND),this));
            break;
        case XSTPRequest.IDX_RID_MSG_RETRIEVE:
            /* Retrieve message from message database */
            ReqMsgRetrieve rmra = (ReqMsgRetrieve)msg.createXSTPRequest();
            // Retrieval is forwarded the same way; only the not-found reply comes from here.
            d = (Destination)getDestination(rmra.getDestination());
            if(d != null) {
                d.processMessage(mi);
                return;
            }
            else
                mi.getFirstParticipant().processMessage(new MessageInstance(new InfoMsgRetResp(InfoMsgRetResp.DEST_NOT_FOUND),this));
            break;
        default:
    	    // Any other request type is routed by its JMS destination and forwarded untouched.
    	    Participant p = getDestination(msg.getJMSDestination());

            /* Forward message to destination */
            if(p != null) {
                p.processMessage(mi);
                return;
            }
            else {
                // Unroutable requests are logged and then closed below.
                _err.logMessage(4, 6,
                                "handleRequest()", "destination not found:" + msg.getJMSDestination());
            }
        }
        // Reached by every case that did not hand the message to a destination.
        mi.close();
    }

    /**
     * Handles information messages.
     */
    public void handleInformation(MessageInstance mi) {
	// Information messages carry destination create and destroy commands, among others.
	_err.logMessage(5, 6,
			"handleInformation()", "information received");

	XSTPDestination dest = null;
	XSTPInformation msg = null;
	try {
	    // On a parse failure the method returns without closing the message.
	    msg = mi.getInfoMessage();
	}
	catch(Exception e) {
	    _err.logMessage(3, 6,
			    "handleInformation()", "Could not get message instance: [" +
			    mi.getMsgGUID() + "]: " + e);
	    return;
	}

	/* Check and execute information request */
	Participant p = null;
	switch(msg.getInformationType()) {
	case XSTPInformation.IDX_IID_CREATE_TOPIC:
	    // Topic creation is checked for modify rights first; a denial breaks out and the message
	    // is closed.
	    InfoCreateTopic ict = (InfoCreateTopic)msg.createXSTPInformation();
	    if(!SecurityHandler.checkTopicModify(ict, mi.getFirstParticipant(), this))
		break;
	    dest = ict.getDestination();
	    // The given destination object itself is stamped with this director's instance number
	    // before its hash is used.
	    dest.setInstance(_instanceNum);
	    if(_maxDestinations != 0) {
		if((_topics.size() + _queues.size()) >= _maxDestinations) {
		    _err.logMessage(4, 6,
				    "handleInformation()", "Topic creation error: Too many " +
				    "destinations: Limit = " + _maxDestinations);
		    // Reply errors are swallowed; messages built by loadFromPersist and loadDestinations
		    // are created without a sender participant.
		    try {
			mi.getFirstParticipant().processMessage(new MessageInstance(new InfoCreateTopicError(dest, InfoCreateTopicError.DEST_LIMIT_EXCEEDED), this));
		    }
		    catch(Exception e) {}
		    break;
		}
	    }
	    // An existing hash is only logged, with no reply, so replaying a destination that already
	    // exists does nothing.
	    if(!_topics.containsKey(dest.getHash())) {
		LiteParticipant op = new LiteParticipant();
		TopicDestination to = new TopicDestination(op, dest.getName(),
							   dest.getNamespace());
		// Permanent topics take the topic template and a LiteParticipant.
		to.setConfiguration(_topicConfig);
		if(dest.getGUID() != null)
		    to.setGUID(dest.getGUID());
		_topics.put(to.getHash(), to);
		/* Persist destination so it can be recovered later and remember to inform monitors */
		try {
		    // Persisted so loadFromPersist can rebuild it at the next init; a failure is only
		    // logged and the topic stays in memory.
		    ResourceManagerDriver.getPersistence().persistDestination(to.getXSTPDestination());
		}
		catch(Exception e) {
		    _err.logMessage(3, 6,
				    "handleInformation()", "Could not persist topic: [" + to.getHash() + "]: " + e);
		}
		// The monitor is told about the requested destination object rather than the one the topic
		// reports.
		if(_enableDirectorMonitor && _monitor.getClientCount() > 0)
		    _monitor.processMessage(new MessageInstance(new DirMonitorMsg(dest, XSTPRegistration.IDX_ACT_ADD)));
		if(Open3Error.isLevelEnabled(5, 6))
		    _err.logMessage(5, 6,
				    "handleInformation()", "creating topic: [" + to.getHash() + "]");
	    }
	    else
		_err.logMessage(4, 6,
				"handleInformation()", "topic exists: [" + dest.getHash() + "]");
	    break;
	case XSTPInformation.IDX_IID_CREATE_QUEUE:
	    // Queue creation mirrors topic creation but runs on the work pool.
	    InfoCreateQueue icq = (InfoCreateQueue)msg.createXSTPInformation();
	    if(!SecurityHandler.checkQueueModify(icq, mi.getFirstParticipant(), this))
		break;
	    dest = icq.getDestination();
	    dest.setInstance(_instanceNum);
	    if(_maxDestinations != 0) {
		// The same shared limit applies; with a limit of 5 and 3 topics plus 2 queues this queue
		// is refused.
		if((_topics.size() + _queues.size()) >= _maxDestinations) {
		    _err.logMessage(4, 6,
				    "handleInformation()", "Queue creation error: Too many " +
				    "destinations: Limit = " + _maxDestinations);
		    try {
			mi.getFirstParticipant().processMessage(new MessageInstance(new InfoCreateQueueError(dest, InfoCreateQueueError.DEST_LIMIT_EXCEEDED), this));
		    }
		    catch(Exception e) {}
		    break;
		}
	    }
	    if(!_queues.containsKey(dest.getHash())) {
		PooledRunParticipant pr = new PooledRunParticipant(_workPool);
		QueueDestination qu = new QueueDestination(pr, dest.getName(),
							   dest.getNamespace());
		// Permanent queues take the queue template.
		qu.setConfiguration(_queueConfig);
		if(dest.getGUID() != null)
		    qu.setGUID(dest.getGUID());
		_queues.put(qu.getHash(), qu);
		/* Persist destination so it can be recovered later */
		try {
		    // Persisted for recovery; failure is logged and the queue is kept.
		    ResourceManagerDriver.getPersistence().persistDestination(qu.getXSTPDestination());
		}
		catch(Exception e) {
		    _err.logMessage(3, 6,
				    "handleInformation()", "Could not persist queue: [" + qu.getHash() + "]: " + e);
		}
		if(_enableDirectorMonitor && _monitor.getClientCount() > 0)
		    _monitor.processMessage(new MessageInstance(new DirMonitorMsg(dest, XSTPRegistration.IDX_ACT_ADD)));
		if(Open3Error.isLevelEnabled(5, 6))
		    _err.logMessage(5, 6,
				    "handleInformation()", "creating queue: [" + qu.getHash() + "]");
	    }
	    else
		_err.logMessage(4, 6,
				"handleInformation()", "queue exists: [" + dest.getHash() + "]");
	    break;
	case XSTPInformation.IDX_IID_CREATE_DURABLE:
	    // Durable creation has no security check and is not subject to the destination limit.
	    InfoCreateDurable icd = (InfoCreateDurable)msg.createXSTPInformation();
	    dest = icd.getDestination();
	    dest.setInstance(_instanceNum);
	    if(!_durable.containsKey(dest.getHash())) {
		PooledRunParticipant pr = null;
		DurableQueue dq = null;
		try {
		    // A creation failure is logged and breaks out, leaving no map entry.
		    pr = new PooledRunParticipant(_workPool);
		    dq = new DurableQueue(dest, pr);
		}
		catch(Exception e) {
		    _err.logMessage(3, 6,
				    "handleInformation()", "Could not create durable [" + dest.getHash() +
				    "] : " + e);
		    break;
		}
		dq.setConfiguration(_durableConfig);
		// The durable gets its template before being stored and persisted.
		_durable.put(dq.getHash(), dq);
		/* Persist destination so it can be recovered later */
		try {
		    ResourceManagerDriver.getPersistence().persistDestination(dq.getXSTPDestination());
		}
		catch(Exception e) {
		    _err.logMessage(3, 6,
				    "handleInformation()", "Could not persist durable: [" + dq.getHash() + "]: " + e);
		}
		// Monitors are told using the durable's own destination.
		if(_enableDirectorMonitor && _monitor.getClientCount() > 0)
		    _monitor.processMessage(new MessageInstance(new DirMonitorMsg(dq.getXSTPDestination(), XSTPRegistration.IDX_ACT_ADD)));
		if(Open3Error.isLevelEnabled(5, 6))
		    _err.logMessage(5, 6,
				    "handleInformation()", "creating durable: [" + dq.getHash() + "]");
	    }
	    else
		_err.logMessage(4, 6,
				"handleInformation()", "durable exists: [" + dest.getHash() + "]");
	    break;
	case XSTPInformation.IDX_IID_DESTROY_TOPIC:
	    // Permanent topic destruction requires modify rights.
	    InfoDestroyTopic idt = (InfoDestroyTopic)msg.createXSTPInformation();
	    if(!SecurityHandler.checkTopicModify(idt, mi.getFirstParticipant(), this))
		break;
	    dest = idt.getDestination();
	    // Unlike temporary topics, a permanent topic is removed and shut down even if clients are
	    // attached.
	    if(_topics.containsKey(dest.getHash())) {
		if(Open3Error.isLevelEnabled(5, 6))
		    _err.logMessage(5, 6,
				    "handleInformation()", "removing topic: [" + dest.getHash() + "]");
		TopicDestination to = (TopicDestination)_topics.remove(dest.getHash());
		to.shutdown();
		/* Remove persisted destination */
		try {
		    // Persistence removal failure is only logged; the topic is already gone from memory.
		    ResourceManagerDriver.getPersistence().removeDestination(to.getXSTPDestination());
		}
		catch(Exception e) {
		    _err.logMessage(4, 6,
				    "handleInformation()", "Could not remove persisted topic: [" + dest.getHash() + "]");
		}
		if(_enableDirectorMonitor && _monitor.getClientCount() > 0)
		    _monitor.processMessage(new MessageInstance(new DirMonitorMsg(dest, XSTPRegistration.IDX_ACT_REMOVE)));
	    }
	    else
		_err.logMessage(4, 6,
				"handleInformation()", "invalid topic removal: [" + dest.getHash() + "]");
	    break;
	case XSTPInformation.IDX_IID_DESTROY_QUEUE:
	    // Queue destruction mirrors topic destruction.
	    InfoDestroyQueue idq = (InfoDestroyQueue)msg.createXSTPInformation();
	    if(!SecurityHandler.checkQueueModify(idq, mi.getFirstParticipant(), this))
		break;
	    dest = idq.getDestination();
	    if(_queues.containsKey(dest.getHash())) {
		if(Open3Error.isLevelEnabled(5, 6))
		    _err.logMessage(5, 6,
				    "handleInformation()", "removing queue: [" + dest.getHash() + "]");
		// Removed and shut down without checking for attached clients.
		QueueDestination qd = (QueueDestination)_queues.remove(dest.getHash());
		qd.shutdown();
		/* Remove persisted destination */
		try {
		    ResourceManagerDriver.getPersistence().removeDestination(qd.getXSTPDestination());
		}
		catch(Exception e) {
		    _err.logMessage(4, 6,
				    "handleInformation()", "Could not remove persisted queue: [" + dest.getHash() + "]");
		}
		if(_enableDirectorMonitor && _monitor.getClientCount() > 0)
		    _monitor.processMessage(new MessageInstance(new DirMonitorMsg(dest, XSTPRegistration.IDX_ACT_REMOVE)));
	    }
	    else
		_err.logMessage(4, 6,
				"handleInformation()", "invalid queue removal: [" + dest.getHash() + "]");
	    break;
	case XSTPInformation.IDX_IID_DESTROY_DURABLE:
	    // Durable destruction has no security check.
	    InfoDestroyDurable idd = (InfoDestroyDurable)msg.createXSTPInformation();
	    if(Open3Error.isLevelEnabled(5, 6))
		_err.logMessage(5, 6,
				"handleInformation()", "removing durable: " + idd.getDurableName());
	    try {
		// The hash is rebuilt from the durable name, client ID and this instance number.
		dest = new XSTPDestination(idd.getDurableName(),
					   idd.getClientID(), _instanceNum,
					   XSTPDestination.IDX_DT_DURABLE);
		// The durable is removed from the map before shutdown; an exception anywhere in this block
		// is logged by the outer catch.
		DurableQueue dq = (DurableQueue)_durable.remove(dest.getHash());
		dq.shutdown();
		try {
		    ResourceManagerDriver.getPersistence().removeDestination(dq.getXSTPDestination());
		}
		catch(Exception ex) {
		    _err.logMessage(4, 6,
				    "handleInformation()", "Could not remove persisted durable: [" + dq.getXSTPDestination().getHash() + "]");
		}
	    }
	    catch(Exception e) {
		_err.logMessage(4, 6,
				"handleInformation()", "error destroying durable queue information: " + e);
	    }
	    break;
	default:
	    // Other information types are routed by JMS destination.
	    p = getDestination(msg.getJMSDestination());

	    /* Forward message to destination */
	    if(p != null)
		p.processMessage(mi);
	    else
		_err.logMessage(4, 6,
				"handleInformation()", "destination not found:" + msg.getJMSDestination());
	    // Returns rather than breaking, so the close below is skipped whether or not a destination
	    // was found.
	    return;
	}
	// Reached by every handled create or destroy case, including refused and duplicate ones.
	mi.close();
    }

    /**
     * This method loads configur options and config
     * components for the director
     */
    private void loadConfiguration() throws ModuleException {
	// Reads the config that setModuleConfig stored in DirectorSchema.
	ModuleConfig mc = DirectorSchema.getConfig();

	/* Load and verify parameters */
	try {
	    // Each setting is read in its own block so a failure names the bad setting in the
	    // ModuleException.
	    _maxDestinations = mc.getParam(DirectorSchema.MAX_DESTINATIONS).intValue();
	}
	catch(ConfigException e) {
	    throw new ModuleException("Module setting [" +
				      DirectorSchema.MAX_DESTINATIONS.getName() +
				      "] is invalid", e);
	}
	try {
	    _maxThreads = mc.getParam(DirectorSchema.MAX_THREADS).intValue();
	    // Negative thread counts are turned into a ConfigException and reported like any other bad
	    // value; zero is accepted.
	    if(_maxThreads < 0)
		throw new ConfigException("Thread limit must be positive");
	}
	catch(ConfigException e) {
	    throw new ModuleException("Module setting [" +
				      DirectorSchema.MAX_THREADS.getName() +
				      "] is invalid", e);
	}
	try {
	    // The stored integer is mapped through ReportType.get.
	    _reportType = ReportType.get(mc.getParam(DirectorSchema.REPORT_TYPE).intValue());
	}
	catch(ConfigException e) {
	    throw new ModuleException("Module setting [" +
				      DirectorSchema.REPORT_TYPE.getName() +
				      "] is invalid", e);
	}
	try {
	    // Changing this alone does not create or stop the monitor; the block at the end does that.
	    _enableDirectorMonitor = mc.getParam(DirectorSchema.DIRECTOR_MONITOR).booleanValue();
	}
	catch(ConfigException e) {
	    throw new ModuleException("Module setting [" +
				      DirectorSchema.DIRECTOR_MONITOR.getName() +
				      "] is invalid", e);
	}
	try {
	    // Read as a path value; loadDestinations opens it on its next call.
	    _destinationFile = mc.getParam(DirectorSchema.DESTINATION_FILE).pathValue();
	}
	catch(ConfigException e) {
	    throw new ModuleException("Module setting [" +
				      DirectorSchema.DESTINATION_FILE.getName() +
				      "] is invalid", e);
	}
	try {
	    _loadPersistDests = mc.getParam(DirectorSchema.LOAD_PERSIST_DESTS).booleanValue();
	}
	catch(ConfigException e) {
	    throw new ModuleException("Module setting [" +
				      DirectorSchema.LOAD_PERSIST_DESTS.getName() +
				      "] is invalid", e);
	}
	try {
	    _loadPersistDurable = mc.getParam(DirectorSchema.LOAD_PERSIST_DURABLE).booleanValue();
	}
	catch(ConfigException e) {
	    throw new ModuleException("Module setting [" +
				      DirectorSchema.LOAD_PERSIST_DURABLE.getName() +
				      "] is invalid", e);
	}
	try {
	    // The memory hold setting goes straight to the delegate rather than into a field.
	    getDelegate().setMemoryMesageHold(mc.getParam(DirectorSchema.MEMORY_HOLD).intValue());
	}
	catch(ConfigException e) {
	    throw new ModuleException("Module setting [" +
				      DirectorSchema.MEMORY_HOLD.getName() +
				      "] is invalid", e);
	}
	/* Load configuration component templates for queue and topic destinations */
	try {
	    // Each template comes from the core component named by a DirectorCoreComp value, loaded
	    // against the same config.
	    _topicConfig = mc.getCoreComponent(DirectorCoreComp.TOPICS.toString())
		.loadTemplate(mc);
	    _queueConfig = mc.getCoreComponent(DirectorCoreComp.QUEUES.toString())
		.loadTemplate(mc);
	    _tempTopicConfig = mc.getCoreComponent(DirectorCoreComp.TEMPORARY_TOPICS.toString())
		.loadTemplate(mc);
	    _tempQueueConfig = mc.getCoreComponent(DirectorCoreComp.TEMPORARY_QUEUES.toString())
		.loadTemplate(mc);
	    _durableConfig = mc.getCoreComponent(DirectorCoreComp.DURABLE.toString())
		.loadTemplate(mc);
	}
	catch(ConfigException e) {
	    // Any template failure is reported as one error, and templates assigned before it remain
	    // set.
	    throw new ModuleException("Destination Core Components are invalid", e);
	}
	/* Create the director monitor if necessary or
	   shutdown the director monitor if necessary */
	if(_enableDirectorMonitor && _monitor == null)
	    _monitor = new DirectorMonitor(this);
	else if(!_enableDirectorMonitor && _monitor != null) {
	    // Turning monitoring off stops and drops the monitor; turning it on when one already
	    // exists keeps the existing instance.
	    _monitor.shutdown();
	    _monitor = null;
	}
    }

    /**
     * This method loads the destination list from
     * a file and attempts to create them.
     */
    private void loadDestinations() {
	/* Load and process destination file */
	try {
	    // The file is read anew on each call; a ConfigException is logged and destinations already
	    // created stay in place.
	    DirectorDestinations dd = new DirectorDestinations(_destinationFile);
	    dd.readFile();
	    _err.logMessage(5, 1,
			    "Loading [" + dd.getDestinationCount() +
			    "] destinations from file");
	    XSTPDestination xd = null;
	    for(Enumeration e = dd.getDestinations(); e.hasMoreElements();) {
		XSTPMessage message = null;
		xd = (XSTPDestination)e.nextElement();
		// Each entry is stamped with this director's instance number before its create message is
		// built.
		xd.setInstance(_instanceNum);
		// Only permanent topics and queues can come from the file; every other type is logged and
		// skipped.
		switch(xd.getType()) {
		case XSTPDestination.IDX_DT_TOPIC:
		    message = new InfoCreateTopic(xd);
		    break;
		case XSTPDestination.IDX_DT_QUEUE:
		    message = new InfoCreateQueue(xd);
		    break;
		default:
		    /* Only topics and queues can be user specified */
		    _err.logMessage(4, 6,
				    "Invalid type [" + xd.getTypeName() + "] for user specified dest - skipping: " + xd.getHash());
		    break;
		}
		// Submitted through processMessage as InfoCreateTopic or InfoCreateQueue with no sender
		// participant, so limit and create replies go nowhere.
		if(message != null)
		    processMessage(new MessageInstance(message));
	    }
	}
	catch(ConfigException e) {
	    _err.logMessage(3, 6,
			    "Could not load destination file: " + e);
	}
    }

    /**
     * This method loads a list of persisted destinations.
     */
    private void loadFromPersist() {
	XSTPDestination[] xd = null;
	try {
	    // If the list cannot be read, nothing is loaded or cleaned up.
	    xd = ResourceManagerDriver.getPersistence().getDestinations();
	    _err.logMessage(5, 1,
			    "loadFromPersist()", "Loading [" + xd.length +
			    "] destinations from persistence");
	}
	catch(Exception e) {
	    _err.logMessage(3, 6,
			    "loadFromPersist()", "Problem while loading persisted destinations: " + e);
	    return;
	}
	XSTPMessage message = null;
	// Reset for each entry so one entry's choice does not carry to the next.
	boolean cleanup = false;

	/* Load topics and queues first, then durables */
	for(int j = 0; j < 2; ++j) {
	    // Two passes over the same array: pass 0 handles topics and queues, pass 1 durables. For
	    // [durable, topic], the topic is queued in pass 0 and the durable in pass 1.
	    for(int i = 0; i < xd.length;  ++i) {
		message = null;
		cleanup = false;
		// Stamped before the type switch, so any create message carries this instance number.
		xd[i].setInstance(_instanceNum);
		switch(xd[i].getType()) {
		case XSTPDestination.IDX_DT_TOPIC:
		    if(j == 0) {
			// With the flag off, persisted topics are deleted from persistence rather than
			// recreated.
			if(_loadPersistDests)
			    message = new InfoCreateTopic(xd[i]);
			else
			    cleanup = true;
		    }
		    break;
		case XSTPDestination.IDX_DT_QUEUE:
		    if(j == 0) {
			if(_loadPersistDests)
			    message = new InfoCreateQueue(xd[i]);
			else
			    cleanup = true;
		    }
		    break;
		case XSTPDestination.IDX_DT_DURABLE:
		    if(j == 1) {
			// Durables need both flags; with destinations on and durables off, each persisted
			// durable is removed from persistence.
			if(_loadPersistDurable && _loadPersistDests)
			    message = new InfoCreateDurable(xd[i]);
			else
			    cleanup = true;
		    }
		    break;
		default:
		    // A destination of another type reaches this default case in both passes, so its
		    // removal is attempted in each pass.
		    _err.logMessage(4, 6,
				    "loadFromPersist()", "Invalid type [" + xd[i].getTypeName() + "] for persistent dest - " +
				    "removing: " + xd[i].getHash());
		    /* Remove Unhandleable destination */
		    cleanup = true;
		    break;
		}
		/* Remove destination persistence */
		if(cleanup) {
		    try {
			_err.logMessage(5, 6,
					"loadFromPersist()", "Removing dest [" + xd[i].getHash() + "] from persistence");
			// A removal failure is logged and the loop continues with the next entry.
			ResourceManagerDriver.getPersistence().removeDestination(xd[i]);
		    }
		    catch(Exception re) {
			_err.logMessage(3, 6,
					"loadFromPersist()", "Could not remove dest [" + xd[i].getHash() + "] from persistence: "
					+ re);
		    }
		}
		else if(message != null)
		    processMessage(new MessageInstance(message));
	    }
	}
    }

    /**
     * This method retrieves a destination given by a message instance,
     * and will forward the message if necessary..
     */
    private Participant getDestination(MessageInstance mi) {
	// Only this overload can redirect; the XSTPDestination overload looks up local maps only.
	XSTPDestination dest = mi.getDestination();
        if(dest != null) {
            // Validate temporary destinations for I/C and forward if necessary
            if((dest.getType() == XSTPDestination.IDX_DT_TEMP_QUEUE || dest.getType() == XSTPDestination.IDX_DT_TEMP_TOPIC)
               && mi.getMsgType() == XSTPMessage.IDX_TYPE_DATA && !mi.isRemote() && dest.getInstance() != -1) {
		// The instance is read fresh from server config. Redirection happens only for temporary
		// queues or topics, data messages, non-remote messages, and a set instance, that is not
		// -1. For example, a temporary queue stamped 2 on server instance 1 goes to the
		// server-transport module.
		int instance = ResourceManagerDriver.getInstance().getOpen3Config()
		    .getServerConfig().getInstanceNum();
                if(dest.getInstance() != instance)
		    return (Participant) ResourceManagerDriver.getInstance().getModule("server-transport");
            }
        }
	// All other cases fall back to a local map lookup.
	return getDestination(dest);
    }

    /**
     * This method retrieves a destination.
     */
    private Participant getDestination(XSTPDestination destination) {
	// A null destination or an unknown type returns null; temporary types are found in the maps of
	// their permanent kinds.
	if(destination != null) {
	    if(destination.getType() == XSTPDestination.IDX_DT_TOPIC
	       || destination.getType() == XSTPDestination.IDX_DT_TEMP_TOPIC)
		return (Participant)_topics.get(destination.getHash());
	    else if(destination.getType() == XSTPDestination.IDX_DT_QUEUE
		    || destination.getType() == XSTPDestination.IDX_DT_TEMP_QUEUE)
		return (Participant)_queues.get(destination.getHash());
	    else if(destination.getType() == XSTPDestination.IDX_DT_DURABLE)
		return (Participant)_durable.get(destination.getHash());
	}
	return null;
    }
}
