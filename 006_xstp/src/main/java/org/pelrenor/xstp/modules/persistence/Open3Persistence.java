package org.pelrenor.xstp.modules.persistence;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.pelrenor.util.Open3Error;
import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.base.Persistence;
import org.pelrenor.xstp.base.PersistenceException;
import org.pelrenor.xstp.base.ResourceManager;
import org.pelrenor.xstp.config.ServerConfig;

/**
 * Open3 Persistence facility.
 * This class is the implementation of the Open3 Persistence layer. It depends
 * upon the DBAdapter class.
 * @see org.pelrenor.xstp.modules.persistence.DBAdapter
 */

public final class Open3Persistence implements Persistence, Runnable {

	/**
	 * Persistence adapter class
	 */
	private String _persistenceAdapter = "org.pelrenor.xstp.modules.persistence.MySQLAdapter";

	/**
	 * Minimum number of connections in pool.
	 */
	private int _connectionPoolMin = 1;

	/**
	 * Maximum number of connections in pool.
	 */
	private int _connectionPoolMax = 15;

	/**
	 * Should deletion only occur once depended upon data is stale?
	 */
	private boolean _deleteFlushEnabled = false;

	/**
	 * Initial capacity of the flush cache
	 */
	private int _deleteFlushSize = 250;

	/**
	 * Seconds to sleep between deletion attempts
	 */
	private int _deleteSleepLimit = 10;

	/**
	 * Error logging
	 */
	private Open3Error _err = new Open3Error("Open3Persistence");

	/**
	 * Server that uses this object
	 */
	private ResourceManager _server = null;

	/**
	 * Allocated connection count
	 */
	private int _connCount = 0;

	/**
	 * Lock preventing deletion
	 */
	private int _dontDelete = 0;

	/**
	 * Flag controlling execution of thread
	 */
	private boolean _shouldRun = true;

	/**
	 * Database connection properties.
	 */
	private Properties _dbProps = null;

	/**
	 * Collection of database connections
	 */
	private Vector _dbAdapters = new Vector();

	/**
	 * Server's current instance.
	 */
	private long _serverInstance = -1;

	/**
	 * Server key.
	 */
	private String _serverKey = null;

	/**
	 * Current server's GUID in string format.
	 */
	private String _serverGUID = null;

	/**
	 * Per-client retrieve reference lists
	 */
	private Hashtable _retrieveItems = new Hashtable();

	/**
	 * Per-client retrieve-and-delete reference lists
	 */
	private Hashtable _retrieveAndDeleteItems = new Hashtable();

	/**
	 * Items that should be deleted
	 */
	private Vector _flushCache = null;

	/**
	 * Class constructor that loads the server configuration itself.
	 *@see org.pelrenor.xstp.base.ResourceManager
	 *@see org.pelrenor.xstp.config.ServerConfig
	 *@exception InstantiationException Thrown if a database connection cannot
	 *be established.
	 */
	public Open3Persistence() throws InstantiationException {
		this(null);
	}

	/**
	 * Class constructor.
	 *@see org.pelrenor.xstp.base.ResourceManager
	 *@see org.pelrenor.xstp.config.ServerConfig
	 *@exception InstantiationException Thrown if a database connection cannot
	 *be established.
	 */
	public Open3Persistence(ResourceManager server) throws InstantiationException {
		// save parent resource manager
		_server = server;

		// copy server config
		_dbProps = new Properties();
		Properties pProps = null;
		if (_server != null) {
			_dbProps = _server.getConfiguration().getServerConfig().
					getJDBCConnectionConfig();
			pProps = _server.getConfiguration().getServerConfig().getPersistenceConfig();
		} else {
			ServerConfig sConfig =
					new ServerConfig("org.apache.xerces.parsers.SAXParser");
			_dbProps = sConfig.getJDBCConnectionConfig();
			pProps = sConfig.getPersistenceConfig();
		}
		// Every key is read without a default. A missing numeric key makes Integer.valueOf throw
		// NumberFormatException, and a missing boolean key reads as false.
		_persistenceAdapter = pProps.getProperty("persistence-adapter");
		_connectionPoolMin =
				Integer.valueOf(pProps.getProperty("connection-pool-min")).intValue();
		_connectionPoolMax =
				Integer.valueOf(pProps.getProperty("connection-pool-max")).intValue();
		_deleteFlushEnabled =
				Boolean.valueOf(pProps.getProperty("delete-flush-enabled")).booleanValue();
		_deleteFlushSize =
				Integer.valueOf(pProps.getProperty("delete-flush-size")).intValue();
		_deleteSleepLimit =
				Integer.valueOf(pProps.getProperty("delete-sleep-limit")).intValue();
		// Storage settings are copied into the JDBC properties because newConn() passes only
		// _dbProps to each adapter.
		_dbProps.put("object-size-limit",
				pProps.getProperty("object-size-limit"));
		_dbProps.put("enable-message-splitting",
				pProps.getProperty("enable-message-splitting"));
		_dbProps.put("message-split-size",
				pProps.getProperty("message-split-size"));
		_dbProps.put("query-timeout",
				pProps.getProperty("query-timeout"));
		_dbProps.put("enable-handle-stream-bug",
				pProps.getProperty("enable-handle-stream-bug"));

		// attempt to create new connection
		DBAdapter dbAdapter = null;
		try {
			// This connection exists only to check that the adapter class loads and to ask about
			// flush support. It is never pooled and is dropped afterwards without close().
			dbAdapter = newConn();
		} catch (Exception e) {
			_err.logMessage(2, 9,
					"Open3Persistence()", "Could not create test connection: " +
					e);
			throw new InstantiationException(
					"Could not create test connection");
		}

		// set up deleteflush
		if (_deleteFlushEnabled) {
			// The flush thread is started only when the adapter says it supports deferred
			// deletion. Otherwise _flushCache stays null, and _deleteFlushEnabled is cleared so
			// the add-to-cache branches in the remove paths are never taken.
			if (dbAdapter.usesFlush()) {
				_flushCache = new Vector(_deleteFlushSize);
				Thread runThread = new Thread(this);
				runThread.setPriority(Thread.NORM_PRIORITY);
				runThread.start();
			} else {
				_err.logMessage(1, 9,
						"Open3Persistence()", "DeleteFlush was set to " +
						"enabled, but driver does not support feature.");
				_deleteFlushEnabled = false;
			}
		}

		// test access to the database
		dbAdapter = null;
		try {
			// The database check goes through getConn(). It also sets _serverKey to "test"; a real
			// key has to be set later with getServerGUID() or setServerGUID().
			getServerGUID("test");
		} catch (Exception e) {
			_err.logMessage(1, 9,
					"Open3Persistence()", "Database access test failed: " + e);
			throw new InstantiationException("Could not access database.");
		}

		// Pre-fills the idle pool with _connectionPoolMin connections, e.g. a minimum of 1 yields
		// one pooled connection. If any creation fails, those already made are closed and
		// construction fails.
		for (int i = _connectionPoolMin; --i >= 0;) {
			try {
				_dbAdapters.addElement(newConn());
			} catch (Exception e) {
				Enumeration cleanCons = _dbAdapters.elements();
				while (cleanCons.hasMoreElements()) {
					dbAdapter = (DBAdapter) cleanCons.nextElement();
					try {
						dbAdapter.close();
					} catch (Exception discard) {
						;
					}
				}
				throw new InstantiationException(
						"Could not create connection pool");
			}
		}

	}

	/**
	 * Retrieves the list of server keys
	 * @exception PersistenceException Thrown upon a failure of the server key
	 * retrievel to occur.
	 */
	public Vector getServerKeys() throws PersistenceException {
		_err.logMessage(5, 9,
				"getServerKeys()", "Retrieving Server Keys from database");

		DBAdapter dbAdapter = getConn();
		if (dbAdapter == null) {
			throw new PersistenceException("Connection could not be obtained");
		}
		ResultSet results = null;
		Vector retVec = new Vector();

		try {
			results = dbAdapter.sqlGetServerKeys();
			while (results.next()) {
				retVec.addElement(results.getString(1));
			}
			results.close();
			results = null;
		} catch (DBAdapterException e) {
			_err.logMessage(2, 9,
					"getServerKeys()", "Get server key failed: " + e);
			if (e.getLinkedException() != null) {
				_err.logMessage(2, 9,
						"getServerKeys()", "\tLinked exception: " +
						e.getLinkedException());
			}
			try {
				results.close();
				results = null;
			} catch (Exception discard) {
				;
			}
			releaseConn(dbAdapter);
			dbAdapter = null;
			throw new PersistenceException("Get server key failed.");
		} catch (SQLException e) {
			_err.logMessage(1, 9,
					"getServerKeys()",
					"Could not interpret results of get server key: " + e);
			try {
				results.close();
				results = null;
			} catch (Exception discard) {
				;
			}
			releaseConn(dbAdapter);
			dbAdapter = null;
			throw new PersistenceException(
					"Could not interpret results of get server key.");
		}
		releaseConn(dbAdapter);
		dbAdapter = null;
		return retVec;
	}

	/**
	 * Retrieves the last server GUID for a configured serverKey, and sets up
	 * a new current instance.
	 *@exception PersistenceException Thrown upon a failure of the server GUID
	 *retrievel to occur.
	 */
	public Open3GUID getServerGUID(String serverKey) throws PersistenceException {
		_err.logMessage(5, 9,
				"getServerGUID()", "Retrieving GUID for server: " + serverKey);

		DBAdapter dbAdapter = getConn();
		if (dbAdapter == null) {
			throw new PersistenceException("Connection could not be obtained");
		}
		_serverKey = serverKey;
		Open3GUID retVal = null;
		ResultSet results = null;
		String lastGUID = null;
		long lastInstance = -1;
		int rows = 0;
		try {
			results = dbAdapter.sqlGetServerGUIDS(_serverKey);
			boolean data = false;
			// Only the last row returned is kept, so the instance in effect is whichever row the
			// adapter's query orders last.
			while (results.next()) {
				rows++;
				lastInstance = results.getLong(1);
				lastGUID = results.getString(2);
				data = true;
			}
			results.close();
			results = null;
		} catch (DBAdapterException e) {
			_err.logMessage(2, 9,
					"getServerGUID()", "Get last server GUID failed: " + e);
			if (e.getLinkedException() != null) {
				_err.logMessage(2, 9,
						"getServerGUID()", "\tLinked exception: " +
						e.getLinkedException());
			}
			try {
				results.close();
				results = null;
			} catch (Exception discard) {
				;
			}
			releaseConn(dbAdapter);
			dbAdapter = null;
			throw new PersistenceException("Get last server GUID failed.");
		} catch (SQLException e) {
			_err.logMessage(1, 9,
					"getServerGUID()",
					"Could not interpret results of get server GUID: " + e);
			try {
				results.close();
				results = null;
			} catch (Exception discard) {
				;
			}
			releaseConn(dbAdapter);
			dbAdapter = null;
			throw new PersistenceException(
					"Could not interpret results of get server GUID.");
		}
		releaseConn(dbAdapter);
		dbAdapter = null;
		// No stored rows means a new key. Null is returned and the current instance and GUID are
		// left as they were, so the caller is expected to call setServerGUID().
		if (rows == 0) {
			// a new server GUID gets set
			_err.logMessage(5, 9,
					"getServerGUID()", "No prior server instance.");
			return null;
		} else {
			// last instance setup
			_serverInstance = lastInstance;
			_serverGUID = lastGUID;
			_err.logMessage(5, 9,
					"getServerGUID()", "Retrieved Instance: " + lastInstance +
					", GUID: " + lastGUID);
			retVal = new Open3GUID();
			retVal.setGUID(lastGUID);
		}
		lastInstance = 0;
		lastGUID = null;
		return retVal;
	}

	/**
	 * Registers a new server GUID for a serverKey and takes over the
	 * resulting instance.
	 *@exception PersistenceException Thrown upon a failure of the server
	 *GUID setting (or later inspection) to occur.
	 */
	public void setServerGUID(String serverKey, Open3GUID serverGUID) throws PersistenceException {
		_err.logMessage(5, 9,
				"setServerGUID()", "Setting serverKey: " + serverKey + ", GUID: " +
				serverGUID);
		DBAdapter dbAdapter = getConn();
		if (dbAdapter == null) {
			throw new PersistenceException("Connection could not be obtained");
		}

		_serverKey = serverKey;
		_serverGUID = serverGUID.toString();
		ResultSet results = null;
		Object retVal = null;
		long lastInstance = -1;

		// inserts a new instance
		try {
			dbAdapter.sqlInsertServer(_serverKey, _serverGUID);
		} catch (DBAdapterException e) {
			_err.logMessage(1, 9,
					"setServerGUID()", "Could not set server instance: " + e);
			if (e.getLinkedException() != null) {
				_err.logMessage(1, 9,
						"setServerGUID()", "\tLinked exception: " + e.getLinkedException());
			}
			releaseConn(dbAdapter);
			dbAdapter = null;
			throw new PersistenceException("Could not set server instance.");
		}

		// verifies the instance insertion
		try {
			// The instance number is assigned by the store on insert, so it is read back using the
			// same last-row rule as getServerGUID().
			results = dbAdapter.sqlGetServerGUIDS(_serverKey);
			boolean data = false;
			while (results.next()) {
				lastInstance = results.getLong(1);
				String discardOut = results.getString(2);
				data = true;
			}
			results.close();
			results = null;
		} catch (DBAdapterException e) {
			_err.logMessage(1, 9,
					"setServerGUID()", "Could not get server GUID: " + e);
			if (e.getLinkedException() != null) {
				_err.logMessage(1, 9,
						"setServerGUID()", "\tLinked exception: " +
						e.getLinkedException());
			}
			try {
				results.close();
				results = null;
			} catch (Exception discard) {
				;
			}
			releaseConn(dbAdapter);
			dbAdapter = null;
			throw new PersistenceException("Could not get server GUID.");
		} catch (SQLException e) {
			_err.logMessage(1, 9,
					"setServerGUID()",
					"Could not interpret results of get server GUID: " + e);
			try {
				results.close();
				results = null;
			} catch (Exception discard) {
				;
			}
			releaseConn(dbAdapter);
			dbAdapter = null;
			throw new PersistenceException(
					"Could not interpret results of get server GUID.");
		}
		releaseConn(dbAdapter);
		dbAdapter = null;
		_err.logMessage(5, 9,
				"setServerGUID()", "GUID Set - Instance: " +
				String.valueOf(lastInstance));
		_serverInstance = lastInstance;
	}

	/**
	 * Attaches an object to a client GUID.
	 *@param clientGUID The client identifier, as defined by the Routable address syntax.
	 *@see org.pelrenor.xstp.base.Routable
	 *@param objectID The identifier of the object being persisted.
	 *@param os The serializable object to attach to the client.
	 *@see java.io.Serializable
	 *@exception PersistenceException Thrown upon a failure to persist to occur.
	 */
	public void persist(Open3GUID clientGUID, Open3GUID objectID,
			Serializable os) throws PersistenceException {
		_err.logMessage(5, 9,
				"persist()", "Persisting object: clientGUID=" + clientGUID +
				"objectGUID=" + objectID);
		// Each object GUID can be stored only once per server instance; remove() must come first.
		// The check and the insert use separate connections and are not atomic.
		if (exists(objectID) == true) {
			throw new PersistenceException(
					"Object is already persisted - must remove first");
		}
		DBAdapter dbAdapter = getConn();
		if (dbAdapter == null) {
			throw new PersistenceException("Connection could not be obtained");
		}
		try {
			// Objects are filed under the current _serverInstance, which stays -1 until a server
			// GUID is loaded or set.
			dbAdapter.sqlPersistObject(_serverInstance, objectID.toString(),
					clientGUID.toString(), os);
		} catch (DBAdapterException e) {
			_err.logMessage(2, 9,
					"persist()", "Could not persist object: " + e);
			if (e.getLinkedException() != null) {
				_err.logMessage(2, 9,
						"persist()", "\tLinked exception: " + e.getLinkedException());
			}
			releaseConn(dbAdapter);
			dbAdapter = null;
			throw new PersistenceException("Could not persist object.");
		}
		releaseConn(dbAdapter);
		dbAdapter = null;
	}

	/**
	 * Retrieves and returns the next object attached to a client. This method is
	 * non-destructive.
	 *@param clientGUID The client identifier, as defined by the Routable address syntax.
	 *@see org.pelrenor.xstp.base.Routable
	 *@return A Serializable object, or null if no more objects are attached to this client.
	 *@see java.io.Serializable
	 *@exception PersistenceException Thrown upon a failure to retrieve to occur.
	 */
	public Serializable retrieveNext(Open3GUID clientGUID) throws PersistenceException {
		_err.logMessage(5, 9,
				"retrieveNext()", "Retrieving next object for " + clientGUID);
		DBAdapter dbAdapter = getConn();
		if (dbAdapter == null) {
			throw new PersistenceException("Connection could not be obtained");
		}
		// indicates that we should not attempt to delete
		if (_deleteFlushEnabled) {
			synchronized (this) {
				_dontDelete++;
			}
		}
		// A client's reference list is fetched once and then walked one element per call. Objects
		// persisted later are not seen until this list runs out and is removed.
		if (!_retrieveItems.containsKey(clientGUID)) {
			try {
				_retrieveItems.put(clientGUID, dbAdapter.sqlGetObjectRefsByClient(_serverInstance,
						clientGUID.toString()));
			} catch (DBAdapterException e) {
				_err.logMessage(2, 9,
						"retrieveNext()", "Could not retrieve object list: " + e);
				if (e.getLinkedException() != null) {
					_err.logMessage(2, 9,
							"retrieveNext()", "\tLinked exception: " +
							e.getLinkedException());
				}
				if (_deleteFlushEnabled) {
					synchronized (this) {
						_dontDelete--;
					}
				}
				releaseConn(dbAdapter);
				dbAdapter = null;
				throw new PersistenceException("Could not retrieve object list.");
			}
		}
		// indicates that we can delete now
		if (_deleteFlushEnabled) {
			synchronized (this) {
				_dontDelete--;
			}
		}
		Enumeration aEnum = (Enumeration) _retrieveItems.get(clientGUID);
		long objID = -1;
		Serializable retVal = null;
		if (aEnum.hasMoreElements()) {
			try {
				retVal = dbAdapter.sqlGetObjectByReference(
						((Long) aEnum.nextElement()).longValue());
			} catch (DBAdapterException e) {
				_err.logMessage(2, 9,
						"retrieveNext()", "Could not retrieve object: " + e);
				if (e.getLinkedException() != null) {
					_err.logMessage(2, 9,
							"retrieveNext()", "\tLinked exception: " +
							e.getLinkedException());
				}
				releaseConn(dbAdapter);
				dbAdapter = null;
				throw new PersistenceException("Could not retrieve object.");
			}
		} else {
			// When the list is used up it is removed and null is returned, so the next call
			// fetches a fresh list. An empty mapping is also what allows canDelete() to purge.
			_retrieveItems.remove(clientGUID);
		}
		releaseConn(dbAdapter);
		dbAdapter = null;
		return retVal;
	}

	/**
	 * Retrieves and returns all objects attached to a client. This method is
	 * non-destructive.
	 *@param clientGUID The client identifier, as defined by the Routable address syntax.
	 *@see org.pelrenor.xstp.base.Routable
	 *@return An array of Serializable objects attached to the client.
	 *@see java.io.Serializable
	 *@exception PersistenceException Thrown upon a failure to retrieve to occur.
	 */
	public Serializable[] retrieveAll(Open3GUID clientGUID) throws PersistenceException {
		_err.logMessage(5, 9,
				"retrieveAll()", "retrieving all objects for " + clientGUID);
		DBAdapter dbAdapter = getConn();
		Serializable[] retVal = null;
		if (dbAdapter == null) {
			throw new PersistenceException("Connection could not be obtained");
		}
		Long objID = null;
		Vector objList = new Vector();
		if (_deleteFlushEnabled) {
			synchronized (this) {
				_dontDelete++;
			}
		}
		try {
			Enumeration aEnum = dbAdapter.sqlGetObjectRefsByClient(_serverInstance,
					clientGUID.toString());
			while (aEnum.hasMoreElements()) {
				objList.addElement(aEnum.nextElement());
			}
			retVal = new Serializable[objList.size()];
			// The array is filled from the last index down, but each slot j takes the element at
			// j, so the result keeps the adapter's order. i is unused.
			for (int i = -1, j = retVal.length; --j >= 0;) {
				retVal[j] = dbAdapter.sqlGetObjectByReference(
						((Long) objList.elementAt(j)).longValue());
			}
		} catch (DBAdapterException e) {
			_err.logMessage(2, 9,
					"retrieveAll()", "Could not retrieve objects: " + e);
			if (e.getLinkedException() != null) {
				_err.logMessage(2, 9,
						"retrieveAll()", "\tLinked exception: " +
						e.getLinkedException());
			}
			if (_deleteFlushEnabled) {
				synchronized (this) {
					_dontDelete--;
				}
			}
			releaseConn(dbAdapter);
			dbAdapter = null;
			throw new PersistenceException("Could not retrieve objects.");
		}
		releaseConn(dbAdapter);
		dbAdapter = null;
		if (_deleteFlushEnabled) {
			synchronized (this) {
				_dontDelete--;
			}
		}
		return retVal;
	}

	/**
	 * Retrieves next object and removes it. This method is destructive!
	 *@param clientGUID The client identifier, as defined by the Routable address syntax.
	 *@see org.pelrenor.xstp.base.Routable
	 *@return A Serializable object, or null if no more objects are attached to this client.
	 *@see java.io.Serializable
	 *@exception PersistenceException Thrown upon a failure to retrieve/remove to occur.
	 */
	public Serializable retrieveAndDeleteNext(Open3GUID clientGUID) throws PersistenceException {
		_err.logMessage(5, 9,
				"retrieveAndDeleteNext()", "retrieving and deleting objects for " +
				clientGUID);
		DBAdapter dbAdapter = getConn();
		if (dbAdapter == null) {
			throw new PersistenceException("Connection could not be obtained");
		}
		if (_deleteFlushEnabled) {
			synchronized (this) {
				_dontDelete++;
			}
		}
		if (!_retrieveAndDeleteItems.containsKey(clientGUID)) {
			try {
				_retrieveAndDeleteItems.put(clientGUID, dbAdapter.sqlGetObjectRefsByClient(_serverInstance,
						clientGUID.toString()));
			} catch (DBAdapterException e) {
				_err.logMessage(2, 9,
						"retrieveAndDeleteNext()",
						"Could not get object list: " + e);
				if (e.getLinkedException() != null) {
					_err.logMessage(2, 9,
							"retrieveAndDeleteNext()", "\tLinked exception: " +
							e.getLinkedException());
				}
				if (_deleteFlushEnabled) {
					synchronized (this) {
						_dontDelete--;
					}
				}
				releaseConn(dbAdapter);
				dbAdapter = null;
				throw new PersistenceException("Could not get object list.");
			}
		}
		// indicates that we can delete now
		if (_deleteFlushEnabled) {
			synchronized (this) {
				_dontDelete--;
			}
		}
		Enumeration aEnum = (Enumeration) _retrieveAndDeleteItems.get(clientGUID);
		long objID = -1;
		Serializable retVal = null;
		if (aEnum.hasMoreElements()) {
			try {
				objID = ((Long) aEnum.nextElement()).longValue();
				retVal = dbAdapter.sqlGetObjectByReference(objID);
				// The object is only marked as flushed here. With delete-flush on, its reference
				// is queued so the background thread can physically remove it later.
				dbAdapter.sqlFlushObject(objID);
				if (_deleteFlushEnabled) {
					_flushCache.addElement(new Long(objID));
				}
			} catch (DBAdapterException e) {
				_err.logMessage(1, 9,
						"retrieveAndDeleteNext()",
						"Could not retrieve and remove object: " + e);
				if (e.getLinkedException() != null) {
					_err.logMessage(2, 9,
							"retrieveAndDeleteNext()", "\tLinked exception: " +
							e.getLinkedException());
				}
				releaseConn(dbAdapter);
				dbAdapter = null;
				throw new PersistenceException("Could not retrieve and remove object.");
			}
		} else {
			_retrieveAndDeleteItems.remove(clientGUID);
		}
		releaseConn(dbAdapter);
		dbAdapter = null;
		return retVal;
	}

	/**
	 * Retrieves and removes all objects attached to a client. This method is
	 * destructive!
	 *@param clientGUID The client identifier, as defined by the Routable address syntax.
	 *@see org.pelrenor.xstp.base.Routable
	 *@return An array of Serializable objects attached to the client.
	 *@see java.io.Serializable
	 *@exception PersistenceException Thrown upon a failure to retrieve/remove to occur.
	 */
	public Serializable[] retrieveAndDeleteAll(Open3GUID clientGUID) throws PersistenceException {
		_err.logMessage(5, 9,
				"retrieveAndDeleteAll()",
				"retrieving and deleting all objects for " + clientGUID);
		DBAdapter dbAdapter = getConn();
		if (dbAdapter == null) {
			throw new PersistenceException("Connection could not be obtained");
		}
		Serializable[] retVal = null;
		Long objID = null;
		long objIDLong = -1;
		Vector objList = new Vector();
		if (_deleteFlushEnabled) {
			synchronized (this) {
				_dontDelete++;
			}
		}
		try {
			Enumeration aEnum = dbAdapter.sqlGetObjectRefsByClient(_serverInstance,
					clientGUID.toString());
			while (aEnum.hasMoreElements()) {
				objList.addElement(aEnum.nextElement());
			}
			retVal = new Serializable[objList.size()];
			// If a read or flush fails partway, objects already flushed in this loop stay flushed
			// while the caller gets an exception and no array. _dontDelete is still decremented on
			// that path.
			for (int i = -1, j = retVal.length; --j >= 0;) {
				objIDLong = ((Long) objList.elementAt(j)).longValue();
				retVal[j] = dbAdapter.sqlGetObjectByReference(objIDLong);
				dbAdapter.sqlFlushObject(objIDLong);
				if (_deleteFlushEnabled) {
					_flushCache.addElement(new Long(objIDLong));
				}
			}
		} catch (DBAdapterException e) {
			_err.logMessage(2, 9,
					"retrieveAndDeleteAll()",
					"Could not retrieve and delete all objects: " + e);
			if (e.getLinkedException() != null) {
				_err.logMessage(2, 9,
						"retrieveAndDeleteAll()", "\tLinked exception: " +
						e.getLinkedException());
			}
			if (_deleteFlushEnabled) {
				synchronized (this) {
					_dontDelete--;
				}
			}
			releaseConn(dbAdapter);
			dbAdapter = null;
			throw new PersistenceException(
					"Could not retrieve and delete all objects.");
		}
		releaseConn(dbAdapter);
		dbAdapter = null;
		if (_deleteFlushEnabled) {
			synchronized (this) {
				_dontDelete--;
			}
		}
		return retVal;
	}

	/**
	 * Removes a persisted object.
	 *@param objectGUID The identifier of the object to remove.
	 *@exception PersistenceException Thrown upon a failure to remove to occur.
	 */
	public void remove(Open3GUID objectGUID) throws PersistenceException {
		_err.logMessage(5, 9,
				"remove()", "Removing object " + objectGUID);
		DBAdapter dbAdapter = getConn();
		if (dbAdapter == null) {
			throw new PersistenceException("Connection could not be obtained");
		}
		try {
			long objID = -1;
			objID = dbAdapter.sqlGetObjectReference(_serverInstance,
					objectGUID.toString());
			dbAdapter.sqlFlushObject(objID);
			if (_deleteFlushEnabled) {
				_flushCache.addElement(new Long(objID));
			}
		} catch (DBAdapterException e) {
			_err.logMessage(1, 9,
					"remove()", "Could not remove object: " + e);
			if (e.getLinkedException() != null) {
				_err.logMessage(2, 9,
						"remove()", "\tLinked exception: " + e.getLinkedException());
			}
			releaseConn(dbAdapter);
			dbAdapter = null;
			throw new PersistenceException("Could not remove object.");
		}
		releaseConn(dbAdapter);
		dbAdapter = null;
	}

	/**
	 * Removes all objects attached to a client.
	 *@param clientGUID The client identifier, as defined by the Routable address syntax.
	 *@see org.pelrenor.xstp.base.Routable
	 *@exception PersistenceException Thrown upon a failure to remove to occur.
	 */
	public void removeAll(Open3GUID clientGUID) throws PersistenceException {
		_err.logMessage(5, 9,
				"removeAll()", "Removing all objects for " + clientGUID);
		DBAdapter dbAdapter = getConn();
		if (dbAdapter == null) {
			throw new PersistenceException("Connection could not be obtained");
		}
		long objIDLong = -1;
		Vector objList = new Vector();
		try {
			Enumeration aEnum = dbAdapter.sqlGetObjectRefsByClient(_serverInstance,
					clientGUID.toString());
			while (aEnum.hasMoreElements()) {
				objList.addElement(aEnum.nextElement());
			}
			for (int i = -1, j = objList.size(); --j >= 0;) {
				objIDLong = ((Long) objList.elementAt(j)).longValue();
				dbAdapter.sqlFlushObject(objIDLong);
				if (_deleteFlushEnabled) {
					_flushCache.addElement(new Long(objIDLong));
				}
			}
		} catch (DBAdapterException e) {
			_err.logMessage(1, 9,
					"removeAll()", "Removing all objects for " + clientGUID + ": " +
					e);
			if (e.getLinkedException() != null) {
				_err.logMessage(2, 9,
						"removeAll()", "\tLinked exception: " + e.getLinkedException());
			}
			releaseConn(dbAdapter);
			dbAdapter = null;
			throw new PersistenceException(
					"Could not remove all objects for " + clientGUID);
		}
		releaseConn(dbAdapter);
		dbAdapter = null;
	}

	/**
	 * Checks to see if an object has been persisted.
	 *@param objectGUID The identifier of the object to look for.
	 *@return true if the object is persisted, false otherwise.
	 *@exception PersistenceException Thrown upon a failure to check for objects to occur.
	 */
	public boolean exists(Open3GUID objectGUID) throws PersistenceException {
		_err.logMessage(5, 9,
				"exists()", "Checking if exists " + objectGUID);
		DBAdapter dbAdapter = getConn();
		if (dbAdapter == null) {
			throw new PersistenceException("Connection could not be obtained");
		}
		boolean retVal = false;
		long objID = -1;
		try {
			objID = dbAdapter.sqlGetObjectReference(_serverInstance,
					objectGUID.toString());
			// The adapter reports a missing object as a reference below zero; any non-negative
			// reference counts as present.
			if (objID > -1) {
				retVal = true;
			}
		} catch (DBAdapterException e) {
			_err.logMessage(5, 9,
					"exists()", "Checking if exists failed: " + e);
			if (e.getLinkedException() != null) {
				_err.logMessage(2, 9,
						"exists()", "\tLinked exception: " + e.getLinkedException());
			}
			releaseConn(dbAdapter);
			dbAdapter = null;
			throw new PersistenceException(
					"Checking for object existence failed.");
		}
		releaseConn(dbAdapter);
		dbAdapter = null;
		return retVal;
	}

	/**
	 * Checks to see if there are objects attached to a client.
	 *@param clientGUID The client identifier, as defined by the Routable address syntax.
	 *@see org.pelrenor.xstp.base.Routable
	 *@return true if an object is attached to the client, false otherwise.
	 *@exception PersistenceException Thrown upon a failure to check for objects to occur.
	 */
	public boolean hasItems(Open3GUID clientGUID) throws PersistenceException {
		_err.logMessage(5, 9,
				"hasItems()", "Checking if has persisted items " + clientGUID);
		DBAdapter dbAdapter = getConn();
		if (dbAdapter == null) {
			throw new PersistenceException("Connection could not be obtained");
		}
		boolean retVal = false;
		try {
			Enumeration aEnum = dbAdapter.sqlGetObjectRefsByClient(_serverInstance,
					clientGUID.toString());
			if (aEnum.hasMoreElements()) {
				retVal = true;
			}
		} catch (DBAdapterException e) {
			_err.logMessage(5, 9,
					"hasItems()", "Checking if has persisted items " + clientGUID +
					": " + e);
			if (e.getLinkedException() != null) {
				_err.logMessage(2, 9,
						"hasItems()", "\tLinked exception: " + e.getLinkedException());
			}
			releaseConn(dbAdapter);
			dbAdapter = null;
			throw new PersistenceException("Checking for items failed.");
		}
		releaseConn(dbAdapter);
		dbAdapter = null;
		return retVal;
	}

	/**
	 * Closes the data connections to persistence store.
	 *@exception PersistenceException Thrown upon a failure to close to occur.
	 */
	public synchronized void close() throws PersistenceException {
		_err.logMessage(5, 9,
				"close()", "Close called");
		// This interrupts the calling thread, not the flush thread. The flush thread notices
		// _shouldRun only after its current sleep ends.
		if (_shouldRun == true) {
			_shouldRun = false;
			Thread.currentThread().interrupt();
		}
		DBAdapter tmp = null;
		for (int i = _dbAdapters.size(); --i >= 0;) {
			tmp = (DBAdapter) _dbAdapters.elementAt(i);
			try {
				tmp.close();
			} catch (Exception e) {;
			}
			tmp = null;
		}
		_dbAdapters.removeAllElements();
		// clear the interrupt set above
		Thread.interrupted();
	}

	/**
	 * Delete flush loop: periodically deletes the entries flushed so far, as
	 * long as no retrieve mechanisms are under way.
	 */
	public void run() {
		while (_shouldRun) {
			try {
				// The delay is given in seconds, e.g. 10 gives a 10000 ms sleep between purge
				// attempts. An interrupt ends the thread.
				Thread.currentThread().sleep(_deleteSleepLimit * 1000);
			} catch (Exception e) {
				return;
			}
			deleteFlushed();
		}
	}

	/*
	   PRIVATE METHODS
	 */

	/**
	 * Takes a connection from the pool, or creates a new one if the pool
	 * is empty.
	 *@return The DBAdapter instance, or null if none could be obtained.
	 */
	private synchronized DBAdapter getConn() {
		_err.logMessage(5, 9,
				"getConn()", "Getting connection to database.");
		// _connCount counts connections lent out, not pooled ones. Callers block while the limit
		// is reached, e.g. with a max of 15 the sixteenth concurrent caller waits until
		// releaseConn() calls notifyAll().
		while (_connCount >= _connectionPoolMax) {
			// After close() no new connections are handed out, so waiting callers get null instead
			// of blocking forever.
			if (_shouldRun == false) {
				return null;
			} else {
				try {
					this.wait();
				} catch (Exception e) {
					_err.logMessage(5, 9,
							"getConn()", "Could not wait for connection: " + e);
					return null;
				}
			}
		}
		if (_shouldRun == false) {
			return null;
		}
		if (_dbAdapters.isEmpty()) {
			// The count goes up before the attempt and is given back if newConn() fails, since
			// callers that get null throw without calling releaseConn().
			_connCount++;
			try {
				return newConn();
			} catch (DBAdapterException e) {
				_connCount--;
				_err.logMessage(3, 9,
						"getConn()", "Could not get create new connection: " + e);
				return null;
			}
		} else {
			DBAdapter tmp = null;
			// Pooled connections that closed on their own are dropped while the pool is scanned,
			// and a fresh one is made if none is usable.
			while (tmp == null && !_dbAdapters.isEmpty()) {
				tmp = (DBAdapter) _dbAdapters.lastElement();
				if (tmp != null) {
					_dbAdapters.removeElement(tmp);
					if (tmp.isClosed()) {
						tmp = null;
					}
				}
			}
			_connCount++;
			if (tmp == null) {
				try {
					tmp = newConn();
				} catch (DBAdapterException e) {
					_connCount--;
					_err.logMessage(3, 9,
							"getConn()",
							"Could not get create new connection: " + e);
					tmp = null;
				}
			}
			return tmp;
		}
	}

	/**
	 * Returns a connection to the pool, closing it if the pool is full.
	 */
	private synchronized void releaseConn(DBAdapter adapter) {
		// Every successful getConn() must be matched by exactly one call here, or _connCount
		// drifts and getConn() either blocks for good or lets more than the maximum out.
		_connCount--;
		if (adapter.isClosed()) {
			adapter = null;
			return;
		}

		// The pool keeps at most _connectionPoolMax idle connections; any extra is closed rather
		// than kept.
		if (_dbAdapters.size() < _connectionPoolMax) {
			_dbAdapters.addElement(adapter);
		} else {
			_err.logMessage(4, 9,
					"releaseConn()", "Connection being closed. Too many were allocated!");
			try {
				adapter.close();
			} catch (Exception e) {
				;
			}
			adapter = null;
		}
		// Wakes callers blocked in getConn() on the pool limit.
		this.notifyAll();
	}

	/**
	 * Checks to see if retrieves are going on - this prevents the delete
	 * flush from removing items that are being retrieved.
	 * @return True if the clear, false otherwise.
	 */
	private boolean canDelete() {
		return _retrieveItems.isEmpty() && _retrieveAndDeleteItems.isEmpty();
	}

	/**
	 * Deletes entries flushed flagged as done by the sqlFlushObject routine.
	 * Failures are logged only.
	 */
	private synchronized void deleteFlushed() {
		_err.logMessage(5, 9,
				"deleteFlushed()", "Deleting flushed entries.");
		// A nonzero count means some thread is between incrementing and decrementing around a
		// reference-list query; the purge waits for the next cycle rather than blocking.
		if (_dontDelete != 0) {
			return;
		}
		// Flushed rows are purged only when no client has a partially consumed retrieve list open,
		// because those lists hold object references read earlier and a purge could pull rows out
		// from under them. A server instance of -1 means no GUID has been loaded or set yet, so
		// there is nothing to scope the delete to.
		if (canDelete() && _serverInstance > -1) {
			// This runs while holding the monitor, and getConn() may wait() on that same monitor.
			// wait() releases it, so other threads can still release connections. If no connection
			// can be had, dbAdapter is null here.
			DBAdapter dbAdapter = getConn();
			try {
				// The same _flushCache vector is handed to the adapter; this class never clears
				// it, so any trimming of handled entries is left to the adapter.
				dbAdapter.sqlDeleteFlushed(_serverInstance, _flushCache);
			} catch (DBAdapterException e) {
				_err.logMessage(2, 9,
						"deleteFlushed()", "Failed deleting flushed entries: " + e);
				if (e.getLinkedException() != null) {
					_err.logMessage(2, 9,
							"deleteFlushed()", "\tLinked exception: " +
							e.getLinkedException());
				}
			}
			releaseConn(dbAdapter);
			dbAdapter = null;
		}
	}

	/**
	 * Creates a new database connection.
	 *@exception DBAdapterException If the connection could not be made.
	 */
	private DBAdapter newConn() throws DBAdapterException {
		try {
			// The adapter class is named by the persistence-adapter setting and must have a public
			// no-argument constructor.
			DBAdapter retVal =
					(DBAdapter) (Class.forName(_persistenceAdapter).newInstance());
			retVal.setProperties(_dbProps);
			return retVal;
		} catch (ClassNotFoundException cnfe) {
			throw new DBAdapterException(
					"Could not load adapter class: " + _persistenceAdapter,
					1);
		} catch (InstantiationException ie) {
			throw new DBAdapterException(
					"Could not create adapter instance: " + _persistenceAdapter,
					1);
		} catch (IllegalAccessException iae) {
			throw new DBAdapterException(
					"Could not create adapter instance (security restriction): " +
					_persistenceAdapter,
					1);
		}
	}

}
