package org.pelrenor.jms.base;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;

import org.pelrenor.jms.message.MessageImpl;
import org.pelrenor.util.Open3Error;
import org.pelrenor.util.Open3GUID;
import org.pelrenor.util.PromoteData;
import org.pelrenor.xstp.config.ConfigException;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPMessage;
import org.pelrenor.xstp.message.information.InfoSingleAckMsg;
import org.pelrenor.xstp.message.request.ReqMultiAckMsg;
import org.pelrenor.xstp.message.request.ReqSingleAckMsg;

/**
 * handles, contains, and acknowledges messages for a session
 *
 * This class extends the SessionMessageFactory to allow delivered messages
 * to be delivered to the proper consumer and to handle message acknowledgement.
 *
 * @see SessionMessageFactory.java
 */
public abstract class SessionMessageHandler extends SessionMessageFactory
                                        implements Runnable
{

    /**
     * value to signify no acknowledge is required
     */
    public static final int NO_ACKNOWLEDGE = -1;
    
    /**
     * Maximum number of onMessage() attempts per message, read once from config in the
     * constructor. A value of 0 or less means the listener loop in deliverMessage() never calls
     * onMessage() at all.
     */
    private final int _listenerRedeliveryLimit;

    /**
     * session ID of this session
     */
    private int	_sessionID = -1;

    /**
     * list of Q's, one for each consumer that is associated with this session
     */
    private Vector[] _consumersQ = new Vector[10];

    /**
     * references to the consumers
     */
    private MessageConsumerImpl[] _consumers =
                                        new MessageConsumerImpl[10];

    /**
     * index for consumerQ and consumer list
     */
    private int _consumersIdx = 0;

    /**
     * messages of this session, tracked by state (received, checked, delivered)
     */
    private final PromoteData _messages = new PromoteData(NUM_LEVELS);

    /**
     * debugging
     */
    private final Open3Error _err = new Open3Error("SessionMessageHandler");

    /**
     * handles state of this session and flow of data
     */
    private final SessionStateMachine _stateMachine;

    /**
     * acknowledge this sessions message according to this mode
     */
    private final int _acknowledgeMode;

    /**
     * value of current connection
     */
    private final ConnectionImpl _connection;

    /**
     * values for message states
     */
    private static final int   MSG_RECEIVED	= 0;
    /**
     * Level indices into _messages. A message moves forward RECEIVED -> CHECKED -> DELIVERED by
     * promotion. NUM_LEVELS must equal the number of levels, because removeConsumerQ() loops over
     * 0..NUM_LEVELS-1.
     */
    private static final int   MSG_CHECKED	= 1;
    private static final int   MSG_DELIVERED	= 2;
    private static final int   NUM_LEVELS		= 3;
    
    /**
     * Constructor
     *
     * This constructor initializes data structures in the data class.
     *
     * @param connection as the connection for this session
     * @param acknowledgeMode as the way to acknowledge messages for this session
     * @throws JMSException
     */
    public SessionMessageHandler (final ConnectionImpl connection,
            final int acknowledgeMode )
            throws JMSException
    {

        // Checked first because the state machine and the config lookup below both dereference the
        // connection.
        if (connection == null)
            throw new JMSException("Connection reference cannot be null");

        _connection = connection;
        _acknowledgeMode = acknowledgeMode;

        // state machine does the checking and waiting
        _stateMachine = new SessionStateMachine(_connection.getResponseTimelimit());

        // load config settings
        try
        {
            // The constructor fails if the config lookup fails; the ConfigException is wrapped as
            // the linked exception below.
            _listenerRedeliveryLimit = _connection.getConfig()
                                       .getCoreComponent(ClientCoreComp.JMS_CONFIG.toString())
                                       .getParam(JMSSchema.LISTENER_REDELIVERY_LIMIT).intValue();
            
            //
            // Check if the connection is currently started
            //
            if (_connection.getState() == ConnectionImpl.STARTED)
            {
                // If the connection is already in state 2 at construction, data flow starts
                // enabled. Otherwise run() idles until data flow is enabled later.
                _stateMachine.enableDataFlow();
            }
                
        }
        catch (ConfigException excep)
        {
            // A JMSException with the config failure attached as the linked exception, so callers
            // only have to handle JMSException.
            JMSException firstTry = new JMSException("Could not load config settings");
            firstTry.setLinkedException(excep);
            throw firstTry;
        }

        

    }

    /**
     * session thread handling loop
     *
     * This method is the session thread.  It will take messages from it's
     * queue and process them as required.  All incomming messages are
     * handled here, and events are generated and passed from here. 
     */
    public final void run ()
    {
        MessageImpl message = null;

        // Lock order in this loop is always the close lock first, then the data flow lock. Both
        // are released in reverse order before every continue or wait, so close() and stop/start
        // are never blocked while the thread is idle.
        _err.logMessage(5, 4,
                        "run()", "Session message handler started" );
    
        // loop forever - until session closed
        for (;;)
        {
            try
            {
                // The only way out of this loop is failing to take the close lock, which signals
                // that the session has closed.
                _stateMachine.lockStateClose();
            }
            catch (javax.jms.IllegalStateException excep)
            {
                _err.logMessage(5, 4,
                                "run()", "Session has closed" );
                _err.logMessage(5, 4,
                                "run()", "Session message handler stopped" );
                return;
            }
            
            try
            {
                _stateMachine.lockDataFlow();
            }
            catch (javax.jms.IllegalStateException excep)
            {
                // The close lock is released before retrying, so a pending close can still
                // proceed.
                _stateMachine.unlockStateClose();
                _err.logMessage(4, 4,
                                "run()",
                                "Exception locking data flow: " + excep );
                continue;
            }

            //
            // Check if data is flowing for the session
            //
            if (_stateMachine.isDataFlow() == false)
            {
                // Both locks are dropped before waiting, otherwise the thread that enables data
                // flow could not get in.
                _stateMachine.unlockDataFlow();
                _stateMachine.unlockStateClose();

                //
                // Not in data flow state, wait for the delivery monitor
                // lock
                //
                synchronized (_stateMachine.getDataFlowLock())
                {
                    //
                    // Check if the start flag was set before
                    // we obtained the lock
                    //
                    if (_stateMachine.isDataFlow() == true)
                    {
                        // Flow was enabled between releasing the locks and entering this monitor,
                        // so waiting now could miss that notify.
                        continue;
                    }

                    // The wait is bounded to one second, so the loop re-checks close and flow
                    // state at least that often even if no notify arrives.
                    try
                    {
                        //
                        // Data flow is not started, block until the start() or
                        // timeout
                        //
                        _stateMachine.getDataFlowLock().wait(1000);
                    }
                    catch (Exception excep)
                    {}
                }

                continue;
            }
                
            //
            // Attempt to get a message
            //
            message = null;
            // The size check and the promotion happen under the same monitor that addToQueue()
            // uses, so each received message is taken exactly once. It moves RECEIVED -> CHECKED
            // here.
            synchronized (_messages)
            {
                if (_messages.getLevelSize(MSG_RECEIVED) != 0)
                {
                    message= (MessageImpl)_messages.promoteNextElement(MSG_RECEIVED);
                }
            }

            //
            // Check if messages are waiting for sync delivery
            //
            if (message == null)
            {
                //
                // No message to deliver - so block until one is available
                // so we don't do busy cycling
                //
                _stateMachine.unlockDataFlow();
                // Both locks are released before sleeping so that close and stop are not held up
                // by an empty queue.
                _stateMachine.unlockStateClose();
                synchronized (_messages)
                {
                    //
                    // Check if a message was added with the lock
                    //
                    if (_messages.getLevelSize(MSG_RECEIVED) != 0)
                    {
                        // A message arrived between releasing the locks and entering this monitor,
                        // so loop again instead of waiting.
                        continue;
                    }

                    try
                    {
                        //
                        // No message waiting, block until one is added or
                        // timeout
                        //
                        _messages.wait(1000);
                    }
                    catch (Exception excep)
                    {}
                }
                    
                continue;
            }

            // Delivery, including a listener's onMessage(), runs while both locks are held, so
            // close and data-flow changes wait until it returns.
            deliverMessage(message);
            
            _stateMachine.unlockDataFlow();
            _stateMachine.unlockStateClose();

        }  // end - forever

    }  // end - run()


    /**
     * redeliver messages that are not acknowledged
     *
     * This method will go through all messages that are delivered but not
     * acknowledged, mark them as redelivered and put them back for
     * delivery.
     *
     * @throws JMSException on non session closed problem
     */
    public final void recover()
            throws JMSException
    {
        // Moves every DELIVERED message back for another delivery. The close lock is held for the
        // whole pass and is released on every exit. If a JMSException occurs part way through, the
        // messages handled before it stay moved back.
        MessageImpl message = null;
        Vector consumerQ=null;
        MessageConsumerImpl consumer=null;
        
        try
        {
            _stateMachine.lockStateClose();
        }
        catch (javax.jms.IllegalStateException excep)
        {
            _err.logMessage(4, 4,
                            "recover()", "Session has closed" );
            throw excep;
        }

        //
        // Synchronized with message delivery thread
        //
        synchronized (_messages)
        {
            //
            // Proccess all the elements on the queue which have been delivered
            // but not acknowledged
            //
            while ((message = (MessageImpl)
                              _messages.demoteLastElement(MSG_DELIVERED)) != null)
            {
                // demoteLastElement takes the newest delivered message first. Because each one is
                // then inserted at index 0 of its consumer Q, the original order is kept. For
                // example, delivered A,B,C gives C, then B,C, then A,B,C.
                try
                {
                    //
                    // Set the document flag for redelivery
                    //
                    message.setJMSRedelivered(true);

                    //
                    // Invoke the callback function before delivering
                    //
                    message.onRedeliver();

                    //
                    // Set the new deliver count
                    //
                    int count = ((XSTPMessage)message.getXSTPMessage())
                                .getJMSXDeliveryCount();
                    // A stored count of 0 or less is treated as 1, so the first redelivery always
                    // reports at least 2. A count of 0 becomes 2 and a count of 3 becomes 4.
                    count = (count <= 0) ? 1 : count;
                    ((XSTPMessage)message.getXSTPMessage())
                    .setJMSXDeliveryCount(count + 1);

                }
                catch (JMSException excep)
                {
                    _stateMachine.unlockStateClose();
                    throw excep;
                }

                //
                // May need to route the redelivered message directly
                // to the consumer's recovery Q'
                //
                consumerQ = getConsumerQFromMessage(message);

                // getConsumerQFromMessage() has already removed the message from _messages when
                // its consumer no longer exists.
                if (consumerQ == null)
                {
                    continue;
                }

                //
                // The consumer exists so grab the local reference
                //
                consumer = _consumers[message.getConsumerID()];

                //
                // Data is waiting on the queue so
                // Grab the listener associated with the current consumer
                //
                MessageListener listener=null;
                try
                {
                    listener = consumer.getMessageListener();
                }
                catch (JMSException excep)
                {
                    _stateMachine.unlockStateClose();
                    throw excep;
                }

                //
                // A listener is registered with this consumer
                //
                if (listener != null)
                {
                    //
                    // Append the redelivered message to the FRONT of the queue
                    //
                    _messages.demoteElement(message);

                    continue;
                }

                //
                // No listener is registered with this consumer
                // so append the redelivered message to the FRONT of the queue
                // after the last message added during recovery
                //
                consumerQ.insertElementAt(message, 0);
            }

            //
            // Signal the delivery thread to start delivering new messages
            // on all the consumer queues for this session
            //
            _messages.notifyAll();
            
        }  // END - synchronized (_messages)

        //
        // All the messages have been put back on the queue, so
        // release the close lock
        //
        _stateMachine.unlockStateClose();

    } // END - recover()

    /**
     * gets the session ID for this session
     * @return value of session ID
     */
    public final int getSessionID ()
    {
        return _sessionID;
    }

    /**
     * get the acknowledge model for this session
     * @return the session acknowledge model to use
     */
    public final int getAcknowledgeMode()
    {
        return _acknowledgeMode;
    }

    /**
     * determines if the session is closed
     * @return true if the session is closed
     */
    public final boolean isClosed()
    {
        return _stateMachine.isState(SessionStateMachine.CLOSED);
    }

    /**
     * sets the session ID for this session
     * @param sessionID as the new sessions ID
     */
    public final void setSessionID(final int sessionID)
    {
        // set the thread name
        _err.setThread(sessionID);

        _sessionID = sessionID;
    }

    /**
     * gets the connection that this session is using
     * @return reference to connection
     */
    public final ConnectionImpl getConnection()
    {
        return _connection;
    }

    /**
     * acknowledges a message - must be implemented by child
     * @param message the delivered message that needs to be acknowledged
     * @throws javax.jms.JMSException
     */
    public abstract void acknowledge(final MessageImpl message)
            throws JMSException;

    /**
     * add a delivered message to the session queue for further processing
     * @param message as the delivered message that is to be added to this session
     */
    final void addToQueue(final MessageImpl message)
    {

        // check if we got a null message
        if (message == null)
        {
            // A null delivery is logged and dropped; nothing is queued.
            _err.logMessage(4, 4,
                            "addToQueue()",
                            "Delivered message was null - ignoring" );
            return;
        }


        // add message to correct consumer vector
        _err.logMessage(5,
                        2,
                        "addToQueue()",
                        "adding to Q" );
        
        //
        // Determine the proper consumer to deliver the message to based on
        // the consumerID placed in the message at deliver batch time
        //
        try
        {
            // The consumer ID is read from the message. An out-of-range ID throws and is caught
            // below, so the message is logged and dropped.
            int consumerID = message.getConsumerID();

            // The slot is only tested here for presence. The message itself goes onto the RECEIVED
            // level of the shared _messages, not onto the consumer's Q.
            if (_consumersQ[consumerID] != null)
            {
                //
                // Add the message to the proper consumer Q
                //
                synchronized (_messages)
                {
                    _messages.addElement(message);
                    // notify() wakes the run() thread if it is waiting for a message.
                    _messages.notify();
                }
            }
            else
            {
                _err.logMessage(4,
                                4,
                                "addToQueue()",
                                "Message to be added references non-existent consumer" );
            }
        }
        catch (Exception excep)
        {
            _err.logMessage(4,
                            4,
                            "addToQueue()",
                            "Message does not contain a valid consumerID: " + excep );
            return;
        }
                
    } // END - addToQueue()

    /**
     * get state machine reference for this session
     * @return reference to the session state machine
     */
    final SessionStateMachine getStateMachine()
    {
        return _stateMachine;
    }
    
    /**
     * acknowledges a message
     * 
     * This method will acknowledge a particular message delivered to a
     * consumer. The ways this is done are determined by the acknowledge
     * mode for the session. It also performs checking to make sure
     * the acknowledge hasn't already been performed.
     *
     * @param message the message to be acknowledged
     * @param ackMode the acknowledge settings to be used
     * @throws javax.jms.JMSException
     */
    protected final void acknowledge (final MessageImpl message,
            final int ackMode)
            throws JMSException
    {
        // Both IDs are read before the close lock is taken. The close lock is then held across the
        // whole switch and released exactly once on every path, including thrown exceptions.
        Open3GUID  ackID = message.getAckID();
        String  durableID = message.getDurableID();

        //
        // Ensure that the session won't close while waiting for the ack
        //
        _stateMachine.lockStateClose();
        
        try
        {
            switch (ackMode)
            {
                // Removes the message locally only; nothing is sent to the server.
                case SessionMessageHandler.NO_ACKNOWLEDGE:

                    synchronized (_messages)
                    {
                        //
                        // Check if the message was already acknowledged
                        // or is in an unkown state
                        //
                        if (_messages.getElementLevel(message) != MSG_DELIVERED)
                        {
                            _err.logMessage(4,
                                            2,
                                            "acknowledge()",
                                            "message no longer in proper state" );
                            throw new JMSException(
                                               "acknowledge attempted on message in improper state");
                        }
                        
                        //
                        // Remove the message from the session Q
                        //
                        _messages.removeElement(message);
                        
                    } // END - synchronized (_messages)
                    
                    break;
                    

                case Session.AUTO_ACKNOWLEDGE:

                    //
                    // Enter the server ack state
                    //
                    _stateMachine.changeState(SessionStateMachine.ACK_WAIT);

                    //
                    // Synch with the message queue for this consumer
                    //
                    synchronized (_messages)
                    {
                        //
                        // Check if the message was already acknowledged
                        // or is in an unkown state
                        //
                        if (_messages.getElementLevel(message) != MSG_DELIVERED)
                        {
                            _err.logMessage(4,
                                            2,
                                            "acknowledge()",
                                            "message no longer in proper state" );
                            _stateMachine.clearState(SessionStateMachine.ACK_WAIT);
                            throw new JMSException(
                                               "acknowledge attempted on message in improper state");
                        }

                        //
                        // Remove this message from the delivered Q
                        //
                        _messages.removeElement(message);
                        
                    } // END - synchronized (_messages)

                    XSTPDestination destination=null;
                    // A durable subscription is acknowledged against a destination built from the
                    // durable ID, the client ID and the connection instance. Anything else uses
                    // the message's own destination.
                    if (durableID != null)
                    {
                        destination = new XSTPDestination(durableID,
                                                          _connection.getClientID(),
                                                          ((ConnectionMessageHandler)_connection).getInstanceNum(),
                                                          XSTPDestination.IDX_DT_DURABLE);
                    }
                    else
                    {
                        destination = (( DestinationImpl)
                                      message.getJMSDestination()).getXSTPDestination();
                    }

                    //
                    // Send the reqest to the server
                    //
                    _connection.sendRequest(
                        new ReqSingleAckMsg(destination, ackID, _sessionID), this);
                    
                    //
                    // Wait for the server to respond or time out
                    //
                    if (_stateMachine.waitForClear(SessionStateMachine.ACK_WAIT).succeeded() == false)
                    {
                        // A failed wait covers both a rejection and no reply within the time
                        // limit; either way the message has already left _messages.
                        throw new JMSException("Server rejected acknowledgement");
                    }
                    

                    break;

                case Session.CLIENT_ACKNOWLEDGE:

                    // Client acknowledgement covers every message drained from _messages, not just
                    // the given one. Ack IDs are grouped per destination, and each group goes out
                    // as one multi-ack request.
                    Hashtable destinationTable = new Hashtable();
                    Vector destinationList = new Vector();
                    int acknowledged = 0;

                    synchronized (_messages)
                    {
                        //
                        // Grab the count of the number of acknowledgable messages
                        // that the session is expecting to acknowledge
                        //
                        acknowledged = _messages.getLevelSize(MSG_DELIVERED);

                        //
                        // Check if there are no messages to acknowledge
                        //
                        if (acknowledged == 0)
                        {
                            throw new JMSException("No messages are acknowledgable");
                        }

                        //
                        // Check if the message was already acknowledged
                        // or is in an unkown state
                        //
                        if (_messages.getElementLevel(message) != MSG_DELIVERED)
                        {
                            _err.logMessage(4,
                                            2,
                                            "acknowledge()",
                                            "message no longer in proper state" );
                            throw new JMSException(
                                               "acknowledge attempted on message in improper state");
                        }


                        // sort messages by destination for multi acks
                        destinationList = new Vector();
                        MessageImpl listMessage=null;

                        //
                        // Get all waiting messages and check if they need to
                        // be acknowledged
                        //
                        while ( (listMessage =
                                (MessageImpl)_messages.removeNextElement())
                                != null)
                        {

                            Vector tempList = null;
                            destination = null;
                            
                            // check if we should incr acknowledged count
                            if (listMessage.getJMSDestination() instanceof Topic)
                            {
                                //
                                // If the durableID is not set, it means that
                                // we don't need to send this message in
                                // the acknowledgment
                                //
                                if (listMessage.getDurableID() == null)
                                {
                                    // A non-durable topic message is dropped without an ack, so it
                                    // is not counted. For example, 5 delivered with 2 skipped
                                    // gives an expected count of 3.
                                    --acknowledged;
                                    continue;
                                }
                                
                                destination = new XSTPDestination(
                                                  listMessage.getDurableID(),
                                                  _connection.getClientID(),
                                                  ((ConnectionMessageHandler)_connection).getInstanceNum(),
                                                  XSTPDestination.IDX_DT_DURABLE);

                            }
                            else
                            {
                                // grab a new XSTP destination
                                destination = (( DestinationImpl)
                                              listMessage.getJMSDestination()).getXSTPDestination();
                            }

                            // The table is keyed by destination hash. destinationList keeps the
                            // first-seen order, which is the order the requests are sent in.
                            if (destinationTable.containsKey(destination.getHash()) == false)
                            {
                                destinationTable.put(destination.getHash(),
                                                     new Vector());
                                destinationList.add(destination);
                            }

                            tempList = (Vector)destinationTable.get(destination.getHash());
                            tempList.addElement(listMessage.getAckID());
                        }

                        
                    } // END - synchronized (_messages)

                    //
                    // Enter the server ack state
                    //
                    _stateMachine.changeState(SessionStateMachine.MULTI_ACK_WAIT,
                                              acknowledged);
                    
                    //  send each request by destination
                    Enumeration keys = destinationList.elements();
                    while (keys.hasMoreElements())
                    {
                        destination = (XSTPDestination)keys.nextElement();
                        _connection.sendRequest(
                            new ReqMultiAckMsg(destination,
                                               (Vector)destinationTable.get(destination.getHash()),
                                               _sessionID), this);
                    }

                    //
                    // Wait for the server to respond or time out
                    //
                    if (_stateMachine.waitForClear(SessionStateMachine.MULTI_ACK_WAIT).succeeded() == false)
                    {
                        throw new JMSException("Server rejected acknowledgement");
                    }

                    break;

                // Sent as information with no reply awaited, so a lost or rejected ack is never
                // reported to the caller.
                case Session.DUPS_OK_ACKNOWLEDGE:

                    synchronized (_messages)
                    {
                        //
                        // Check if the message was already acknowledged
                        // or is in an unkown state
                        //
                        if (_messages.getElementLevel(message) != MSG_DELIVERED)
                        {
                            _err.logMessage(4,
                                            2,
                                            "acknowledge()",
                                            "message no longer in proper state" );
                            throw new JMSException(
                                               "acknowledge attempted on message in improper state");
                        }

                        //
                        // Remove the message from the ack Q
                        //
                        _messages.removeElement(message);
                        
                    } // END - synchronized (_messages)
                    
                    destination=null;
                    if (durableID != null)
                    {
                        destination = new XSTPDestination(
                                              durableID,
                                              _connection.getClientID(),
                                              ((ConnectionMessageHandler)_connection).getInstanceNum(),
                                              XSTPDestination.IDX_DT_DURABLE);
                    }
                    else
                    {
                        destination = (( DestinationImpl)
                                      message.getJMSDestination()).getXSTPDestination();
                    }

                    //
                    // Acknowledgement will not be waited for
                    // just send and forget
                    //
                    _connection.sendInformation(
                        new InfoSingleAckMsg(destination, ackID, _sessionID));
                    
                    break;

                default:

                    _err.logMessage(3,
                                    2, "acknowledge()",
                                    "Illegal acknowledment mode: " + ackMode );

                    throw new JMSException(
                          "Illegal acknowledment mode: " + ackMode);
                    
            }  // END switch

        }
        catch (JMSException excep)
        {
            // JMSExceptions pass through unchanged. Any other exception is wrapped below, with the
            // original kept as the linked exception.
            _stateMachine.unlockStateClose();
            throw excep;
        }
        catch (Exception excep)
        {
            _stateMachine.unlockStateClose();
            JMSException newExcep = new JMSException("Exception while acknowledging message");
            newExcep.setLinkedException(excep);
            throw newExcep;
        }

        //
        // Clear the lock to allow the connection to close if requested
        //
        _stateMachine.unlockStateClose();
       
    } // END - acknowledge()

     /**
     * gets the Q for the specified consumer
     * @param consumerID as the consumne to get the Q for
     * @return Q for the consumer
     * @throws javax.jms.JMSException
     */
    protected final Vector getConsumerQ(final int consumerID)
            throws JMSException
    {
        Vector   consumerVector = null;

        try
        {
            // An out-of-range ID becomes a JMSException. A removed consumer's slot returns null
            // instead.
            consumerVector = _consumersQ[consumerID];
        }
        catch (Exception excep)
        {
            throw new JMSException(
                      "Invalid consumerID [" + consumerID + "]");
        }

        return consumerVector;
    }

    /**
     * gets the specified consumer
     * @param consumerID as the consumne to get
     * @return the consumer
     * @throws javax.jms.JMSException
     */
    protected final MessageConsumerImpl getConsumer (final int consumerID)
            throws JMSException
    {
        MessageConsumerImpl consumer = null;

        try
        {
            consumer = _consumers[consumerID];
        }
        catch (Exception excep)
        {
            throw new JMSException("Invalid consumerID [" + consumerID + "]");
        }

        return consumer;
    }

    /**
     * allocates the Q and slot for this consumer
     * @param consumer as the consumer to add
     * @return index of this consumer in this session
     */
    protected final int createConsumerResources (
            final MessageConsumerImpl consumer)
    {
        // increase array size if needed
        int index = _consumersIdx++;
        // IDs come from a counter that only grows, so slots of removed consumers are never reused.
        // Both arrays grow together to index+10; for example, index 10 on length 10 gives length
        // 20. The indexes must stay aligned between the two arrays.
        if (index >= _consumersQ.length)
        {
            Vector[] temp =
                         new Vector[index + 10];
            System.arraycopy(_consumersQ, 0, temp, 0, _consumersQ.length);
            _consumersQ = temp;
            MessageConsumerImpl[] tempImpl =
                                      new MessageConsumerImpl[index
                                                              + 10];
            System.arraycopy(_consumers, 0, tempImpl, 0, _consumers.length);
            _consumers = tempImpl;
        }

        // now add consumer data
        _consumersQ[index] = new Vector(
                                          10,
                                          10);
        _consumers[index] = consumer;
        return index;
    }

    /**
     * removes the consumer from this session
     * @param consumerID of the consumer to be removed
     * @throws javax.jms.JMSException
     */
    protected final void removeConsumerQ (final int consumerID)
            throws JMSException
    {
        // The slot is nulled first, so new deliveries to this ID are dropped from then on. Any
        // messages already queued are then purged from all levels.
        if (consumerID >= _consumersQ.length)
        {
            throw new JMSException("ConsumerID [" + consumerID + "] is invalid");
        }

        // clearing out all consumers by setting to null
        _consumersQ[consumerID] = null;
        _consumers[consumerID] = null;

        // go through all other lists and remove messages from this consumer
        synchronized (_messages)
        {
            for (int level = 0; level < NUM_LEVELS; ++level)
            {
                Vector temp = _messages.getLevelVector(level);
                // Walking backwards lets removeElementAt() run without skipping the entry that
                // shifts into the removed index.
                for (int idx = temp.size() - 1; idx >= 0; --idx)
                {
                    MessageImpl message = (MessageImpl)temp.elementAt(idx);

                    if (message.getConsumerID() == consumerID)
                        temp.removeElementAt(idx);
                }
            }
        }

        // done
    }

    /**
     * gets all the consumers for this session
     * @return enumeration of the consumers
     */
    protected final Enumeration getConsumers()
    {
        // Returns a snapshot, so later changes to the consumers are not reflected in the
        // enumeration.
        Vector vect = new Vector(_consumers.length);
        for (int ixx = 0; ixx < _consumers.length; ++ixx)
        {
            if (_consumers[ixx] != null)
                vect.addElement(_consumers[ixx]);
        }

        return vect.elements();
    }


    /**
     * Called after a message is truly delivered to the client
     *
     * @param message The message that was just delivered
     *
     * @throws JMSException if the state of the message is not ready to be delivered
     */
    protected final void markAsDelivered(final MessageImpl message)
            throws JMSException
    {
        synchronized (_messages)
        {
            //
            // Make sure that this message is ready to be delivered.
            //
            if (_messages.getElementLevel(message) !=  MSG_CHECKED)
            {
                throw new JMSException("Message is in invalid state");
            }
        
            //
            // Transition the message to the next state
            //
            _messages.promoteElement(message);
        }

    } // END - markAsDelivered()

    /**
     * called once a checked message is ready to be delivered to client
     * @param message reference to the message to be delivered
     */

    private final void deliverMessage (final MessageImpl message)
    {
        MessageConsumerImpl consumer = null;
        MessageListener     listener = null;
        Vector              consumerQ = null;

        consumerQ = getConsumerQFromMessage(message);

        if (consumerQ == null)
        {
            return;
        }
        
        //
        // The consumer exists so grab the local reference
        //
        try
        {
            // A failure here is only logged; delivery continues with whatever consumer value is
            // set.
            consumer = _consumers[message.getConsumerID()];
        }
        catch (Exception excep)
        {
            _err.logMessage(2,
                            4,
                            "deliverMessage()",
                            "Exception using conusmerID: " + excep );
        }

        // see if we need to deliver by message listener or by vector
        try
        {
            listener = consumer.getMessageListener();
        }
        catch (JMSException excep)
        {
            _err.logMessage(4,
                            4,
                            "deliverMessage()",
                            "Could not get message listener: " + excep );
        }

        // Check for a listener
        if (listener != null)
        {
            //
            // Deliver asyncronously to the application's listener
            //
            
            // See if another listener is already running and overlapping is
            // not allowed
            if (consumer.setListenerWait() == false)
            {
                // When the consumer's listener is busy, the message is promoted and then removed,
                // so it is dropped rather than queued.
                synchronized (_messages)
                {
                    _messages.promoteElement(message);
                    _messages.removeElement(message);
                }
                return;
            }

            //
            // Mark this as delivered before passing onwards to the listener
            //
            synchronized (_messages)
            {
                _messages.promoteElement(message);
            }

            //
            // Send to the provider's onMessage() first
            //
            int count = 0;
            // Each onMessage() call counts as one attempt. With a limit of 3 and a listener that
            // always throws, there are 3 calls, each one marked redelivered. In CLIENT_ACKNOWLEDGE
            // mode only one call is made.
            while (count < _listenerRedeliveryLimit)
            {
                try
                {
                    _err.logMessage(5, 2,
                                    "deliverMessage()",
                                    "delivering to consumer listener: "
                                    + consumer.getConsumerID() );
                    consumer.getMessageListener().onMessage(message);
                    break;
                }
                catch (Exception excep)
                {
                    _err.logMessage(4,
                                    2,
                                    "deliverMessage()",
                                    "Listener threw exception: " + excep );

                    //
                    // The client acknowledges the message itself,
                    // so don't redeliver if the acknowledgement mode is
                    // Session.CLIENT_ACKNOWLEDGE
                    //
                    if (_acknowledgeMode != Session.CLIENT_ACKNOWLEDGE)
                    {
                        _err.logMessage(5,
                                        2,
                                        "run()",
                                        "Redelivering to client listener");

                        try
                        {
                        // Set the MESSAGE document flag for redelivery
                        message.setJMSRedelivered(true);

                        // Invoke the callback function before redelivering
                        message.onRedeliver();
                            
                        // Update the delivery count
                        int deliveryCount = ((XSTPMessage)message.getXSTPMessage())
                                            .getJMSXDeliveryCount();
                        // Same rule as in recover(): a count of 0 or less counts as 1, so the
                        // first retry reports 2.
                        deliveryCount = (deliveryCount <= 0) ? 1 : deliveryCount;
                        ((XSTPMessage)message.getXSTPMessage())
                        .setJMSXDeliveryCount(deliveryCount + 1);
                        }
                        catch (Exception excep2)
                        {
                            _err.logMessage(4,
                                            2,
                                            "deliverMessage()",
                                            "Error fixing message: " + excep);
                        }

                        //
                        // Message delivered onto listener thread so
                        // increment reciepient count
                        //
                        ++count;
                        
                        continue;
                        
                    } // END - Session.CLIENT_ACKNOWLEDGE

                    break;
                }
            }

            // In other modes the message is acknowledged after the loop even when every attempt
            // threw, so it is not delivered again.
            if (_acknowledgeMode != Session.CLIENT_ACKNOWLEDGE)
            {
                try
                {
                    //
                    // Regardless of if the consumer acknowledged or not,
                    // the server is acknowledged.  If the consumer decides
                    // not to ack, the message is lost
                    //
                    acknowledge(message);
                }
                catch (Exception excep)
                {
                    _err.logMessage(4,
                                    2,
                                    "deliverMessage()",
                                    "Could not acknowledge message: " + excep);
                }
                 
            }

            // go to ready for deliver()
            consumer.clearListenerWait();
        }
        else
        {
            //
            // No listener defined so deliver to consumer's message Q
            //
            _err.logMessage(5,
                            2, "deliverMessage()",
                            "delivering to consumer Q: " + consumer.getConsumerID() );
        
            // The message is added before notifying, so a woken receiver finds it. notifyAll() is
            // only called while the consumer's monitor is held.
            consumerQ.addElement(message);

            //
            // Check if the consumer is expecting a message
            //
            synchronized(consumer)
            {
                if (consumer.isMsgWait() == true)
                {
                    consumer.notifyAll();
                }
            }
        }

    } // END - deliverMessage()

    private Vector getConsumerQFromMessage (final MessageImpl message)
    {
        Vector     consumerQ=null;
        
        // get consumer that this message belongs to
        try
        {
            int consumerID = message.getConsumerID();
            consumerQ = _consumersQ[consumerID];
        }
        catch (Exception excep)
        {
            _err.logMessage(4,
                            4,
                            "getConsumerQFromMessage()",
                            "Exception while getting consumer: " + excep );
        }

        //
        // No consumer exists for this message, maybe the consumer was closed
        //
        if (consumerQ == null)
        {
            //
            // Move the message to the delivered level and remove it
            //
            synchronized (_messages)
            {
                // The message is promoted to the DELIVERED level before it is removed, whatever
                // level it was on.
                if (_messages.getElementLevel(message) == MSG_RECEIVED)
                {
                    _messages.promoteElement(message);
                    _messages.promoteElement(message);
                }
                else if (_messages.getElementLevel(message) == MSG_CHECKED)
                {
                    _messages.promoteElement(message);
                }

                // Delete the message from the queue
                _messages.removeElement(message);
                        
            }

            //
            // Check if relavant logging to be performed
            //
            if (Open3Error.isLevelEnabled( 5,
                                4))
            {
            _err.logMessage(5,
                            4,
                            "deliverMessage()",
                            "Message dropped - client does not exist:\n" + message );
            }

        } // END - No consumer for message

        // Returns null when the consumer is gone. In that case the message has already been
        // removed from _messages and the caller must not touch it again.
        return consumerQ;
        
    } // END - getConsumerQFromMessage()
    
}
