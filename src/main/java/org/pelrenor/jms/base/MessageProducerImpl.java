package org.pelrenor.jms.base;

import java.rmi.Remote;
import java.util.Calendar;
import java.util.Date;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageProducer;

import org.pelrenor.jms.message.MessageImpl;
import org.pelrenor.util.Open3Error;
import org.pelrenor.xstp.config.ConfigException;
import org.pelrenor.xstp.config.CoreComponent;

/**
 * This class is the implementation of the JMS MessageProducer.
 *
 * <p>Default producer settings are loaded from the JMS config of
 * the connection the session belongs to.
 */
public abstract class MessageProducerImpl implements MessageProducer, Remote {

  //---------------------------------------------------------
  // member variables

  /** Publisher-local ID for this producer. */
  private int _producerID = -1;

  /** Time-to-live value for this message producer. */
  private long _timeToLive = 0;

  /** Priority for this message producer in the range (0-9). */
  private int _priority = 4;

  /** Disables timestamps (default=false). */
  private boolean _disableTimestamp = false;

  /** Disables message IDs (default=false). */
  private boolean _disableMessageID = false;

  /** Delivery mode for the producer. */
  private int _deliveryMode = DeliveryMode.PERSISTENT;

  /** reference to session this producer was created within */
  private SessionImpl _session;

  /** Error/Logging object for this producer. */
  private Open3Error _err = new Open3Error("MessageProducerImpl");

  /** States of the producer. */
  public static final int STARTED = 0;
  /**
   * A producer has no busy states. Once closed it never returns to STARTED.
   */
  public static final int CLOSED  = 1;

  /** State for this container. */
  private int _state = STARTED;

  //---------------------------------------------------------
  // constructor

  /**
   * Constructor for producer container - loads default settings
   * from config.
   *
   * @param   session SessionImpl parent object
   */
  public MessageProducerImpl(SessionImpl session) throws JMSException {
    _session = session;

    // With a null session the hard-coded defaults remain: time-to-live 0, priority 4, PERSISTENT,
    // IDs and timestamps enabled.
    if (_session != null) {
      try {
        // If default config has been loaded by now, use its settings
        // on setup, not hard-coded ones.
        CoreComponent cc = _session.getConnection().getConfig().
            getCoreComponent(ClientCoreComp.JMS_CONFIG.toString());

        // Config values are not range-checked here, unlike the setters. A configured priority
        // outside 0-9 or an unknown delivery mode is kept as given.
        _timeToLive             = cc.getParam(JMSSchema.TIME_TO_LIVE).longValue();
        _priority               = cc.getParam(JMSSchema.PRIORITY).intValue();
        _disableTimestamp       = cc.getParam(JMSSchema.DISABLE_TIMESTAMP).booleanValue();
        _disableMessageID       = cc.getParam(JMSSchema.DISABLE_MESSAGEID).booleanValue();
        _deliveryMode           = cc.getParam(JMSSchema.DELIVERY_MODE).intValue();
      } catch (ConfigException e) {
        // The config failure is linked to the thrown exception, so its cause is not lost.
        JMSException ex = new JMSException("Could not load config settings");
        ex.setLinkedException(e);
        throw ex;
      }
    }
  }

  //---------------------------------------------------------
  // public JMS API methods

  /**
   * Set the time-to-live value for this producer.
   *
   * @param timeToLive  Time-to-live value in milliseconds
   */
  @Override
  public final void setTimeToLive(long timeToLive)
      throws javax.jms.JMSException {
    if (_state == CLOSED) {
      throw new javax.jms.IllegalStateException("producer is closed");
    }

    // Zero is allowed and means no expiry. In send, zero yields a JMSExpiration of 0.
    if (timeToLive < 0) {
      throw new javax.jms.JMSException(
          "Invalid time-to-live value - must be positive or 0");
    }
    _timeToLive = timeToLive;
  }

  /**
   * Set the priority value for this producer.
   *
   * @param priority  Priority in the range (0-9)
   */
  @Override
  public final void setPriority(int priority)
      throws javax.jms.JMSException {
    if (_state == CLOSED) {
      throw new javax.jms.IllegalStateException("producer is closed");
    }

    // The range is 0 to 9 inclusive. Values outside it throw without changing the current
    // priority.
    if ((priority < 0) || (priority > 9)) {
      throw new javax.jms.JMSException(
          "Invalid priority value - must be within range (0-9)");
    }

    _priority = priority;
  }

  /**
   * Disable timestamps for this producer.
   *
   * @param disable   true if timestamps are disabled
   */
  @Override
  public final void setDisableMessageTimestamp(boolean disable)
      throws javax.jms.JMSException {
    if (_state == CLOSED) {
      throw new javax.jms.IllegalStateException("producer is closed");
    }

    _disableTimestamp = disable;
  }

  /**
   * Disable message IDs for this producer.
   *
   * @param disable   true if message IDs are disabled
   */
  @Override
  public final void setDisableMessageID(boolean disable)
      throws javax.jms.JMSException {
    if (_state == CLOSED) {
      throw new javax.jms.IllegalStateException("producer is closed");
    }

    _disableMessageID = disable;
  }

  /**
   * Assign the delivery mode for this producer.
   *
   * @param   mode    delivery mode (PERSISTENT, NON_PERSISTENT)
   */
  @Override
  public final void setDeliveryMode(int mode)
      throws javax.jms.JMSException {
    if (_state == CLOSED) {
      throw new javax.jms.IllegalStateException("producer is closed");
    }

    if ((mode != DeliveryMode.PERSISTENT)
    && (mode != DeliveryMode.NON_PERSISTENT)) {
      throw new javax.jms.JMSException("Invalid delivery mode value");
    }

    _deliveryMode = mode;
  }

  /**
   * Returns the time-to-live value for this producer.
   *
   * @return   Time-to-live value in milliseconds, or zero if
   *           infinite.
   */
  @Override
  public final long getTimeToLive() throws javax.jms.JMSException {
    if (_state == CLOSED) {
      throw new javax.jms.IllegalStateException("producer is closed");
    }

    return _timeToLive;
  }

  /**
   * Returns the priority of this producer.
   *
   * @return   priority value in the range 0-9.
   */
  @Override
  public final int getPriority() throws javax.jms.JMSException {
    if (_state == CLOSED) {
      throw new javax.jms.IllegalStateException("producer is closed");
    }

    return _priority;
  }

  /**
   * Are timestamps disabled
   *
   * @return   boolean indicating whether timestamps are disabled
   */
  @Override
  public final boolean getDisableMessageTimestamp()
      throws javax.jms.JMSException {
    if (_state == CLOSED) {
      throw new javax.jms.IllegalStateException("producer is closed");
    }

    return _disableTimestamp;
  }

  /**
   * Are message IDs disabled
   *
   * @return   boolean indicating whether message IDs are disabled
   */
  @Override
  public final boolean getDisableMessageID()
      throws javax.jms.JMSException {
    if (_state == CLOSED) {
      throw new javax.jms.IllegalStateException("producer is closed");
    }

    return _disableMessageID;
  }

  /**
   * Returns the delivery mode of this producer.
   *
   * @return   delivery mode
   */
  @Override
  public final int getDeliveryMode() throws javax.jms.JMSException {
    if (_state == CLOSED) {
      throw new javax.jms.IllegalStateException("producer is closed");
    }

    return _deliveryMode;
  }

  /**
   * Send specified message to the specified destination, using
   * this producer's delivery mode, priority and time-to-live.
   *
   * @param  msg    message to send
   * @param  dest   destination of the send
   * @throws javax.jms.JMSException  on errors
   */
  public void send(javax.jms.Destination dest, javax.jms.Message msg)
      throws javax.jms.JMSException {
    if (_state == CLOSED) {
      throw new javax.jms.IllegalStateException("producer is closed");
    }

    // Only DestinationImpl destinations are accepted. Checking before delegation gives the same
    // error as the full send.
    if ((dest == null) || ((dest instanceof DestinationImpl) == false)) {
      throw new javax.jms.InvalidDestinationException(
          "invalid destination specified for producer");
    }

    // The overload below re-checks the state and destination. It does not range-check mode,
    // priority or time-to-live, so callers of the full form can pass values the setters would
    // reject.
    send(dest, msg, _deliveryMode, _priority, _timeToLive);
  }

  /**
   * Send specified message to the specified destination with full
   * control set.
   *
   * @param  msg       message to send
   * @param  dest      destination of the send
   * @param  mode      delivery mode (PERSISTENT or NON_PERSISTENT)
   * @param  priority  message priority (0-9 with 0 low, 9 high)
   * @param  timeToLive Time-to-live value in milliseconds, or zero if
   *                   infinite.
   * @throws javax.jms.JMSException  on errors
   */
  public void send(javax.jms.Destination dest, javax.jms.Message msg,
      int mode, int priority, long timeToLive) throws javax.jms.JMSException {

    if (_state == CLOSED) {
      throw new javax.jms.IllegalStateException("producer is closed");
    }

    if ((dest == null) || ((dest instanceof DestinationImpl) == false)) {
      throw new javax.jms.InvalidDestinationException(
          "invalid destination specified for producer");
    }

    // If not using open3 message implementation, convert
    // message over to open3 message implementation.
    if ((msg instanceof MessageImpl) == false) {
      _err.logMessage(5, 2, "send()",
          "non-Open3 message - attempting conversion");

      // The message is replaced with a converted copy. The fields set below go on that copy, not
      // on the caller's object.
      msg = MessageImpl.createMessage(_session, msg);
    }

    // NOTE: JMSClientID is not set here.

    MessageImpl msgi = (MessageImpl)msg;

    // Grab a copy of the current time
    Date date = Calendar.getInstance().getTime();

    // Set shared fields (delivery mode, destintion, redelivered)
    msgi.setJMSDeliveryMode(mode);
    msgi.setJMSDestination(dest);
    // Every send resets the redelivered flag and sets the delivery count to 1, including when a
    // message object is sent again.
    msgi.setJMSRedelivered(false);
    msgi.getXSTPMessage().setJMSXDeliveryCount(1);

    // Set message ID if enabled
    if (_disableMessageID == false) {
      msgi.setJMSMessageID(MessageImpl.createMessageID(), false);
    } else {
      // With IDs disabled, any previous ID on a resent message is cleared, not kept.
      msgi.setJMSMessageID((String)null);
    }

    // Set timestamp and expiration properties - both are zero
    // when timestamps are disabled.
    if (_disableTimestamp == true) {
      // Disabling timestamps also clears expiration, so time-to-live has no effect in this mode.
      msgi.setJMSTimestamp(0);
      msgi.setJMSExpiration(0);
    } else {
      long time = date.getTime();
      msgi.setJMSTimestamp(time);
      // Set expiration field properly
      if (timeToLive > 0) {
        // Expiration is an absolute time. For example, a timestamp of 1000 ms and a time-to-live
        // of 500 ms give 1500. A negative time-to-live counts as none.
        msgi.setJMSExpiration(time + timeToLive);
      } else {
        msgi.setJMSExpiration(0);
      }
    }

    // Set priority value
    msgi.setJMSPriority(priority);

    // set producer-specific values (producer ID)
    msgi.setProducerID(_producerID);

    // Finally, tell session to do the actual send.
    _session.send(msgi);
  }

  /**
   * Close this producer.
   */
  @Override
  public void close() throws javax.jms.JMSException {
    if (_state == CLOSED) {
      return;
    }

    _err.logMessage(5, 4,
        "close()", "closing producer: " + _producerID);

    // Deregistration comes before the state change. If it throws, the producer stays STARTED and
    // close can be tried again.
    _session.deregisterProducer(_producerID);
    _state = CLOSED;
  }

  //---------------------------------------------------------
  // producer-specific methods

  /**
   * Assign the producer-specific ID for this producer container
   * instance.
   *
   * @param id  Producer-specific ID
   */
  public void setProducerID(int id) {
    // The producer ID doubles as the logger's thread tag and is stamped on every sent message.
    _err.setThread(id);
    _producerID = id;
  }

  /**
   * Returns this producer's ID
   *
   * @return   Publisher-specific ID
   */
  public int getProducerID() {
    return _producerID;
  }

  /**
   * Returns the state of this producer container (either STARTED
   * or CLOSED, as the producer container does not do busy waits).
   *
   * @return   producer container state constant
   */
  public int getState() {
    return _state;
  }
}
