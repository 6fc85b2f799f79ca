package org.pelrenor.xstp.destination;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import org.pelrenor.util.Open3Error;
import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.base.QueuingParticipant;
import org.pelrenor.xstp.base.ResourceManagerDriver;
import org.pelrenor.xstp.base.XSTPException;
import org.pelrenor.xstp.message.MessageInstance;
import org.pelrenor.xstp.message.XSTPClient;
import org.pelrenor.xstp.message.XSTPData;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPInformation;
import org.pelrenor.xstp.message.XSTPRegistration;
import org.pelrenor.xstp.message.XSTPRequest;
import org.pelrenor.xstp.message.XSTPSuperID;
import org.pelrenor.xstp.message.information.InfoDeregRejected;
import org.pelrenor.xstp.message.information.InfoDestroyDurable;
import org.pelrenor.xstp.message.information.InfoRegAccepted;
import org.pelrenor.xstp.message.information.InfoRegRejected;
import org.pelrenor.xstp.message.information.InfoRemDrblAccepted;
import org.pelrenor.xstp.message.information.InfoRemDrblRejected;
import org.pelrenor.xstp.message.request.ReqRemoveDurable;

/**
 * A queue whose destination is tied to one durable client; registrations that arrive before the
 * upstream registration settles are held in _regMessages and replayed once it is accepted or
 * rejected.
 */
public class DurableQueue extends QueueDestination {

  private final XSTPClient _info;
  private RegistrationHelper _helper = null;
  private boolean _registered = false;
  private boolean _shouldReject = false;
  private ArrayList _regMessages = new ArrayList();

  /**
   * Constructor to build a durable queue after a restart.
   *
   * @param info Destination information for this queue
   * @param qp   Parent
   * @throws XSTPException   If <b>info.getGUID()</b> is NULL or persistence
   *                         information is not found
   */
  public DurableQueue(XSTPDestination info, QueuingParticipant qp) throws XSTPException {
    // The restart path rebuilds identity from the stored destination and reloads the client record
    // by GUID; construction fails if either is missing.
    super(qp);
    setDestinationType(XSTPDestination.IDX_DT_DURABLE);

    if (info.getGUID() == null) {
      throw new XSTPException("Destination GUID cannot be null");
    }

    setDestinationName(info.getName());
    setDestinationNamespace(info.getNamespace());
    setGUID(info.getGUID());

    /*
     * Get the client information from the persistence so we can re-register
     * this.
     */
    try {
      // Only the first persisted record is used; an empty result leaves _info null and is turned
      // into the exception below.
      Serializable[] results = ResourceManagerDriver.getPersistence().
          getLowLevelPersistence().retrieveAll(getGUID());
      if (results.length == 0) {
        _info = null;
      } else {
        _info = (XSTPClient)results[0];
      }
    } catch (Exception e) {
      throw new XSTPException("Error getting persisted client information", e);
    }
    if (_info == null) {
      throw new XSTPException("Durable client information not found");
    }

    // Action 0 registers with the ancestors; until the helper reports back, handleRegistration
    // holds incoming registrations.
    _helper = new RegistrationHelper(this, this, XSTPRegistration.IDX_ACT_ADD);
    _helper.start();
  }

  /**
   * Constructor to create the destination from a new registration.
   *
   * @param info The client information for this destination
   * @param qp   Queuing Participant
   * @throws XSTPException If someone creates this with an invalid durable name
   */
  public DurableQueue(XSTPClient info, QueuingParticipant qp) throws XSTPException {
    // The new-registration path takes its identity from the client: name is the durable name,
    // namespace is the registering client ID.
    super(qp);
    setDestinationType(XSTPDestination.IDX_DT_DURABLE);

    /*
     * Set our name and namespace.  The namespace is the client ID of the
     * registering client.
     */
    if (info.getDurableName() == null) {
      throw new XSTPException("Durable name cannot be null");
    }

    _info = info;
    setDestinationName(_info.getDurableName());
    setDestinationNamespace(_info.getSuperID().getClientID());

    /*
     * Persist the client information so the queue can be rebuilt later.
     */
    try {
      // Stored under the queue GUID so the restart constructor can read it back with retrieveAll;
      // a failure here only logs, so a later restart may not find the record.
      ResourceManagerDriver.getPersistence().getLowLevelPersistence().
          persist(getGUID(), new Open3GUID(), _info);
    } catch (Exception e) {
      Open3Error.logMessage(3, 6,
          "DurableQueue", "DurableQueue()", "Error persisting durable client information: "
              + e.getMessage());
      /*
       * We are not going to fail this for a persistence problem.  The problem
       * is logged above, so our administrators ought to do something about it.
       */
    }

    /*
     * Send a static durable registration to our messaging ancestors.
     */
    _helper = new RegistrationHelper(this, this, XSTPRegistration.IDX_ACT_ADD);
    _helper.start();
  }

  /**
   * Data messages (type 0) are stamped with the durable name before the normal queue check, so
   * every stored copy carries it.
   */
  public boolean shouldAddToQueue(MessageInstance msgInst) {
    var ret = false;
    XSTPSuperID superID;

    /*
     * On the way in, attach our durable name to data messages.  This will be
     * used by our clients and children to route the message.
     */
    if (msgInst.getMsgType() == XSTPData.IDX_TYPE_DATA) {
      XSTPData data;
      try {
        data = msgInst.getDataMessage();
      } catch (Exception e) {
        Open3Error.logMessage(3, 6,
            "DurableQuue", "shouldAddToQueue()",
            "Could not get message instance: [" + msgInst.getMsgGUID() + "]: " + e);
        // A message whose data cannot be read is not queued at all.
        return false;
      }
      superID = data.getSuperID();
      superID.setDurableID(_info.getDurableName());
      data.setSuperID(superID);
      try {
        // The stored copy is refreshed after the super ID changes; if that fails the message is
        // still queued with the change only in memory.
        msgInst.messageAltered();
      } catch (Exception e) {
        Open3Error.logMessage(3, 6,
            "DurableQuue", "shouldAddToQueue()",
            "Could not alter stored message [" + msgInst.getMsgGUID() + "]: " + e);
      }
    }
    ret = super.shouldAddToQueue(msgInst);
    return ret;
  }


  /**
   * Held registrations are not answered until the upstream outcome is known; after that, or while
   * rejecting, they go straight to the normal path.
   */
  public void handleRegistration(MessageInstance msgInst) {
    synchronized (this) {
      if (!_registered && !_shouldReject) {
        _regMessages.add(msgInst);
        return;
      }
    }

    super.handleRegistration(msgInst);
  }

  public void handleInformation(MessageInstance msgInst) {
    XSTPInformation msg;
    XSTPInformation info;

    Open3Error.logMessage(5, 6,
        "DurableQueue", "handleInformation()", "information received");

    try {
      info = msgInst.getInfoMessage();
    } catch (Exception e) {
      Open3Error.logMessage(3, 6,
          "DurableQueue", "handleInformation()",
          "Could not get message instance: [" + msgInst.getMsgGUID() + "]: " + e);
      return;
    }

    switch (info.getInformationType()) {
      case XSTPInformation.IDX_IID_REG_ACCEPTED:
        Open3Error.logMessage(5, 6,
            "DurableQueue", "handleInformation()", "Registration accepted");
        // Both outcomes only set a flag that the helper thread polls; nothing here blocks.
        _helper.notifyRegistrationSuccess();
        break;

      case XSTPInformation.IDX_IID_REG_REJECTED:
        msg = info.createXSTPInformation();
        Open3Error.logMessage(4, 6,
            "DurableQueue", "handleInformation()", "Registration rejected");
        _helper.notifyRegistrationFailure(
            ((InfoRegRejected)msg).getReason());
        break;

      // A rejected deregistration is logged and then falls through, so the same persistence
      // cleanup as the IDX_IID_DEREG_ACCEPTED case still runs.
      case XSTPInformation.IDX_IID_DEREG_REJECTED:
        info = info.createXSTPInformation();
        Open3Error.logMessage(3, 6,
            "DurableQueue", "handleInformation()",
            "Deregistration was rejected [reason = " +
                ((InfoDeregRejected)info).getReason() + "]: " +
                ((InfoDeregRejected)info).getRegistration());
        // falls through to clean up the persisted messages

      case XSTPInformation.IDX_IID_DEREG_ACCEPTED:
        Enumeration e = peekDataMessages();

        /*
         * The durable queue handles certain information messages, in order to
         * tell the persistence engine that certain messages ought to be erased.
         * We pull the messages from our internal queue and find out which ones
         * actually have acks, and which ones can be ditched.
         */
        while (e.hasMoreElements()) {
          XSTPData data;
          data = (XSTPData)e.nextElement();

          // Only persistent (delivery mode 2) messages in state 0 are acked to persistence; others
          // are left alone.
          if (data.getJMSDeliveryMode() == 2 &&
              data.getState() == XSTPData.VAL_O3STATE_LOCAL) {
            try {
              ResourceManagerDriver.getPersistence().notifyAck(data,
                  data.getAckID(), getXSTPDestination());
            } catch (Exception ex) {
              Open3Error.logMessage(3, 6,
                  "DurableQueue", "handleInformation()",
                  "Error while cleaning persistence messages: " + ex);
            }
          }
        }
        break;

      default:
        super.handleInformation(msgInst);
        return;
    }

    // Only the cases handled here close the instance; the default path returns first and leaves
    // that to the parent.
    msgInst.close();
  }

  public void handleRequest(MessageInstance msgInst) {
    XSTPRequest req;

    Open3Error.logMessage(5, 6,
        "DurableQueue", "handleRequest()", "request received");

    try {
      req = msgInst.getReqMessage();
    } catch (Exception e) {
      Open3Error.logMessage(3, 6,
          "DurableQueue", "handleRequest()",
          "Could not get message instance: [" + msgInst.getMsgGUID() + "]: " + e);
      return;
    }

    switch (req.getRequestType()) {
      case XSTPRequest.IDX_RID_REMOVE_DURABLE:
        ReqRemoveDurable reqRem;
        Open3Error.logMessage(5, 6,
            "DurableQueue", "handleRequest()", "Durable removal request");

        reqRem = (ReqRemoveDurable)req.createXSTPRequest();
        // Removal is refused while any client is still registered; reason 1 goes back to the
        // requester.
        if (_clients.size() != 0) {
          /*
           * We still have registered clients, so we have to refuse the removal.
           */
          msgInst.getFirstParticipant().
              processMessage(
                  new MessageInstance(
                      new InfoRemDrblRejected(
                          reqRem.getSessionID(),
                          InfoRemDrblRejected.DURABLE_BUSY),
                      this));
        } else {
          try {
            // Order on removal: drop the stored client record, deregister upstream (action 1),
            // tell the director to destroy the durable, then accept.
            ResourceManagerDriver.getPersistence().getLowLevelPersistence().
                removeAll(getGUID());
          } catch (Exception e) {
            Open3Error.logMessage(3, 6,
                "DurableQueue", "handleRequest()",
                "Durable client information for [" + getGUID() +
                    "] could not be removed: " + e);
          }

          /*
           * Deregister ourselves from upstream.
           */
          RegistrationHelper helper;
          helper = new RegistrationHelper(this, this, XSTPRegistration.IDX_ACT_REMOVE);
          helper.start();

          ResourceManagerDriver.getDirector().processMessage(
              new MessageInstance(
                  new InfoDestroyDurable(
                      _info.getSuperID().getClientID(),
                      _info.getDurableName()),
                  this));

          msgInst.getFirstParticipant().
              processMessage(
                  new MessageInstance(
                      new InfoRemDrblAccepted(reqRem.getSessionID()),
                      this));
        }
        msgInst.close();
        return;
    }

    super.handleRequest(msgInst);
  }

  /**
   * While rejecting, every registration gets reason 0; clients of non-zero type skip the durable
   * checks entirely.
   */
  protected XSTPInformation shouldAddRegistration(RegInstance regInst) {
    /*
     * We won't accept anyone's registration while registrations are being
     * rejected.
     */
    if (_shouldReject) {
      return new InfoRegRejected(regInst._clientInfo, InfoRegRejected.INVALID_DEST);
    }

    /*
     * Clients of any type other than 0 go through the normal checks.
     */
    if (regInst._clientInfo.getType() != XSTPClient.IDX_CT_STANDARD) {
      return super.shouldAddRegistration(regInst);
    }

    /*
     * Accept only a single client, and only one from the queue's own
     * namespace.
     */
    if (_clients.size() == 0 &&
        regInst._clientInfo.getSuperID().getClientID().equals(getDestinationNamespace())) {
      String selector1 = _info.getSelector();
      String selector2 = regInst._clientInfo.getSelector();
      // Trying to add a new client to a durable queue but selectors do not match
      // then reject client (checking for null selectors).
      if ((selector2 == null && selector1 != null) || (selector2 != null &&
          selector1 == null) || (selector2 != null && selector1 != null &&
          !selector2.equals(selector1))) {
        return new InfoRegRejected(regInst._clientInfo, InfoRegRejected.INCORRECT_SELECTOR);
      }
      return new InfoRegAccepted(regInst._clientInfo);
    }

    return new InfoRegRejected(regInst._clientInfo, InfoRegRejected.INVALID_CLIENT);
  }

  public XSTPClient getClientInfo() {
    // Callers get a clone, so the stored client record is not changed through this getter.
    return (XSTPClient)_info.clone();
  }

  /*
   * Reject all registrations.
   *
   * We build a synch around a flag that triggers the accepting or rejecting of
   * registration attempts.  Once we receive the notification to register, we
   * stop rejecting and just accept, unless we have other problems.
   *
   * registrationCheck:
   *   synch:
   *     if not ready to reg, put in back pocket and return.
   *   if we are rejecting, pass to super with rejection and return.
   *   else:
   *       proceed with normal flow of events.
   * rejectRegs:
   *   for each held message, pass it to registrationCheck.
   *
   *   *NOTE:  rejectRegs can be used to shut down the queue.  This does not
   *           really shut down the queue, but it looks like it does.
   */
  private synchronized void rejectRegistrations() {
    // Set before replaying, so each held registration sees the rejecting state in
    // shouldAddRegistration; the method lock keeps handleRegistration from adding to the list
    // meanwhile.
    _shouldReject = true;

    Iterator iter = _regMessages.iterator();
    while (iter.hasNext()) {
      super.handleRegistration((MessageInstance)iter.next());
    }
    _regMessages.clear();
  }

  /*
   * Accept all durable registrations.  For notes on why we do this, and how
   * we do it, see the notes in the rejectRegistrations method.
   */
  private synchronized void acceptRegistrations() {
    // Cleared before replaying so held registrations run through the normal acceptance checks.
    _shouldReject = false;

    Iterator iter = _regMessages.iterator();
    while (iter.hasNext()) {
      super.handleRegistration((MessageInstance)iter.next());
    }
    _regMessages.clear();
  }

  /**
   * This is the registration helper for durable queues.  Since there is no
   * passing reference between our ancestors and us, this registration helper
   * essentially sends itself a registration, and waits for information on the
   * status of that registration.
   */
  private static class RegistrationHelper extends Thread {
    /**
     * Each helper sends one registration (action 0) or deregistration (action 1); for action 0 it
     * then waits for the answer set by handleInformation.
     */
    private DurableQueue _queue;
    private int _regAction;
    private volatile Boolean _registration;
    private int _regFailureReason;
    private final DurableQueue owner;

    public RegistrationHelper(DurableQueue o, DurableQueue queue, int action) {
      super("RegistrationHelper-" + action);
      owner = o;
      _regFailureReason = -1;
      _queue = queue;
      _regAction = action;
    }

    public void notifyRegistrationSuccess() {
      _registration = new Boolean(true);
    }

    public void notifyRegistrationFailure(int reason) {
      _regFailureReason = reason;
      _registration = new Boolean(false);
    }

    public void run() {
      XSTPRegistration reg;
      XSTPClient client;

      reg = new XSTPRegistration();
      reg.setRegAction(_regAction);
      client = (XSTPClient)owner._info.clone();
      // The durable name is cleared on the copy sent upstream; the stored _info keeps it.
      client.setDurableName(null);
      reg.addRegInfo(client);
      reg.setJMSDestination(owner._info.getDestination());

      ResourceManagerDriver.getDirector().
          processMessage(new MessageInstance(reg, _queue));

      /*
       * Deal with the response if we are creating.
       */
      if (_regAction == XSTPRegistration.IDX_ACT_ADD) {
        /*
         * Wait for some reasonable amount of time for a registration reply.  If
         * we cannot get it in 10 seconds, assume that everyone is dead.
         */
        for (int x = 0; x < 100 && _registration == null; x++) {
          try {
            Thread.sleep(100);
          } catch (Exception e) {
          }
        }

        /*
         * If this is timeout, then handle accordingly.  This deregisters the
         * queue and essentially shuts it down.
         */
        if (_registration == null) {
          Open3Error.logMessage(3,
              6,
              "DurableQueue", "DurableQueue()",
              "Timeout waiting for durable registration: Durable=[" +
                  _queue.getClientInfo().getDurableName() + "]" +
                  ", Dest=[" + owner._info.getDestination().getHash() + "]");

          // On timeout the queue deregisters, rejects all held and future registrations, and asks
          // every reachable participant to destroy the durable.
          new RegistrationHelper(owner, _queue, XSTPRegistration.IDX_ACT_REMOVE).start();
          owner._registered = false;
          owner.rejectRegistrations();

          /*
           * Tell everyone we can reach to destroy this durable.
           */
          ResourceManagerDriver.getDirector().
              processMessage(new MessageInstance(
                  new InfoDestroyDurable(owner._info.getSuperID().getClientID(),
                      owner._info.getDurableName())));
          return;
        }

        /*
         * Handle registration failure.
         */
        if (!_registration.booleanValue()) {
          Open3Error.logMessage(3,
              6,
              "DurableQueue", "DurableQueue()",
              "Durable [" + _queue.getClientInfo().getDurableName() +
                  "] registration failure: " + _regFailureReason);

          owner._registered = false;
          owner.rejectRegistrations();

          /*
           * Tell everyone we can reach to destroy this durable.
           */
          ResourceManagerDriver.getDirector().
              processMessage(new MessageInstance(
                  new InfoDestroyDurable(owner._info.getSuperID().getClientID(),
                      owner._info.getDurableName())));
          return;

          /*
           * Handle registration success.
           */
        } else if (Open3Error.isLevelEnabled(5,
            6)) {
          Open3Error.logMessage(5,
              6,
              "RegistrationHelper", "run()",
              "Durable topic [" + _queue.getClientInfo().getDurableName() +
                  "] registered");
        }

        /*
         * We made it through all of the failure cases.  Let our children go.
         */
        owner._registered = true;
        owner.acceptRegistrations();

        /*
         * We don't wait for a reply on deregistration.
         */
      } else {
        // Deregistration does not wait for an answer; the queue starts rejecting at once.
        owner._registered = false;
        owner.rejectRegistrations();
        return;
      }
    }
  }
}
