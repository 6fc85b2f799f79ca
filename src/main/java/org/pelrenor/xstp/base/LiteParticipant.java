/*
 * Handles each message at once on the calling thread instead of queuing it. processMessage filters
 * the message on readiness, the logic's shouldAddToQueue, the data-stopped flag and expiry, then
 * dispatches it by type to the ParticipantLogic while holding this object's lock, so one message
 * is handled at a time. The queue-related QueuingParticipant methods do nothing or report zero.
 * Data messages are dropped until startData is called.
 */
package org.pelrenor.xstp.base;

import java.util.Enumeration;
import java.util.Vector;

import org.pelrenor.util.Open3Error;
import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.message.MessageInstance;

public class LiteParticipant implements QueuingParticipant
{
   //Instance data
   private Open3Error _err = new Open3Error("LiteParticipant");
   private Open3GUID _guid = new Open3GUID();
   private boolean _shutdownCalled = false;
   /**
    * Starts as a do-nothing logic, so accepted messages are handled and discarded even before
    * setParticipantLogic is called.
    */
   private ParticipantLogic _logic = new NoOpParticipantLogic();
   private boolean _stopData = true; //Do not process basic data msgs. Default is true
   
   //*STRUCTORS
   public LiteParticipant()
   { //No-op
   }
   
   /**
    * The value is used only to configure the logger through setThread.
    */
   public LiteParticipant(int thread)
   { _err.setThread(thread); }
   
   //Implementation of Participant
   public final int getBusyFactor()
   { return 0; } //lite - so always return 0
   
   //Processes incoming messages. Participant will either ignore the message or
   //take ownership of the message and call Message.close() when it is done with it
   public void processMessage(MessageInstance msg)
   { 
      // Once shut down, or once the logic asks to quit, the message is returned from untouched: it
      // is neither expired nor closed here.
      if (!isReady()) return;
      
      if (!_logic.shouldAddToQueue(msg))
      {
         _err.logMessage(5, 2, "addToQueue()", "Ignoring message - per processing logic");
         _logic.notifyMessageExpired(msg);
         return;
      }
      
      // Type 0 is a data message; while data is stopped such messages are expired through the
      // logic instead of handled.
      if (_stopData && (msg.getMsgType() == 0)) {
         _err.logMessage(5, 2, "addToQueue()", "Ignoring message - data is stopped");
         _logic.notifyMessageExpired(msg);
         return;
      }
   
      _err.logMessage(5, 2, "addToQueue()", "Processing message");
      
      // The lock makes concurrent callers wait for the message being handled to finish before
      // theirs is dispatched.
      synchronized (this)
      {
         //Check for expired messages here
         if (msg.hasExpired())
         {
            _logic.notifyMessageExpired(msg);
            return;
         }
         
         try
         {
            switch (msg.getMsgType())
            {
               case 0:
                  _logic.handleData(msg);
                  break;
               case 1:
                  _logic.handleRegistration(msg);
                  break;
               case 2:
                  _logic.handleRequest(msg);
                  break;
               case 3:
                  _logic.handleInformation(msg);
                  break;
               // An unknown type reaches no handler, so a persistent local copy is removed and the
               // message is closed here.
               default:
                  _err.logMessage(4, 2, "addToQueue()", new StringBuffer("Unrecognized Message Type: ").append(msg.getMsgType()).toString());
                  if (msg.isPersistent() && !msg.isRemote())
                  {
                     _err.logMessage(4, 2, "addToQueue()", new StringBuffer("Removing illegal persisted message [").append(msg.getMsgGUID()).toString());
                     try
                     { ResourceManagerDriver.getPersistence().removeMessage(msg.getMsgGUID()); }
                     catch (Exception e) {}
                  }
                  msg.close();
                  break;
            }
         }
         catch (Exception e)
         { _err.logMessage(3, 2, "addToQueue()", new StringBuffer("Message processing (type = ").append(msg.getMsgType()).append(") error: ").append(e).toString()); }
      }
   }
   
   //Shutdown this participant
   public void shutdown()
   { 
      // isReady turns false from here on, so every later message is returned from untouched.
      _shutdownCalled = true;
      _logic.notifyRunStopped();
   }
   
   //Identity
   public final Open3GUID getGUID()
   { return _guid; }
   
   public final void setGUID(Open3GUID guid)
   { 
      _guid = guid;
      _logic.notifyGUIDChange();
   }
   
   //Enquiry method    
   public final boolean isReady()
   { return !(_shutdownCalled || _logic.shouldQuit()); }
   
   //QueuingParticipant Interface
   public final void setParticipantLogic(ParticipantLogic logic)
   throws NullPointerException
   { 
      if (logic == null)
         throw new NullPointerException("The processing logic reference cannot be null");
      // The new logic is told the run started at once, since this participant has no separate
      // start step.
      _logic = logic; 
      _logic.notifyRunStarted();
   }
   
   public void stopData()
   {
      _stopData = true;
   }
   
   public void startData()
   {
      _stopData = false;
   }
   
   public boolean isDataStarted() {
      return !_stopData;
   }
   
   /**
    * Goes back through processMessage, so the message is filtered again, and any exception is
    * ignored.
    */
   public void reInstateMessage(MessageInstance msg)
   {
      try
      { processMessage(msg); }
      catch (Exception e) {}
   }
   
   //Lite implementations - always return 0,
   //can be nops since there is no message tracking
   public int getProcessQueueLength()
   { return 0; }
   public int getDataOnlyQueueLength()
   { return 0; }
   public int getUndeliverableLength()
   { return 0; }
   public void setMemoryMesageHold(int interval)
   {}
   public int getMemoryMessageHold()
   { return 0; }
   public void setCleanExpiredInterval(int interval)
   {}
   public int getCleanExpiredInterval()
   { return 0; }
   public void setMaxMessages(int interval)
   {}
   public int getMaxMessages()
   { return 0; }
   public void addToUndeliverable(MessageInstance msg)
   {}
   public void integrateUndeliverable()
   {}
   /**
    * Always an empty enumeration, since nothing is ever held.
    */
   public Enumeration peekDataMessages()
   {
      Vector empty = new Vector();
      return empty.elements();
   }
   public void removeDataMessages()
   {}
   public void removeAllMessages()
   {}
   public void removeDataMessage(MessageInstance msg)
   {}
}
