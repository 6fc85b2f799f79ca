/*
 * Queues incoming messages and handles them on threads of a shared WorkPool instead of its own.
 * Senders call processMessage, which files each message into a data queue or a queue for other
 * types. The pool repeatedly calls shortRun, which takes up to five messages per call and
 * dispatches them by type to the ParticipantLogic. Both sides meet on this object's monitor:
 * enqueuing calls notify to wake a shortRun waiting for work. A logic must be set before messages
 * arrive, since processMessage uses it without a null check.
 */
package org.pelrenor.xstp.base;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;

import org.pelrenor.util.Open3Error;
import org.pelrenor.util.Open3GUID;
import org.pelrenor.util.PriorityQueue;
import org.pelrenor.xstp.message.MessageInstance;

public class PooledRunParticipant implements QueuingParticipant, Poolable
{
   //Constants
   private static final int NUM_PRIORITIES = 10;
   
   //Instance data
   private Open3Error _err = new Open3Error("PooledRunParticipant");
   private Open3GUID _guid = new Open3GUID();
   /**
    * Set by shutdown() or by init() when no logic arrives; the next shortRun then removes this
    * participant from the pool.
    */
   private boolean _shutdown = false;
   private boolean _stopData = true; //Do not process basic data msgs. Default is true
   /**
    * True only between a successful init() and removeFromPool() or done(); isReady reports it.
    */
   private boolean _isRunning = false;
   /**
    * Queues for non-data messages, data messages (type 0) and undeliverable data messages, each
    * ordered by message priority over NUM_PRIORITIES levels.
    */
   private PriorityQueue _otherMsgQ = new PriorityQueue(NUM_PRIORITIES);
   private PriorityQueue _dataMsgQ = new PriorityQueue(NUM_PRIORITIES);
   private PriorityQueue _undelivQ = new PriorityQueue(NUM_PRIORITIES);
   private ParticipantLogic _logic = null;
   private WorkPool _pool = null;
   /**
    * Zero turns the hold and the message limit off.
    */
   private int _memoryMessageHold = 0;
   private int _cleanExpiredInterval = 0;
   private int _maxMessages = 0;
   
   //*STRUCTORS
   public PooledRunParticipant(WorkPool pool)
   { 
      _pool = pool; 
      // Registers with the pool at once; per Poolable, the pool calls init() on insertion, so the
      // logic may still be unset then.
      _pool.addPoolable(this);
   }
   
   //Implementation of Participant
   public final synchronized int getBusyFactor()
   { 
      // Undeliverable messages are not counted, so load and both limits look only at the two
      // active queues.
      return _otherMsgQ.size() + _dataMsgQ.size(); 
   }
   
   //Processes incoming messages. Participant will either ignore the message or
   //take ownership of the message and call Message.close() when it is done with it
   public void processMessage(MessageInstance msg)
   {
      _err.logMessage(5, 2, "processMessage()", "Adding message to Q");
      
      if (_logic.shouldAddToQueue(msg))
      {
         synchronized (this)
         {
            // The check runs before the add with a strict comparison: with a limit of 100, nothing
            // is dropped until 101 messages are queued. The undeliverable queue loses its head
            // first, then the data queue; an incoming non-data message is always queued.
            if (_maxMessages > 0)
            {
               if (getBusyFactor() > _maxMessages)
               {
                  //Get rid of oldest message
                  MessageInstance dropped = null;
                  if (_undelivQ.size() > 0)
                     dropped = (MessageInstance)_undelivQ.removeElement();
                  else if (_dataMsgQ.size() > 0)
                     dropped = (MessageInstance)_dataMsgQ.removeElement();
                  else if (msg.getMsgType() == 0)
                     dropped = msg;
                  if (dropped != null)
                  {
                     _err.logMessage(4, 2, "processMessage()", new StringBuffer("Message limit reached - dropping oldest message [").append(dropped.getMsgGUID()).append("]").toString());
                     _logic.notifyMessageExpired(dropped);
                     // If the incoming message was the one dropped, it has already been expired
                     // and must not be queued.
                     if ((dropped == msg))
                        return;
                  }
               }
            }
            
            if (msg.getMsgType() == 0)
            {
               // Above the hold threshold a data message has storeMessage() called on it, failures
               // ignored, but it is still queued in memory.
               if (_memoryMessageHold > 0)
               {
                  if (getBusyFactor() > _memoryMessageHold)
                  {
                     try
                     { msg.storeMessage(); }
                     catch (Exception e) {}
                  }
               }
               _dataMsgQ.addElement(msg, msg.getPriority());
            }
            else
               _otherMsgQ.addElement(msg, msg.getPriority());
            // Cuts short a shortRun waiting in wait(200), so the next pool call can take the new
            // message.
            notify();
         }
      }
      else
      {
         _err.logMessage(5, 2, "processMessage()", "Ignoring message - per processing logic");
         _logic.notifyMessageExpired(msg);
      }
   }
   
   //Shutdown this participant
   public final void shutdown()
   { 
      synchronized (this)
      {
         // shortRun sees this flag on its next call and leaves the pool; notify ends a current
         // wait early.
         _shutdown = true;
         notify();
      }
   }
   
   //Identity
   public final Open3GUID getGUID()
   { return _guid; }
   
   public final void setGUID(Open3GUID guid)
   { 
      _guid = guid;
      // Requires the logic to be set already.
      _logic.notifyGUIDChange();
   }
   
   //Enquiry method    
   public boolean isReady()
   { return _isRunning; }
   
   //Poolable Implementation  
   public void init() //called on insertion to pool
   {
      _err.logMessage(5, 3, "init()", "Participant started - pool processing has begun");
      
      // Clears any shutdown requested before this insertion into the pool.
      _shutdown = false;
      //Wait up to about 10 seconds for the logic to be set
      for (int i = 0; ((i < 100) && (_logic == null)); i++)
      {
         try
         {
            Thread.sleep(100);
         }
         catch (Exception e) {}
      }
      if (_logic == null)
      {
         _err.logMessage(2, 3, "init()", "No associated logic was set - shutting down");
         // With no logic, the next shortRun removes this participant from the pool.
         _shutdown = true;
      }
      else
      {
         _logic.notifyRunStarted();
         _isRunning = true;
      }
   }
   
   public void done() //all done, remove from pool
   {
      _err.logMessage(5, 3, "done()", "Participant pool has been shutdown");
      
      // removeAllMessages passes every queued message, undeliverable ones included, to
      // notifyMessageExpired before the logic hears the run stopped.
      _isRunning = false;
      
      //Get rid of queues
      removeAllMessages();
      
      if (_logic != null)
         _logic.notifyRunStopped();
   }
   
   public final void shortRun() //called by pool, do some short, lightweight work
   {
      // Each of these three checks calls removeFromPool and processes nothing.
      if (_logic == null)
      {
         _err.logMessage(2, 3, "shortRun()", "No associated logic is set - can't process");
         removeFromPool();
         return;
      }
      
      if (_shutdown)
      {
         _err.logMessage(5, 3, "shortRun()", "Participant shutdown is set");
         removeFromPool();
         return;
      }
      
      if (_logic.shouldQuit())
      {
         _err.logMessage(5, 3, "shortRun()", "ParticipantLogic indicates should quit");
         removeFromPool();
         return;
      }
      
      // At most five messages per call, keeping each pool turn short; the lock is held only while
      // taking a message, not while the logic handles it, so senders can enqueue meanwhile.
      for (int roundTrip = 0; (roundTrip < 5); roundTrip++)
      {
         MessageInstance msg = null;
         // While data is stopped only the non-data queue is read, so data messages stay queued
         // until startData.
         synchronized (this)
         {
            //Check for any messages to process
            if (shouldGoToSleep())
            {
               try
               { 
                  // With nothing to do, waits up to 200 ms or until notify, then returns without
                  // handling anything; the pool's next call takes any new message.
                  wait(200);
               }
               catch (InterruptedException e)
               {
                  _err.logMessage(4, 3, "shortRun()", "wait has been interrupted - exiting");
                  removeFromPool();
               }
               return;
            }
            else if (_stopData)
            {
               //Try to process a non-data message
               msg = getNextNonDataMessage();
            }
            else
               msg = getNextMessage();
         }
         
         // getNextMessage returns null when every queued message had expired; those were already
         // passed to notifyMessageExpired.
         if (msg == null)
         {
            _err.logMessage(5, 3, "shortRun()", "null message (could be expired) - skipping");
         }
         else //pass the message off to the logic
         {
            //Process the message
            _err.logMessage(5, 3, "shortRun()", "processing message");
            
            try
            {
               // Types 0 to 3 are data, registration, request and information; this code does not
               // close the message after its handler returns.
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
                  // An unknown type reaches no handler, so a persistent local copy is removed and
                  // the message is closed here.
                  default:
                     _err.logMessage(4, 2, "shortRun()", new StringBuffer("Unrecognized Message Type: ").append(msg.getMsgType()).toString());
                     if (msg.isPersistent() && !msg.isRemote())
                     {
                        _err.logMessage(4, 2, "shortRun()", new StringBuffer("Removing illegal persisted message [").append(msg.getMsgGUID()).toString());
                        try
                        { ResourceManagerDriver.getPersistence().removeMessage(msg.getMsgGUID()); }
                        catch (Exception e) {}
                     }
                     msg.close();  //done with it - will throw away msg
                     break;
               }
            }
            catch (Exception e)
            {
               // A handler exception is logged with its stack trace and the loop goes on to the
               // next message.
               _err.logMessage(3, 2, "shortRun()", new StringBuffer("Message processing (type = ").append(msg.getMsgType()).append(") error: ").append(e).toString());
               StringWriter st = new StringWriter();
               e.printStackTrace(new PrintWriter(st));
               _err.logMessage(3, 7, "shortRun()", st.toString());
            }
         }
      }
   }
   
   //QueuingParticipant Implementation
   public final void setParticipantLogic(ParticipantLogic logic) throws NullPointerException
   { 
      if (logic == null)
         throw new NullPointerException("The processing logic reference cannot be null");
      _logic = logic;
      // If init() already ran, the new logic is told the run started; otherwise init() tells it
      // once it finds the logic.
      if (_isRunning)
         _logic.notifyRunStarted();
   }
   
   public final synchronized int getProcessQueueLength()
   {
      return _otherMsgQ.size();
   }
   
   public final synchronized int getDataOnlyQueueLength()
   {
      return _dataMsgQ.size();
   }
   
   public final synchronized int getUndeliverableLength()
   {
      return _undelivQ.size();
   }
   
   public final boolean isDataStarted()
   { return !_stopData; }
   
   public final void setMemoryMesageHold(int interval)
   { _memoryMessageHold = interval; }
   
   public final int getMemoryMessageHold()
   { return _memoryMessageHold; }
   
   public final void setCleanExpiredInterval(int interval)
   { 
      _cleanExpiredInterval = interval; 
   }
   
   public final int getCleanExpiredInterval()
   { return _cleanExpiredInterval; }
   
   public final void setMaxMessages(int count)
   {
      _maxMessages = count;
   }
   
   public final int getMaxMessages()
   {
      return _maxMessages;
   }
   
   public final void addToUndeliverable(MessageInstance msg)
   { 
      // Only data messages are accepted; each gets storeMessage() before queueing, failures
      // ignored.
      if (msg.getMsgType() != 0)
         throw new IllegalArgumentException("Can only add data messages");
      try
      { msg.storeMessage(); }
      catch (Exception e) {}
      
      synchronized (this)
      {
         _undelivQ.addElement(msg, msg.getPriority());
      }
   }
   
   public final synchronized void integrateUndeliverable()
   {
      // Messages are reinstated last first, each to the front of its priority, so they keep
      // their order.
      java.util.Stack held = new java.util.Stack();
      while (!(_undelivQ.isEmpty()))
         held.push(_undelivQ.removeElement());
      while (!held.isEmpty())
      {
         MessageInstance msg = (MessageInstance)held.pop();
         // Each goes back into the data queue, not the undeliverable one, so it is delivered only
         // once data is started.
         reInstateMessage(msg);
      }
   }
   
   public final void reInstateMessage(MessageInstance msg)
   { 
      synchronized (this)
      {
         // Front of its priority rather than the back, so a returned message is retried before
         // others of that priority.
         _dataMsgQ.addElementToFront(msg, msg.getPriority());
         notify();
      }
   }
   
   public final synchronized Enumeration peekDataMessages()
   { 
      // With one queue empty the other's enumeration is returned directly; only when both hold
      // messages is a merged copy built, with undeliverable messages put at the front of their
      // priority ahead of queued data.
      if (_undelivQ.size() == 0)
         return _dataMsgQ.elements();
      if (_dataMsgQ.size() == 0)
         return _undelivQ.elements();
      
      //Both are occupied - sort out a complete list
      PriorityQueue both = new PriorityQueue(NUM_PRIORITIES);
      Enumeration all = _dataMsgQ.elements();
      while (all.hasMoreElements())
      {
         MessageInstance msg = (MessageInstance)all.nextElement();
         both.addElement(msg, msg.getPriority());
      }
      all = _undelivQ.elements();
      while (all.hasMoreElements()) {
         MessageInstance msg = (MessageInstance)all.nextElement();
         both.addElementToFront(msg, msg.getPriority());
      }
      return both.elements();
   }
   
   public final synchronized void removeDataMessage(MessageInstance msg)
   { 
      // Removes the message from whichever data queue holds it; it is not expired or closed here.
      _dataMsgQ.removeElement(msg);
      _undelivQ.removeElement(msg);
   }
   
   public final synchronized void removeDataMessages()
   {
      // Each data and undeliverable message goes to notifyMessageExpired before its queue is
      // cleared, so the logic can release it; this needs the logic set when messages are queued.
      Enumeration msgE = _dataMsgQ.elements();
      while (msgE.hasMoreElements())
      {
         MessageInstance msg = (MessageInstance)msgE.nextElement();
         _logic.notifyMessageExpired(msg);
      }
      _dataMsgQ.clear();
      
      msgE = _undelivQ.elements();
      while (msgE.hasMoreElements())
      {
         MessageInstance msg = (MessageInstance)msgE.nextElement();
         _logic.notifyMessageExpired(msg);
      }
      _undelivQ.clear();
   }
   
   public final synchronized void removeAllMessages()
   {
      removeDataMessages();
      
      Enumeration msgE = _otherMsgQ.elements();
      while (msgE.hasMoreElements())
      {
         MessageInstance msg = (MessageInstance)msgE.nextElement();
         _logic.notifyMessageExpired(msg);
      }
      _otherMsgQ.clear();
   }
   
   public final synchronized void stopData()
   {
      _err.logMessage(5, 2, "stopData()", "stopping data sends");
      _stopData = true;
   }
   
   public final synchronized void startData()
   {
      _stopData = false;
      // notify only when messages are waiting, waking a shortRun paused in wait(200).
      if (getBusyFactor() > 0)
      {
         _err.logMessage(5, 2, "startData()", "resuming data sends - data waiting");
         notify();
      }
      else
         _err.logMessage(5, 2, "startData()", "resuming data sends - no data available");
   }
   
   //Implementation specific methods
   private boolean shouldGoToSleep()
   {
      // Matches what shortRun can take: with data stopped only non-data messages count.
      if (_stopData)
         return getProcessQueueLength() <= 0;
      else
         return getBusyFactor() <= 0;
   }
   
   private synchronized MessageInstance getNextMessage()
   {
      // Non-data messages are always taken before data ones; an expired message is passed to the
      // logic and the search goes on, giving null only once both queues are empty.
      while ((!_dataMsgQ.isEmpty()) || (!(_otherMsgQ.isEmpty())))
      {
         MessageInstance msg = null;
         if (_otherMsgQ.isEmpty())
            msg = (MessageInstance)_dataMsgQ.removeElement();
         else
            msg = (MessageInstance)_otherMsgQ.removeElement();
         //Check for message expiration here
         if (!msg.hasExpired())
            return msg;
         //log message died here
         if (Open3Error.isLevelEnabled(5, 2))
            _err.logMessage(5, 2, "getNextNonDataMessage()", new StringBuffer("message has expired: [").append(msg.getMsgGUID()).append("]").toString());
         
         _logic.notifyMessageExpired(msg);
      }
      return null;
   }
   
   private synchronized MessageInstance getNextNonDataMessage()
   {
      // Called only after shouldGoToSleep found this queue non-empty under the same lock, so there
      // is a message to take.
      return (MessageInstance)_otherMsgQ.removeElement();
   }
   
   private void removeFromPool()
   {
      _err.logMessage(5, 3, "removeFromPool()", "Participant is done - removing from pool");
      
      // Marks the participant not running and tells the logic before asking the pool to drop it.
      _isRunning = false;
      if (_logic != null)
         _logic.notifyRunStopped();
      
      _pool.removePoolable(this);
   }
}
