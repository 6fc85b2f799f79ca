/*
 * Acts as the server side of one client's connection: it receives decoded messages from the client
 * through an XSTPDriver, which calls back the on* methods, and sends the server's replies back
 * through that same driver from the handle* methods. Each client message is first checked against
 * the user recorded in the ClientContext, then either answered directly, sent to the security or
 * load-balance module, cached on the context for a transacted session, or passed to the Director.
 * The context must be set before client traffic arrives, because setClientContext supplies the
 * socket and most handlers read _context. Transaction state, registrations, temporary destinations
 * and verification counts all live in that shared context. Run control comes from the
 * PooledRunParticipant delegate: shouldQuit reports when the driver is no longer ready, and
 * notifyRunStopped then releases the context and closes the driver.
 */
package org.pelrenor.xstp.modules.transport.tcp;

import java.net.Socket;
import java.util.Collection;
import java.util.Iterator;

import org.pelrenor.util.Open3Error;
import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.base.DelegatedParticipant;
import org.pelrenor.xstp.base.Participant;
import org.pelrenor.xstp.base.Poolable;
import org.pelrenor.xstp.base.PooledRunParticipant;
import org.pelrenor.xstp.base.ResourceManagerDriver;
import org.pelrenor.xstp.base.WorkPool;
import org.pelrenor.xstp.base.XSTPException;
import org.pelrenor.xstp.base.XSTPMessageListener;
import org.pelrenor.xstp.config.ConfigException;
import org.pelrenor.xstp.config.CoreCompEnumeration;
import org.pelrenor.xstp.config.CoreComponent;
import org.pelrenor.xstp.config.ModuleConfig;
import org.pelrenor.xstp.config.ParamEnumeration;
import org.pelrenor.xstp.driver.XSTPDriver;
import org.pelrenor.xstp.message.MessageInstance;
import org.pelrenor.xstp.message.XSTPClient;
import org.pelrenor.xstp.message.XSTPData;
import org.pelrenor.xstp.message.XSTPInformation;
import org.pelrenor.xstp.message.XSTPMessage;
import org.pelrenor.xstp.message.XSTPRegistration;
import org.pelrenor.xstp.message.XSTPRequest;
import org.pelrenor.xstp.message.information.InfoCommitAck;
import org.pelrenor.xstp.message.information.InfoCommitRollback;
import org.pelrenor.xstp.message.information.InfoCommitStart;
import org.pelrenor.xstp.message.information.InfoDataStarted;
import org.pelrenor.xstp.message.information.InfoDataStopped;
import org.pelrenor.xstp.message.information.InfoMsgPersisted;
import org.pelrenor.xstp.message.information.InfoMultiAckMsg;
import org.pelrenor.xstp.message.information.InfoPersistError;
import org.pelrenor.xstp.message.information.InfoQueueResponse;
import org.pelrenor.xstp.message.information.InfoRegAccepted;
import org.pelrenor.xstp.message.information.InfoServerInstance;
import org.pelrenor.xstp.message.information.InfoSetClientID;
import org.pelrenor.xstp.message.information.InfoSingleAckMsg;
import org.pelrenor.xstp.message.information.InfoTopicResponse;
import org.pelrenor.xstp.message.information.InfoTransport;
import org.pelrenor.xstp.message.information.InfoUserInvalid;
import org.pelrenor.xstp.message.request.ReqBeginAuthentication;
import org.pelrenor.xstp.message.request.ReqCommitEnd;
import org.pelrenor.xstp.message.request.ReqMultiAckMsg;
import org.pelrenor.xstp.message.request.ReqSendClientID;
import org.pelrenor.xstp.message.request.ReqSingleAckMsg;
import org.pelrenor.xstp.message.request.ReqVerifyUser;
import org.pelrenor.xstp.modules.base.ModuleException;
import org.pelrenor.xstp.modules.base.PersistenceException;

/**
 * Handles a single client connection and performs the transport
 * responsibilities for it.
 */
public class ClientConnection extends DelegatedParticipant
implements XSTPMessageListener, Poolable {
	private Open3Error _err = new Open3Error("ClientConnection");

	private ClientConnectionManager _manager = null;
	private XSTPDriver _comDriver = null;
	/**
	 * Becomes true only after the driver accepts a socket; until then shouldQuit keeps returning
	 * false, so the participant is not stopped while it waits for its socket.
	 */
	private boolean _started = false;
	/**
	 * Set once by setClientContext; later calls are rejected, and nearly every handler
	 * dereferences it, so messages must not arrive before it is set.
	 */
	private ClientContext _context = null;
	/**
	 * The default of 3 is always replaced by the configured value in the constructor; a value of
	 * zero or less turns off the limit on failed verifications in handleInformation.
	 */
	private int _verifyAttempts = 3;

	/**
	 * Constructs a new ClientConnection.
	 * @param config
	 * @param pool the shared thread pool
	 * @throws ModuleException if any passed in configuration is invalid
	 */
	public ClientConnection(ModuleConfig config, WorkPool pool)
	throws ModuleException {
		// Uses instance number 0.
		this(config, pool, 0);
	}
	
	/**
	 * Constructs a new ClientConnection.
	 * @param config
	 * @param pool the shared thread pool
	 * @param instanceNumber the instance number associated with this instance
	 * @throws ModuleException if any passed in configuration is invalid
	 */
	public ClientConnection(ModuleConfig config, WorkPool pool, int instanceNumber)
	throws ModuleException {
		// The pooled run participant becomes the delegate that getDelegate() returns later, and it
		// runs this object's init, shortRun, shouldQuit and notifyRunStopped on threads from the
		// shared pool.
		super(new PooledRunParticipant(pool));

		_err.setThread(instanceNumber);

		// The driver's settings come from the module's driver core component, so the driver is set
		// up before any socket is given to it.
		CoreComponent comp 
		= config.getCoreComponent(
				((CoreCompEnumeration)TcpTransportCoreComp.DRIVER).toString());

		try {
			_comDriver = new XSTPDriver();
			_comDriver.setConfiguration(comp);
			// Registers this object as the receiver of every decoded client message, so the on*
			// methods below are all called from the driver.
			if(!_comDriver.setXSTPMessageListener(this)) {
				throw new XSTPException("Could not set XSTPMessageListener");
			}
		} catch(XSTPException xstpe) {
			_err.logMessage(
					3, 7,
					"ClientConnection()",
					"Could not load XSTPDriver: " + xstpe);

			// Both a configuration failure and a refused listener are reported to the caller as a
			// ModuleException, so a half-built connection is never returned.
			throw new ModuleException("Could not load XSTPDriver", xstpe);
		}

		try {
			// Reads how many failed verifications are allowed. A bad value aborts construction
			// instead of falling back to the default.
			_verifyAttempts 
			= config.getParam(TcpTransportSchema.VERIFY_ATTEMPT).intValue();
		} catch(ConfigException ce) {
			throw new ModuleException("Module setting ["
					+ ((ParamEnumeration)TcpTransportSchema.VERIFY_ATTEMPT).getName()
					+ "] is invalid", ce);
		}
	}

	/**
	 * Hands the client socket to the XSTPDriver and wakes a waiting thread.
	 * 
	 * @param s The clients socket
	 * @throws ModuleException when the participant cannot be supplied 
	 * with the client socket
	 */
	public synchronized void setSocket(Socket s) throws ModuleException {
		_err.logMessage(5, 7,
				"setServerSocket()", "Starting receive thread");
		
		// The notify wakes a thread waiting on this object's monitor. That needs the method to be
		// synchronized, because notify may only be called while the monitor is held.
		if(_comDriver.setSocket(s)) {
			_started = true;
			notify();
		} else {
			throw new ModuleException("Cannot set XSTPDriver socket");
		}
	}

	/**
	 * Sets the ClientContext and uses its Socket for this connection.
	 * Starts authentication if the context is not yet verified.
	 * 
	 * @param context
	 * @throws ModuleException when this participant cannot be started, 
	 * a context is already set or the server is not in a 
	 * state that allows this connection
	 */
	public void setClientContext(ClientContext context) throws ModuleException {
		// Only one context may be bound per connection; a second call throws before the socket is
		// touched.
		if(_context != null)
			throw new ModuleException("Currently context switching is not allowed");
		
		// The socket is handed over and _started set before the server-type check. So when the
		// check throws, the driver already holds the socket and shouldQuit may already report
		// true.
		setSocket(context.getSocket());

		_context = context;

		String serverType = ResourceManagerDriver.getType();

		// Only servers of type "primary" or "load-balance" accept client connections; any other
		// type ends the setup with an exception after logging.
		if((!serverType.equals("primary"))
				&&( !serverType.equals("load-balance"))) {
			_err.logMessage(
					4, 4,
					"setClientContext()", "Server type [" + serverType
					+ "] prevents connection");
			throw new ModuleException("Server type [" + serverType
					+ "] prevents connection");
		}

		// An unverified context starts the handshake: the security module gets a
		// ReqBeginAuthentication whose reply target is this connection, and the request it
		// produces comes back through handleRequest to the client.
		if(!_context.isVerified()) {
			Participant security 
			= (Participant)ResourceManagerDriver
			.getInstance().getModule("security");
			
			security.processMessage(
					new MessageInstance(new ReqBeginAuthentication(), this));
		}
	}

	/**
	 * @return the ClientContext associated with this connection
	 */
	public ClientContext getClientContext() { return _context; }

	/**
	 * Assigns a new clientID. Any previous clientID is discarded.
	 */
	public void resetClientID() {
		// A ModuleException from the context is turned into an InternalError, which callers are
		// not forced to catch.
		try {
			_context.setClientID(new Open3GUID());
		} catch(ModuleException me) {
			throw new InternalError("Could not change clientID: " + me);
		}
	}

	public void init() {
		// nothing to init
	}

	/**
	 * Shuts this participant down.
	 */
	public void done() {
		// The same shutdown path is taken when the client asks for it or fails verification.
		shutdown();
	}
	
	public void shortRun() {
		// Does nothing until the driver exists and reports ready, for example before a socket has
		// been set.
		if((_comDriver == null) || (!_comDriver.isReady())) return;
		
		// Any exception from the driver's work step is logged and swallowed, so one failed step
		// never ends the pooled run loop.
		try {
			_comDriver.shortRun();
		} catch(Exception e) {
			_err.logMessage(
					3, 3,
					"shortRun()",
					"ComDriver threw exception during shortRun: " + e);
		}
	}

	/**
	 * Performs user verification.
	 * 
	 * @param m the xstp message being checked
	 * @return true if message matches ClientContext username
	 */
	private boolean verifyUser(XSTPMessage m) {
		// Every client message is refused until the security module's verification has been
		// recorded on the context, except the verify-user request that onXSTPRequest lets through.
		if(!_context.isVerified()) {
			_err.logMessage(
					3, 3,
					"verifyUser()", "Message received before user verification");
			return false;
		}

		// A verified context with no username accepts any message user.
		if(_context.getUsername() == null) return true;

		// The message's JMSXUserID must equal the context username exactly, so a message with no
		// user ID fails once a username is set.
		if(!_context.getUsername().equals(m.getJMSXUserID())) {
			_err.logMessage(
					3, 4,
					"verifyUser()", "Message username ["
					+ m.getJMSXUserID()
					+ "] does not match client username ["
					+ _context.getUsername() + "]");
			_err.logMessage(
					3, 4,
					"verifyUser()", "Message Type: " + m.getMsgTypeName());

			return false;
		}

		return true;
	}

	/**
	 * Required by XSTPMessageListener<br>
	 * Sends the received XSTPData to the Director.
	 */
	public void onXSTPData(XSTPData xstpData) {
		_err.logMessage(
				5, 3,
				"onXSTPData()", "received Data message from client");

		// A message from the wrong user gets an InfoUserInvalid reply and is neither persisted nor
		// passed on.
		if(!verifyUser(xstpData)) {
			_comDriver.send(new InfoUserInvalid());
			return;
		}

		// The session ID selects the transaction, if any, that this data belongs to.
		int sessionID = xstpData.getSuperID().getSessionID();
		MessageInstance mi = new MessageInstance(xstpData, this);

		// Persistent data is stored before anything else happens to it. In a transacted session it
		// is stored under that session's transaction, so a later commit or rollback covers it.
		if(mi.isPersistent()) {
			_err.logMessage(
					5, 9,
					"onXSTPData()", "persisting message");
			try {
				if((_context.hasTransactions())
						&& (_context.isTransacted(sessionID))) {
					mi.persistMessage(_context.getTransaction(sessionID));
				} else {
					mi.persistMessage();
				}

				// The client is told the message is persisted before it is queued for the Director
				// or the transaction.
				_comDriver.send(
						new InfoMsgPersisted(xstpData.getSuperID().getSessionID()));

			} catch(Exception e) {
				_err.logMessage(
						2, 9,
						"onXSTPData()", "Could not persist: " + e.getMessage());
				_err.logMessage(
						2, 9,
						"onXSTPData()", "Dropping message:\n" + mi.getMsgGUID());

				// A failure to send the error is only logged; the message is dropped either way.
				try {
					_comDriver.send(
							new InfoPersistError(
									xstpData.getSuperID().getSessionID()));
				} catch(Exception e1) {
					_err.logMessage(
							2, 9,
							"onXSTPData()",
							"Couldn't notify client of dropped message: "
							+ e1.getMessage());
				}
				// Returning here keeps a message that was not persisted from reaching the Director
				// or the transaction cache.
				return;
			}
		}

		// Transacted data is held on the context until a commit end hands it to the Director;
		// other data goes to the Director at once.
		if((_context.hasTransactions())
				&& (_context.isTransacted(sessionID))) {
			_context.addTransactedMessage(sessionID, mi);
		} else {
			ResourceManagerDriver.getDirector().processMessage(mi);
		}
	}

	public void onXSTPInformation(XSTPInformation xstpInfo) {
		_err.logMessage(
				5, 3,
				"onXSTPInformation()", "received Info message from client");

		if(!verifyUser(xstpInfo)) {
			_comDriver.send(new InfoUserInvalid());
			return;
		}

		MessageInstance mi;

		switch(xstpInfo.getInformationType()) {
			// Start and stop notices from the client need no action on the server.
			case XSTPInformation.IDX_IID_DATA_STOPPED :
			case XSTPInformation.IDX_IID_DATA_STARTED :
				// Ignore these
				break;

			case XSTPInformation.IDX_IID_SHUTDOWN :
				_err.logMessage(
						5, 3,
						"onXSTPInformation()", "client requesting shutdown");
				shutdown();
				break;

			case XSTPInformation.IDX_IID_MULTI_ACK_MSG :
				_err.logMessage(
						5, 3,
						"onXSTPInformation()",
						"client sending multi-ack notification");

				// A multi-ack is split into one InfoSingleAckMsg per acknowledged ID, each with
				// the same destination and session. For example, three IDs lead to three separate
				// Director calls.
				InfoMultiAckMsg im = (InfoMultiAckMsg)xstpInfo.createXSTPInformation();
				for(Iterator ids = im.getAckIDs();ids.hasNext();) {
					Open3GUID id = ((Open3GUID)ids.next());

					ResourceManagerDriver.getDirector().processMessage(
							new MessageInstance(
									new InfoSingleAckMsg(
											im.getJMSDestination(), id, im.getSessionID()),
									this));
				}
				break;

			case XSTPInformation.IDX_IID_SINGLE_ACK_MSG :
				_err.logMessage(
						5, 3,
						"onXSTPInformation()",
						"client sending single-ack notification");

				mi = null;
				// A single ack inside a transacted session is made persistent and given a new
				// message ID so it can be stored with the transaction. It is then cached on the
				// context like transacted data and only reaches the Director at commit; one that
				// cannot be persisted is dropped. Outside a transaction it goes to the Director at
				// once.
				if(_context.hasTransactions()) {
					InfoSingleAckMsg ism 
					= (InfoSingleAckMsg)xstpInfo.createXSTPInformation();

					// A context without transactions, or a session that is not transacted, falls
					// through to the plain Director path below.
					if(_context.isTransacted(ism.getSessionID())) {
						try {
							ism.setJMSDeliveryMode(2);
							ism.setJMSMessageID(XSTPMessage.createMessageID());

							mi = new MessageInstance(ism, this);
							mi.persistMessage(
									_context.getTransaction(ism.getSessionID()));
						} catch(Exception e) {
							_err.logMessage(
									3, 3,
									"onXSTPInformation()",
									"Could not persist transacted ack: " + e);
							break;
						}

						_context.addTransactedMessage(ism.getSessionID(), mi);
						break;
					}
				}

				// The original information message is wrapped, not the single-ack copy made above.
				mi = new MessageInstance(xstpInfo, this);

				ResourceManagerDriver.getDirector().processMessage(mi);
				break;

			case XSTPInformation.IDX_IID_COMMIT_START :
				_err.logMessage(
						5, 3,
						"onXSTPInformation()", "client transaction commit started");

				InfoCommitStart ics 
				= (InfoCommitStart)xstpInfo.createXSTPInformation();
				// Marks the session as transacted on the context; from then on data and single
				// acks for that session are cached instead of delivered.
				_context.transactSession(ics.getSessionID());
				break;

			case XSTPInformation.IDX_IID_COMMIT_ROLLBACK :
				_err.logMessage(
						5, 3,
						"onXSTPInformation()", "client transaction rollback request");

				InfoCommitRollback icr 
				= (InfoCommitRollback)xstpInfo.createXSTPInformation();

				// A rollback failure is only logged. The transaction is ended on the context in
				// either case, so its cached messages are not delivered later.
				try {
					ResourceManagerDriver.getPersistence()
					.rollback(_context.getTransaction(icr.getSessionID()));
				} catch(PersistenceException e) {
					_err.logMessage(
							3, 3,
							"onXSTPInformation()",
							"Error during transaction rollback: " + e);
				}
				_context.endTransaction(icr.getSessionID());
				break;

			default :
				_err.logMessage(
						4, 3,
						"onXSTPInformation()", "non-handled Information: "
						+ xstpInfo.getInformationType());
				break;
		}
	}

	public void onXSTPRegistration(XSTPRegistration xstpRegistration) {
		_err.logMessage(
				5, 3,
				"onXSTPRegistration()", "received Registration message from client");

		if(!verifyUser(xstpRegistration)) {
			_comDriver.send(new InfoUserInvalid());
			return;
		}

		// Removal registrations drop each named client's entry from the context, keyed by the hash
		// of its super ID. Registrations of every action still go to the Director afterwards.
		if(xstpRegistration.getRegAction() == XSTPRegistration.IDX_ACT_REMOVE) {

			for(Iterator clients = xstpRegistration.getRegInfo()
					.iterator(); clients.hasNext();) {

				_context.removeClientReg(
						((XSTPClient)clients.next())
						.getSuperID().getHash());
			}
		}

		ResourceManagerDriver.getDirector().processMessage(
				new MessageInstance(xstpRegistration, this));
	}

	public void onXSTPRequest(XSTPRequest xstpRequest) {
		_err.logMessage(
				5, 3,
				"onXSTPRequest()", "received Request message from client");

		MessageInstance mi;

		// user verification requests are accepted before the user is verified
		if(xstpRequest.getRequestType() != XSTPRequest.IDX_RID_VERIFY_USER) {
			if(!verifyUser(xstpRequest)) {
				_comDriver.send(new InfoUserInvalid());
				return;
			}
		}

		// Each branch either replies to the client directly through the driver or hands the
		// request on to the security module, the load-balance module or the Director.
		switch(xstpRequest.getRequestType()) {
			case XSTPRequest.IDX_RID_NOTIFY_STOP :
				_err.logMessage(
						5, 3,
						"onXSTPRequest()", "notify-stop");

				// Data flow is paused or resumed on the pooled delegate, and the client is then
				// told the new state.
				getDelegate().stopData();

				_comDriver.send(new InfoDataStopped());
				break;

			case XSTPRequest.IDX_RID_NOTIFY_START :
				_err.logMessage(
						5, 3,
						"onXSTPRequest()", "notify-start");

				getDelegate().startData();

				_comDriver.send(new InfoDataStarted());
				break;

			case XSTPRequest.IDX_RID_SEND_CLIENTID :
				_err.logMessage(
						5, 3,
						"onXSTPRequest()", "send clientID");

				String clientID 
				= ((ReqSendClientID)xstpRequest.createXSTPRequest()).getClientID();

				// A client-supplied ID replaces the current one only if it parses and the context
				// accepts it. A bad ID is logged and the existing ID is kept. In the "Invalid"
				// log, generated is still null, because the parse failed before it was assigned.
				if(clientID != null) {
					Open3GUID generated = null;
					try {
						generated = new Open3GUID(clientID);
						_context.setClientID(generated);
					} catch(ModuleException me) {
						_err.logMessage(
								4, 8,
								"onXSTPRequest",
								"Can't set clientID [" + generated + "]: " + me);
					}catch(Exception e) {
						_err.logMessage(
								4, 8,
								"onXSTPRequest",
								"Invalid client specified ID [" + generated + "]: " + e);
					}
				}

				// The reply always carries the context's client ID after the attempt, so the
				// client learns which ID is in effect whether or not its own was taken.
				_comDriver.send(new InfoSetClientID(_context.getClientID().toString()));
				break;

			case XSTPRequest.IDX_RID_MULTI_ACK_MSG :
				ReqMultiAckMsg rmam 
				= (ReqMultiAckMsg)xstpRequest.createXSTPRequest();

				// As with the information multi-ack, each ID becomes its own ReqSingleAckMsg for
				// the Director.
				for(Iterator ids = rmam.getAckIDs();ids.hasNext();) {
					Open3GUID id = ((Open3GUID)ids.next());

					ResourceManagerDriver.getDirector().processMessage(
							new MessageInstance(						
									new ReqSingleAckMsg(
											rmam.getJMSDestination(),
											id,
											rmam.getSessionID()), this));
				}
				break;

			case XSTPRequest.IDX_RID_SINGLE_ACK_MSG :
				_err.logMessage(
						5, 3,
						"onXSTPRequest()", "client requesting single-ack");

				mi = new MessageInstance(xstpRequest, this);

				ResourceManagerDriver.getDirector().processMessage(mi);
				break;

			case XSTPRequest.IDX_RID_VERIFY_USER :

				_err.logMessage(
						5, 3,
						"onXSTPRequest()", "client requesting user verification");

				ReqVerifyUser rvu
				= (ReqVerifyUser)xstpRequest.createXSTPRequest();

				// The claimed username is stored before the security module checks it.
				// handleInformation later uses it for the driver's access check, and verifyUser
				// uses it for message matching.
				_context.setUsername(rvu.getUsername());
				
				Participant s 
					= (Participant)ResourceManagerDriver
					.getInstance().getModule("security");
				
				s.processMessage(new MessageInstance(xstpRequest, this));
				break;

			case XSTPRequest.IDX_RID_CREATE_TEMP_TOPIC :
				// The level check avoids building the body string when this log level is off.
				if(Open3Error.isLevelEnabled(5, 3)) {
					_err.logMessage(
							5, 3,
							"onXSTPRequest()", "client requesting a temporary topic: "
							+ ((XSTPMessage)xstpRequest).getBodyValue());
				}

				// Creating, deleting and validating destinations, and removing durables, are all
				// resolved by the Director; the replies return through handleInformation.
				ResourceManagerDriver.getDirector()
				.processMessage(new MessageInstance(xstpRequest, this));
				break;

			case XSTPRequest.IDX_RID_CREATE_TEMP_QUEUE :
				if(Open3Error.isLevelEnabled(5, 3)) {
					_err.logMessage(
							5, 3,
							"onXSTPRequest()", "client requesting a temporary queue: "
							+ ((XSTPMessage)xstpRequest).getBodyValue());
				}

				ResourceManagerDriver.getDirector()
				.processMessage(new MessageInstance(xstpRequest, this));
				break;

			case XSTPRequest.IDX_RID_DELETE_TEMP_TOPIC :
				_err.logMessage(
						5, 3,
						"onXSTPRequest()", "remove temporary topic");

				ResourceManagerDriver.getDirector()
				.processMessage(new MessageInstance(xstpRequest, this));
				break;

			case XSTPRequest.IDX_RID_DELETE_TEMP_QUEUE :
				_err.logMessage(
						5, 3,
						"onXSTPRequest()", "remove temporary queue");

				ResourceManagerDriver.getDirector()
				.processMessage(new MessageInstance(xstpRequest, this));
				break;

			case XSTPRequest.IDX_RID_VALIDATE_DEST :
				_err.logMessage(
						5, 3,
						"onXSTPRequest()",
						"client requesting validation of destination: "
						+ ((XSTPMessage)xstpRequest).getBodyValue());

				ResourceManagerDriver.getDirector()
				.processMessage(new MessageInstance(xstpRequest, this));
				break;

			case XSTPRequest.IDX_RID_REMOVE_DURABLE :
				_err.logMessage(
						5, 3,
						"onXSTPRequest()", "remove durable queue");

				ResourceManagerDriver.getDirector()
				.processMessage(new MessageInstance(xstpRequest, this));
				break;

			case XSTPRequest.IDX_RID_COMMIT_END :
				_err.logMessage(
						5, 3,
						"onXSTPRequest()", "transaction commit end");

				ReqCommitEnd rce 
				= (ReqCommitEnd)xstpRequest.createXSTPRequest();

				// Commits the session's transaction first, then sends InfoCommitAck, then releases
				// the cached messages in the order they were added.
				try {
					ResourceManagerDriver.getPersistence()
					.commit(_context.getTransaction(rce.getSessionID()));
					_comDriver.send(new InfoCommitAck(rce.getSessionID()));

					// hand over cached messages
					for(Iterator msgs 
							= _context.getTransactedMessages(rce.getSessionID())
					.iterator(); msgs.hasNext();) {

						mi = (MessageInstance)msgs.next();

						ResourceManagerDriver.getDirector().processMessage(mi);
					}

					// Clears the session's transaction and cache on the context only after every
					// cached message has been handed over.
					_context.endTransaction(rce.getSessionID());
				} catch(PersistenceException e) {
					_err.logMessage(
							3, 3,
							"onXSTPRequest()",
							"Error during transaction commit - rollback: " + e);

					// When commit fails, the transaction is rolled back, ended and reported to the
					// client as InfoCommitRollback; a failed rollback is logged and does not stop
					// the ending or the reply.
					try {
						ResourceManagerDriver.getPersistence()
						.rollback(_context.getTransaction(rce.getSessionID()));
					} catch(PersistenceException pe) {
						_err.logMessage(
								3, 3,
								"onXSTPRequest()",
								"Error rolling back bad transaction: " + pe);
					}
					_context.endTransaction(rce.getSessionID());
					_comDriver.send(new InfoCommitRollback(rce.getSessionID()));
				}
				break;
			case XSTPRequest.IDX_RID_SERVER_INSTANCE :
				
				_err.logMessage(
						5, 3,
						"onXSTPRequest()", "Server instance number request");
				
				// Replies directly with this server's configured instance number.
				int instance =
					ResourceManagerDriver.getInstance().getOpen3Config()
					.getServerConfig().getInstanceNum();
				
				_comDriver.send(new InfoServerInstance(instance));
				
				break;
			case XSTPRequest.IDX_RID_TRANSPORT:
				_err.logMessage(
						5, 3,
						"onXSTPRequest()", "Load balance request");
			
				Participant p =
					ResourceManagerDriver.getInstance().getModule("load-balance");
				
				// With no load-balance module loaded, the client gets an InfoTransport built with
				// no arguments; otherwise the module answers the request itself.
				if(p==null){
					_comDriver.send(new InfoTransport());
				}else{
					p.processMessage(new MessageInstance(xstpRequest,this));
				}
				
				break;
			default :
				_err.logMessage(
						4, 3,
						"onXSTPRequest()", "non-handled Request: "
						+ xstpRequest.getRequestType());
				break;
		}
	}

	public void onException(Exception e) {
		_err.logMessage(
				5, 3,
				"onException()", "connection exception: " + e);
		// Wakes any thread waiting on this object's monitor, as setSocket does. The synchronized
		// block is needed because notify may only be called while holding the monitor.
		synchronized(this) {
			this.notify();
		}
	}

	public void onPing(int timeSinceLastOctet) {
		// ignore
	}

	/**
	 * Cleans up the ClientContext, notifies the manager and closes the
	 * com driver once the participant has stopped.
	 */
	public void notifyRunStopped() {
		_err.logMessage(
				5, 3,
				"notifyRunStopped()", "the participant has stopped");
		// Releasing the context and telling its manager are in their own try, so a failure there
		// still lets the driver be closed below.
		try {
			// clean up ClientContext and notify manager
			_context.clean();
			_context.getManager().notifyConnectionDone(this);
		} catch (Exception e) {
			_err.logMessage(4, 3,
					"notifyRunStopped()", "Error while cleaning context: " + e);
		}

		try {
			_comDriver.close();
		} catch(Exception e) {
			_err.logMessage(4, 3,
					"notifyRunStopped()", "Error while closing com driver");
		}
	}

	/**
	 * @return true once started and the com driver is no longer ready
	 */
	public boolean shouldQuit() {
		// Before a socket is accepted this is always false; after that it turns true once the
		// driver reports it is no longer ready.
		if(!_started) return false;
		return (!_comDriver.isReady());
	}

	/**
	 * Handles a <code>MessageInstance</code> containing XSTPData. 
	 * Forwards the XSTPData to the client.
	 *
	 * @param instance the <code>MessageInstance</code> containing the message data
	 */
	public void handleData(MessageInstance instance) {
		_err.logMessage(
				5, 3,
				"handleData()", "received Data from server");

		XSTPData data;

		// If the data cannot be taken from the instance, the error is logged and the method
		// returns before close is called.
		try {
			data = instance.getDataMessage();
		} catch(Exception e) {
			_err.logMessage(
					3, 6,
					"handleData()", "Could not get message instance: ["
					+ instance.getMsgGUID() + "]: " + e);
			return;
		}

		// The instance is closed only after its data has been handed to the driver.
		_comDriver.send(data);

		instance.close();
	}

	/**
	 * Handles a <code>MessageInstance</code> containing XSTPRegistration. 
	 * Currently not implemented.
	 *
	 * @param instance the <code>MessageInstance</code> containing the message data
	 */
	public void handleRegistration(MessageInstance instance) {
		_err.logMessage(
				5, 3,
				"handleRegistration()", "received Registration from server");

		// Server registrations are not sent to the client; the instance is only closed.
		instance.close();
	}

	/**
	 * Handles a <code>MessageInstance</code> containing XSTPInformation. 
	 * May send an error to the client depending on the type of information
	 *
	 * @param instance the <code>MessageInstance</code> containing the message data
	 */
	public void handleInformation(MessageInstance instance) {
		_err.logMessage(
				5, 3,
				"handleInformation()", "received Information from server");

		XSTPInformation info;

		try {
			info = instance.getInfoMessage();
		} catch(Exception e) {
			_err.logMessage(
					3, 6,
					"handleInformation()", "Could not get message instance: ["
					+ instance.getMsgGUID() + "]: " + e);
			return;
		}

		switch(info.getInformationType()) {
			case XSTPInformation.IDX_IID_REG_ACCEPTED: {
					_err.logMessage(
							5, 3,
							"handleInformation()", "registration accepted");

					// Every accepted registration is recorded on the context before the notice is
					// passed to the client.
					InfoRegAccepted accepted 
					= (InfoRegAccepted)info.createXSTPInformation();

					for(Iterator regs = accepted.getRegistrations();regs.hasNext();) {
						_context.addClientReg((XSTPClient)regs.next());
					}

					_comDriver.send(info);

					break;
				}
			case XSTPInformation.IDX_IID_TOPIC_RESPONSE: {
					_err.logMessage(
							5, 4,
							"onXSTPInformation()", "a topic response has been received");
					InfoTopicResponse itr 
					= (InfoTopicResponse)info.createXSTPInformation();

					switch(itr.getReason()) {
						case InfoTopicResponse.TOPIC_CREATED :{
								// Only destinations whose namespace equals this client's ID string
								// are recorded as the context's temporary topic, or cleared;
								// responses for other namespaces are still forwarded unchanged.
								if(itr.getDestination().getNamespace()
										.equals(_context.getClientID().toString())) {

									_context.setTemporaryTopic(itr.getDestination());
								}

								_comDriver.send(info);
								break;
							}
						case InfoTopicResponse.TOPIC_DESTROYED :{
								if(itr.getDestination().getNamespace()
										.equals(_context.getClientID().toString())) {

									_context.setTemporaryTopic(null);
								}

								_comDriver.send(info);
								break;
							}
						// Every reason, known or not, is forwarded to the client.
						default:
							_comDriver.send(info);
					}
					break;
				}
			case XSTPInformation.IDX_IID_QUEUE_RESPONSE: {
					_err.logMessage(
							5, 4,
							"onXSTPInformation()", "a queue response has been received");
					InfoQueueResponse iqr 
					= (InfoQueueResponse)info.createXSTPInformation();

					switch(iqr.getReason()) {
						case InfoQueueResponse.QUEUE_CREATED: {
								if(iqr.getDestination().getNamespace()
										.equals(_context.getClientID().toString())) {

									_context.setTemporaryQueue(iqr.getDestination());
								}

								_comDriver.send(info);
								break;
							}
						case InfoQueueResponse.QUEUE_DESTROYED: {
								if(iqr.getDestination().getNamespace()
										.equals(_context.getClientID().toString())) {

									_context.setTemporaryQueue(null);
								}

								_comDriver.send(info);
								break;
							}
						default:
							_comDriver.send(info);
					}
					break;
				}
			case XSTPInformation.IDX_IID_USER_VERIFIED: {
					// A user the security module has verified may still be refused by the driver's
					// access check. Then the client gets InfoUserInvalid instead of the verified
					// notice, and the connection shuts down.
					if(_comDriver.canAccess(_context.getUsername())) {
						// Records a successful verification, which is what lets verifyUser accept
						// later messages.
						_context.verificationAttempt(true);
						_comDriver.send(info);
					} else {
						_err.logMessage(
								3, 3,
								"handleInformation()",
								"ACL prevents transport access for verified user");
						_comDriver.send(new InfoUserInvalid());
						shutdown();
					}
					break;
				}
			case XSTPInformation.IDX_IID_USER_INVALID:
				_comDriver.send(info);

				// The invalid notice is always forwarded first. With a limit of 3, the failure
				// whose returned count reaches 3 shuts the connection down; a limit of 0 never
				// does.
				if(_verifyAttempts > 0) {
					if(_context.verificationAttempt(false) >= _verifyAttempts) {
						_err.logMessage(
								3, 3,
								"handleInformation()",
								"Client verification attempt count exceeded");
						shutdown();
					}
				}

				break;
			// Information types not handled above are forwarded to the client unchanged.
			default:
				_err.logMessage(
						5, 3,
						"handleInformation()", "non-handled - passing to client");

				_comDriver.send(info);
		}

		instance.close();
	}

	/**
	 * Handles a <code>MessageInstance</code> containing XSTPRequest. 
	 * Sends the request to the client according to the type of request.
	 *
	 * @param instance the <code>MessageInstance</code> containing the message data
	 */
	public void handleRequest(MessageInstance instance) {
		_err.logMessage(
				5, 3,
				"handleRequest()", "received Request from server");

		XSTPRequest request;

		try {
			request = instance.getReqMessage();
		} catch(Exception e) {
			_err.logMessage(
					3, 6,
					"handleRequest()", "Could not get message instance: ["
					+ instance.getMsgGUID() + "]: " + e);
			return;
		}

		switch(request.getRequestType()) {
			// Begin-auth requests from the security module go straight to the client. Every other
			// type is also forwarded, only with an extra log line.
			case XSTPRequest.IDX_RID_BEGIN_AUTH:
				_comDriver.send(request);
				break;
			default:
				_err.logMessage(
						5, 3,
						"handleInformation()", "non-handled - passing to client");

				_comDriver.send(request);
				break;
		}

		instance.close();
	}
}
