package org.pelrenor.jms.base;

import java.rmi.Remote;

import javax.jms.Destination;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

import org.pelrenor.util.Open3Error;

/**
 * This class is the implementation of the JMS MessageConsumer.
 *
 * <p>Closing a consumer depends on its current state. A consumer
 * that is not busy is closed immediately. A consumer that is busy
 * (waiting for a message or processing a received message) is put
 * into a busy wait state, and the close call waits until the busy
 * state ends:
 * <li>wait indefinitely until the state ends: wait()
 * <li>wait some specified amount of time: wait(long)
 *
 * <p>Consumers can be in one of 5 states. These states are:
 * <li>STARTED - opened and not busy
 * <li>MSG_WAIT - blocked in a receive() or receiveNoWait() method
 * <li>LISTENER_WAIT - not completed processing a messageReceived() call
 * <li>BUSY_WAIT - waiting to be closed
 * <li>CLOSED - state = closed
 */
public class MessageConsumerImpl implements MessageConsumer, Remote {

  //---------------------------------------------------------
  // member variables

  /** local consumer ID for this container. */
  private int _consumerID = -1;

  /** The message listener object for this container - required
      as part of the JMS API. */
  private MessageListener _listener;

  /** The message selector for this consumer container - required
      as part of the JMS API. */
  private String _selector;

  /** Calling session object - useful for communicating *up*
      the chain. */
  private SessionImpl _session;

  /** Destination object for this consumer container. */
  private Destination _dest;

  /** Consumer container type. */
  private int _consumerType;

  /** Error/Logging object for this container. */
  private Open3Error _err = new Open3Error("MessageConsumerImpl");

  /** States of the consumer container. */
  public static final int STARTED       = 0;
  /**
   * MSG_WAIT through CLOSED rank by value, but the code only ever tests for equality. Nothing
   * relies on the order.
   */
  public static final int MSG_WAIT      = 1;
  public static final int LISTENER_WAIT = 2;
  public static final int BUSY_WAIT     = 3;
  public static final int CLOSED        = 4;

  /** State for this container. */
  private int _state = STARTED;

  /** Time to wait for a receive call to return before returning
      control to the close method. Zero indicates that this
      consumer can be closed immediately. */
  private long _waitTime = 0;

  //---------------------------------------------------------
  // constructor

  /**
   * Constructor for consumer container - performs basic
   * initialization with state data and not much more.
   *
   * @param   ses   SessionImpl object
   * @param   dest  Destination of the consumer
   * @param   sel   Message selector
   * @param   ct    Consumer type
   */
  public MessageConsumerImpl(SessionImpl ses, Destination dest, String sel, int ct) {
    _session  = ses;
    _dest     = dest;
    _selector = sel;
    _consumerType = ct;

    // The destination check runs after the fields are assigned, so a null destination still throws
    // before the object can be used. getDestination() therefore never returns null.
    if (_dest == null) {
      throw new IllegalArgumentException("Destination cannot be null");
    }
  }

  //---------------------------------------------------------
  // public JMS API methods

  /**
   * Sets the message listener for this consumer.
   *
   * @param    listener  message listener object to use
   */
  @Override
  public void setMessageListener(javax.jms.MessageListener listener)
      throws javax.jms.JMSException {
    // Only the CLOSED state is checked here. A listener can be set or replaced while a receive is
    // blocked. After that, each receive call fails until the listener is cleared to null.
    if (_state == CLOSED) {
      throw new javax.jms.IllegalStateException("consumer is closed");
    }
    _listener = listener;
  }

  /**
   * Returns the message listener object for this consumer.
   *
   * @return   message listener object
   */
  @Override
  public javax.jms.MessageListener getMessageListener()
      throws javax.jms.JMSException{
    return _listener;
  }

  /**
   * Returns the message selector for this consumer.
   *
   * @return   message selector object
   */
  @Override
  public String getMessageSelector() throws javax.jms.JMSException {
    return _selector;
  }

  /**
   * Returns the next available message.
   *
   * @return   message
   */
  @Override
  public javax.jms.Message receiveNoWait() throws javax.jms.JMSException {
    if (_state == CLOSED) {
      throw new javax.jms.IllegalStateException("consumer is closed");
    }

    ((SessionMessageFactory)_session).exceptionIfClosed();
    // A set listener and synchronous receive exclude each other. This check comes after both
    // closed checks, so a closed consumer reports as closed first.
    if (_listener != null) {
      throw new javax.jms.IllegalStateException(
          "listener is set - can't use receive");
    }
    // The consumer ID is -1 until setConsumerID is called, so receiving before registration passes
    // -1 to the session.
    return _session.checkQueue(_consumerID);
  }

  /**
   * Return the next available message within the specified
   * time.
   *
   * @param   timeoutMillis   timeout in milliseconds
   * @return  message, or null if timeout occured
   */
  @Override
  public javax.jms.Message receive(long timeoutMillis)
      throws javax.jms.JMSException {
    if (_state == CLOSED) {
      throw new javax.jms.IllegalStateException("consumer is closed");
    }

    ((SessionMessageFactory)_session).exceptionIfClosed();
    if (_listener != null) {
      throw new javax.jms.IllegalStateException(
          "listener is set - can't use receive");
    }
    return _session.checkQueue(_consumerID, timeoutMillis);
  }

  /**
   * Returns the next message - blocks until one becomes
   * available.
   *
   * @return   message
   */
  @Override
  public javax.jms.Message receive() throws javax.jms.JMSException {
    if (_state == CLOSED) {
      throw new javax.jms.IllegalStateException("consumer is closed");
    }

    ((SessionMessageFactory)_session).exceptionIfClosed();
    if (_listener != null) {
      throw new javax.jms.IllegalStateException(
          "listener is set - can't use receive");
    }

    // A zero timeout is passed to the timed receive, which is left to treat zero as blocking with
    // no time limit. The checks above are repeated there.
    return receive(0);
  }

  /**
   * Close this consumer container.
   */
  @Override
  public synchronized void close() throws javax.jms.JMSException {
    // No sense in closing if already closed
    if (_state == CLOSED) {
      return;
    }

    // If in certain states, busy wait until the correct state,
    // then close. Don't transition to busy wait state if
    // already going to be closed.
    switch (_state) {
      // A consumer that is not busy closes on the spot. It is still deregistered below.
      case STARTED:
        _state = CLOSED;
        break;

      case MSG_WAIT:
        // If wait time is zero, don't bother busy waiting
        if (_waitTime == 0) {
          // A zero wait time means close does not wait for the blocked receive. notifyAll wakes
          // any thread waiting on this object so it can see CLOSED.
          _state = CLOSED;
          this.notifyAll();
        } else {
          // Transition to busy wait - busy wait until
          // transition to CLOSED state.
          _state = BUSY_WAIT;
          // The wait is bounded at three rounds of _waitTime. For example, a wait time of 500 ms
          // gives up after about 1.5 s unless clearMsgWait sets CLOSED first. Spurious wakeups and
          // interrupts each use up one round.
          final int TRIES = 3;
          for (int i = 0; (i < TRIES) && (_state != CLOSED); ++i) {
            try { this.wait(_waitTime); } catch (Exception e) {}
          }
          // On timeout the consumer is left in BUSY_WAIT and is not deregistered. A later
          // clearMsgWait still moves it to CLOSED.
          if (_state != CLOSED) {
            throw new javax.jms.JMSException(
                "Timeout attempting consumer close");
          }
        }
        break;

      case LISTENER_WAIT:
        // The listener thread ends this wait through clearListenerWait, which sets CLOSED and
        // notifies. There is no timeout, so close blocks until the listener call returns.
        _state = BUSY_WAIT;
        // busy wait until transition to "closed" state
        try { this.wait(); } catch (Exception e) {}

        // panic if couldn't reach CLOSED state
        if (_state != CLOSED) {
          throw new javax.jms.JMSException(
              "Could not transition to CLOSED");
        }
        break;

      // A second close that arrives while another close is waiting joins the same wait. It is
      // released by the same notifyAll.
      case BUSY_WAIT:
        // busy wait until transition to "closed" state
        try { this.wait(); } catch (Exception e) {}

        // panic if couldn't reach CLOSED state
        if (_state != CLOSED) {
          throw new javax.jms.JMSException(
              "Could not transition to CLOSED");
        }
        break;

        // this shouldn't happen
      default:
        throw new javax.jms.JMSException("Consumer is in invalid state = "
            + _state);
    }

    // Deregistration happens only after CLOSED is reached. Every exception path above skips it.
    // The final notifyAll releases any other closers still waiting.
    _session.deregisterConsumer(_consumerID);
    this.notifyAll();
  }

  /**
   * Close consumer immediately, without waiting on busy states.
   */
  public void fastClose() throws javax.jms.JMSException {
    // fastClose is not synchronized and skips deregistration. It notifies, so a thread waiting in
    // close() wakes and sees CLOSED.
    if (_state == CLOSED) {
      return;
    }

    _err.logMessage(5, 4,
        "fastClose()", "closing consumer: " + _consumerID);
    synchronized (this) {
      _state = CLOSED;
      this.notifyAll();
    }
  }

  /**
   * Get the destination for this consumer container.
   *
   * @return destination
   */
  public javax.jms.Destination getDestination() throws javax.jms.JMSException {
    return _dest;
  }

  //---------------------------------------------------------
  // internal-only methods

  /**
   * Set the ID for this consumer; it is also used as the thread
   * ID of the logging object.
   *
   * @param   id  consumer ID
   */
  public void setConsumerID(int id) {
    // The ID also becomes the thread tag of the logger, so log lines carry the consumer ID.
    _err.setThread(id);
    _consumerID = id;
  }

  /**
   * Returns the ID for this consumer container.
   *
   * @return   consumer ID, or -1 if not registered yet
   */
  public final int getConsumerID() {
    return _consumerID;
  }

  /**
   * Returns the type of this consumer container.
   *
   * @return   consumer type
   */
  public int getConsumerType() {
    return _consumerType;
  }

  /**
   * Returns the state of this consumer container.
   *
   * @return   consumer state
   */
  public final int getState() {
    return _state;
  }

  /**
   * Attempt to set this container into the MSG_WAIT state,
   * and also set the busy wait time period.
   *
   * @param   time  busy or receive wait time frame
   * @return        true if transitioned, false otherwise
   */
  public synchronized boolean setMsgWait(long time) {
    // Only a STARTED consumer may enter a wait. A false return tells the caller it is busy,
    // closing or closed.
    if (_state != STARTED) {
      return false;
    }

    _state = MSG_WAIT;
    // The same time value later bounds each wait round in close().
    _waitTime = time;
    return true;
  }

  /**
   * Clear MSG_WAIT state - transitions state to either STARTED
   * or CLOSED.
   */
  public synchronized void clearMsgWait() {
    // This is the only exit from a closing wait on a receive. Calling it while in STARTED or
    // CLOSED does nothing.
    if (_state == MSG_WAIT) {
      _state = STARTED;
    } else if (_state == BUSY_WAIT) {
      // if in busy wait, leave it and close
      _state = CLOSED;
      this.notifyAll();
    }
  }

  /**
   * Returns whether the consumer is in MSG_WAIT.
   *
   * @return  true if in MSG_WAIT, false otherwise
   */
  public synchronized boolean isMsgWait() {
    return (_state == MSG_WAIT);
  }

  /**
   * Attempt to set this container into the LISTENER_WAIT state.
   *
   * @return        true if transitioned, false otherwise
   */
  public synchronized boolean setListenerWait() {
    // A listener callback may start only from STARTED. Callers must call clearListenerWait
    // afterwards, or a close() waiting on it will block forever.
    if (_state != STARTED) {
      return false;
    }

    _state = LISTENER_WAIT;
    return true;
  }

  /**
   * Clear LISTENER_WAIT state - transitions state to either
   * STARTED or CLOSED.
   */
  public synchronized void clearListenerWait() {
    // This releases close() callers in BUSY_WAIT. Other states are left unchanged.
    if (_state == LISTENER_WAIT) {
      _state = STARTED;
    } else if (_state == BUSY_WAIT) {
      // if in busy wait, leave it and close
      _state = CLOSED;
      this.notifyAll();
    }
  }
}
