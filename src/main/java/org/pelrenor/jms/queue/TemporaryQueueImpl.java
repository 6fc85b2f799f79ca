package org.pelrenor.jms.queue;

import javax.jms.JMSException;
import javax.jms.TemporaryQueue;

import org.pelrenor.jms.base.ConnectionImpl;
import org.pelrenor.jms.base.ConnectionMessageHandler;
import org.pelrenor.jmsx.Director;
import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.message.XSTPDestination;

/**
 * <CODE>TemporaryQueueImpl</CODE> class
 *
 */
public class TemporaryQueueImpl extends QueueImpl implements TemporaryQueue
{
	private ConnectionImpl _connection						= null;
	private boolean _deleted								= false;
	private JMSException _deleteException					= null;
	
    /**
     * TemporaryQueueImpl constructor
     *
     * @param connection - parent/owner connection
     * @param name - queue name
     * @param namespace - queue namespace
     */
	public TemporaryQueueImpl(ConnectionImpl connection, String name, String namespace) {
		super(name, namespace, ((ConnectionMessageHandler) connection).getInstanceNum() );
		_connection = connection;
	}
	
    /**
     * TemporaryQueueImpl constructor
     *
     * @param connection - parent/owner connection
     * @param name - queue name
     * @param namespace - queue namespace
     * @param guid - globally unique identifier
     */
	public TemporaryQueueImpl(ConnectionImpl connection, String name, String namespace, Open3GUID guid) {
		super(name, namespace, ((ConnectionMessageHandler) connection).getInstanceNum(), guid);
		_connection = connection;
	}
	
    /**
     * TemporaryQueueImpl constructor
     *
     * @param connection - parent/owner connection
     * @param name - queue name
     * @param namespace - queue namespace
     * @param guid - globally unique identifier
     * @param director - XSTP director identifier
     */
	public TemporaryQueueImpl(ConnectionImpl connection, String name, String namespace, Open3GUID guid, Director director) {
		super(name, namespace, ((ConnectionMessageHandler) connection).getInstanceNum(), guid, director);
		_connection = connection;
	}

    /**
     * TemporaryQueueImpl constructor
     *
     * @param connection - parent/owner connection
     * @param destination - XSTP destination
     */
	public TemporaryQueueImpl(ConnectionImpl connection, XSTPDestination destination) {
		super(destination);
		_connection = connection;
	}
	
    /**
     * Delete this queue on the server.
     *
     * @exception JMSException - JMS error raised by underlying JMS API
     */
	public void delete() throws JMSException {
		// Deleting twice is harmless, since the second call returns at once. The wait below holds
		// this object's lock, which serialises concurrent deletes.
		synchronized (this) {
			if (_deleted) {
				return;
			}
			_deleteException = null;
			_connection.deleteTemporaryDestination(this);
			
			// Poll every 100 ms for the response from the server
			int maxLoop = _connection.getResponseTimelimit() * 1000 / 100;
			for (int i=0; i<maxLoop; i++) {
				if (_deleted) {
					return;
				} else if (_deleteException != null) {
					// An error response from the server wins over waiting any longer.
					throw _deleteException;
				}
				try {
					Thread.sleep(100);
				} catch (Exception exc) {}
			}
			throw new JMSException("Timeout waiting for response from server");
		}
	}
	
    /**
     * Callback used by connection instance to notify this instance of the server
     * response to the delete command
     *
     * @param exception - <CODE>null</CODE> if delete was successful, non-null otherwise
     */
	public void notifyDeleteResponse(JMSException exception) {
		// Called from another thread, without the lock, while delete() is polling. Either flag
		// ends the wait, and a null exception means the delete succeeded.
		_deleteException = exception;
		if (exception == null) {
			_deleted = true;
		}
	}
}
