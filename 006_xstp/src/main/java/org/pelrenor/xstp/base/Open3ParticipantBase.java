package org.pelrenor.xstp.base;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Properties;

import org.pelrenor.util.Open3Error;
import org.pelrenor.util.Open3GUID;
import org.pelrenor.util.PriorityQueue;
import org.pelrenor.xstp.message.MessageInstance;
import org.pelrenor.xstp.message.XSTPData;
import org.pelrenor.xstp.message.XSTPInformation;
import org.pelrenor.xstp.message.XSTPMessage;
import org.pelrenor.xstp.message.XSTPRegistration;
import org.pelrenor.xstp.message.XSTPRequest;

/**
 * Base for participants that run their own thread and drain a priority queue of messages, passing
 * each one to the handler for its type. The instance monitor guards the queues and flags, and
 * every producer calls notify() after adding so that run() wakes up from wait().
 */
public abstract class Open3ParticipantBase implements Participant {
  protected Open3Error      _err;
  protected Open3GUID       _guid;
  protected boolean         _shutdown;
  protected ResourceManager _server;

  private PriorityQueue  _msgQ;
  private PriorityQueue  _dataMsgQ;
  private PriorityQueue  _undelivQ;
  private boolean        _stopData;
  private long           _nextTime;
  private int            _time;
  private int            _memoryMessageHold;
  private int            _cleanExpiredInterval;

  public Open3ParticipantBase() {
    this(null, -1);
  }

  public Open3ParticipantBase(ResourceManager server) {
    this(server, -1);
  }

  /**
   * Without a server, defaults are used: no memory hold and a clean interval of 10. With a server,
   * both settings are read from the destination config, and a missing or non-numeric key makes
   * Integer.valueOf throw, so construction fails.
   */
  public Open3ParticipantBase(ResourceManager server, int thread) {
    _err = new Open3Error();
    _guid = new Open3GUID();
    _msgQ = new PriorityQueue(10);
    _dataMsgQ = new PriorityQueue(10);
    _undelivQ = new PriorityQueue(10);
    // Data starts out stopped, so only non-data messages are processed until startData() is
    // called.
    _stopData = true;
    _shutdown = false;
    _nextTime = 0;
    _time = 0;
    _memoryMessageHold = 0;
    _cleanExpiredInterval = 10;

    _server = server;
    _err.setClassName("Open3ParticipantBase");
    _err.setThread(thread);
    if (_server != null) {
      Properties p = _server.getConfiguration().getServerConfig()
                  .getDestinationConfig();
      _memoryMessageHold = Integer.valueOf(
              p.getProperty("memory-message-hold")).intValue();
      _cleanExpiredInterval = Integer.valueOf(
              p.getProperty("clean-expired-interval")).intValue();
    }
  }

  /**
   * Returns the number of queued messages (data and non data)
   */
  public synchronized int getQueueLength() {
    int total = _msgQ.size();
    total += _dataMsgQ.size();

    return total;
  }

  /**
   * Returns the number of messages in the general message queue
   */
  public synchronized int getNonDataLength() {
    return _msgQ.size();
  }

  /**
   * Returns the number of undeliverable messages
   */
  public synchronized int getUndeliverableLength() {
    return _undelivQ.size();
  }

  /**
   * add a message to the message queue
   */
  public boolean addToQueue(MessageInstance msg) {
    _err.logMessage(5, 2, "addToQueue()", "Adding message to Q");
    // The priority is read outside the lock, because reading it can log and does not touch shared
    // state.
    int priority = getSafePriority(msg.getMessage());
    synchronized (this) {
      _msgQ.addElement(msg, priority);
      notify();
    }
    return true;
  }

  /**
   * add a message to the message queue
   */
  public boolean addToQueue(XSTPMessage msg) {
    return addToQueue(new MessageInstance(msg, null));
  }

  /**
   * add a message to the message queue
   */
  public boolean addToQueue(XSTPMessage msg, Participant part) {
    return addToQueue(new MessageInstance(msg, part));
  }

  /**
   * adds an undeliverable message to the list of 
   * undeliverable messages.
   */
  public void addToUndeliverable(XSTPMessage msg) {
    addToUndeliverable(new MessageInstance(msg, null));
  }

  /**
   * adds an undeliverable message to the list of 
   * undeliverable messages.
   */
  public void addToUndeliverable(XSTPMessage msg, Participant part) {
    addToUndeliverable(new MessageInstance(msg, part));
  }

  /**
   * adds an undeliverable message to the list of 
   * undeliverable messages.
   */
  public void addToUndeliverable(MessageInstance msg) {
    int priority = getSafePriority(msg.getMessage());
    // This adds to the queue with no lock and no notify, unlike the other queue methods. Callers
    // that share this participant between threads have to serialize these calls themselves.
    _undelivQ.addElement(msg, priority);
  }

  /**
   * re-inserts all undelivered messages to 
   * the front of the queue. 
   */
  public void integrateUndeliverable() {
    while (!_undelivQ.isEmpty()) {
      MessageInstance msg = (MessageInstance) _undelivQ.removeElement();
      reInstateMessage(msg);
    }
  }

  /** adds a message back in to the queue of messages. 
   * this message is new at the front of the queue
   */
  public void reInstateMessage(XSTPMessage msg) {
    reInstateMessage(new MessageInstance(msg, null));
  }

  /** adds a message back in to the queue of messages. 
   * this message is new at the front of the queue
   */
  public void reInstateMessage(XSTPMessage msg, Participant p) {
    reInstateMessage(new MessageInstance(msg, p));
  }

  /** adds a message back in to the queue of messages. 
   * this message is new at the front of the queue
   */
  public void reInstateMessage(MessageInstance msg) {
    int priority = getSafePriority(msg.getMessage());
    synchronized (this) {
      _msgQ.addElementToFront(msg, priority);
      notify();
    }
  }

  /**
   * returns an enumeration of queued data messages
   */
  public Enumeration peekDataMessages() {
    // The enumeration is over the live data queue and is taken without the lock.
    return _dataMsgQ.elements();
  }

  /** returns the next message in the queue (data or non-data) 
   * (after performing age check)
   */
  protected synchronized MessageInstance getNextMessage() {
    MessageInstance xdata = null;
    // Expired messages are dropped and the loop keeps going, so a non-null result is never
    // expired. When every queued message has expired, the result is null.
    // Data messages are always served before general ones.
    while (!_dataMsgQ.isEmpty() || !_msgQ.isEmpty()) {
      if (!_dataMsgQ.isEmpty()) {
        xdata = (MessageInstance) _dataMsgQ.removeElement();
      } else {
        xdata = (MessageInstance) _msgQ.removeElement();
      }
      if (!hasMessageExpired(xdata.getMessage())) break;
      // message has expired
      notifyMessageExpired(xdata.getParticipant(), xdata.getMessage());
      // The cast is valid because only XSTPData can expire.
      _err.logMessage(5, 2, "getNextNonDataMessage()", "message has expired: [" +
                     ((XSTPData) xdata.getMessage()).getJMSMessageID() + 
                     "]"); 
      xdata = null;
    }

    return xdata;
  }

  /** returns the next non-data message in the queue
   * while moving any data messages to their queue
   * (after performing age check)
   */
  protected synchronized MessageInstance getNextNonDataMessage() {
    MessageInstance message = null;
    MessageInstance xdata = null;
    // Data messages found here are moved to the data queue, or dropped if they have expired, so
    // that they wait while data is stopped. The first non-data message ends the scan, and the
    // result is null if there is none.
    while (!_msgQ.isEmpty()) {
      xdata = (MessageInstance) _msgQ.removeElement();
      if (xdata.getMessage() instanceof XSTPData) {

        if (!hasMessageExpired(xdata.getMessage())) {
          int priority = getSafePriority(xdata.getMessage());
          _dataMsgQ.addElement(xdata, priority);
        } else {
          // message has expired
          notifyMessageExpired(xdata.getParticipant(), xdata.getMessage());
          _err.logMessage(5, 2, "getNextNonDataMessage()", "message has expired: [" +
                         ((XSTPData) xdata.getMessage()).getJMSMessageID() + 
                         "]"); 
        }
        continue;
      }
      message = xdata;
      break;
    }
    return message;
  }

  /**
   * Tells this participant to shut down
   */
  public void shutdown() {
    synchronized (this) {
      _shutdown = true;
      notify();
    }
  }

  /**
   * Stops the processing of data messages
   */
  protected synchronized void stopData() {
    _err.logMessage(5, 2, "stopData()", "stopping data sends");
    _stopData = true;
  }

  /**
   * Resumes the processing of data messages
   */
  protected synchronized void startData() {
    _stopData = false;
    // Notify only when something is queued, so the run loop takes the data path at once.
    if (getQueueLength() > 0) {
      _err.logMessage(5, 
                     2, 
                     "startData()", 
                     "resuming data sends - data waiting");
      notify();
    } else {
      _err.logMessage(5, 
                     2, 
                     "startData()", 
                     "resuming data sends - no data available");
    }
  }

  private boolean hasMessageExpired(XSTPMessage msg) {
    if (msg instanceof XSTPData) {
      // check expiration date
      long expiration = 0;
      try {
        expiration = ((XSTPData)msg).getJMSExpiration();
      }

      catch (Exception e) {
        _err.logMessage(4, 2, "hasMessageExpired()", "problem extracting expiration: " + e);
      }

      // A zero expiration means the message never expires. This includes the case where the
      // expiration could not be read.
      if (expiration != 0) {
        Calendar now = Calendar.getInstance();
        long nowt = now.getTime().getTime();
        if (expiration > nowt) {
          return false;
        }
        return true;
      }
    }
    return false;
  }

  /**
   * The whole cycle runs under the monitor, so producers block until a wait() releases it. The
   * timer fires before the sleep check, so a due timer runs even when the queue is empty.
   */
  public void run() {
    while (!shouldQuit()) {
      synchronized (this) {
        if (_nextTime > 0 && _nextTime <= System.currentTimeMillis()) {
          setTimer(_time);
          timerEvent();
        }
        if (shouldGoToSleep()) {
          // nothing to do
          _err.logMessage(5,3,"run()", "Q is empty - going to sleep");

          try {
            if (_nextTime > 0) {
              // Math.abs keeps the wait positive if the deadline passed between the check and this
              // line. A result of 0 would wait without a timeout.
              wait(Math.abs(_nextTime - System.currentTimeMillis()));
            } else {
              // With no timer set, the loop wakes every 10 seconds to recheck shouldQuit().
              wait(10000);
            }
          }

          catch (java.lang.InterruptedException e) {
            _err.logMessage(4,3,"run()", "sleep has been interrupted - exiting");
            break;
          }
          _err.logMessage(5,3,"run()","waking up");
        } else {
          // The flag is read once, so both the fetch and its type match a single decision.
          boolean getOnlynonData = _stopData;
          MessageInstance message = null;

          if (getOnlynonData) {
            message = getNextNonDataMessage();
          } else {
            message = getNextMessage();
          }
          if (message == null) {
            _err.logMessage(5,3,"run()", "null message - skipping");

          } else {
            _err.logMessage(5,3,"run()","processing message");
            if (message.getMessage() instanceof XSTPData) {
              handleData(message.getParticipant(), 
                         (XSTPData) message.getMessage());
            } else if (message.getMessage() instanceof XSTPRegistration) {
              handleRegistration(message.getParticipant(), 
                                 (XSTPRegistration) message.getMessage());
            } else if (message.getMessage() instanceof XSTPInformation) {
              handleInformation(message.getParticipant(), 
                                (XSTPInformation) message.getMessage());
            } else if (message.getMessage() instanceof XSTPRequest) {
              handleRequest(message.getParticipant(), 
                            (XSTPRequest) message.getMessage());
            } else {
              _err.logMessage(4, 
                             3, 
                             "run()", 
                             "Unrecognized Message:\n" + 
                             message.getMessage());
            }
          }
        }
      }
    }
    _err.logMessage(5, 3, "run()", "Thread is done");
  }

  /**
   * sleeps when there is nothing to do
   */
  protected synchronized boolean shouldGoToSleep() {

    // data messages are processed if we haven't been told to stop data
    if (_stopData == false) {
      if (getQueueLength() <= 0) {
        return true;
      }
    } else {

      // if we've been told to stop data just check to see if we have other
      // messages to process
      if (getNonDataLength() <= 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * This method is to return true if the thread should 
   * exit
   */
  protected boolean shouldQuit() {
    return _shutdown;
  }

  public boolean isDataStarted() {
    return !_stopData;
  }

  protected abstract void handleData(Participant p, 
                                     XSTPData msg);

  protected abstract void handleRegistration(Participant p, 
                                             XSTPRegistration msg);

  protected abstract void handleInformation(Participant p, 
                                            XSTPInformation msg);

  protected abstract void handleRequest(Participant p, 
                                        XSTPRequest msg);

  protected void notifyMessageExpired(Participant p, XSTPMessage msg) {
  }

  /**
   * returns the unique ID of this participant
   */
  public final Open3GUID getGUID() {
    return _guid;
  }

  protected void timerEvent() {
    // intentionally empty
  }

  /**
   * A value of zero or less clears the timer. For example, 5 seconds sets the deadline to now plus
   * 5000 ms. run() re-arms the timer with the same period before each timerEvent().
   */
  protected void setTimer(int seconds) {
    _time = seconds;
    if (_time > 0) {
      _nextTime = System.currentTimeMillis() + (_time * 1000L);
    } else {
      _nextTime = 0;
    }
  }

  private int getSafePriority(XSTPMessage msg) {
    // A priority of -1, or one that could not be read, becomes the default of 4.
    int priority = -1;
    
    try {
      priority = msg.getJMSPriority();
    }
    
    catch (Exception e) {
      _err.logMessage(4, 2, "getNextNonDataMessage()", "problem extracting priority: " + e);
      _err.logMessage(4,2,"getNextNonDataMessage()","Message:\n" + msg);
    }
    
    if (priority == -1) {
      priority = 4;
    }
    return priority;
  }
}
