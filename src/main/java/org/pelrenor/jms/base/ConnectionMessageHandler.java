package org.pelrenor.jms.base;

import java.rmi.Remote;
import java.util.Iterator;

import javax.jms.Connection;
import javax.jms.ConnectionMetaData;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import org.pelrenor.util.EncryptionMethod;
import org.pelrenor.util.Open3Error;
import org.pelrenor.xstp.base.XSTPMessageListener;
import org.pelrenor.xstp.config.ClientConfig;
import org.pelrenor.xstp.config.ConfigException;
import org.pelrenor.xstp.config.CoreComponent;
import org.pelrenor.xstp.message.XSTPClient;
import org.pelrenor.xstp.message.XSTPData;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPInformation;
import org.pelrenor.xstp.message.XSTPMessage;
import org.pelrenor.xstp.message.XSTPRegistration;
import org.pelrenor.xstp.message.XSTPRequest;
import org.pelrenor.xstp.message.information.InfoAckAccepted;
import org.pelrenor.xstp.message.information.InfoAckRejected;
import org.pelrenor.xstp.message.information.InfoCommitAck;
import org.pelrenor.xstp.message.information.InfoCommitRollback;
import org.pelrenor.xstp.message.information.InfoCreateQueueError;
import org.pelrenor.xstp.message.information.InfoCreateTopicError;
import org.pelrenor.xstp.message.information.InfoDeregAccepted;
import org.pelrenor.xstp.message.information.InfoDeregRejected;
import org.pelrenor.xstp.message.information.InfoInvalidDest;
import org.pelrenor.xstp.message.information.InfoMsgPersisted;
import org.pelrenor.xstp.message.information.InfoPersistError;
import org.pelrenor.xstp.message.information.InfoQueueResponse;
import org.pelrenor.xstp.message.information.InfoRegAccepted;
import org.pelrenor.xstp.message.information.InfoRegRejected;
import org.pelrenor.xstp.message.information.InfoRemDrblAccepted;
import org.pelrenor.xstp.message.information.InfoRemDrblRejected;
import org.pelrenor.xstp.message.information.InfoServerInstance;
import org.pelrenor.xstp.message.information.InfoSetClientID;
import org.pelrenor.xstp.message.information.InfoTopicResponse;
import org.pelrenor.xstp.message.information.InfoTransport;
import org.pelrenor.xstp.message.information.InfoValidDest;
import org.pelrenor.xstp.message.request.ReqBeginAuthentication;
import org.pelrenor.xstp.message.request.ReqVerifyUser;

/**
 * Handles XSTP messages received for a JMS Connection and routes the
 * responses to the matching sessions.
 * @see javax.jms.Connection
 */
public abstract class ConnectionMessageHandler
	implements Connection, Remote, XSTPMessageListener
{
	private Open3Error _err = new Open3Error("ConnectionMessageHandler");
	/**
	 * -1 until a server instance information arrives. It is written under this object's monitor.
	 */
	private int _instanceNum = -1;

	/**
	 * Both settings are overwritten by the constructor, which throws if either cannot be read, so
	 * a constructed handler never keeps these defaults.
	 */
	private boolean _allowPlainText = true;
	private String _authMethod = null;

	/**
	 * Base constructor.
	 */
	public ConnectionMessageHandler(ClientConfig config)
		throws JMSException
	{
		// The connection settings must be present in the client configuration as the
		// CONNECTION_SETTINGS core component.
		CoreComponent comp =
			config.getCoreComponent(ClientCoreComp.CONNECTION_SETTINGS.toString());

		// A ConfigException is wrapped as a JMSException with the cause linked, so callers of the
		// JMS API see only JMSException.
		try {
			_allowPlainText =
				comp.getParam(ConnectionSchema.ALLOW_PLAIN_TEXT).booleanValue();
			_authMethod =
				comp.getParam(ConnectionSchema.ENCRYPTION_METHOD).stringValue();
		}
		catch (ConfigException e) {
			JMSException e2 =
				new JMSException("Could not extract config settings");
			e2.setLinkedException(e);
			throw e2;
		}
	}

	/**
	 * Handles incoming DATA messages. Converts the XSTPMessage into the
	 * appropriate JMS Message and pipes it on to the correct SessionImpl.
	 */
	public void onXSTPData(XSTPData msg)
	{
		_err.logMessage(5, 2,
						"onXSTPData()", "Data message received");

		SessionMessageHandler sessObj = null;
		int sessionID = -1;
		// sessionID stays -1 if extraction fails before it is assigned, so later logs show -1 for
		// an unreadable ID.
		try {
			// find the session to deliver this message to (if any)
			sessionID = msg.getSuperID().getSessionID();
			sessObj = obtainSession(sessionID);
		}
		catch (NumberFormatException e) {
			// sessionID didn't exist (null) or was not a number
			// we have no way to deliver this message - just toss it
			_err.logMessage(3, 8,
							"onXSTPData()", "illegal sessionID, can't deliver message: " + e);
			return;
		}
		catch (Exception e) {
			// unexpected exception - toss message
			_err.logMessage(3, 2,
							"onXSTPData()", "problem extracting sessionID: " + e);
			return;
		}

		// make sure the session exists
		if (sessObj == null) {
			// session doesn't exists on this connection - toss it
			_err.logMessage(4, 2,
							"onXSTPData()",
							"attempted data delivery to non-existent/closed session: " + sessionID);
			return;
		}

		// Any failure while building or queueing the message drops it after logging. Nothing is
		// reported back to the sender.
		try {
			// record the receive time for timestamped messages
			if (msg.getJMSTimestamp() != 0) {
				msg.setJMSXRcvTimestamp(System.currentTimeMillis());
			}

			// build the appropriate JMS Message for this message type
			org.pelrenor.jms.message.MessageImpl jmsMsg = null;
			Object body = null;
			// The data type picks the JMS message class wrapped around the same XSTP data.
			switch (msg.getDataType()) {
			case XSTPData.IDX_DID_TEXT: {
				jmsMsg =
					new org.pelrenor.jms.message.TextMessageImpl(sessObj, msg);
				break;
			}
			case XSTPData.IDX_DID_BYTE: {
				jmsMsg =
					new org.pelrenor.jms.message.BytesMessageImpl(sessObj, msg);
				break;
			}
			case XSTPData.IDX_DID_MAP: {
				jmsMsg =
					new org.pelrenor.jms.message.MapMessageImpl(sessObj, msg);
				break;
			}
			case XSTPData.IDX_DID_OBJECT: {
				jmsMsg =
					new org.pelrenor.jms.message.ObjectMessageImpl(sessObj, msg);
				break;
			}
			case XSTPData.IDX_DID_STREAM: {
				jmsMsg =
					new org.pelrenor.jms.message.StreamMessageImpl(sessObj, msg);
				break;
			}
			case XSTPData.IDX_DID_XML: {
				jmsMsg =
					new org.pelrenor.jmsx.message.XMLMessageImpl(sessObj, msg);
				break;
			}
			case XSTPData.IDX_DID_BROWSER: {
				jmsMsg =
					new org.pelrenor.jmsx.message.BrowserMessageImpl(sessObj, msg);
				break;
			}
			case XSTPData.IDX_DID_MONITOR: {
				jmsMsg =
					new org.pelrenor.jmsx.message.MonitorMessageImpl(sessObj, msg);
				break;
			}
			case XSTPData.IDX_DID_DIR_MON: {
				jmsMsg =
					new org.pelrenor.jmsx.message.DirMonitorMessageImpl(sessObj, msg);
				break;
			}
			// Unknown data types are still delivered, as a plain MessageImpl with no typed body,
			// rather than dropped.
			default: {
				jmsMsg =
					new org.pelrenor.jms.message.MessageImpl(sessObj, msg);
				break;
			}
			}

			// if all went well, deliver the message to the session
			if (jmsMsg != null) {
				// Marked read-only before it reaches the session queue, as JMS requires for the
				// body and properties of a received message.
				jmsMsg.makeReadOnly();
				sessObj.addToQueue(jmsMsg);
			}
		}
		catch (Exception e) {
			// unable to build message - toss it
			_err.logMessage(2, 2,
							"onXSTPData()", "problem extracting message: " + e);
		}

	}

	/**
	 * Handles incoming XSTPInformation messages. Determines the correct
	 * notify to issue in the appropriate SessionStateMachine.
	 */
	public void onXSTPInformation(XSTPInformation info)
	{
		_err.logMessage(5, 2,
						"onXSTPInformation()", "Information message received");

		// Replies addressed to a session are routed by the session ID they carry. Connection-wide
		// replies go to the abstract notify callbacks.
		switch (info.getInformationType()) {
		case XSTPInformation.IDX_IID_DATA_STOPPED: {
			_err.logMessage(5, 4,
							"onXSTPInformation()", "data has stopped");
			notifyDataStopped();
			break;
		}
		case XSTPInformation.IDX_IID_DATA_STARTED: {
			_err.logMessage(5, 4,
							"onXSTPInformation()", "data has started");
			notifyDataStarted();
			break;
		}
		case XSTPInformation.IDX_IID_SET_CLIENTID: {
			InfoSetClientID cid =
				(InfoSetClientID) info.createXSTPInformation();

			String newID = cid.getClientID();
			_err.logMessage(5, 4,
							"onXSTPInformation()", "reseting clientID: " + newID);
			// The clientID supplied by the server is passed on to replace the connection's current
			// one.
			notifyClientID(newID);
			break;
		}
		case XSTPInformation.IDX_IID_REG_ACCEPTED: {
			_err.logMessage(5, 4,
							"onXSTPInformation()", "reg accepted received");

			InfoRegAccepted regA =
				(InfoRegAccepted) info.createXSTPInformation();

			// Each registration in an accepted reply is handled on its own. The try sits inside
			// the loop, so one malformed entry or unknown session is logged without stopping
			// delivery to the rest.
			for (Iterator it = regA.getRegistrations(); it.hasNext(); ) {
				try {
					// extract the registration
					XSTPClient reg = (XSTPClient) it.next();
					// extract the session id
					int sessionID = reg.getSuperID().getSessionID();
					// grab the session
					SessionMessageHandler sess = obtainSession(sessionID);

					// check for session existence
					if (sess == null) {
						// invalid sessionID or session closed
						_err.logMessage(3, 4,
										"onXSTPInformation()", "Registration response for an invalid session: " + sessionID);
					}
					else {
						// notify session of response
						SessionStateData data =
							new SessionStateData(true);
						// The state constant names the pending wait this answer completes.
						// Accepted replies carry true and rejected ones false, and the rejections
						// that have a reason carry it as an Integer.
						sess.getStateMachine()
							.notifyStateResponse(SessionStateMachine.REG_WAIT,
												 data);
					}
				}
				catch (Exception e) {
					_err.logMessage(3, 4,
									"onXSTPInformation()", "malformed reg accepted message: " + e);
				}
			}
			break;
		}
		case XSTPInformation.IDX_IID_REG_REJECTED: {
			_err.logMessage(5, 4,
							"onXSTPInformation()", "reg rejected received");

			InfoRegRejected regR =
				(InfoRegRejected) info.createXSTPInformation();

			// A rejected reply carries a single registration, unlike the accepted reply, which is
			// a list.
			try {
				// extract the registration
				XSTPClient reg = regR.getRegistration();
				// extract the session id
				int sessionID = reg.getSuperID().getSessionID();
				// grab the session
				SessionMessageHandler sess = obtainSession(sessionID);

				// check for session existence
				if (sess == null) {
					// invalid sessionID or session closed
					_err.logMessage(3, 4,
									"onXSTPInformation()", "Reg rejected response for an invalid session: " + sessionID);
				}
				else {
					// notify session of response
					SessionStateData data =
						new SessionStateData(false,
											 new Integer(regR.getReason()));
					// The reject reason is boxed into the state data so the waiting session can
					// report why registration failed.
					sess.getStateMachine()
						.notifyStateResponse(SessionStateMachine.REG_WAIT,
											 data);
				}
			}
			catch (Exception e) {
				_err.logMessage(3, 4,
								"onXSTPInformation()", "malformed reg rejected message: " + e);
			}
			break;
		}
		case XSTPInformation.IDX_IID_MSG_PERSISTED: {
			_err.logMessage(5, 4,
							"onXSTPInformation()", "msg persisted received");

			InfoMsgPersisted pers =
				(InfoMsgPersisted) info.createXSTPInformation();

			try {
				// extract the session id
				int sessionID = pers.getSessionID();
				// grab the session
				SessionMessageHandler sess = obtainSession(sessionID);

				// check for session existence
				if (sess == null) {
					// invalid sessionID or session closed
					_err.logMessage(3, 4,
									"onXSTPInformation()", "Persist response for an invalid session: " + sessionID);
				}
				else {
					// notify session of response
					SessionStateData data =
						new SessionStateData(true);
					sess.getStateMachine()
						.notifyStateResponse(SessionStateMachine.SEND_WAIT,
											 data);
				}
			}
			catch (Exception e) {
				_err.logMessage(3, 4,
								"onXSTPInformation()", "malformed msg persisted received: " + e);
			}
			break;
		}
		case XSTPInformation.IDX_IID_PERSIST_ERROR: {
			_err.logMessage(5, 4,
							"onXSTPInformation()", "msg persisted received");

			InfoPersistError pers =
				(InfoPersistError) info.createXSTPInformation();

			try {
				// extract the session id
				int sessionID = pers.getSessionID();
				// grab the session
				SessionMessageHandler sess = obtainSession(sessionID);

				// check for session existence
				if (sess == null) {
					// invalid sessionID or session closed
					_err.logMessage(3, 4,
									"onXSTPInformation()", "Persist error response for an invalid session: " + sessionID);
				}
				else {
					// notify session of response
					SessionStateData data =
						new SessionStateData(false);
					sess.getStateMachine()
						.notifyStateResponse(SessionStateMachine.SEND_WAIT,
											 data);
				}
			}
			catch (Exception e) {
				_err.logMessage(3, 4,
								"onXSTPInformation()", "malformed msg persist error received: " + e);
			}
			break;
		}
		case XSTPInformation.IDX_IID_ACK_ACCEPTED: {
			_err.logMessage(5, 4,
							"onXSTPInformation()", "ack accepted received");

			InfoAckAccepted acc =
				(InfoAckAccepted) info.createXSTPInformation();

			try {
				// extract the session id
				int sessionID = acc.getSessionID();
				// grab the session
				SessionMessageHandler sess = obtainSession(sessionID);

				// check for session existence
				if (sess == null) {
					// invalid sessionID or session closed
					_err.logMessage(3, 4,
									"onXSTPInformation()", "Ack response for an invalid session: " + sessionID);
				}
				else {
					// notify session of response
					SessionStateData data =
						new SessionStateData(true);
					sess.getStateMachine()
						.notifyStateResponse(SessionStateMachine.ACK_WAIT,
											 data);
				}
			}
			catch (Exception e) {
				_err.logMessage(3, 4,
								"onXSTPInformation()", "malformed ack received: " + e);
			}
			break;
		}
		case XSTPInformation.IDX_IID_ACK_REJECTED: {
			_err.logMessage(5, 4,
							"onXSTPInformation()", "ack rejected received");

			InfoAckRejected rej =
				(InfoAckRejected) info.createXSTPInformation();

			try {
				// extract the session id
				int sessionID = rej.getSessionID();
				// grab the session
				SessionMessageHandler sess = obtainSession(sessionID);

				// check for session existence
				if (sess == null) {
					// invalid sessionID or session closed
					_err.logMessage(3, 4,
									"onXSTPInformation()", "Ack rejected response for an invalid session: " + sessionID);
				}
				else {
					// notify session of response
					SessionStateData data =
						new SessionStateData(false);
					sess.getStateMachine()
						.notifyStateResponse(SessionStateMachine.ACK_WAIT,
											 data);
				}
			}
			catch (Exception e) {
				_err.logMessage(3, 4,
								"onXSTPInformation()", "malformed ack rejected received: " + e);
			}
			break;
		}
		case XSTPInformation.IDX_IID_TOPIC_RESPONSE: {
			_err.logMessage(5, 4,
							"onXSTPInformation()", "topic response received");

			// get the current clientID
			String id = null;
			// If the clientID cannot be read, id stays null. Every namespace comparison below is
			// then false, and the reply is logged as not meant for this connection.
			try {
				id = getClientID();
			}
			catch (JMSException e) { /* ignored - id stays null */ }

			// grab the information
			InfoTopicResponse resp =
				(InfoTopicResponse) info.createXSTPInformation();

			switch (resp.getReason()) {
			case InfoTopicResponse.TOPIC_CREATED: {
				// Only destinations whose namespace equals this connection's clientID are acted
				// on. A created destination is set with override false.
				if (resp.getDestination().getNamespace().equals(id)) {
					// its ours - make it official
					setTempDestination(resp.getDestination(), false);
				}
				else {
					// not ours, shouldn't have gotten this notify
					_err.logMessage(4, 4,
									"onXSTPInformation()", "Unexpected Topic Created notification");
				}
				break;
			}
			// No state change on an "exists" reply. It is only logged.
			case InfoTopicResponse.TOPIC_EXISTS: {
				// shouldn't get this response on Temp Destinations
				_err.logMessage(4, 4,
								"onXSTPInformation()", "Unexpected Topic Exists notification");
				break;
			}
			case InfoTopicResponse.TOPIC_DESTROYED: {
				if (resp.getDestination().getNamespace().equals(id)) {
					// our destination
					clearTempDestination(XSTPDestination.IDX_DT_TEMP_TOPIC, false);
				}
				else {
					// not valid - id doesn't match destinations namespace
					_err.logMessage(4, 4,
									"onXSTPInformation()", "Unexpected Topic Destroy notification - clientID is invalid");
				}
				break;
			}
			case InfoTopicResponse.TOPIC_IN_USE: {
				if (resp.getDestination().getNamespace().equals(id)) {
					// our destination
					_err.logMessage(5, 4,
									"onXSTPInformation", "Temporary Topic is in use - cannot delete");
					// In-use and security replies clear the temporary destination with override
					// true. A confirmed destroy passes false.
					clearTempDestination(XSTPDestination.IDX_DT_TEMP_TOPIC, true);
				}
				else {
					// not valid - id doesn't match destinations namespace
					_err.logMessage(4, 4,
									"onXSTPInformation()", "Unexpected Topic In Use notification - clientID is invalid");
				}
				break;
			}
			case InfoTopicResponse.SECURITY_VIOLATION: {
				if (resp.getDestination().getNamespace().equals(id)) {
					// our destination
					_err.logMessage(5, 4,
									"onXSTPInformation", "Cannot Modify Temporary Topic - security");
					clearTempDestination(XSTPDestination.IDX_DT_TEMP_TOPIC, true);
				}
				else {
					// not valid - id doesn't match destinations namespace
					_err.logMessage(4, 4,
									"onXSTPInformation()", "Unexpected Topic Security Violation - clientID is invalid");
				}
				break;
			}
			default: {
				// unknown state
				_err.logMessage(4, 4,
								"onXSTPInformation()", "Unexpected Topic Response type: " +
								resp.getReason());
				break;
			}
			}
			break;
		}
		case XSTPInformation.IDX_IID_QUEUE_RESPONSE: {
			_err.logMessage(5, 4,
							"onXSTPInformation()", "queue response received");

			// grab the information message
			InfoQueueResponse resp =
				(InfoQueueResponse) info.createXSTPInformation();

			// get the current ClientID
			String clientID = null;
			try {
				// A failed clientID read leaves null, so every queue reply below is logged as
				// unexpected.
				clientID = getClientID();
			}
			catch (JMSException e) {
				// ignored - clientID stays null
			}

			// Same rules as the topic response: only replies whose namespace equals our clientID
			// change temporary queue state.
			switch (resp.getReason()) {
			case InfoQueueResponse.QUEUE_CREATED: {
				if (resp.getDestination().getNamespace().equals(clientID)) {
					// it's a response we want
					setTempDestination(resp.getDestination(), false);
				}
				else {
					// not ours
					_err.logMessage(4, 4,
									"onXSTPInformation()", "Unexpected Queue Created notification");
				}
				break;
			}
			case InfoQueueResponse.QUEUE_EXISTS: {
				// shouldn't get on Temp Destinations
				_err.logMessage(4, 4,
								"onXSTPInformation()", "Unexpected Queue Exists notification");
				break;
			}
			case InfoQueueResponse.QUEUE_DESTROYED: {
				if (resp.getDestination().getNamespace().equals(clientID)) {
					// it's for us
					clearTempDestination(XSTPDestination.IDX_DT_TEMP_QUEUE, false);
				}
				else {
					// not valid for this connection
					_err.logMessage(4, 4,
									"onXSTPInformation()", "Unexpected Queue Destroy notification");
				}
				break;
			}
			case InfoQueueResponse.QUEUE_IN_USE: {
				if (resp.getDestination().getNamespace().equals(clientID)) {
					// it's for us
					_err.logMessage(5, 4,
									"onXSTPInformation", "Temporary Queue is in use - cannot delete");
					clearTempDestination(XSTPDestination.IDX_DT_TEMP_QUEUE, true);
				}
				else {
					// not valid for this connection
					_err.logMessage(4, 4,
									"onXSTPInformation()", "Unexpected Queue In Use notification - clientID is invalid");
				}
				break;
			}
			case InfoQueueResponse.SECURITY_VIOLATION: {
				if (resp.getDestination().getNamespace().equals(clientID)) {
					// it's for us
					_err.logMessage(5, 4,
									"onXSTPInformation", "Cannot Modify Temporary Queue - security");
					clearTempDestination(XSTPDestination.IDX_DT_TEMP_QUEUE, true);
				}
				else {
					// not valid for this connection
					_err.logMessage(4, 4,
									"onXSTPInformation()", "Unexpected Queue Security Violation - clientID is invalid");
				}
				break;
			}
			default: {
				// unknown state
				_err.logMessage(4, 4,
								"onXSTPInformation()", "Unexpected Queue Response type: " +
								resp.getReason());
				break;
			}
			}
			break;
		}
		case XSTPInformation.IDX_IID_USER_VERIFIED: {
			_err.logMessage(5, 4,
							"onXSTPInformation()", "user verified");
			notifyUserResponse(true);
			break;
		}
		case XSTPInformation.IDX_IID_USER_INVALID: {
			_err.logMessage(5, 4,
							"onXSTPInformation()",
							"user verification failed - invalid user/pass");
			notifyUserResponse(false);
			break;
		}
		case XSTPInformation.IDX_IID_VALID_DEST: {
			// Checked first so the message body is only turned into a string when this log level
			// is enabled.
			if (Open3Error.isLevelEnabled(5, 4)) {
				_err.logMessage(5, 4,
								"onXSTPInformation()", "valid destination: " +
								((XSTPMessage)info).getBodyValue());
			}
			InfoValidDest val =
				(InfoValidDest) info.createXSTPInformation();

			try {
				// extract the session id
				int sessionID = val.getSessionID();
				// grab the session
				SessionMessageHandler sess = obtainSession(sessionID);

				// check for session existence
				if (sess == null) {
					// invalid sessionID or session closed
					_err.logMessage(3, 4,
									"onXSTPInformation()", "Valid dest response for an invalid session: " + sessionID);
				}
				else {
					// notify session of response
					SessionStateData data =
						new SessionStateData(true);
					sess.getStateMachine()
						.notifyStateResponse(SessionStateMachine.VAL_DEST_WAIT,
											 data);
				}
			}
			catch (Exception e) {
				_err.logMessage(4, 4,
								"onXSTPInformation()", "malformed valid dest message: " + e);
			}
			break;
		}
		case XSTPInformation.IDX_IID_INVALID_DEST: {
			if (Open3Error.isLevelEnabled(5, 4)) {
				_err.logMessage(5, 4,
								"onXSTPInformation()", "invalid destination: " +
							   ((XSTPMessage)info).getBodyValue());
			}

			InfoInvalidDest inv =
				(InfoInvalidDest) info.createXSTPInformation();

			try {
				// extract the session id
				int sessionID = inv.getSessionID();
				// grab the session
				SessionMessageHandler sess = obtainSession(sessionID);

				// check for session existence
				if (sess == null) {
					// invalid sessionID or session closed
					_err.logMessage(3, 4,
									"onXSTPInformation()", "Invalid dest response for an invalid session: " + sessionID);
				}
				else {
					// notify session of response
					SessionStateData data =
						new SessionStateData(false);
					sess.getStateMachine()
						.notifyStateResponse(SessionStateMachine.VAL_DEST_WAIT,
											 data);
				}
			}
			catch (Exception e) {
				_err.logMessage(4, 4,
								"onXSTPInformation()", "malformed invalid dest message: " + e);
			}
			break;
		}
		case XSTPInformation.IDX_IID_REM_DRBL_ACCEPTED: {
			// removed durable accepted
			_err.logMessage(5, 4,
							"onXSTPInformation()", "removed durable accepted");

			InfoRemDrblAccepted rem =
				(InfoRemDrblAccepted) info.createXSTPInformation();

			try {
				// extract the session id
				int sessionID = rem.getSessionID();
				// grab the session
				SessionMessageHandler sess = obtainSession(sessionID);

				// check for session existence
				if (sess == null) {
					// invalid sessionID or session closed
					_err.logMessage(3, 4,
									"onXSTPInformation()", "Remove durable response for an invalid session: " + sessionID);
				}
				else {
					// notify session of response
					SessionStateData data =
						new SessionStateData(true);
					sess.getStateMachine()
						.notifyStateResponse(SessionStateMachine.REM_DURABLE_WAIT,
											 data);
				}
			}
			catch (Exception e) {
				_err.logMessage(4, 4,
								"onXSTPInformation()", "malformed Remove Durable " +
								"Accepted message: " + e);
			}
			break;
		}
		case XSTPInformation.IDX_IID_REM_DRBL_REJECTED: {
			_err.logMessage(5, 4,
							"onXSTPInformation()", "removed durable rejected");

			InfoRemDrblRejected rej =
				(InfoRemDrblRejected) info.createXSTPInformation();

			try {
				// extract the session id
				int sessionID = rej.getSessionID();
				// grab the session
				SessionMessageHandler sess = obtainSession(sessionID);

				// check for session existence
				if (sess == null) {
					// invalid sessionID or session closed
					_err.logMessage(3, 4,
									"onXSTPInformation()", "Rem Durable Rejected response for an invalid session: " + sessionID);
				}
				else {
					// notify session of response
					SessionStateData data =
						new SessionStateData(false, new Integer(rej.getReason()));
					sess.getStateMachine()
						.notifyStateResponse(SessionStateMachine.REM_DURABLE_WAIT,
											 data);
				}
			}
			catch (Exception e) {
				_err.logMessage(4, 4,
								"onXSTPInformation()", "malformed Remove Durable Accepted message: " + e);
			}
			break;
		}
		case XSTPInformation.IDX_IID_CREATE_TOPIC_ERR: {
			_err.logMessage(5, 4,
							"onXSTPInformation()", "topic creation error received");

			// get the current clientID
			String clientID = null;
			try {
				// A null clientID here makes the namespace check below fail, so the error is only
				// logged.
				clientID = getClientID();
			}
			catch (JMSException e) {
				// ignored - clientID stays null
			}

			// grab the information message
			InfoCreateTopicError err =
				(InfoCreateTopicError) info.createXSTPInformation();

			// The reason only picks the log text. The destination is handled the same way whatever
			// the reason.
			if (err.getReason() == InfoCreateTopicError.DEST_LIMIT_EXCEEDED) {
				_err.logMessage(4, 4,
							"onXSTPInformation()", "topic creation error - destination limit exceeded");
			}
			else if (err.getReason() == InfoCreateTopicError.SECURITY_VIOLATION) {
				_err.logMessage(4, 4,
							"onXSTPInformation()", "topic creation error - security violation");
			}
			else {
				_err.logMessage(4, 4,
							"onXSTPInformation()", "topic creation error - unknown error type: " +
							err.getReason());
			}

			// A failed creation still calls setTempDestination, but with override true, where a
			// successful creation passes false.
			if (err.getDestination().getNamespace().equals(clientID)) {
				// its from our clientID
				setTempDestination(err.getDestination(), true);
			}
			else {
				// not valid for this connection
				_err.logMessage(4, 4,
								"onXSTPInformation()", "Unexpected Topic Creation Error notification");
			}
			break;
		}
		case XSTPInformation.IDX_IID_CREATE_QUEUE_ERR: {
			_err.logMessage(5, 4,
							"onXSTPInformation()", "queue creation error received");

			// get the current clientID
			String clientID = null;
			try {
				clientID = getClientID();
			}
			catch (JMSException e) {
				// ignored - clientID stays null
			}

			// grab the information message
			InfoCreateQueueError err =
				(InfoCreateQueueError) info.createXSTPInformation();

			if (err.getReason() == InfoCreateQueueError.DEST_LIMIT_EXCEEDED) {
				_err.logMessage(4, 4,
							"onXSTPInformation()", "queue creation error - destination limit exceeded");
			}
			else if (err.getReason() == InfoCreateQueueError.SECURITY_VIOLATION) {
				_err.logMessage(4, 4,
							"onXSTPInformation()", "queue creation error - security violation");
			}
			else {
				_err.logMessage(4, 4,
							"onXSTPInformation()", "queue creation error - unknown error type: " +
							err.getReason());
			}

			// Same handling as the topic creation error: override true for a failed creation that
			// belongs to our clientID.
			if (err.getDestination().getNamespace().equals(clientID)) {
				// its from our clientID
				setTempDestination(err.getDestination(), true);
			}
			else {
				// not valid for this connection
				_err.logMessage(4, 4,
								"onXSTPInformation()", "Unexpected Queue Creation Error notification");
			}
			break;
		}
		case XSTPInformation.IDX_IID_COMMIT_ROLLBACK: {
			// commit failed
			_err.logMessage(5, 4,
							"onXSTPInformation()", "Commit failed - transaction rolled back");

			InfoCommitRollback comm =
				(InfoCommitRollback) info.createXSTPInformation();

			try {
				// extract the session id
				int sessionID = comm.getSessionID();
				// grab the session
				SessionMessageHandler sess = obtainSession(sessionID);

				// check for session existence
				if (sess == null) {
					// invalid sessionID or session closed
					_err.logMessage(3, 4,
									"onXSTPInformation()", "Rollback response for an invalid session: " + sessionID);
				}
				else {
					// notify session of response
					SessionStateData data =
						new SessionStateData(false);
					sess.getStateMachine()
						.notifyStateResponse(SessionStateMachine.COMMIT_WAIT,
											 data);
				}
			}
			catch (Exception e) {
				_err.logMessage(4, 4,
								"onXSTPInformation()", "malformed Commit rollback message: " + e);
			}
			break;
		}
		case XSTPInformation.IDX_IID_COMMIT_ACK: {
			// commit accepted
			_err.logMessage(5, 4,
							"onXSTPInformation()", "Commit accepted");

			InfoCommitAck comm =
				(InfoCommitAck) info.createXSTPInformation();

			try {
				// extract the session id
				int sessionID = comm.getSessionID();
				// grab the session
				SessionMessageHandler sess = obtainSession(sessionID);

				// check for session existence
				if (sess == null) {
					// invalid sessionID or session closed
					_err.logMessage(3, 4,
									"onXSTPInformation()", "Commit response for an invalid session: " + sessionID);
				}
				else {
					// notify session of response
					SessionStateData data =
						new SessionStateData(true);
					sess.getStateMachine()
						.notifyStateResponse(SessionStateMachine.COMMIT_WAIT,
											 data);
				}
			}
			catch (Exception e) {
				_err.logMessage(4, 4,
								"onXSTPInformation()",
								"malformed Commit Ack message: " + e);
			}
			break;
		}
		case XSTPInformation.IDX_IID_DEREG_ACCEPTED: {
			_err.logMessage(5, 4,
							"onXSTPInformation()", "dereg accepted received");

			InfoDeregAccepted regA =
				(InfoDeregAccepted) info.createXSTPInformation();

			// Handled per registration, like registration accepted. A bad entry does not stop the
			// remaining sessions from being notified.
			for (Iterator it = regA.getRegistrations(); it.hasNext(); ) {
				try {
					// extract the registration
					XSTPClient reg = (XSTPClient) it.next();
					// extract the session id
					int sessionID = reg.getSuperID().getSessionID();
					// grab the session
					SessionMessageHandler sess = obtainSession(sessionID);

					// check for session existence
					if (sess == null) {
						// invalid sessionID or session closed
						_err.logMessage(3, 4,
										"onXSTPInformation()", "DeRegistration response for an invalid session: " + sessionID);
					}
					else {
						// notify session of response
						SessionStateData data =
							new SessionStateData(true);
						sess.getStateMachine()
							.notifyStateResponse(SessionStateMachine.DEREG_WAIT,
												 data);
					}
				}
				catch (Exception e) {
					_err.logMessage(3, 4,
									"onXSTPInformation()", "malformed dereg accepted message: " + e);
				}
			}
			break;
		}
		case XSTPInformation.IDX_IID_DEREG_REJECTED: {
			_err.logMessage(5, 4,
							"onXSTPInformation()", "dereg rejected received");

			InfoDeregRejected regR =
				(InfoDeregRejected) info.createXSTPInformation();

			try {
				// extract the session id from the registration
				int sessionID = regR.getRegistration().getSuperID().getSessionID();
				// grab the session
				SessionMessageHandler sess = obtainSession(sessionID);

				// check for session existence
				if (sess == null) {
					// invalid sessionID or session closed
					_err.logMessage(3, 4,
									"onXSTPInformation()", "DeReg rejected response for an invalid session: " + sessionID);
				}
				else {
					// notify session of response
					SessionStateData data =
						new SessionStateData(false, new Integer(regR.getReason()));
					sess.getStateMachine()
						.notifyStateResponse(SessionStateMachine.DEREG_WAIT,
											 data);
				}
			}
			catch (Exception e) {
				_err.logMessage(3, 4,
								"onXSTPInformation()", "malformed dereg rejected message: " + e);
			}
			break;
		}
		case XSTPInformation.IDX_IID_SERVER_INSTANCE: {
			_err.logMessage(5, 4,
							"onXSTPInformation()", "server instance received");

			InfoServerInstance inst =
				(InfoServerInstance) info.createXSTPInformation();

			// notify() must be called while holding this object's monitor, or it throws
			// IllegalMonitorStateException. The instance number is written inside the same block
			// so that a thread woken from wait() on this object sees the new value. Only one
			// waiting thread is woken.
			synchronized (this) {
				// Each server instance information replaces the previous number. There is no check
				// for repeats.
				_instanceNum = inst.getInstance();
				// wake a thread waiting for the instance number
				notify();
			}
			break;
		}
		case XSTPInformation.IDX_IID_TRANSPORT: {
			// The log text repeats the server instance wording. This case handles the transport
			// URL list.
			_err.logMessage(5, 4,
							"onXSTPInformation()", "server instance received");

			InfoTransport transport =
				(InfoTransport) info.createXSTPInformation();

			// Only the first URL is used. An empty list falls back on the URL of the server
			// currently connected to.
			Iterator it = transport.getUrls();
			if (it.hasNext()) {
				// Entries of the URL list are cast to String.
				notifyLoadBalanceUrl((String) it.next());
			}
			else {
				// no url supplied - fall back on the current server
				notifyLoadBalanceUrl(getServerUrl());
			}

			break;
		}
		default: {
			// Unknown information types are logged and otherwise ignored.
			_err.logMessage(4, 4,
							"onXSTPInformation()", "non-handled Information: " +
						   info.getInformationType());
		}
		}
	}

	/**
	 * Registration messages are not expected here. Just log and ignore.
	 */
	public void onXSTPRegistration(XSTPRegistration reg)
	{
		// Registration messages arriving on this handler are logged and dropped.
		_err.logMessage(4, 2,
						"onXSTPRegistration()", "Unexpected Registration message received");
	}

	/**
	 * Handle the requests that come from the server.
	 */
	public void onXSTPRequest(XSTPRequest req)
	{
		_err.logMessage(5, 2,
						"onXSTPRequest()", "Request message received");

		// Only the begin-authentication request is handled. Other request types are logged and
		// ignored.
		switch (req.getRequestType()) {
		case XSTPRequest.IDX_RID_BEGIN_AUTH: {
			_err.logMessage(5, 4,
							"onXSTPRequest()", "authentication request received");

			ReqBeginAuthentication authReq =
				(ReqBeginAuthentication) req.createXSTPRequest();

			try {
				// Checked first so that the equals() calls below never run on null and the log
				// shows a clear reason.
				if (authReq.getMethod() == null) {
					throw new JMSException("Authentication method is unknown [null]");
				}

				ReqVerifyUser verifyReq;

				if (authReq.getMethod().equals("basic")) {
					// Plain text is only sent when the connection settings allow it. Otherwise the
					// JMSException falls through to the catch below, which reports the user as
					// invalid.
					if (!_allowPlainText) {
						throw new JMSException("Server requested plain text " +
											   "password. Client settings do not allow.");
					}
					// The basic method sends the username and the unencrypted password.
					verifyReq = new ReqVerifyUser(getUsername(), getPassword());
				}
				else if (authReq.getMethod().equals("encrypt")) {
					EncryptionMethod encrypt = null;
					try {
						// create the encryption method
						encrypt = (EncryptionMethod)
							Class.forName(_authMethod).newInstance();
						// The key is the server address as reported by the transport, so the
						// encrypted password is tied to that address.
						encrypt.setKey(getServerInetAddress());
					}
					catch (Exception e) {
						throw new JMSException("Could not create encryption class [" +
											   _authMethod + "]: " + e);
					}
					// The encrypted password bytes replace the plain password in the verify
					// request.
					byte[] pswd = encrypt.encrypt(getPassword());
					verifyReq = new ReqVerifyUser(getUsername(), pswd);
				}
				else if (authReq.getMethod().equals("challenge")) {
					byte[] token = authReq.getToken();

					EncryptionMethod encrypt = null;
					try {
						// create the encryption method
						encrypt = (EncryptionMethod)
							Class.forName(_authMethod).newInstance();
						encrypt.setKey(getServerInetAddress());
					}
					catch (Exception e) {
						throw new JMSException("Could not create encryption class [" +
											   _authMethod + "]: " + e);
					}
					// The password is encrypted once, then that result is encrypted again together
					// with the server's token. The reply therefore depends on the token sent in
					// this request as well as on the password.
					byte[] pswd = encrypt.encrypt(encrypt.encrypt(getPassword()),
												  token);
					verifyReq = new ReqVerifyUser(getUsername(), pswd);
				}
				else {
					// Method names are matched exactly and case-sensitively against "basic",
					// "encrypt" and "challenge".
					throw new JMSException("Authentication method is unknown [" +
										   authReq.getMethod() + "]");
				}

				// Only reached when one of the three known methods built a verify request.
				sendRequest(verifyReq);
			}
			catch (Exception e) {
				_err.logMessage(3, 4,
								"onXSTPRequest()", "Error during requested authentication: " + e);
				// Any failure here ends as a failed verification and no verify request is sent.
				// This covers a null or unknown method, plain text being refused, and a failed
				// encryption class or send.
				notifyUserResponse(false);
			}


			break;
		}
		default: {
			_err.logMessage(4, 4,
							"onXSTPRequest()", "non-handled Request: " +
						   req.getRequestType());
		}
		}
	}

	/**
	 * Logs exceptions sent by the transmitter.
	 */
	public void onException(Exception e)
	{
		// Only logged. No ExceptionListener is called from here.
		_err.logMessage(3, 8,
						"onException()", "connection exception: " + e);
	}

	/**
	 * Pings are ignored.
	 */
	public void onPing(int id)
	{/*NOP*/}


	/**
	 * Gets the current server instance number, or -1 if none has been
	 * received yet.
	 */
	public int getInstanceNum()
	{
		// Returns -1 when no server instance information has been handled yet.
		return _instanceNum;
	}

	/**
	 * Sends an information message out the server via the transmitter.
	 */
	public abstract void sendInformation(XSTPInformation info);

	/**
	 * Sends the request to the server.
	 */
	public abstract void sendRequest(XSTPRequest request);

	/**
	 * Gets the server address according to the transporter.
	 */
	public abstract byte[] getServerInetAddress();

	/**
	 * Gets the port to which the server is talking across.
	 */
	public abstract int getServerPort();

	/**
	 * Gets the string representing the server url
	 */
	public abstract String getServerUrl();


	// callback methods used by ConnectionMessageHandler to notify the
	// concrete connection
	protected abstract void setTempDestination(XSTPDestination dest,
											   boolean override);
	/**
	 * The type selects the temporary queue or temporary topic. The override flag follows the reply
	 * kinds noted in onXSTPInformation.
	 */
	protected abstract void clearTempDestination(int type, boolean override);
	/**
	 * Callers treat a null result as an unknown or closed session: they log it and drop the reply
	 * or message.
	 */
	protected abstract SessionImpl obtainSession(int sessionID);
	protected abstract void notifyDataStopped();
	protected abstract void notifyDataStarted();
	protected abstract void notifyClientID(String id);
	protected abstract void notifyLoadBalanceUrl(String url);
	protected abstract void notifyUserResponse(boolean valid);
	protected abstract String getUsername();
	protected abstract String getPassword();


	/**
	 * Stops the flow of inbound messages from the server.
	 * @see javax.jms.Connection
	 */
	public abstract void stop() throws JMSException;

	/**
	 * Starts the connection.
	 */
	public abstract void start() throws JMSException;

	/**
	 * Sets the ExceptionListener.
	 */
	public abstract void setExceptionListener(ExceptionListener listener) throws JMSException;

	/**
	 * Sets the clientID for this connection.
	 */
	public abstract void setClientID(String id) throws JMSException;

	/**
	 * Gets the ConnectionMetaData.
	 * @see javax.jms.ConnectionMetaData
	 */
	public abstract ConnectionMetaData getMetaData() throws JMSException;

	/**
	 * Retrieves the ExceptionListener.
	 */
	public abstract ExceptionListener getExceptionListener() throws JMSException;

	/**
	 * Returns the clientID for the connection.
	 */
	public abstract String getClientID() throws JMSException;

	/**
	 * Closes this JMS Connection.
	 * @see javax.jms.Connection
	 */
	public abstract void close() throws JMSException;

}
