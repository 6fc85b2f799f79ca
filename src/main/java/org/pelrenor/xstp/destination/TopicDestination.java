package org.pelrenor.xstp.destination;

import java.util.Iterator;

import org.pelrenor.util.Open3Error;
import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.base.DelegatedParticipant;
import org.pelrenor.xstp.base.Participant;
import org.pelrenor.xstp.base.QueuingParticipant;
import org.pelrenor.xstp.base.ResourceManagerDriver;
import org.pelrenor.xstp.config.ConfigException;
import org.pelrenor.xstp.config.CoreComponent;
import org.pelrenor.xstp.message.MessageInstance;
import org.pelrenor.xstp.message.XSTPClient;
import org.pelrenor.xstp.message.XSTPData;
import org.pelrenor.xstp.message.XSTPInformation;
import org.pelrenor.xstp.message.XSTPRegistration;
import org.pelrenor.xstp.message.XSTPSuperID;
import org.pelrenor.xstp.message.data.DataMonitorMsg;
import org.pelrenor.xstp.message.information.InfoRegAccepted;
import org.pelrenor.xstp.message.information.InfoRegRejected;
import org.pelrenor.xstp.modules.base.PersistenceException;

/**
 * Topic Destination.
 * <br><br>
 * All data is processed as it comes into the destination.
 *
 **/
public class TopicDestination extends BasicDestination
{
  private Open3Error _err = new Open3Error("TopicDestination");
  private AttachedDestination _statMonitor = null;
  private AttachedDestination _regMonitor  = null;
  private boolean _ignorePersist = false;
  private boolean _remoteReg = false;

  protected boolean _enableExtStatMonitor = false;
  protected boolean _enableExtRegMonitor  = false;
  protected int _noUseTimeLimit = 0;


  /**********************************************************
    Constructors
   *********************************************************/

   /**
    * Create a new Topic Destination.
    * <br><br>
    * @param delegate the delegated participant used for sending data messages.
    */
   public TopicDestination(QueuingParticipant delegate) {
     super(delegate);
     setDestinationType(1);
   }


   /**
    * Create a new Topic Destination.
    * <br><br>
    * @param delegate the delegated participant used for sending data messages.
    */
   public TopicDestination(QueuingParticipant delegate, String shortName,
                           String namespace)
   {
     super(delegate);
     setDestinationName(shortName);
     setDestinationNamespace(namespace);
     setDestinationType(1);
   }


  /**********************************************************
    Destination API
   *********************************************************/

   /**
    * Messages of type 0 are ignored while no clients are registered.
    */
   public boolean shouldAddToQueue(MessageInstance inst) {
     // With no clients, type 0 messages are counted as received and ignored here and never queued;
     // other types still go through the base check.
     if(_clients.size() == 0 && inst.getMsgType() == XSTPData.IDX_TYPE_DATA) {
       _stats._msgReceived++;
       _stats._msgIgnored++;
       _stats._dataReceived++;
       _stats._dataIgnored++;
       return false;
     } else {
       return super.shouldAddToQueue(inst);
     }
   }



  /**
   * Set the configuration.
   */
   public void setConfiguration(CoreComponent config) {
     // invalid values fall back to the schema defaults
     try {
       // Topic Destination Specific Params
       try {
         _enableExtStatMonitor =
           config.getParam(DestinationSchema.STAT_MONITOR).booleanValue();
       } catch(ConfigException ce) {
         _err.logMessage(3,
                         6,
                         "setConfiguration()",
                         "Stat Monitor was invalid: " + ce);
         _enableExtStatMonitor = DestinationSchema.STAT_MONITOR.toParam().booleanValue();
       }

       try {
         _enableExtRegMonitor =
           config.getParam(DestinationSchema.REG_MONITOR).booleanValue();
       } catch(ConfigException ce) {
         _err.logMessage(3,
                         6,
                         "setConfiguration()",
                         "Reg Monitor was invalid: " + ce);
         _enableExtRegMonitor = DestinationSchema.REG_MONITOR.toParam().booleanValue();
       }

       try {
         _noUseTimeLimit = config.getParam(DestinationSchema.NO_USE_TIMELIMIT).intValue();
       } catch(ConfigException ce) {
         _err.logMessage(3,
                         6,
                         "setConfiguration()",
                         "No Use Time Limit was invalid: " + ce);
         _noUseTimeLimit = DestinationSchema.NO_USE_TIMELIMIT.toParam().intValue();
       }
     } catch(ConfigException ce) {
       // Reaching this means the schema default itself could not be converted, which leaves no
       // usable value.
       throw new InternalError("Default configuration could " +
                               "not be used: " + ce);
     }



     // Basic Destination settings
     super.setConfiguration(config);

     // now start the monitors if needed
     startMonitors();
   }


  /**
   * Runs when a run starts again, so monitors shut down by notifyRunStopped are recreated if still
   * enabled.
   */
  public void notifyRunStarted() {
    // start the external monitors if enabled
    startMonitors();
  }

  public void notifyRunStopped() {
    // stop the external monitors
    if(_regMonitor != null) {
      _regMonitor.shutdown();
      _regMonitor = null;
    }
    if(_statMonitor != null) {
      _statMonitor.shutdown();
      _statMonitor = null;
    }
  }



  /**
   * Data message was received on the queue - process it.
   */
  public final void handleData(MessageInstance instMsg)
  {
    _err.logMessage(5,
                    6,
                    "handleData()",
                    "data received");
    XSTPData dMsg = null;
    try {
      dMsg = instMsg.getDataMessage();
    } catch (Exception e) {
      _err.logMessage(3,
                      6,
                      "handleData()",
                      "Could not get message instance: [" +
                      instMsg.getMsgGUID() +
                      "]: " + e);
      return;
    }

    int deliveries = 0;
    int needAcks = 0;

    // Both arrays are sized from the client count taken here, so the client list must not grow
    // while the loop runs.
    MessageInstance[]
      ackMsgs = new MessageInstance[_clients.size()];
    Participant[]
      recipients = new Participant[_clients.size()];


    for(Iterator i = _clients.iterator();
                          i.hasNext();) {
      RegInstance reg = ((RegInstance) i.next());

      // no loopback messages
      if(reg._clientInfo.getProperties() == XSTPClient.IDX_CP_NOLOCAL) {
        // don't send data back to the client it came from
        String id = reg._clientInfo.getSuperID().getClientID();
        if(dMsg.getSuperID().getClientID().equals(id)) {
          continue;
        }
      } else if (dMsg.getState() == XSTPData.VAL_O3STATE_REMOTE &&
                 reg._clientInfo.getProperties() == XSTPClient.IDX_CP_REMOTE) {
        // data in state 1 is not sent to clients with property 2
        continue;
      }

      // apply the client's message selector, if any
      try {
        if(reg._selector != null
           && !reg._selector.isMessageSelected(dMsg)) {
          continue;
        }
      }
      catch(Exception e) {
        _err.logMessage(3,
                        6,
                        "handleData()",
                        "message selector error: " + e);
        // A selector that throws is treated as not selecting the message, and the failure is only
        // logged.
        continue;
      }

      // increment the number of deliveries to be made
      deliveries++;

      // make a copy of the current message for delivery
      XSTPData msg = null;
      // The incoming message is reused only for the last recipient; every earlier one gets its own
      // clone, so later recipients never see changes made for an earlier one. Any recipient
      // skipped after this point still consumes a clone without delivery.
      if(i.hasNext()) { // not the last recipient, clone
        msg = new XSTPData();
        msg.setBaseMessage((XSTPData) dMsg.clone());
      } else { // use the current message for last recipient
        msg = dMsg;
      }

      // set the SuperID based on the registered client
      XSTPSuperID oSID = (XSTPSuperID) reg._clientInfo.getSuperID().clone();
      // set the broker MessageID on the superID if appropriate
      if(instMsg.getBrowserID() != -1) { // queue browser
        oSID.setMessageID(instMsg.getBrowserID());
      }
      msg.setSuperID(oSID);


      // Durable delivery needs all three: persistence not ignored, a persistent message, and a
      // DurableQueue recipient. Anything else is delivered at once without an ack ID.
      if(!_ignorePersist && instMsg.isPersistent() &&
                reg._participant instanceof DurableQueue) {

        DurableQueue rCpnt = (DurableQueue) reg._participant;

        // need to create an ack for this message
        msg.setAckID(new Open3GUID());
        // The ack must be registered with persistence before the message is handed on, so an
        // acknowledgment can never arrive for an unknown ack ID. If registering fails the
        // recipient is skipped, but deliveries was already counted.
        try {
          ResourceManagerDriver.getPersistence().
            expectDurableAck(msg,msg.getAckID(),
                             rCpnt.getXSTPDestination());
        } catch (PersistenceException pe) {
          _err.logMessage(3,
                          6,
                          "handleData()",
                          "could not mark persisted for " +
                          "durable acknowledgment: " + pe);
          continue;
        }
        if(Open3Error.isLevelEnabled(5, 6)) {
          _err.logMessage(5,
                          6,
                          "handleData()",
                          "delayed sending data to :[" +
                          reg._clientInfo.getName() + "]");
        }

        // delivered after all recipients have been handled
        MessageInstance mRef = new MessageInstance(msg,this);
        // Durable messages are collected here and sent only after the loop, once every recipient
        // has been examined; at most one entry per registered client fits, since the arrays are
        // sized to the client count.
        ackMsgs[needAcks] = mRef;
        recipients[needAcks] = rCpnt;
        needAcks++;
      } else {
        if(Open3Error.isLevelEnabled(5, 6)) {
          _err.logMessage(5,
                          6,
                          "handleData()",
                          "sending data to :[" +
                          reg._clientInfo.getSuperID().getHash() + "]");
        }

        reg._participant.processMessage(new MessageInstance(msg,this));
      }
    }


    // send all the delayed messages awaiting durable acknowledgement
    if(needAcks != 0) {
      for(int i=0; i < needAcks; i++) {
        recipients[i].processMessage(ackMsgs[i]);
      }
    } else {
      // no durable deliveries - drop the persisted message
      if(instMsg.isPersistent()) {
        try {
          ResourceManagerDriver.getPersistence().
            removeMessage(instMsg.getMsgGUID());
        } catch (PersistenceException pe) {
          _err.logMessage(3,
                          6,
                          "handleData()",
                          "could not ack persisted msg [" +
                          dMsg.getJMSMessageID() + "]: " + pe);
        }
      }
    }

    // Statistics count one processed message per call, with deliveries adding the number of
    // recipients; a message nobody selected counts as ignored.
    if(deliveries == 0) {
      _stats._dataIgnored++;
      _stats._msgIgnored++;
    } else {
      _stats._dataProcessed++;
      _stats._msgProcessed++;
      _stats._clientDataDeliveries += deliveries;
    }

    // The instance is closed on every path that got past reading the data message, including when
    // nothing was delivered.
    instMsg.close();
  }



/**
 * Decides whether a client registration may be added.
 */

  protected XSTPInformation shouldAddRegistration(RegInstance reg) {

    // check for duplicates (can happen for Browsers)
    if(reg._clientInfo.getType() == XSTPClient.IDX_CT_STANDARD || reg._clientInfo.getType() == XSTPClient.IDX_CT_BROWSER) {
      Iterator i = _clients.iterator();

      for(;i.hasNext();)
      {
        RegInstance i_reg = ((RegInstance) i.next());
        // check against all registered clients
        if(reg._clientInfo.getSuperID().
           equals(i_reg._clientInfo.getSuperID())) {
          // fail due to duplicate
          return new InfoRegRejected(reg._clientInfo,
                                     InfoRegRejected.CLIENT_EXISTS);
        }
      }
      return new InfoRegAccepted(reg._clientInfo);
    }

    // need outgoing message
    DelegatedParticipant monitor = null;
    // Only type 4 is forwarded to the registration monitor; every other type is rejected, type 4
    // too when the monitor is disabled.
    switch(reg._clientInfo.getType()) {
    case XSTPClient.IDX_CT_MON_DESTINATION:
      if(!_enableExtRegMonitor) {
        return new InfoRegRejected(reg._clientInfo,
                                   InfoRegRejected.FEATURE_DISABLED);
      } else {
        monitor = _regMonitor;
      }
      break;

    default:
      return new InfoRegRejected(reg._clientInfo,
                                 InfoRegRejected.INVALID_CLIENT);
    }

    if(monitor != null) {
      XSTPRegistration outReg = new XSTPRegistration();
      outReg.setRegAction(XSTPRegistration.IDX_ACT_ADD);
      outReg.addRegInfo(reg._clientInfo);
      monitor.processMessage(new MessageInstance(outReg,reg._participant));
    }

    // no immediate reply
    return null;
  }

  protected void notifyAddRegistration(RegInstance reg) {
    // _regMonitor is null while the run is stopped, so it is checked before use.
    if(_enableExtRegMonitor && _regMonitor != null && _regMonitor.getClientCount() >0) {
      // notify the other clients of the new client on this destination
      DataMonitorMsg dmm = new DataMonitorMsg(reg._clientInfo,
                                              XSTPRegistration.IDX_ACT_ADD);
      _regMonitor.processMessage(new MessageInstance(dmm));
    }

    // clients with property 2 are not propagated
    if(reg._clientInfo.getProperties() == XSTPClient.IDX_CP_REMOTE) {
      return;
    }

    // propagate the client listing for normal topic destinations
    // to the rest of the cluster
    if(getDestinationType() == 1 &&
       !_remoteReg ) {

      Participant delegate = ResourceManagerDriver.getInstance().
        getModule("server-transport");
      if(delegate != null) {
        // The flag is set only when the transport module exists, so without it each new client
        // tries again.
        _remoteReg = true;

        int instanceNum = ResourceManagerDriver.getInstance().
          getOpen3Config().getServerConfig().getInstanceNum();
        XSTPClient regClient = new XSTPClient(getHash(),
                                              new Integer(instanceNum).toString(),
                                              XSTPClient.IDX_CT_STANDARD,
                                              XSTPClient.IDX_CP_REMOTE,
                                              null,null,
                                              new XSTPSuperID(getGUID().toString(),
                                                              0,
                                                              0),
                                              getXSTPDestination(),null);
        XSTPRegistration outReg = new XSTPRegistration();
        outReg.addRegInfo(regClient);
        outReg.setRegAction(XSTPRegistration.IDX_ACT_ADD);

        delegate.processMessage(new MessageInstance(outReg,this));
      }
    }

  }



  protected boolean shouldRemoveRegistration(RegInstance reg) {

    // Types 0 and 1 (browser) are removed directly; type 4 removal is handed to the monitor and
    // false is returned so the registration stays until the monitor acts.
    if(reg._clientInfo.getType() == XSTPClient.IDX_CT_STANDARD || reg._clientInfo.getType() == XSTPClient.IDX_CT_BROWSER) {
      return true;
    } else { // need outgoing message
      DelegatedParticipant monitor = null;
      switch(reg._clientInfo.getType()) {
      case XSTPClient.IDX_CT_MON_DESTINATION:
        if(!_enableExtRegMonitor) {
          _err.logMessage(5,
                          6,
                          "removeRegistration()",
                          "External registration monitor is " +
                          "disabled - can't remove");
          return false;
        } else {
          monitor = _regMonitor;
        }
        break;

      default:
        if(Open3Error.isLevelEnabled(5, 6)) {
          _err.logMessage(5,
                          6,
                          "removeRegistration()",
                          "invalid client type: " +
                          reg._clientInfo.getType());
        }
        return false;
      }

      if(monitor != null) {
        XSTPRegistration outReg = new XSTPRegistration();
        outReg.setRegAction(XSTPRegistration.IDX_ACT_REMOVE);
        outReg.addRegInfo(reg._clientInfo);
        monitor.processMessage(new MessageInstance(outReg,reg._participant));
      }
      return false;
    }
  }



  protected void notifyRemoveRegistration(RegInstance reg) {
    if(_enableExtRegMonitor && _regMonitor != null && _regMonitor.getClientCount() >0) {
      DataMonitorMsg dmm = new DataMonitorMsg(reg._clientInfo,
                                              XSTPRegistration.IDX_ACT_REMOVE);
      _regMonitor.processMessage(new MessageInstance(dmm));
    }

    // no clients left - stop and clear pending data
    if (_clients.size() == 0) {
      getDelegate().stopData();
      getDelegate().removeDataMessages();
    }
    // clients with property 2 are not propagated
    if(reg._clientInfo.getProperties() == XSTPClient.IDX_CP_REMOTE) {
      return;
    }

    // user clients can trigger the removal of a topic listing
    // from the rest of the cluster
    if(getDestinationType() == 1 &&
       _remoteReg ) {

      // check whether only property-2 clients remain
      boolean internalsOnly = true;
      Iterator i = _clients.iterator();
      for(;i.hasNext();) {
        RegInstance regObj = (RegInstance) i.next();

        if(regObj._clientInfo.getProperties() != XSTPClient.IDX_CP_REMOTE) {
          // found another propagated registration so don't remove it
          internalsOnly = false;
          break;
        }
      }

      if(internalsOnly) {
        Participant delegate = ResourceManagerDriver.getInstance().
          getModule("server-transport");

        if(delegate != null) {

          // announce the removal to the rest of the cluster
          int instanceNum = ResourceManagerDriver.getInstance().
            getOpen3Config().getServerConfig().getInstanceNum();
          XSTPClient regClient = new XSTPClient(getHash(),
                                                new Integer(instanceNum).toString(),
                                                XSTPClient.IDX_CT_STANDARD,
                                                XSTPClient.IDX_CP_REMOTE,
                                                null,null,
                                                new XSTPSuperID(getGUID().toString(),
                                                                0,
                                                                0),
                                                getXSTPDestination(),null);
          XSTPRegistration outReg = new XSTPRegistration();
          outReg.addRegInfo(regClient);
          outReg.setRegAction(XSTPRegistration.IDX_ACT_REMOVE);

          delegate.processMessage(new MessageInstance(outReg,this));
        }


        // we no longer mark any remote registration
        _remoteReg = false;
      }
    }
  }


  // when set, persisted data is delivered directly without durable acks
  protected void enableIgnore(boolean enable) {
    _ignorePersist = enable;
  }


  private void startMonitors() {
    // Only shuts down a stat monitor; this method never creates one.
    if(!_enableExtStatMonitor && _statMonitor != null) {
      _statMonitor.shutdown();
      _statMonitor = null;
    }

    // Create or shut down the registration monitor to match the flag; calling again with an
    // unchanged flag does nothing.
    if(_enableExtRegMonitor && _regMonitor == null) {
      _regMonitor = new RegistrationMonitor(this);
    } else if (!_enableExtRegMonitor && _regMonitor !=null) {
      _regMonitor.shutdown();
      _regMonitor = null;
    }
  }

}
