package org.pelrenor.jms.base;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TransactionRolledBackException;

import org.pelrenor.jms.message.MessageImpl;
import org.pelrenor.jms.topic.TopicSubscriberImpl;
import org.pelrenor.util.Open3Error;
import org.pelrenor.xstp.config.ConfigException;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPRequest;
import org.pelrenor.xstp.message.information.InfoCommitRollback;
import org.pelrenor.xstp.message.information.InfoCommitStart;
import org.pelrenor.xstp.message.request.ReqCommitEnd;
import org.pelrenor.xstp.message.request.ReqCreateTempQueue;
import org.pelrenor.xstp.message.request.ReqCreateTempTopic;
import org.pelrenor.xstp.message.request.ReqRemoveDurable;
import org.pelrenor.xstp.message.request.ReqValidateDest;

public class SessionImpl extends SessionMessageHandler {
    private char _destinationNameSeparator = '@';
    private final Vector _producers;
    private final Open3Error _err;
    private final boolean _transacted;
    private MessageListener _listener;
    private Destination _tempDest;
    private Vector _transSendBuf = null;
    private Vector _transAckBuf = null;

    public SessionImpl(ConnectionImpl connection, boolean transacted, int acknowledgeMode)
        throws JMSException {
        super(connection, acknowledgeMode);
        _producers = new Vector(10, 10);
        _err = new Open3Error("SessionImpl");
        _transacted = transacted;
        try {
            // The configured separator replaces the '@' default; a missing config turns into a
            // JMSException with the cause linked.
            _destinationNameSeparator = getConnection().getConfig().getCoreComponent(
                ClientCoreComp.JMS_CONFIG.toString()).getParam(JMSSchema.DESTINATION_SEPARATOR_CHAR).charValue();
        } catch (ConfigException e) {
            JMSException ex = new JMSException("Could not load config settings");
            ex.setLinkedException(e);
            throw ex;
        }
        // The buffers exist only for transacted sessions; commit and rollback check _transacted
        // first, so they never touch null.
        if (_transacted) {
            _transSendBuf = new Vector(10);
            _transAckBuf = new Vector(10);
        }
    }

    /**
     * Sets the message listener for this session.
     * @param listener
     * @throws JMSException
     */
    public final void setMessageListener(MessageListener listener)
        throws JMSException {
        exceptionIfClosed();
        _listener = listener;
    }

    /**
     * Returns the message listener
     * @return Listener
     * @throws JMSException
     */
    public final MessageListener getMessageListener()
        throws JMSException {
        return _listener;
    }

    /**
     * Returns true if the session is transacted
     *
     * @return boolean
     * @throws JMSException
     */
    public final boolean getTransacted()
        throws JMSException {
        return _transacted;
    }

    /**
     * Closes the session together with all of its consumers and producers and
     * deregisters it from the connection.
     *
     * @throws JMSException
     */
    public final void close()
        throws JMSException {
        if (isClosed()) {
            return;
        }
        _err.logMessage(5, 4, "close()", "closing session: " + getSessionID());
        // stop the flow of data and lock it until the close has finished
        boolean df;      
        // Stop the data flow and lock it under one monitor, so no checkQueue call can start
        // delivering between the check and the lock.
        synchronized (getStateMachine().getDataFlowLock()) {
            df = getStateMachine().isDataFlow();
            if (df) {
                stop();
            }
            getStateMachine().lockDataFlow();
        }
        try {
            synchronized (getStateMachine().getStateLock()) {               
                // move state machine to the pre-close state
                getStateMachine().preClose();
                // From here on a failure must not restart delivery: once preClose has run, the
                // session is past the point of resuming.
                df = false;
                // for transacted sessions, roll back any pending transaction
                if (_transacted) {
                    // Rollback runs before consumers close, so consumed messages are recovered
                    // while their consumers still exist.
                    rollback();
                }
                // require all consumers to close before marking itself closed
                Enumeration enu = getConsumers();
                while (enu.hasMoreElements()) {
                    MessageConsumerImpl cons = (MessageConsumerImpl) enu.nextElement();
                    if (cons != null) {
                        cons.close();
                    }
                }
                // close all associated producers
                enu = _producers.elements();
                while (enu.hasMoreElements()) {
                    MessageProducerImpl prod = (MessageProducerImpl) enu.nextElement();
                    if (prod != null) {
                        prod.close();
                    }
                }
                getStateMachine().close();
                // remove the session from the connection map
                getConnection().deregisterSession(getSessionID());
            }
        } catch (JMSException e) {
            _err.logMessage(4, 4, "close()", "Error during close: " + e);
            // On failure the flow lock is released and delivery restarts only if it was running
            // and preClose had not yet been reached.
            getStateMachine().unlockDataFlow();
            if (df) {
                start();
            }
            throw e;
        }
        getStateMachine().unlockDataFlow();
        _err.logMessage(5, 4, "close()", "session closed");
    }

    /**
     * Commits all messages produced or consumed within the scope of this transaction
     *
     * @throws JMSException
     */
    public final void commit()
        throws JMSException {
        if (!_transacted) {
            throw new javax.jms.IllegalStateException("non-transacted session - cannot commit");
        }
        // Holding the state-close lock keeps checkQueue from retrieving and acknowledging messages
        // while the buffers are flushed.
        getStateMachine().lockStateClose();
        // if nothing has been buffered, just return
        if ((_transSendBuf.size() == 0) && (_transAckBuf.size() == 0)) {
            getStateMachine().unlockStateClose();
            return;
        }
        // tell the server that a commit is starting
        boolean started = false;
        try {
            getConnection().sendInformation(new InfoCommitStart(getSessionID()));
            started = true;
        } finally {
            if (!started) {
                getStateMachine().unlockStateClose();
            }
        }
        try {
            // this can throw exceptions
            Message msg = null;
            // send all produced messages
            Enumeration enu = _transSendBuf.elements();
            while (enu.hasMoreElements()) {
                // Passing true bypasses buffering; with false each message would be put back into
                // _transSendBuf instead of being sent.
                send((MessageImpl) enu.nextElement(), true);
            }
            // acknowledge all consumed messages
            enu = _transAckBuf.elements();
            while (enu.hasMoreElements()) {
                MessageImpl mi = (MessageImpl) enu.nextElement();
                // non-durable topic messages use NO_ACKNOWLEDGE
                if ((mi.getJMSDestination() instanceof Topic) && (mi.getDurableID() == null)) {
                    acknowledge(mi, NO_ACKNOWLEDGE);
                    continue;
                }
                // otherwise acknowledge with DUPS_OK_ACKNOWLEDGE
                acknowledge(mi, Session.DUPS_OK_ACKNOWLEDGE);
            }
            // The state moves to COMMIT_WAIT only after every buffered send and ack succeeded, and before
            // the commit-end request below, so the reply is matched to this wait.
            getStateMachine().changeState(SessionStateMachine.COMMIT_WAIT);
        } catch (Exception e) {
            // On any failure while flushing, tell the server to roll back; a failure of that
            // notice is ignored so the original cause is what reaches the caller.
            try {
                getConnection().sendInformation(new InfoCommitRollback(getSessionID()));
            } catch (Exception e2) {
                ;
            }
            // This lock was taken at the start of commit; every exit path must release it or later
            // retrievals and commits block.
            getStateMachine().unlockStateClose();
            JMSException ex = new TransactionRolledBackException("Error during commit - server transaction rolled back");
            ex.setLinkedException(e);
            throw ex;
        }
        // send the commit request to the server and wait for the result
        getConnection().sendRequest(new ReqCommitEnd(getSessionID()), this);
        // Request a commit end only once every buffered send and ack has gone out, with the state
        // at COMMIT_WAIT; waitForClear(COMMIT_WAIT) then blocks until the server answers.
        try {
            if (!getStateMachine().waitForClear(SessionStateMachine.COMMIT_WAIT).succeeded()) {
                throw new TransactionRolledBackException("Error reported during commit - server transaction rolled back");
            }
        } catch (TransactionRolledBackException e) {
            // A rolled-back commit unlocks the state-close lock and rethrows without
            // clearing the buffers, so the buffered sends and acks stay for a later commit or
            // rollback.
            getStateMachine().unlockStateClose();
            throw e;
        } catch (JMSException e) {
            // Any other failure while waiting unlocks and drops both buffers, so the transaction's
            // buffered work is discarded.
            getStateMachine().unlockStateClose();
            _transSendBuf.removeAllElements();
            _transAckBuf.removeAllElements();
            throw e;
        }
        // empty all queues
        _transSendBuf.removeAllElements();
        _transAckBuf.removeAllElements();
        // unlock the state so other threads can operate
        getStateMachine().unlockStateClose();
    }

    /**
     * Rolls back any transaction operations by recovering consumed messages and
     * discarding all buffered sends and acknowledgements.
     *  
     * @throws JMSException
     */
    public final void rollback()
        throws JMSException {
        if (!_transacted) {
            throw new javax.jms.IllegalStateException("non-transacted session - cannot rollback");
        }
        exceptionIfClosed();
        recover();
        _transSendBuf.removeAllElements();
        _transAckBuf.removeAllElements();
    }

    /**
     * Stops delivery of inbound messages.
     * @throws JMSException
     */
    public final void stop()
        throws JMSException {
        exceptionIfClosed();
        if (!getStateMachine().isDataFlow()) {
            return;
        }
        getStateMachine().disableDataFlow();
    }

    /**
     * Starts delivery of inbound messages
     * @throws JMSException
     */
    public final void start()
        throws JMSException {
        exceptionIfClosed();
        if (getStateMachine().isDataFlow()) {
            return;
        }
        getStateMachine().enableDataFlow();
    }

    /**
     * Used to fast-close the session. Shuts down the messaging resources immediately
     * and wakes any consumers waiting for a message.
     *
     * @throws JMSException
     */
    public final void fastClose()
        throws JMSException {
        if (isClosed()) {
            return;
        }
        _err.logMessage(5, 4, "close()", "fast closing session: " + getSessionID());
        // Unlike close, this neither locks the data flow nor rolls back a transaction; it only
        // tears down under the state lock.
        synchronized (getStateMachine().getStateLock()) {
            try { 
                // move state machine to the pre-close state
                getStateMachine().preClose();
            } catch (javax.jms.IllegalStateException e) {
                _err.logMessage(5, 4, "close()", "Cannot reach preClose state: " + e);
                // If preClose cannot be reached, another close is assumed to be in progress and
                // this call does nothing.
                return;
            }
            // close all associated consumers
            Enumeration enu = getConsumers();
            while (enu.hasMoreElements()) {
                MessageConsumerImpl cons = (MessageConsumerImpl) enu.nextElement();
                if (cons != null) {
                    cons.fastClose();
                    // wake any thread waiting for a message on this consumer
                    synchronized (cons) {
                        cons.clearMsgWait();
                        cons.notifyAll();
                    }
                }
            }
            // close all associated producers
            enu = _producers.elements();
            while (enu.hasMoreElements()) {
                MessageProducerImpl prod = (MessageProducerImpl) enu.nextElement();
                if (prod != null) {
                    prod.close();
                }
            }
            getStateMachine().disableDataFlow();
            getStateMachine().close();
            // remove the session from the connection map
            getConnection().deregisterSession(getSessionID());
        }
    }

    public final MessageConsumer createDirectorMonitor()
        throws JMSException {
        exceptionIfClosed();
        _err.logMessage(5, 4, "createDirectorMonitor()", "attempting creation");
        MessageConsumerImpl cons = new MessageConsumerImpl(this, new JNDITopicQueue(null, null), null, 3);
        cons.setConsumerID(registerConsumer(cons));
        return cons;
    }

    public final void acknowledge(MessageImpl message)
        throws JMSException {
        exceptionIfClosed();
        int ackMode = getAcknowledgeMode();
        // if buffering, just buffer the message and do nothing
        if (_transacted) {
            _transAckBuf.addElement(message);
            return;
        }
        // non-durable topic messages use NO_ACKNOWLEDGE
        if ((message.getJMSDestination() instanceof Topic) && (message.getDurableID() == null)) {
            ackMode = NO_ACKNOWLEDGE;
        }
        // a message without an ack id also falls back to NO_ACKNOWLEDGE
        if ((message.getAckID() == null) && (ackMode != NO_ACKNOWLEDGE)) {
            _err.logMessage(3, 4, "acknowledge()", "Expected ackID is missing - skipping ack");
            ackMode = NO_ACKNOWLEDGE;
        }
        super.acknowledge(message, ackMode);
    }

    public final void send(MessageImpl message)
        throws JMSException {
        send(message, false);
    }

    // ****************
    // * SUBCOMPONENT REGISTRATION METHODS
    // ****************

    public final Destination createTemporaryDestination(int type)
        throws JMSException {
        _err.logMessage(5, 2, "createTemporaryDestination()", "creating temporary destination");
        XSTPRequest creq = null;
        // Type 6 asks for a temporary topic and 7 for a temporary queue; any other value is
        // rejected before a request is sent.
        if (type == XSTPRequest.IDX_RID_CREATE_TEMP_TOPIC) {
            creq = new ReqCreateTempTopic(getConnection().getClientID());
        } else if (type == XSTPRequest.IDX_RID_CREATE_TEMP_QUEUE) {
            creq = new ReqCreateTempQueue(getConnection().getClientID());
        } else {
            _err.logMessage(4, 4, "createTemporaryDestination()", "invalid type: " + type);
            throw new JMSException("internal error - invalid destination type: " + type);
        }
        // The state is set before sending, so a fast reply cannot arrive before the wait is armed.
        getStateMachine().changeState(SessionStateMachine.TEMP_DEST_WAIT);
        getConnection().sendRequest(creq, this);
        SessionStateData cd = getStateMachine().waitForClear(SessionStateMachine.TEMP_DEST_WAIT);
        if (cd.succeeded()) {
            _tempDest = (Destination) cd.getData();
            return _tempDest;
        }
        throw new JMSException("Error creating temporary destination");
    }

    public final boolean validateDestinationName(XSTPDestination dest)
        throws JMSException {
        _err.logMessage(5, 2, "validateDestinationName()", "validating destination");
        // if no instance is set, use the connection's instance number
        if (dest.getInstance() <= 0) {
            dest.setInstance(((ConnectionMessageHandler) getConnection()).getInstanceNum());
        }
        getStateMachine().changeState(SessionStateMachine.VAL_DEST_WAIT);
        getConnection().sendRequest(new ReqValidateDest(getSessionID(), dest), this);
        return getStateMachine().waitForClear(SessionStateMachine.VAL_DEST_WAIT).succeeded();
    }

    /**
     * Removes the durable subscription with the given durable name
     * @param name
     * @throws JMSException
     */
    public final void removeDurable(String name)
        throws JMSException {
        getStateMachine().changeState(SessionStateMachine.REM_DURABLE_WAIT);
        getConnection().sendRequest(
            new ReqRemoveDurable(getConnection().getClientID(), name, getSessionID()),
            this);
        SessionStateData cd = getStateMachine().waitForClear(SessionStateMachine.REM_DURABLE_WAIT);
        if (!cd.succeeded()) {
            // On failure the reply data holds an Integer error code; 0, 1 and 2 map to specific
            // exceptions, anything else to a generic one.
            int eval = ((Integer) cd.getData()).intValue();
            switch (eval) {
                case 0:
                    throw new InvalidDestinationException("Durable [" + name + "] was not found");
                case 1:
                    throw new JMSException("Durable was in use - could not be removed");
                case 2:
                    throw new JMSSecurityException("ACL Prevents Durable Modification");
                default:
                    throw new JMSException("Unknown durable remove error: " + eval);
            }
        }
    }

    /**
     * Returns the character to be used as the separator in destination name - host.name vs
     * host@name
     * @return char destination name separator
     */
    public final char getDestinationNameSeparator() {
        return _destinationNameSeparator;
    }

    /**
     * Attempts to add the given producer to the session
     * @param producer Message producer
     * @return The id to associate before sending messages
     * @throws JMSException
     */
    public final int registerProducer(MessageProducerImpl producer)
        throws JMSException {
        // no quotas on producer count
        // simply add to list to build producer Q
        _producers.addElement(producer);
        // The id is the producer's index in _producers. Deregistering sets the slot to null rather
        // than removing it, so ids of other producers never shift and ids are never reused.
        int id = _producers.size() - 1;
        _err.logMessage(5, 4, "registerProducer()", "registering producer: " + id);
        return id;
    }

    /**
     * Attempts to add the given consumer to the session
     * @param consumer Message consumer
     * @return The id to associate before receiving messages
     * @throws JMSException
     */
    public final int registerConsumer(MessageConsumerImpl consumer)
        throws JMSException {
        SessionStateData cd = null;
        int val = -1;
        // first create the consumer if possible, get back the ID
        int id = createConsumerResources(consumer);
        _err.logMessage(5, 4, "registerConsumer()", "registering consumer: " + id);
        boolean noLocal = false;
        String durName = null;
        // if this is a topic subscriber, parse the durable name out of it    
        // register the consumer with the director
        if (consumer instanceof TopicSubscriberImpl) {
            TopicSubscriberImpl tSub = (TopicSubscriberImpl) consumer;
            // noLocal and the durable name apply only to topic subscribers; other consumers
            // register with false and null.
            noLocal = tSub.getNoLocal();
            durName = tSub.getDurableName();
        }
        getStateMachine().changeState(SessionStateMachine.REG_WAIT);
        getConnection().registerConsumer(
            getSessionID(),
            id,
            consumer.getDestination(),
            noLocal,
            durName,
            consumer.getConsumerType(),
            consumer.getMessageSelector());
        try {
            cd = getStateMachine().waitForClear(SessionStateMachine.REG_WAIT);
            // Reply data may be null on this first attempt, in which case val stays -1 and a
            // failure reports an unrecognized response.
            if (cd.getData() != null) {
                val = ((Integer) cd.getData()).intValue();
            }
        } catch (JMSException e) {
            // If the wait itself throws, try to undo the registration; a failure there is ignored
            // so the original exception is rethrown.
            try {
                deregisterConsumer(id);
            } catch (Exception e2) {
                ;
            }
            throw e;
        }
        // on a selector mismatch with a durable sub, remove the sub and retry once
        if ((durName != null) && !cd.succeeded() && (val == 6)) {
            try {
                removeDurable(durName);
            } catch (JMSException e) {
                JMSException ex = new JMSException("Selector does not match and durable cannot be removed");
                ex.setLinkedException(e);
                throw ex;
            }
            getStateMachine().changeState(SessionStateMachine.REG_WAIT);
            getConnection().registerConsumer(
                getSessionID(),
                id,
                consumer.getDestination(),
                noLocal,
                durName,
                consumer.getConsumerType(),
                consumer.getMessageSelector());
            try {
                cd = getStateMachine().waitForClear(SessionStateMachine.REG_WAIT);
                // As on the first attempt, an accepted reply carries no data.
                if (cd.getData() != null) {
                    val = ((Integer) cd.getData()).intValue();
                }
            } catch (JMSException e) {
                try {
                    deregisterConsumer(id);
                } catch (Exception e2) {
                    ;
                }
                throw e;
            }
        }
        if (!cd.succeeded()) {
            // if the consumer was not registered, remove it from the list
            removeConsumerQ(id);
            switch (val) {
                case 0 :
                    throw new JMSException("Invalid destination supplied");
                case 1 :
                    throw new JMSException("Invalid client information supplied");
                case 2 :
                    throw new InvalidSelectorException("Invalid message selector supplied");
                case 3 :
                    throw new JMSException("Client already registered (invalid id)");
                case 4 :
                    throw new JMSException("Client cannot be removed - it is not registered");
                case 5 :
                    throw new JMSException("Too many clients registered with destination");
                case 6 :
                    throw new JMSException("Message selector does not match destination");
                case 7 :
                    throw new JMSException("Server feature is currently disabled - check config");
                case 8 :
                    throw new JMSSecurityException("Security configuration prevents action - check config");
            }
            throw new JMSException("unrecognized error response: " + val);
        }
        return id;
    }

    /**
     * Called by the consumer to retrieve a message from its inbound message queue.
     * Returns null when the session is closed, data flow is stopped or no message is queued.
     * @param consId int
     * @return message MessageImpl Java message
     * @throws JMSException
     */
    final Message checkQueue(int consId)
        throws JMSException {
        if (isClosed()) {
            return null;
        }
        // quick check to see if there is one in the queue
        Vector recQ = getConsumerQ(consId);
        MessageConsumerImpl mc = getConsumer(consId);
        MessageImpl mi = null;
        if (recQ == null) {
            return null;
        }
        if (!recQ.isEmpty()) {
            _err.logMessage(5, 2, "checkQueue()", "delivering message to: " + consId);
            // The flow lock keeps stop or close from interleaving with the removal; a stopped
            // session leaves the message queued and returns null.
            synchronized (getStateMachine().getDataFlowLock()) {
                if (!getStateMachine().isDataFlow()) {
                    return null;
                }
                // prevent send & receive during message retrieval & ack
                getStateMachine().lockStateClose();
                mi = (MessageImpl) recQ.elementAt(0);
                recQ.removeElementAt(0);
                if (mi == null) {
                    getStateMachine().unlockStateClose();
                    return null;
                }
                try {
                    markAsDelivered(mi);
                } catch (JMSException e) {
                    _err.logMessage(3, 4, "checkQueue()", "Exception promoting message: " + e);
                    getStateMachine().unlockStateClose();
                    throw e;
                }
                // Outside client-acknowledge mode each message is acknowledged as it is handed
                // out; in a transacted session that only buffers it.
                if (getAcknowledgeMode() != Session.CLIENT_ACKNOWLEDGE) {
                    try {
                        acknowledge(mi);
                    } catch (JMSException e) {
                        getStateMachine().unlockStateClose();
                        throw e;
                    }
                }
                getStateMachine().unlockStateClose();
            }
            return mi;
        }
        return null;
    }

    final Message checkQueue(int consId, long timeout)
        throws JMSException {
        if (isClosed()) {
            return null;
        }
        MessageConsumerImpl mc = getConsumer(consId);
        // immediately allow consumer to check queue
        Message m = checkQueue(consId);
        if (m != null) {
            _err.logMessage(5, 2, "checkQueue()", "immediate message delivery to: " + consId);
            return m;
        }
        _err.logMessage(5, 2, "checkQueue()", "waiting for message: " + consId);
        // wait for a message to arrive, then check the queue again
        synchronized (mc) {
            // Recheck under the consumer's monitor, since fastClose may have run after the first
            // check; fastClose notifies under this same monitor.
            if (isClosed() || (getConsumer(consId) == null)) {
                return null;
            }
            // setMsgWait returns false when the consumer is in an illegal state; the thread then
            // skips waiting and only rechecks the queue.
            if (mc.setMsgWait(timeout)) {
                try {
                    mc.wait(timeout);
                } catch (InterruptedException e) {
                    // An interrupt just ends the wait early; the queue is checked once more and
                    // the interrupt status is not restored.
                    ;
                }
                mc.clearMsgWait();
            } else {
                _err.logMessage(5, 2, "checkQueue()", "consumer in illegal state: " + mc.getState());
            }
        }
        // A wake-up does not promise a message: a timeout, notify or close can all lead to a null
        // result here.
        return checkQueue(consId);
    }

    /**
     * Removes the producer from the ID based list
     * @param producerID int
     */
    final void deregisterProducer(int producerID) {
        _err.logMessage(5, 4, "deregisterProducer()", "deregistering producer: " + producerID);
        // The slot is nulled, not removed, so indices stay equal to producer ids; close and
        // fastClose skip null slots.
        _producers.setElementAt(null, producerID);
    }

    /**
     * Removes the consumer from the director(s) and from the ID based list
     * @param consumerID int
     */
    final void deregisterConsumer(int consumerID)
        throws JMSException {
        _err.logMessage(5, 4, "deregisterConsumer()", "deregistering consumer: " + consumerID);
        // remove consumer from list
        MessageConsumerImpl cons = getConsumer(consumerID);
        // The local queue is removed before the server confirms, so it is gone even if
        // deregistration is rejected below.
        removeConsumerQ(consumerID);
        SessionStateData cd = null;
        // if this is a durable subscriber, parse the name out of it
        String durableName = null;
        // deregister the consumer with the director
        if (cons instanceof TopicSubscriberImpl) {
            // a failure here is treated as a non-durable subscriber
            try {
                durableName = ((TopicSubscriberImpl) cons).getDurableName();
            } catch (Exception e) {
                ;
            }
        }
        getStateMachine().changeState(SessionStateMachine.DEREG_WAIT);
        getConnection().deregisterConsumer(
            getSessionID(),
            consumerID,
            cons.getDestination(),
            durableName,
            cons.getConsumerType());
        cd = getStateMachine().waitForClear(SessionStateMachine.DEREG_WAIT);
        if (!cd.succeeded()) {
            int val = ((Integer) cd.getData()).intValue();
            switch (val) {
                case 0 :
                    throw new JMSException("Deregistration rejected - invalid destination");
                case 1 :
                    throw new JMSException("Deregistration rejected - invalid client information");
                case 2 :
                    throw new JMSSecurityException("Deregistration rejected - security violation");
            }
            throw new JMSException("Could not deregister consumer: " + val);
        }
    }

    /**
     * Sends messages to the server. If the message is persistent, notification must
     * be given from the server before the function returns. If the session is
     * transacted and the message is not sent immediately, it is buffered until commit.
     * @param message Message
     * @param now true to send even if the session is transacted
     * @throws JMSException
     */
    private final void send(MessageImpl message, boolean now)
        throws JMSException {
        exceptionIfClosed();
        message.setSessionID(getSessionID());
        if (!now && _transacted) {
            // if buffering - just buffer and return
            _transSendBuf.addElement(message);
            return;
        }
        // Only persistent messages wait for the server; non-persistent ones return as soon as they
        // are handed to the connection.
        if (message.getJMSDeliveryMode() != DeliveryMode.PERSISTENT) {
            getConnection().send(message);
        } else {
            _err.logMessage(5, 2, "send()", "waiting for persistence notification");
            // wait for the server's persistence notification
            getStateMachine().changeState(SessionStateMachine.SEND_WAIT);
            getConnection().send(message);
            if (!getStateMachine().waitForClear(SessionStateMachine.SEND_WAIT).succeeded()) {
                throw new JMSException("Message could not be persisted");
            }
        }
    }
}
