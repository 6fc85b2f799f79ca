package org.pelrenor.xstp.base;

import java.util.Enumeration;

import org.pelrenor.util.Open3Error;
import org.pelrenor.util.Open3GUID;
import org.pelrenor.util.PriorityQueue;
import org.pelrenor.xstp.message.MessageInstance;

/**
 * This is a special class based on the conversation participant.  This class
 * represents the participant class that starts the run() method when the
 * class is instantiated.
 */
public class StartedParticipant implements QueuingParticipant, Runnable
{
    //-------- Private Data
    private static final int NUM_PRIORITIES = 10;
    /**
     * In milliseconds; getBusyFactor halves the counter only when the last recorded time is older
     * than this.
     */
    private static final int BF_TIMER = 2000; //time out of 2 seconds

    private Open3Error _err        = new Open3Error("StartedParticipant");
    private Open3GUID _guid        = new Open3GUID();
    
    private boolean _shutdown      = false;     //true when no more messages
    /**
     * Data messages are held until startData is called; only non-data messages are processed
     * before that.
     */
    private boolean _stopData      = true;      //true when we start off (listeners should start it)
    private boolean _isRunning     = false;
    
    /**
     * Type 0 messages go to _dataMsgQ; every other type goes to _otherMsgQ, which is always
     * drained first.
     */
    private PriorityQueue _otherMsgQ    = new PriorityQueue(NUM_PRIORITIES);
    private PriorityQueue _dataMsgQ     = new PriorityQueue(NUM_PRIORITIES);
    /**
     * Holds undeliverable data messages; it is not counted by getQueueSize, so it never triggers
     * the memory hold or a sleep decision.
     */
    private PriorityQueue _undelivQ     = new PriorityQueue(NUM_PRIORITIES);
    
    private ParticipantLogic _logic     = null;
    
    //--------------- Attribute Data
    private int _bfCounter               = 0;
    /**
     * Updated whenever getBusyFactor halves the counter, so the counter is halved at most once
     * per BF_TIMER.
     */
    private long _lastTime               = System.currentTimeMillis();
    
    //When the queue holds more than this number of messages, new data
    //messages are also stored to disk.
    private int _memoryMessageHold       = 0;
    
    //Note: not used :--)
    private int _cleanExpiredInterval    = 0;
    //This is the maximum amount of messages which can exists - when exceeded the oldest
    //message is dropped.
    private int _maxMessages             = 0;
    
    /**
     * Using this constructor, you'll still need to call setParticipantLogic
     */
    public StartedParticipant()
    {
        this("StartedParticipant", false);
    }
    
    /**
     * Using this constructor, you'll still need to call setParticipantLogic
     * but can choose to allow this thread to start processing after creation
     */
    public StartedParticipant(boolean allowProcessing)
    {
        this("StartedParticipant", allowProcessing);
    }
    
    /**
     * Thread error names - without starting this process
     */
    public StartedParticipant(String name)
    {
        this(name, false);
    }
    
    /**
     * When allowProcessing is true the thread starts before setParticipantLogic can be called;
     * run() waits up to about 10 seconds for it.
     */
    public StartedParticipant(String name,
                              boolean allowProcessing)
    {
        //save these
        _err.setClassName(name);
        if (allowProcessing)
        {
            if (name == null ||
                name.equals("StartedParticipant"))
            {
                // A null name still runs on a thread called "StartedParticipant", so nothing here
                // appends a null to the name.
                new Thread(this, "StartedParticipant").start();
            } else
            {
                new Thread(this, "StartedParticipant-" + name).start();
            }
        }
    }
    
    //---------------- Indicator Methods
    /**
     *  Use the Q size to determine if we are busy
     */
    public final synchronized int getBusyFactor()
    {
        // Returns the value from before any halving, so decay shows up only on the next call.
        int current = _bfCounter;
        long timer  = System.currentTimeMillis();
        if (timer > (_lastTime + BF_TIMER))
        {
            // Integer division; a counter of 7 becomes 3, then 1, then 0, at most once per BF_TIMER.
            _bfCounter = _bfCounter / 2;
            _lastTime = timer;
        }
        
        return current;
    }
    
    //---------------- Operational Methods
    /**
     * Adds this message to the appropriate list/Queue for the thread to
     * process.
     */
    public void processMessage(MessageInstance msg)
    {
        _err.logMessage(5, 2,
          "addToQueue()",
          "Adding message to Q");
                
        // Throws NullPointerException if no logic has been set; a rejected message is reported as
        // expired instead of queued.
        if (_logic.shouldAddToQueue(msg))
        {
            synchronized(this)
            {
                //if we have a limited queue size, and we have reached the size
                //then remove one of the older messages to keep the system from
                //blowing through that size.
                if (_maxMessages > 0 &&
                    getQueueSize() > _maxMessages)
                {
                    MessageInstance dropping = null;
                    if (_undelivQ.size() > 0)
                    {
                        // Drop order is undeliverable first, then waiting data; non-data messages
                        // are never dropped to make room.
                        dropping = (MessageInstance)_undelivQ.removeElement();
                    } else if (_dataMsgQ.size() > 0)
                    {
                        dropping = (MessageInstance)_dataMsgQ.removeElement();
                    } else if (msg.getMsgType() == 0)
                    {
                        // there was nothing else to remove, so instead of
                        // adding to the queue and having something else get
                        // removed, just remove this message.
                        dropping = msg;
                    }
                    
                    if (dropping != null)
                    {
                        _err.logMessage(4, 2,
                          "processMessage()",
                          "Message limit reached - dropping oldest message [" +
                          dropping.getMsgGUID() + "]");
                        _logic.notifyMessageExpired(dropping);
                        
                        //do this check, _just_ in case
                        if (dropping == msg)
                        {
                            // The incoming message was the one dropped and was already reported
                            // expired, so it must not also be queued.
                            return; //don't go any farther...
                        }
                    }
                }
                
                if (msg.getMsgType() == 0)
                {
                    //in case we are using the persisted message
                    //queue as an overflow for waiting transmissions
                    if (_memoryMessageHold > 0 &&
                        getQueueSize() > _memoryMessageHold)
                    {
                        try
                        {
                            msg.storeMessage();
                        } catch (Exception e)
                        {  } //keep playing along in error case
                    }
                    
                    _dataMsgQ.addElement(msg, msg.getPriority());
                } else
                {
                    _otherMsgQ.addElement(msg, msg.getPriority());
                }
                // Wakes the run thread if it is waiting in wait(1000).
                notify();
            }
        } else
        {
            _err.logMessage(5, 2,
              "addToQueue()",
              "Ignoring message - per processing logic");
            _logic.notifyMessageExpired(msg);
        }
    }
    
    /**
     * Indicates that this agent is done and should be removed.  There is no
     * way to undo this.
     */
    public final void shutdown()
    {
        synchronized(this)
        {
            _shutdown = true;
            notify();
        }
    }
    
    /**
     * Returns the GUID for the participant
     */
    public final Open3GUID getGUID()
    {
        return _guid;
    }
    
    /**
     * Sets the GUID for the participant - this is allowed to change at any point
     * in time (let's hope there isn't any real repurcussions for this)
     */
    public final void setGUID(Open3GUID guid)
    {
        _guid = guid;
        // Throws NullPointerException if called before setParticipantLogic.
        _logic.notifyGUIDChange();
    }
    
    /**
     * Returns true if this instance is running - false if not
     */
    public boolean isReady()
    {
        return _isRunning;
    }
    
    //---------------- Thread Core Methods
    /**
     * Processing method.  The <code>setParticipantLogic()</code> method is required
     * to have been called before this method is called (with a non-null value).
     */
    public final void run()
    {
        // Clears any shutdown from before the thread started, so calling shutdown before run() has
        // no effect.
        _shutdown = false;
        
        //assuming that this thread starting before the participantlogic has been
        //set - if it is not set, then give it 10sec to set this value
        for (int i = 0; i < 100 && _logic == null; i++)
        {
            try { Thread.sleep(100); } catch (Exception e) {}
        }
            
        if (_logic == null)
        {
            _err.logMessage(2, 3,
              "run()",
              "No associated logic was set - can't process");
            return;
        }
        
        _logic.notifyRunStarted();
        _isRunning = true;
        
        _err.logMessage(5, 3,
          "run()",
          "entering run loop");
        
        
        // The flags are read without holding the lock, so a change may take up to one wait timeout
        // to be seen.
        while (!_shutdown &&
               !_logic.shouldQuit())
        {
            //keep up before doing anything else
            if (getQueueSize() > _bfCounter)
            {
                _bfCounter = getQueueSize();
            }
            
            //this is just in case we flip from null to non-null value
            //before and during actual use.  If the value is set back to
            //null again, then it doesn't matter - we just skip this message.
            MessageInstance current = null;
            
            synchronized(this)
            {
                
                // A timed wait means shouldQuit is checked at least once a second even if nothing
                // calls notify.
                if (shouldGoToSleep())
                {
                    try
                    {
                        wait(1000);
                    } catch (InterruptedException e)
                    {
                        _err.logMessage(4, 3,
                          "run()",
                          "sleep has been interrupted - exiting");
                        break;
                        
                    }
                    
                    continue;
                }
                
                //pick up the next message while in here
                if (_stopData)
                {
                    // While data is stopped only _otherMsgQ is read, so data messages stay queued
                    // untouched.
                    current = getNextNonDataMessage();
                } else
                {
                    current = getNextMessage();
                }
            }
            
            // getNextMessage returns null once every remaining message had expired, and
            // getNextNonDataMessage returns null on an empty queue.
            if (current == null)
            {
                _err.logMessage(5, 3,
                  "run()",
                  "null message (could be expired) - skipping");
                continue;
            }
            
            _err.logMessage(5, 3,
              "run()",
              "processing message");
            try
            {
                // Types 0 to 3 are data, registration, request and information; any other type is
                // logged and closed.
                switch (current.getMsgType())
                {
                    case 0:
                    _logic.handleData(current);
                    break;
                    
                    case 1:
                    _logic.handleRegistration(current);
                    break;
    
                    case 2:
                    _logic.handleRequest(current);
                    break;
    
                    case 3:
                    _logic.handleInformation(current);
                    break;
    
                    default:
                    _err.logMessage(4, 2,
                      "run()",
                      "Unrecognized Message Type: " + current.getMsgType());
                    // Only local persisted messages are deleted from storage; remote ones are left
                    // alone.
                    if (current.isPersistent() &&
                        !current.isRemote())
                    {
                        _err.logMessage(4, 2,
                          "run()",
                          "Removing illegal persisted message [" +
                          current.getMsgGUID());
                        try
                        {
                            ResourceManagerDriver.getPersistence().removeMessage(current.getMsgGUID());
                        } catch (Exception e)
                        {  }
                    }
                    current.close();
                } //end switch
            } catch (Exception e)
            {
                // An exception from a handler only ends that message; the loop keeps running.
                _err.logMessage(3, 2,
                  "run()",
                  "Message processing (type = " + current.getMsgType() + ") error: " + e);
            }
        }
        
        _isRunning = false;
        _logic.notifyRunStopped();
        
        _err.logMessage(5, 3,
          "run()",
          "Thread is done");
    }
    
    /**
     * The participant logic is required to be set before a message is
     * processed.  Null values are not acceptable.
     */
    public final void setParticipantLogic(ParticipantLogic logic)
        throws NullPointerException
    {
        if (logic == null)
        {
            throw new NullPointerException("The processing logic reference " +
              "cannot be null");
        }
        
        _logic = logic;
        // If the thread is already running with older logic, the new logic is told the run has
        // started as well.
        if (_isRunning)
        {
            _logic.notifyRunStarted();
        }
    }

    /**
     * This is the current size of the process queue (non-data messages).
     */
    public final synchronized int getProcessQueueLength()
    {
        return _otherMsgQ.size();
    }
    
    /**
     * This is the current size of the queue of waiting data messages.  The
     * undeliverable messages are not counted here.
     */
    public final synchronized int getDataOnlyQueueLength()
    {
        return _dataMsgQ.size();
    }
    
    /**
     * Return the size of the list of messages which couldn't be delivered
     * to the facilitator.  This list is maintained internally without interference
     * from the user.
     */
    public final synchronized int getUndeliverableLength()
    {
        return _undelivQ.size();
    }
    
    /**
     * Whether data messages are being sent or not.
     */
    public final boolean isDataStarted()
    {
        // Not synchronized, so a concurrent start or stop may not be seen right away.
        return !_stopData;
    }
    
    /**
     * Allows setting the number of messages to start holding messages in
     * persistance
     */
    public final void setMemoryMesageHold(int memMesgCount)
    {
        _memoryMessageHold = memMesgCount;
    }
    
    /**
     * Returns the number of messages this class will shove into persistence
     */
    public final int getMemoryMessageHold()
    {
        return _memoryMessageHold;
    }
    
    /**
     * Stores the interval used for cleaning expired messages.
     */
    public final void setCleanExpiredInterval(int timeBetweenTests)
    {
        _cleanExpiredInterval = timeBetweenTests;
    }
    
    public final int getCleanExpiredInterval()
    {
        return _cleanExpiredInterval;
    }
    
    /**
     * Allows a limit to be set on the maximum number of messages which
     * may be waiting in the queues.  When this will be
     * exceeded we must drop the oldest messages to make room for the
     * newer one.  This is a worst case scenario situation.
     * Note: 0 or fewer turns off this option
     */
    public final void setMaxMessages(int m)
    {
        _maxMessages = m;
    }
    
    /**
     * Returns the maximum number of messages which can exist for this
     * participant.  0 indicates that no limit has been set.
     */
    public final int getMaxMessages()
    {
        return _maxMessages;
    }
    
    /**
     * Allows the calling object to store this message away for later processing.
     * This is usually used when the message(s) can't be sent out due to load
     * issues.  Since all storage goes through this objects, the processors
     * don't need to keep their own.
     */
    public final void addToUndeliverable(MessageInstance msg)
    {
        // Only data messages (type 0) may be stored as undeliverable.
        if (msg.getMsgType() != 0)
        {
            throw new IllegalArgumentException("Can only add data messages");
        }
        
        //make sure that this message has made it to safety of disk
        try
        {
            // A failed store is ignored and the message is still queued in memory.
            msg.storeMessage();
        } catch (Exception e)
        {  } //keep playing along in error case
        // Added while holding the object lock, like the other writers of these queues.
        synchronized(this)
        {
            _undelivQ.addElement(msg, msg.getPriority());
        }
    }
    
    /**
     * Integrates back all the undelivered messages.  This should only be called
     * after the call to <code>stopData()</code>.
     */
    public final void integrateUndeliverable()
    {
        // Each message is put at the front of the data queue, so held messages are processed
        // before new ones of the same priority.
        synchronized(this)
        {
            while (!_undelivQ.isEmpty())
            {
                reInstateMessage((MessageInstance)_undelivQ.removeElement());
            }
        }
    }

    /**
     * Allows a message(s) to be placed back onto the front of the data queue
     * by its priority.  NOTE: this is not the route that undeliverable
     * messages should take, since a more efficient method has been provided
     * to manage these messages
     */
    public final void reInstateMessage(MessageInstance msg)
    {
        synchronized(this)
        {
            _dataMsgQ.addElementToFront(msg, msg.getPriority());
            notify();
        }
    }
    
    /**
     * Allows looking at the data-only messages waiting for processing with
     * out having to remove them.
     */
    public final synchronized Enumeration peekDataMessages()
    {
        // When only one queue has entries, its own enumeration is returned rather than a merged
        // copy.
        if (_undelivQ.size() == 0)
        {
            return _dataMsgQ.elements();
        } else if (_dataMsgQ.size() == 0)
        {
            return _undelivQ.elements();
        }

        //doing this in this manner, because I don't want to use the official
        //queue because then the processing would not be in priority order
        PriorityQueue q = new PriorityQueue(NUM_PRIORITIES);
        Enumeration e = _dataMsgQ.elements();
        while (e.hasMoreElements())
        {
            MessageInstance msg = (MessageInstance)e.nextElement();
            //just pushing these last since we are dealing with them last
            q.addElement(msg, msg.getPriority());
        }
        
        e = _undelivQ.elements();
        while (e.hasMoreElements())
        {
            MessageInstance msg = (MessageInstance)e.nextElement();
            // Undeliverable messages go to the front of each priority level, matching the order
            // integrateUndeliverable would give them.
            q.addElementToFront(msg, msg.getPriority());
        }
        
        return q.elements();
    }
    
    /**
     * Allows an object to be removed from the data queue
     */
    public final synchronized void removeDataMessage(MessageInstance msg)
    {
        //it doesn't matter which one we are removing from
        //array will just return
        _dataMsgQ.removeElement(msg);
        _undelivQ.removeElement(msg);
    }
    
    /**
     * Allow all the data messages to be removed.  This removes the backup
     * messages and the undeliverable messages also.  The processing messages
     * aren't touched.
     */
    public final synchronized void removeDataMessages()
    {
        //these need to be notified of expired here just in case
        //they are waiting for other messages - We _used to_ depend on
        //the '_logic' object to handle the processing for removing
        //these message -- as, for example, the lowlevel listener,
        //would want to maintain the _activeMessages table for
        //a count of the messages in the system.
        Enumeration e = _dataMsgQ.elements();
        while (e.hasMoreElements())
        {
            MessageInstance msg = (MessageInstance)e.nextElement();
            _logic.notifyMessageExpired(msg);
        }
        // Every message is reported expired before the clear, so the logic can release whatever it
        // tracks for them.
        _dataMsgQ.clear();
        
        e = _undelivQ.elements();
        while (e.hasMoreElements())
        {
            MessageInstance msg = (MessageInstance)e.nextElement();
            _logic.notifyMessageExpired(msg);
        }
        _undelivQ.clear();
    }
    
    /**
     * This will remove all the messages in the system - all waiting to be
     * processed messages, the backed up messages, and the undeliverable
     * ones.
     */
    public final synchronized void removeAllMessages()
    {
        // Data and undeliverable queues are emptied first, then the non-data queue.
        removeDataMessages();

        //these need to be notified of expired here just in case
        //they are waiting for other messages - We _used to_ depend on
        //the '_logic' object to handle the processing for removing
        //these message -- as, for example, the lowlevel listener,
        //would want to maintain the _activeMessages table for
        //a count of the messages in the system.
        Enumeration e = _otherMsgQ.elements();
        while (e.hasMoreElements())
        {
            MessageInstance msg = (MessageInstance)e.nextElement();
            _logic.notifyMessageExpired(msg);
        }
        _otherMsgQ.clear();
    }
    
    /**
     * Informs this Participant to stop sending data messages.  Any data 
     * messages will be put in a holding place until the data is restarted.
     * Also other messages, such as ACK/NAKs will still be processed along
     * all other messages - other than data.
     */
    public final synchronized void stopData()
    {
        _err.logMessage(5, 2, 
        "stopData()",
        "stopping data sends");
        _stopData = true;
    }
    
    /**
     * Informs this Participant that it may start sending data messages again.
     * If any messages were waiting they will be informed and allowed to send.
     */
    public final synchronized void startData()
    {
        _stopData = false;
        // Only notify when there is something to do; otherwise the thread keeps its timed wait.
        if (getQueueSize() > 0)
        {
            _err.logMessage(5, 2,
            "startData()",
            "resuming data sends - data waiting");
            notify();
        } else
        {
            _err.logMessage(5, 2,
              "startData()",
              "resuming data sends - no data available");
        }
    }

    //------------- Private Methods
    /**
     * Lets the thread know if it needs to go to sleep yet or not.
     */
    private boolean shouldGoToSleep()
    {
        // Only the non-data queue counts while data is stopped, so waiting data alone does not
        // wake the loop.
        if (_stopData)
            return (getProcessQueueLength() <= 0);
        else
            return (getQueueSize() <= 0);
    }
    
    /**
     * Pulls data off of the array.
     */
    private synchronized MessageInstance getNextMessage()
    {
        MessageInstance msg = null;
        // Non-data messages always come first; expired messages are reported and skipped until a
        // live one is found or both queues are empty.
        while (!_dataMsgQ.isEmpty() ||
               !_otherMsgQ.isEmpty())
        {
            if (!_otherMsgQ.isEmpty())
            {
                msg = (MessageInstance)_otherMsgQ.removeElement();
            } else
            {
                msg = (MessageInstance)_dataMsgQ.removeElement();
            }

            if (!msg.hasExpired())
            {
                //keep this one
                break;
            }
            
            //it's a dead message - keep looking and notify the processing
            //logic that it has expired
            if (Open3Error.isLevelEnabled(5, 2))
                _err.logMessage(5, 2,
                  "getNextNonDataMessage()",
                  "message has expired: [" + msg.getMsgGUID() + "]");
            _logic.notifyMessageExpired(msg);
            msg = null;
        }
        
        return msg;
    }
    
    /**
     * Gets the next non-data message (high priority) from the list.
     */
    private synchronized MessageInstance getNextNonDataMessage()
    {
        // Only the non-data queue is read and expiry is not checked here.
        return (MessageInstance)_otherMsgQ.removeElement();
    }
    
    //---------------- Internal Methods
    private int getQueueSize()
    {
        // Undeliverable messages are left out of this count.
        return (_otherMsgQ.size() + _dataMsgQ.size());
    }
}
// End Class: StartedParticipant
