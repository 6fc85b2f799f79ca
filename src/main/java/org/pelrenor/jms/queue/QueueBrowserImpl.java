/*
 * Gives a snapshot-style view of a queue without consuming it. The constructor opens a separate
 * non-transacted session and a browser receiver, and installs a BrowserListener on that receiver.
 * The listener stores each ordinary message in _messages, ranked by its JMS priority. When a
 * BrowserMessage arrives instead, the listener removes the stored message whose ID equals that
 * message's key. getEnumeration drops expired entries and then enumerates the same shared queue.
 * Once close() runs, the accessors throw IllegalStateException.
 */
package org.pelrenor.jms.queue;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;

import org.pelrenor.jms.base.SessionImpl;
import org.pelrenor.jms.message.MessageImpl;
import org.pelrenor.jmsx.BrowserMessage;
import org.pelrenor.util.Open3Error;
import org.pelrenor.util.PriorityQueue;

/**
 * QueueBrowserImpl class
 *
 */
public class QueueBrowserImpl implements QueueBrowser
{
	private Open3Error _err						= new Open3Error("QueueBrowserImpl");
	private QueueSessionImpl _session			= null;
	private QueueReceiver _receiver				= null;
	/**
	 * Shared between the listener thread and callers of this browser; additions, removals and
	 * enumeration steps all lock on this object.
	 */
	private PriorityQueue _messages 			= new PriorityQueue(10);
	
	/**
	 * Opens a private non-transacted session on the connection, with NO_ACKNOWLEDGE as its ack mode, and a
	 * browser receiver on it. Received messages are kept in a local priority queue instead of
	 * being consumed.
	 */
	public QueueBrowserImpl(QueueConnectionImpl conn, Queue queue, String selector) throws JMSException {
		// The cast is needed because createBrowserReceiver exists only on QueueSessionImpl, not on
		// the JMS QueueSession interface.
		_session = (QueueSessionImpl) conn.createQueueSession(false, SessionImpl.NO_ACKNOWLEDGE);
		_receiver = _session.createBrowserReceiver(queue, selector);
		((MessageConsumer) _receiver).setMessageListener(new BrowserListener());
	}

	public Queue getQueue() throws JMSException {
		// A null session is the closed marker set by close(), so every accessor checks it first.
		if (_session == null) {
			throw new javax.jms.IllegalStateException("browser is closed");
		}
		return _receiver.getQueue();
	}
	
	public String getMessageSelector() throws JMSException {
		if (_session == null) {
			throw new javax.jms.IllegalStateException("browser is closed");
		}
		return ((MessageConsumer) _receiver).getMessageSelector();
	}
	
	public Enumeration getEnumeration() throws JMSException {
		if (_session == null) {
			throw new javax.jms.IllegalStateException("browser is closed");
		}
		// Expired entries are pruned here as well as on each arrival, since messages can expire
		// while no new ones are coming in.
		removeExpired();
		return new BrowserEnumeration(_messages);
	}
		
    /**
     * Close the browser.
     *
     * @exception JMSException - JMS error raised by underlying JMS API
     */
	public void close() throws JMSException {
		// The receiver is closed before its session, and both fields are then nulled so that later
		// calls see the browser as closed.
		if (_receiver != null) {
			((MessageConsumer) _receiver).close();
		}
		if (_session != null) {
			((SessionImpl) _session).close();
		}
		_session = null;
		_receiver = null;
	}
	
	public void removeExpired() {
		Object[] msgs = _messages.toArray();
		for (int i=0; i<msgs.length; i++) {
			try {
				long exp = ((Message) msgs[i]).getJMSExpiration();
				// An expiration of 0 means the message never expires. Otherwise, for example, an
				// expiration of 5000 ms since the epoch is earlier than the current clock time, so
				// that message is removed.
				if ((exp != 0L) && (exp < Calendar.getInstance().getTime().getTime())) {
					synchronized (_messages) {
						_messages.removeElement(msgs[i]);
					}
				}
			} catch (Exception exc) {
				// A message whose expiration cannot be read is only logged and stays in the queue.
				_err.logMessage(4, 9, "removeExpired()",
								"problem extracting expiration: " + exc);
			}
		}
	}
	
	/**
	 * Scans in queue order and removes only the first message whose ID equals key, then stops.
	 */
	public void remove(long key) {
		Enumeration e = _messages.elements();
		while (e.hasMoreElements()) {
			MessageImpl msg = (MessageImpl) e.nextElement();
			// -1 stays as the ID when getMessageID fails.
			long id = -1;
			try {
				id = msg.getMessageID();
			} catch (Exception exc) {
				_err.logMessage(4, 9, "remove()",
								"problem extracting key: " + exc);
				_messages.removeElement(msg);
			}
			if (key == id) {
				synchronized (_messages) {
					_messages.removeElement(msg);
				}
				break;
			}
		}
	}
	
	//
	// Inner classes
	//
	private class BrowserListener implements MessageListener
    {
		public void onMessage(Message msg) {
			// A BrowserMessage is a notice that a message has left the queue; it is never stored
			// itself.
			if (msg instanceof BrowserMessage) {
				// If removal message, then remove message.
				try {
					remove(((BrowserMessage) msg).getKey());
				} catch (Exception exc) {
					_err.logMessage(3, 9, "onMessage()",
									"problem extracting key: " + exc);
				}
			} else {
				// Falls back to priority 0 when the priority cannot be read, so the message is
				// still kept.
				int priority = 0;
				try {
					priority = msg.getJMSPriority();
				} catch (Exception exc) {
					_err.logMessage(4, 9, "onMessage()",
									"problem extracting priority: " + exc);
				}
				synchronized (_messages) {
					_messages.addElement(msg, priority);
				}
				// Each arrival also prunes expired entries.
				removeExpired();
			}
		}
	}
	
	private class BrowserEnumeration implements Enumeration
    {
		PriorityQueue _myMessages;
		Enumeration _enum;

		public BrowserEnumeration(PriorityQueue messages) {
			_myMessages = messages;
			_enum = _myMessages.elements();
		}
		
		public boolean hasMoreElements() {
			return _enum.hasMoreElements();
		}
		
		public Object nextElement() {
			// Holding the queue lock makes the hasMoreElements check and the fetch one step, so
			// the listener cannot add or remove between them.
			synchronized (_myMessages) {
				if (hasMoreElements()) {
					return _enum.nextElement();
				} else {
					throw new NoSuchElementException("BrowserEnumeration");
				}
			}
		}
    }
}
