/*
 * Builds queue connections from the client configuration held by the base factory. Each
 * constructor only passes its arguments to the base factory. createQueueConnection first loads
 * error-log settings from the configuration. It then tries server locations one at a time and
 * returns the first connection that opens. A security failure ends the search at once; any other
 * JMSException moves on to the next location.
 */
package org.pelrenor.jms.queue;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;

import org.pelrenor.jms.base.ClientCoreComp;
import org.pelrenor.jms.base.ConnectionFactoryImpl;
import org.pelrenor.util.Open3Error;
import org.pelrenor.xstp.config.ClientConfig;

/**
 * QueueConnectionFactoryImpl class
 *
 */
public class QueueConnectionFactoryImpl extends ConnectionFactoryImpl implements QueueConnectionFactory
{
	/**
	 * constructor
	 *
	 */
	public QueueConnectionFactoryImpl() throws JMSException {
		super();
	}

	public QueueConnectionFactoryImpl(ClientConfig config) throws JMSException {
		super(config);
	}
	
	public QueueConnectionFactoryImpl(String config) throws JMSException {
		super(config);
	}
	
	public QueueConnectionFactoryImpl(String config, String configFile, String saxParser) throws JMSException {
		super(config, configFile, saxParser);
	}
	
	public QueueConnection createQueueConnection() throws JMSException {
		return createQueueConnection(null, null);
	}
	
	public QueueConnection createQueueConnection(String id, String password) throws JMSException {
		Open3Error.initializeSettings( getCoreComponent(ClientCoreComp.ERROR_LOG.toString()).getAsProperties() );

		Open3Error err = new Open3Error("QueueConnectionFactoryImpl");
		
		int numServers = getServerSize();
		// No servers is fatal. A single server is tried twice, using getNextLocation(0) and then
		// getNextLocation(1).
		if (numServers == 0) {
			err.logMessage(4, 8, "createQueueConnection()",
						   "No servers defined in configuration - cannot connect");
			throw new JMSException("No servers defined in configuration");
		} else if (numServers < 2) {
			numServers = 2;
		}
			
		JMSException exception = null;
		QueueConnectionImpl conn = null;
		String location = null;
        
		// Only the user name is logged; a supplied password appears as asterisks, and a missing
		// one as null.
		err.logMessage(5, 8, "createQueueConnection()",
					   "Using credentials: username = " + id + ", password = " + (password != null ? "********" : null));

		for (int i=0; i<numServers; i++) {
			location = getNextLocation(i);
			err.logMessage(5, 8, "createQueueConnection()", 
						   "Attempting: location = " + location);
			try {
				// Cleared on each attempt, so a success after earlier failures returns the
				// connection instead of throwing.
				exception = null;
				// Each connection receives its own clone of the client configuration.
				conn = new QueueConnectionImpl(id, password, location,
											   (ClientConfig) getClientConfig().clone());
			} catch (JMSSecurityException exc) {
				// This falls through to the break below, so no other server is tried after a
				// credential rejection.
				exception = exc;
				err.logMessage(4, 8, "createQueueConnection()",
							   "Security caused connection failure to " + location + ": " + exc);
			} catch (JMSException exc) {
				exception = exc;
				err.logMessage(4, 8, "createQueueConnection()",
							   "Connection failed to " + location + ": " + exc);
				continue;
			}
			break;
		}
		
		// Set only when the last attempt failed; conn is then null, so the last error is rethrown.
		if (exception != null) {
			throw exception;
		}
		return conn;
	}
}
