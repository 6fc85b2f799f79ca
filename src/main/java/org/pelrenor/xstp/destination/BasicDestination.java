/*
 * Acts as an abstract destination wrapped around a queuing delegate, keeping its identity in an
 * XSTPDestination record, counting traffic in DestinationStatistics and holding a list of
 * RegInstance registrations. Registration messages are unpacked client by client, each add or
 * removal is put to the subclass hooks, and the reply is sent to the message's first participant.
 * Data flow on the delegate is started once a client is registered and stopped when the list
 * empties. Configuration sets the report type and delegate limits, falling back to schema defaults
 * on bad values, while information and request messages of any type are counted as ignored and
 * closed.
 */
package org.pelrenor.xstp.destination;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.pelrenor.util.Open3Error;
import org.pelrenor.xstp.base.DelegatedParticipant;
import org.pelrenor.xstp.base.QueuingParticipant;
import org.pelrenor.xstp.base.ResourceManagerDriver;
import org.pelrenor.xstp.config.ConfigException;
import org.pelrenor.xstp.config.CoreComponent;
import org.pelrenor.xstp.config.Param;
import org.pelrenor.xstp.message.MessageInstance;
import org.pelrenor.xstp.message.XSTPClient;
import org.pelrenor.xstp.message.XSTPData;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPInformation;
import org.pelrenor.xstp.message.XSTPRegistration;
import org.pelrenor.xstp.message.XSTPRequest;
import org.pelrenor.xstp.message.information.InfoDeregAccepted;
import org.pelrenor.xstp.message.information.InfoDeregRejected;
import org.pelrenor.xstp.message.information.InfoRegAccepted;
import org.pelrenor.xstp.message.information.InfoRegRejected;
import org.pelrenor.xstp.message.selector.MessageSelector;

/** A basic Destination implementation which handles all messaging, excluding actual data message implementation.
*/
public abstract class BasicDestination extends DelegatedParticipant implements Destination
{
  /** Error/logging object.
   */
  private Open3Error _err = new Open3Error("BasicDestination");
    
  /** Registration support info structure.
   */
  private XSTPDestination _destInfo = new XSTPDestination();

  /** Data Flow Statistics.
   */
  protected DestinationStatistics _stats = new DestinationStatistics();

  /** Registration list.
   */
  protected ArrayList _clients = new ArrayList();

  /** Report type.
   */
  private ReportType _reportType = ReportType.WHEN_RELEVANT;
        
  /** Constructor.
   */
  public BasicDestination(QueuingParticipant delegate)
  {
    // The delegate has to be in place first, because the destination name is taken from the
    // delegate's GUID.
    super(delegate);
    // Set the destination name to the delegate GUID.
    setDestinationName(getDelegate().getGUID().toString());
    // Setting the namespace after the name refreshes the logger's class name to
    // "BasicDestination[guid@default]".
    setDestinationNamespace("default");

    // Statistics time is measured from construction, not from when data starts.
    _stats.markStart();

    // Set up the destination info.
    _destInfo.setGUID(this.getGUID());
    // The instance number is read through the ResourceManagerDriver singleton, so that driver's
    // server configuration has to be loaded before a destination is built.
    _destInfo.setInstance
    (ResourceManagerDriver.getInstance().getOpen3Config().getServerConfig().getInstanceNum());
  }

  /**
   * Each of the four parameters is read on its own, so one invalid value falls back to its schema
   * default without affecting the others.
   */
  public void setConfiguration(CoreComponent configInfo)
  {
    try
    {
      try
      {
        Param param = configInfo.getParam(DestinationSchema.REPORT_TYPE);
        // The configured integer is mapped to a ReportType.
        setReportType(ReportType.get(param.intValue()));
      }
      catch(ConfigException ce)
      {
        _err.logMessage(3, 
                        6,
                        "setConfiguration()",
                        "Report type was invalid: " + ce);
        // The schema default for report-type is "2", so a bad value ends up as ReportType.get(2).
        Param defaultParam = DestinationSchema.REPORT_TYPE.toParam();
        setReportType(ReportType.get(defaultParam.intValue()));
      }

      try
      {
        Param param = configInfo.getParam(DestinationSchema.CLEAN_EXPIRED_INTERVAL);
        // On failure the schema default of 10 is used instead.
        getDelegate().setCleanExpiredInterval(param.intValue());
      }
      catch(ConfigException ce)
      {
        _err.logMessage(3, 
                        6,
                        "setConfiguration()",
                        "Clean Expired Interval was invalid: " + ce);
        getDelegate().setCleanExpiredInterval
        (DestinationSchema.CLEAN_EXPIRED_INTERVAL.toParam().intValue());
      }

      try
      {
        Param param = configInfo.getParam(DestinationSchema.MAX_MESSAGES);
        // On failure the schema default of 0 is used instead.
        getDelegate().setMaxMessages(param.intValue());
      }
      catch(ConfigException ce)
      {
        _err.logMessage(3, 
                        6,
                        "setConfiguration()",
                        "Max Messages was invalid: " + ce);
        getDelegate().setMaxMessages
        (DestinationSchema.MAX_MESSAGES.toParam().intValue());
      }

      try
      {
        Param param = configInfo.getParam(DestinationSchema.MEMORY_HOLD);
        // On failure the schema default of 100 is used instead.
        getDelegate().setMemoryMesageHold(param.intValue());
      }
      catch(ConfigException ce)
      {
        _err.logMessage(3, 
                        6,
                        "setConfiguration()",
                        "Memory Hold was invalid: " + ce);
        getDelegate().setMemoryMesageHold
        (DestinationSchema.MEMORY_HOLD.toParam().intValue());
      }
    }
    catch(ConfigException ce)
    {
      // This is reached only if a schema default itself fails to convert; the unchecked
      // InternalError then propagates to the caller.
      throw new InternalError
      ("Default configuration could not be used: " + ce);
    }
  }

  public final void setReportType(ReportType reportType)
  {
    _reportType = reportType;
  }

  public final ReportType getReportType()
  {
    return _reportType;
  }

  public final String getDestinationName()
  {
    return _destInfo.getName();
  }

  public final String getDestinationNamespace()
  {
    return _destInfo.getNamespace();
  }

  public final int getDestinationType()
  {
    return _destInfo.getType();
  }

  public final String getHash()
  {
    if(_destInfo != null)
    {
      return _destInfo.getHash();
    }
    else
    {
      return null;
    }
  }

  public final XSTPDestination getXSTPDestination()
  {
    // Callers get a clone, not the live record, so the name, namespace and GUID kept here are not
    // changed through the returned object.
    return (XSTPDestination)_destInfo.clone();
  }

  public final void setDestinationName(String name)
  {
    _destInfo.setName(name);
    // The logger name follows every rename; for example, name "abc" in namespace "default" gives
    // "BasicDestination[abc@default]".
    _err.setClassName("BasicDestination[" + _destInfo.getName() + "@" + _destInfo.getNamespace() + "]");
  }

  public final void setDestinationNamespace(String namespace)
  {
    _destInfo.setNamespace(namespace);
    _err.setClassName("BasicDestination[" + _destInfo.getName() + "@" + _destInfo.getNamespace() + "]");
  }

  public final int getClientCount()
  {
    return _clients.size();
  }

  /**
   * Gets an iterator of XSTPClient objects which represent the current registered clients. 
   */
  public final Iterator getRegisteredClients()
  {
    // Client info is copied into a new list while holding the lock, so the returned iterator walks
    // a snapshot that later adds or removals do not touch.
    ArrayList registered = new ArrayList();

    synchronized(_clients)
    {
      Iterator clientIt = _clients.iterator();
      while(clientIt.hasNext())
      {
        registered.add(((RegInstance)clientIt.next())._clientInfo);
      }
    }

    return registered.iterator();
  }

  protected final Iterator getRegInstances()
  {
    // This iterates the live registration list, not a snapshot, and takes no lock; synchronizing
    // on _clients is left to the caller.
    return _clients.iterator();
  }                   

  public void notifyGUIDChange()
  {
    // Keeps the record's GUID in step with the participant's GUID after it changes.
    _destInfo.setGUID(getGUID());
  }

  public boolean shouldQuit()
  {
    return false;
  }

  /** Counts the received message; always accepts it into the queue.
   */
  public boolean shouldAddToQueue(MessageInstance msgInst)
  { 
    // Every queued message is counted as received, and data messages are also counted separately.
    _stats._msgReceived++;
    if(msgInst.getMsgType() == XSTPData.IDX_TYPE_DATA)
    {
      _stats._dataReceived++;
    }
    return true;
  }

  /** Notifies destination that the <code>QueuingParticipant</code> has started.
   * Default implementation does nothing.
   */
  public void notifyRunStarted()
  {
  }

  /** Notifies destination that the QueuingParticipant has stopped.
   * Default implementation does nothing.
   */
  public void notifyRunStopped()
  { 
  }

  /** Processess a message which has expired.
   * Default implementation removes a persistent message from persistence and closes the instance.
   */
  public void notifyMessageExpired(MessageInstance msgInst)
  {
    // Both the all-types and the data-only expiry counters are updated before any cleanup.
    _stats._msgExpired++;
    if(msgInst.getMsgType() == XSTPData.IDX_TYPE_DATA)
    {
      _stats._dataExpired++;
    }
    // For persistent messages, a data message is acknowledged in persistence on behalf of this
    // destination using a clone of its record, and any other type is removed by its message GUID.
    if(msgInst.isPersistent())
    {
      try
      {
        if(msgInst.getMsgType() == XSTPData.IDX_TYPE_DATA)
        {
          XSTPData dataMessage = msgInst.getDataMessage();
          ResourceManagerDriver.getPersistence().notifyAck
          (dataMessage, dataMessage.getAckID(), getXSTPDestination());
        }
        else
        {
          ResourceManagerDriver.getPersistence().removeMessage(msgInst.getMsgGUID());
        }
      }
      catch(Exception e)
      {
        // A persistence failure is only logged, so the instance is still closed below.
        _err.logMessage(4, 
                        2,
                        "notifyMessageExpired()",
                        "Could not remove expired message [" + msgInst.getMsgGUID() + "]: " + e);
      }
    }
    msgInst.close();
  }

  /** Handles a <code>XSTPRegistration</code> message.
   */
  public void handleRegistration(MessageInstance msgInst)
  {
    _err.logMessage(5, 
                    6,
                    "handleRegistration()", "registration received");
    XSTPRegistration regMessage = null;
    try
    {
      regMessage = msgInst.getRegMessage();
    }
    catch(Exception e)
    {
      _err.logMessage(3, 
                      6,
                      "handleRegistration()", "Could not get message instance: ["
                      + msgInst.getMsgGUID() + "]: " + e);
      // Returning here leaves the instance unclosed and counts nothing.
      return;
    }
    
    _stats._msgProcessed++;
    // Only the add and remove actions are handled, and each client in the message is treated
    // separately.
    if(regMessage.getRegAction() == XSTPRegistration.IDX_ACT_ADD)
    {
      Collection clients = regMessage.getRegInfo();
      Iterator clientIt = clients.iterator();
      while(clientIt.hasNext())
      {
        XSTPClient temp = (XSTPClient)clientIt.next();
        MessageSelector tempSel = null;
        // A client without a selector gets a null selector; a selector that fails to parse gets an
        // InfoRegRejected reply and that client is skipped.
        if(temp.getSelector() != null)
        {
          try
          {
            tempSel = new MessageSelector(temp.getSelector());
          }
          catch(Exception selEx)
          {
            msgInst.getFirstParticipant().processMessage
            (new MessageInstance(new InfoRegRejected
            (temp, InfoRegRejected.INVALID_SELECTOR), this));
            continue;
          }        
        }
        
        RegInstance regInst = new RegInstance
        (msgInst.getFirstParticipant(), temp, tempSel);
        // A null result means no reply and no change, an InfoRegAccepted result adds the client,
        // and any other information message is sent back as the rejection.
        XSTPInformation reg = shouldAddRegistration(regInst);
        if(reg != null)
        {
	  if(reg instanceof InfoRegAccepted)
          {  
            _stats._regAddAccepted++;

            if(Open3Error.isLevelEnabled
            (5, 
             6))
            {
              _err.logMessage(5, 
                              6,
                              "handleRegistration()", "registration added :[" +
                              temp.getSuperID().getHash() + "]");
            }          
            // The add, the reply and notifyAddRegistration all run while _clients is locked, so a
            // snapshot never sees a client before its hook has run.
            synchronized(_clients)
            {
              _clients.add(regInst);
              msgInst.getFirstParticipant().processMessage
              (new MessageInstance(reg, this));
              notifyAddRegistration(regInst);
            }
            continue;
          }
          else
          {
            _stats._regAddRejected++;
            
            _err.logMessage(4, 
                            6,
                            "handleRegistration()", "illegal registration :[" +
                            temp.getSuperID().getHash() + "]");
            msgInst.getFirstParticipant().processMessage
            (new MessageInstance(reg, this));        
          }
        }
      }
      // Data flow starts when at least one client is registered and the delegate is stopped, so
      // later adds do not restart it.
      if(_clients.size() > 0 && getDelegate().isDataStarted() == false)
      {
        _err.logMessage(5, 
                        6,
                        "handleRegistration()", "starting data flow");
        getDelegate().startData();
      }
      // Once data is flowing, any messages held as undeliverable are merged back for delivery.
      if(getDelegate().isDataStarted() && getDelegate().getUndeliverableLength() > 0)
      {
        getDelegate().integrateUndeliverable();
      }
    }
    else if(regMessage.getRegAction() == XSTPRegistration.IDX_ACT_REMOVE)
    {
      Collection clients = regMessage.getRegInfo();
      Iterator clientIt = clients.iterator();
      while(clientIt.hasNext())
      {
        XSTPClient temp = (XSTPClient)clientIt.next();
        // This RegInstance has no selector and is only used to ask the subclass; matching against
        // the list is done by super ID.
        RegInstance regInst = new RegInstance(msgInst.getFirstParticipant(), temp);
        if(shouldRemoveRegistration(regInst))
        {
          if(Open3Error.isLevelEnabled
          (5, 6))
          {
            _err.logMessage(5, 
                            6, "handleRegistration()",
                            "delete normal registration :[" + temp.getSuperID().getHash() + "]");
          }          
          // The index tracks the iterator's position so remove(index) drops the matching element;
          // the loop breaks right after, so the iterator is not used after the list changes.
          int index = 0;
          boolean removed = false;
          synchronized(_clients)
          {
            Iterator clientListIter = _clients.iterator();
            while(clientListIter.hasNext())
            {
              RegInstance tempReg = (RegInstance)clientListIter.next();
              // Only the first registration with an equal super ID is removed, even if there are
              // duplicates.
              if(tempReg._clientInfo.getSuperID().equals(temp.getSuperID()))
              {
                if(Open3Error.isLevelEnabled
                (5, 
                 6))
                {
                  _err.logMessage(5, 
                                  6, 
                                  "handleRegistration()",
                                  "item removed :[" + temp.getSuperID().getHash() + "]");
                }
                _clients.remove(index);
                // A failed reply is swallowed so the removal still counts and the hook still runs.
                try
                {
                  msgInst.getFirstParticipant().processMessage
                  (new MessageInstance(new InfoDeregAccepted(temp), this));
                }
                catch(Exception e)
                {
                  // no recovery possible, give up.
                }
                // The hook receives the stored registration, with its selector, not the lookup
                // instance built above.
                notifyRemoveRegistration(tempReg);
                removed = true;
                _stats._regRemAccepted++;
                break;
              }
              index++;
            }
          }
          // If no matching client is found, the removal is counted as rejected and the client gets
          // an InfoDeregRejected reply.
          if(! removed)
          {
            _stats._regRemRejected++;
            _err.logMessage(4, 
                            6, "handleRegistration()",
                            "Item to be removed not found :[" + temp.getSuperID().getHash() + "]");
            try
            {
              msgInst.getFirstParticipant().processMessage
              (new MessageInstance(
                new InfoDeregRejected(temp, 4), this));
            }
            catch(Exception e)
            {
              // no recovery possible, give up.
            }
          }
          // This is checked for every removal the subclass allowed, including ones not found, so
          // stopData can be called on an already empty list.
          if(_clients.size() == 0)
          {
            _err.logMessage(5, 
                            6,
                            "handleRegistration()", "stopping data flow");
            getDelegate().stopData();
          }
        }
      }
    }
    else
    {
      // An unknown action is logged, and the instance is still closed below.
      _err.logMessage(4, 
                      6,
                      "handleRegistration()", "invalid action: " 
                      + regMessage.getRegAction());
    }
    // Every readable registration message is closed here, whatever its action.
    msgInst.close();
  }

 /** Handles a <code>XSTPInformation</code> message.
   */
  public void handleInformation(MessageInstance msgInst)
  {
    XSTPInformation infoMessage = null;
    try
    {
      infoMessage = msgInst.getInfoMessage();
    }
    catch(Exception e)
    {
      _stats._msgIgnored++;
      _err.logMessage(3, 
                      6,
                      "handleInformation()", "Could not get message instance: ["
                      + msgInst.getMsgGUID() + "]: " + e);
      // Unreadable information messages count as ignored and are not closed.
      return;
    }
    // The switch has only a default branch, so every information type is counted as ignored,
    // logged and closed.
    switch(infoMessage.getInformationType())
    { 
      default:
      {
        _stats._msgIgnored++;
        _err.logMessage(4, 
                      6,
                      "handleInformation()", "unhandled information message: " 
                      + infoMessage.getInformationType());
        msgInst.close();
        break;
      }
    }
  }

  /** Handles a <code>XSTPRequest</code> message.
   */
  public void handleRequest(MessageInstance msgInst)
  {
    XSTPRequest reqMessage = null;
    try
    {
      reqMessage = msgInst.getReqMessage();
    }
    catch(Exception e)
    {
      // Unreadable requests count as ignored and are returned without closing.
      _stats._msgIgnored++;
      _err.logMessage(3,
                      6,
                      "handleRequest()", "Could not get message instance: ["
                      + msgInst.getMsgGUID() + "]: " + e);
      return;
    }
    // As with information messages, every request type falls to the default branch.
    switch(reqMessage.getRequestType())
    { 
      default:
      {
        _stats._msgIgnored++;
        _err.logMessage(4,
                        6,
                        "handleRequest()", "unhandled request message: "
                        + reqMessage.getRequestType());        
        msgInst.close();
        break;
      }
    }
  }

  /**
   * The returned message is sent to the registering participant; InfoRegAccepted admits the
   * client, any other message rejects it, and null stays silent.
   */
  protected abstract XSTPInformation shouldAddRegistration(RegInstance regInst);

  /**
   * Called with _clients locked, after the accepted reply has been sent.
   */
  protected abstract void notifyAddRegistration(RegInstance regInst);

  /**
   * Returning false drops the removal silently, with no reply and no statistics.
   */
  protected abstract boolean shouldRemoveRegistration(RegInstance regInst);

  /**
   * Called with _clients locked, after the client has been removed from the list.
   */
  protected abstract void notifyRemoveRegistration(RegInstance regInst);
    
  protected final void setDestinationType(int destType)
  {
    // Subclasses set the type field carried in the destination record.
    _destInfo.setType(destType);
  }
}
