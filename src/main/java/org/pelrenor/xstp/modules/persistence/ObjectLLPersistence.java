package org.pelrenor.xstp.modules.persistence;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import org.pelrenor.util.Open3Error;
import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.config.ConfigException;
import org.pelrenor.xstp.config.CoreComponent;
import org.pelrenor.xstp.config.ModuleConfig;
import org.pelrenor.xstp.config.ParamEnumeration;
import org.pelrenor.xstp.modules.base.LowLevelPersistence;
import org.pelrenor.xstp.modules.base.ModuleException;
import org.pelrenor.xstp.modules.base.PersistenceException;

/**
 * Low-level persistence layer that stores <i>Serializable</i> objects
 * through a pool of configurable data store drivers.
 *
 * @see LowLevelPersistence
 */
public final class ObjectLLPersistence implements LowLevelPersistence
{
	/**
	 * Replaced by loadConfiguration(). This default only exists until the constructor has run.
	 */
	private CoreComponent _connectionConfig = new CoreComponent();
	private int _cleanInterval = 10;
	private String _persistenceDriver = "";

	private int _connectionPoolMin = 1;
	private int _connectionPoolMax = 1;

	private Open3Error _err = new Open3Error("Open3LLPersistence");
	private int _connCount = 0;
	private boolean _shouldRun = true;
	/**
	 * Idle drivers only. Borrowed drivers are tracked by _connCount, not kept in this vector.
	 */
	private Vector _dsDrivers = new Vector();
	private long _serverInstance = -1;
	private String _serverKey = null;
	private Open3GUID _serverID = null;

	/**
	 * Create a new instance of this persistence layer implementation that
	 * will load its configuration.
	 *
	 * @exception ModuleException if unable to configure itself
	 */
	public ObjectLLPersistence() throws ModuleException
	{
		// Only reads settings. The pool and test connection are created by restart() or
		// createPool(), not here.
		loadConfiguration();
	}

	/**
	 * Set the identifier of the server instance using this persistence
	 * layer.
	 *
	 * @param	key		The simple text server key
	 * @param	guid	The global ID for this server
	 * @exception 	PersistenceException	If unable to persist the server entry
	 */
	public void setServerID(String key, Open3GUID guid) throws PersistenceException
	{
		// Each public operation borrows one connection and must release it on every exit path,
		// success or failure.
		DataStoreDriver ds = getConn();
		if (ds == null)
			throw new PersistenceException("Connection could not be obtained");

		// check to see if this server is already persisted
		long oldInstance, serverInstance = -1;
		try {
			// Any earlier entry for this key is removed before inserting, so the key maps to at
			// most one server instance afterwards.
			oldInstance = ds.getServerByKey(key);
			if (oldInstance != -1)
				ds.removeServer(oldInstance);
		}
		catch (DataStoreException e) {
			_err.logMessage(2,
					9,
					"setServerGUID()",
					"Could not set server instance: "+e);
			_err.logMessage(2,
					9,
					"setServerGUID()",
					"Linked exception: "+e.getLinkedException());
			releaseConn(ds);
			throw new PersistenceException("Could not check server instance.");
		}
		catch (Exception e) {
			_err.logMessage(2,
					9,
					"setServerGUID()",
					"Could not set server instance: "+e);
			releaseConn(ds);
			throw new PersistenceException("Could not check server instance.");
		}

		// persist this server
		try {
			ds.insertServer(key, guid);
			// The instance number is read back by key after insert, because insertServer() does
			// not return it.
			serverInstance = ds.getServerByKey(key);
		}
		catch (DataStoreException e) {
			_err.logMessage(2,
					9,
					"setServerGUID()",
					"Could not set server instance: "+e);
			_err.logMessage(2,
					9,
					"setServerGUID()",
					"\tLinked exception: "+e.getLinkedException());
			releaseConn(ds);
			throw new PersistenceException("Could not insert new server instance.");
		}
		catch (Exception e) {
			_err.logMessage(2,
					9,
					"setServerGUID()",
					"Could not set server instance: "+e);
			releaseConn(ds);
			throw new PersistenceException("Could not insert new server instance.");
		}

		// Released before the sentinel check, so the error path below holds no connection.
		releaseConn(ds);

		// The connection is already released here, so this failure needs no cleanup.
		if (serverInstance == -1)
			throw new PersistenceException("Persisted server instance could not be found - data store error");

		// Every object operation below passes _serverInstance to the driver. Until setServerID()
		// or getServerID() succeeds, those operations use -1.
		_serverInstance = serverInstance;
		_serverKey = key;
		_serverID = guid;

		_err.logMessage(5,
				9,
				"setServerGUID()",
				"Entry ["+_serverInstance+"] create for: ["
					+_serverID+"]["+_serverKey+"]");
	}

	/**
	 * Return the global ID persisted for the server with the given key.
	 *
	 * @param	key	The text key for this server
	 * @return	A unique ID for this server, or <b>null</b> if no such ID exists
	 * @exception 	PersistenceException	If unable to read the server entry
	 */
	public Open3GUID getServerID(String key) throws PersistenceException
	{
		DataStoreDriver ds = getConn();
		if (ds == null)
			throw new PersistenceException("Connection could not be obtained");

		Open3GUID serverID = null;
		long serverInstance = -1;
		try {
			serverInstance = ds.getServerByKey(key);
			if (serverInstance != -1)
				serverID = ds.getServerID(serverInstance);
		}
		catch (DataStoreException e) {
			_err.logMessage(3,
					9,
					"getServerGUID()",
					"Could not get server instance: "+e);
			_err.logMessage(3,
					9,
					"getServerGUID()",
					"\tLinked exception: "+e.getLinkedException());
			releaseConn(ds);
			throw new PersistenceException("Could not get server instance.");
		}
		catch (Exception e) {
			_err.logMessage(3,
					9,
					"getServerGUID()",
					"Could not get server instance: "+e);
			releaseConn(ds);
			throw new PersistenceException("Could not get server instance.");
		}

		releaseConn(ds);

		// A key with no stored ID leaves the current server fields unchanged.
		if (serverID == null)
			return null;

		// A successful lookup also makes this server the one used by all later object operations.
		_serverInstance = serverInstance;
		_serverKey = key;
		_serverID = serverID;

		_err.logMessage(5,
				9,
				"getServerGUID()",
				"Session ["+_serverInstance+"] used for: ["
					+_serverID+"]["+_serverKey+"]");

		return serverID;
	}

	/**
	 * Return a list of all server keys contained by the data store.
	 *
	 * @exception 	PersistenceException	If unable to obtain the server keys
	 */
	public String[] getAllServerKeys() throws PersistenceException
	{
		DataStoreDriver ds = getConn();
		if (ds == null)
			throw new PersistenceException("Connection could not be obtained");

		Vector server = null;
		try {
			server = ds.getServerKeys();
		}
		catch (DataStoreException e) {
			_err.logMessage(3,
					9,
					"getAllServerKeys()",
					"Could not obtain server keys: "+e);
			_err.logMessage(3,
					9,
					"getAllServerKeys()",
					"\tLinked exception: "+e.getLinkedException());
			releaseConn(ds);
			throw new PersistenceException("Could not obtain server keys.");
		}
		catch (Exception e) {
			_err.logMessage(3,
					9,
					"getAllServerKeys()",
					"Could not obtain server keys: "+e);
			releaseConn(ds);
			throw new PersistenceException("Could not obtain server keys.");
		}

		releaseConn(ds);

		// Array length equals the vector size, so every slot is filled in enumeration order.
		String[] keys = new String[server.size()];
		int x = 0;
		for (Enumeration e = server.elements(); e.hasMoreElements();) {
			keys[x] = (String) e.nextElement();
			x++;
		}

		return keys;
	}

	/**
	 * Persist the passed object against a particular ID with a counter of 0.
	 *
	 * @param	id			The local/global identifier for the object linked
	 *						to persistence context - effectively the ID of the
	 *						component being persisted
	 * @param	dataID		The identifier for the type of data - in the
	 *						database world this might be a table/object
	 *						identifier
	 * @param	object	The <i>Serializable</i> data object to be persisted
	 * @exception 	PersistenceException	If unable to persist the data object
	 */
	public void persist(Open3GUID id, Open3GUID dataID, Serializable object)
		throws PersistenceException
	{
		persist(id, dataID, object, 0);
	}

	/**
	 * Persist the passed object against a particular ID, and set the
	 * object counter.
	 *
	 * @param	id			The local/global identifier for the object linked
	 *						to persistence context - effectively the ID of the
	 *						component being persisted
	 * @param	dataID		The identifier for the type of data - in the
	 *						database world this might be a table/object
	 *						identifier
	 * @param	object		The <i>Serializable</i> data object to be persisted
	 * @param	counter		The starting counter for this object
	 * @exception 	PersistenceException	If unable to persist the data object
	 */
	public void persist(Open3GUID id, Open3GUID dataID, Serializable object,
		int counter)
		throws PersistenceException
	{
		DataStoreDriver ds = getConn();
		if (ds == null)
			throw new PersistenceException("Connection could not be obtained");

		try {
			ds.persistObject(_serverInstance, id, dataID, object, counter);
		}
		catch (DataStoreException e) {
			_err.logMessage(2,
					9,
					"persist()",
					"Could not persist object: "+e);
			_err.logMessage(2,
					9,
					"persist()",
					"\tLinked exception: "+e.getLinkedException());
			releaseConn(ds);
			throw new PersistenceException("Could not persist object.");
		}
		catch (Exception e) {
			_err.logMessage(2,
					9,
					"persist()",
					"Could not persist object: "+e);
			releaseConn(ds);
			throw new PersistenceException("Could not persist object.");
		}

		releaseConn(ds);
	}

	/**
	 * Check to see if an object linked to the specified ID is persisted.
	 *
	 * @param	dataID		The identifier for the object
	 * @return	<b>true</b> if the object exists, <b>false</b> otherwise
	 * @exception	PersistenceException	If the existence of the data object
	 *     cannot be checked
	 */
	public boolean exists(Open3GUID dataID) throws PersistenceException
	{
		DataStoreDriver ds = getConn();
		if (ds == null)
			throw new PersistenceException("Connection could not be obtained");

		boolean exist = false;
		try {
			exist = ds.exists(_serverInstance, dataID);
		}
		catch (DataStoreException e) {
			_err.logMessage(3,
					9,
					"exists()",
					"Could not check for data existence: "+e);
			_err.logMessage(3,
					9,
					"exists()",
					"\tLinked exception: "+e.getLinkedException());
			releaseConn(ds);
			throw new PersistenceException("Could not check for data existence.");
		}
		catch (Exception e) {
			_err.logMessage(3,
					9,
					"exists()",
					"Could not check for data existence: "+e);
			releaseConn(ds);
			throw new PersistenceException("Could not check for data existence.");
		}

		releaseConn(ds);
		return exist;
	}

	/**
	 * Check to see if an object group for a component ID is persisted. In
	 * other words, this method should check to see if a client is entitled
	 * to persisted data.
	 *
	 * @param	persistID	The identifier for the component
	 * @return	<b>true</b> if the object exists, <b>false</b> otherwise
	 * @exception	PersistenceException	If the existence of the data object
	 *     cannot be checked
	 */
	public boolean hasItems(Open3GUID persistID) throws PersistenceException
	{
		DataStoreDriver ds = getConn();
		if (ds == null)
			throw new PersistenceException("Connection could not be obtained");

		boolean exist = false;
		try {
			exist = ds.hasItems(_serverInstance, persistID);
		}
		catch (DataStoreException e) {
			_err.logMessage(3,
					9,
					"hasItems()",
					"Could not check for group existence: "+e);
			_err.logMessage(3,
					9,
					"hasItems()",
					"\tLinked exception: "+e.getLinkedException());
			releaseConn(ds);
			throw new PersistenceException("Could not check for group existence.");
		}
		catch (Exception e) {
			_err.logMessage(3,
					9,
					"hasItems()",
					"Could not check for group existence: "+e);
			releaseConn(ds);
			throw new PersistenceException("Could not check for group existence.");
		}

		releaseConn(ds);
		return exist;
	}

	/**
	 * Retrieve the <i>Serializable</i> object associated with an ID.
	 *
	 * @param	dataID		The identifier for the object
	 * @return	The <i>Serializable</i> data object, or <b>null</b> if it does
	 *					not exist
	 * @exception	PersistenceException	If the persisted data object
	 *     cannot be retrieved
	 */
	public Serializable retrieve(Open3GUID dataID) throws PersistenceException
	{
		DataStoreDriver ds = getConn();
		if (ds == null)
			throw new PersistenceException("Connection could not be obtained");

		Serializable obj = null;
		try {
			obj = ds.getObject(_serverInstance, dataID);
		}
		catch (DataStoreException e) {
			_err.logMessage(2,
					9,
					"retrieve()",
					"Could not retrieve data item: "+e);
			_err.logMessage(2,
					9,
					"retrieve()",
					"\tLinked exception: "+e.getLinkedException());
			releaseConn(ds);
			throw new PersistenceException("Could not check for data item.");
		}
		catch (Exception e) {
			_err.logMessage(2,
					9,
					"retrieve()",
					"Could not retrieve data item: "+e);
			releaseConn(ds);
			throw new PersistenceException("Could not check for data item.");
		}

		releaseConn(ds);
		return obj;
	}

	/**
	 * Retrieve all the <i>Serializable</i> objects associated with an ID.
	 *
	 * @param	persistID		The identifier for the client component
	 * @return	An array of the <i>Serializable</i> data objects, or
	 *     an empty array if there are none
	 * @exception	PersistenceException	If the persisted data objects
	 *     cannot be retrieved
	 */
	public Serializable[] retrieveAll(Open3GUID persistID)
		throws PersistenceException
	{
		DataStoreDriver ds = getConn();
		if (ds == null)
			throw new PersistenceException("Connection could not be obtained");

		Vector items = null;
		try {
			items = ds.getClientObjects(_serverInstance, persistID);
		}
		catch (DataStoreException e) {
			_err.logMessage(3,
					9,
					"retrieveAll()",
					"Could not obtain client objects: "+e);
			_err.logMessage(3,
					9,
					"retrieveAll()",
					"\tLinked exception: "+e.getLinkedException());
			releaseConn(ds);
			throw new PersistenceException("Could not obtain client objects.");
		}
		catch (Exception e) {
			_err.logMessage(3,
					9,
					"retrieveAll()",
					"Could not obtain client objects: "+e);
			releaseConn(ds);
			throw new PersistenceException("Could not obtain client objects.");
		}

		releaseConn(ds);

		Serializable vec[] = new Serializable[items.size()];
		int x = 0;
		for (Enumeration e=items.elements(); e.hasMoreElements(); x++)
			vec[x] = (Serializable) e.nextElement();

		return vec;
	}

	/**
	 * Retrieve all persisted objects across all components of this server.
	 *
	 * @return	An array of the <i>Serializable</i> data objects, or
	 *     an empty array if there are none
	 * @exception	PersistenceException	If the persisted data objects
	 *     cannot be retrieved
	 */
	public Serializable[] retrieveAll() throws PersistenceException
	{
		// convenience method built on the per-component queries, each of
		// which obtains its own connection
		Open3GUID[] persistID = getAllPersistID();
		Vector all = new Vector(persistID.length);
		int size = 0;
		Serializable[] result;

		for (int x=0; x < persistID.length; x++) {
			// Null component IDs are skipped and add nothing to the total size.
			if (persistID[x] != null) {
				result = retrieveAll(persistID[x]);
				all.addElement(result);
				size += result.length;
			}
		}

		// flatten the results into one array
		result = new Serializable[size];

		size = 0;
		// Copies each part at the running offset. With parts of 2, 0 and 5, the offsets are 0, 2
		// and 2.
		for (Enumeration e=all.elements(); e.hasMoreElements(); ) {
			Serializable[] res2 = (Serializable[]) e.nextElement();
			System.arraycopy(res2, 0, result, size, res2.length);
			size += res2.length;
		}

		return result;
	}

	/**
	 * Return the value of the object counter associated with an ID.
	 *
	 * @param	id		The identifier for the object
	 * @return	The object counter
	 * @exception	PersistenceException	If the persisted data object
	 *     does not exist or its counter cannot be read
	 */
	public int getCounter(Open3GUID id) throws PersistenceException
	{
		DataStoreDriver ds = getConn();
		if (ds == null)
			throw new PersistenceException("Connection could not be obtained");

		int cInt = 0;
		try {
			// On the not-persisted path the connection is released here, before throwing. The
			// catch block below rethrows that PersistenceException unchanged, so the connection is
			// not released a second time.
			if (!ds.exists(_serverInstance, id)) {
				releaseConn(ds);
				throw new PersistenceException(
						"Data ["+id+"] is not persisted - cannot get counter");
			}

			cInt = ds.getObjectCounter(_serverInstance, id);
		}
		catch (DataStoreException e) {
			_err.logMessage(3,
					9,
					"getCounter()",
					"Could not obtain data counter: "+e);
			_err.logMessage(3,
					9,
					"getCounter()",
					"\tLinked exception: "+e.getLinkedException());
			releaseConn(ds);
			throw new PersistenceException("Could not obtain data counter.");
		}
		catch (Exception e) {
			// the connection has already been released
			if (e instanceof PersistenceException)
				throw (PersistenceException) e;
			_err.logMessage(3,
					9,
					"getCounter()",
					"Could not obtain data counter: "+e);
			releaseConn(ds);
			throw new PersistenceException("Could not obtain data counter.");
		}

		releaseConn(ds);
		return cInt;
	}

	/**
	 * Change the value of the object counter associated with an ID.
	 *
	 * @param	id			The identifier for the object
	 * @param	newCount	The new counter value
	 * @exception	PersistenceException	If the persisted data object
	 *     does not exist or its counter cannot be changed
	 */
	public void changeCounter(Open3GUID id, int newCount)
			throws PersistenceException
	{
		DataStoreDriver ds = getConn();
		if (ds == null)
			throw new PersistenceException("Connection could not be obtained");

		try {
			// Same pattern as getCounter(): release first, then throw. The generic catch passes
			// the PersistenceException through without a second release.
			if (!ds.exists(_serverInstance, id)) {
				releaseConn(ds);
				throw new PersistenceException(
					"Data ["+id+"] is not persisted - cannot change counter");
			}

			ds.changeObjectCounter(_serverInstance, id, newCount);
		}
		catch (DataStoreException e) {
			_err.logMessage(3,
					9,
					"changeCounter()",
					"Could not obtain data counter: "+e);
			_err.logMessage(3,
					9,
					"changeCounter()",
					"\tLinked exception: "+e.getLinkedException());
			releaseConn(ds);
			throw new PersistenceException("Could not obtain data counter.");
		}
		catch (Exception e) {
			// the connection has already been released
			if (e instanceof PersistenceException)
				throw (PersistenceException) e;
			_err.logMessage(3,
					9,
					"changeCounter()",
					"Could not obtain data counter: "+e);
			releaseConn(ds);
			throw new PersistenceException("Could not obtain data counter.");
		}

		releaseConn(ds);
	}

	/**
	 * Get a list of all objects linked to a component ID in persistence. In
	 * other words, this method should return all the identifiers of the
	 * data being persisted by the component with the supplied ID.
	 *
	 * @param	persistID	The identifier of the component
	 * @return	Array of object identifiers, or an empty array if none exist
	 * @exception	PersistenceException	If the data object identifiers
	 *     cannot be retrieved
	 */
	public Open3GUID[] getAllDataID(Open3GUID persistID)
		throws PersistenceException
	{
		DataStoreDriver ds = getConn();
		if (ds == null)
			throw new PersistenceException("Connection could not be obtained");

		Vector ids = null;
		try {
			ids = ds.getClientObjectIDs(_serverInstance, persistID);
		}
		catch (DataStoreException e) {
			_err.logMessage(3,
					9,
					"getAllDataID()",
					"Could not obtain object IDs: "+e);
			_err.logMessage(3,
					9,
					"getAllDataID()",
					"\tLinked exception: "+e.getLinkedException());
			releaseConn(ds);
			throw new PersistenceException("Could not obtain object IDs.");
		}
		catch (Exception e) {
			_err.logMessage(3,
					9,
					"getAllDataID()",
					"Could not obtain object IDs: "+e);
			releaseConn(ds);
			throw new PersistenceException("Could not obtain object IDs.");
		}

		releaseConn(ds);

		Open3GUID v[] = new Open3GUID[ids.size()];
		int x = 0;
		for (Enumeration e=ids.elements(); e.hasMoreElements(); x++)
			v[x] = (Open3GUID) e.nextElement();

		return v;
	}

	/**
	 * Get a list of all persisted objects across all components of this server.
	 *
	 * @return	Array of object identifiers, or an empty array if none exist
	 * @exception	PersistenceException	If the data object identifiers
	 *     cannot be retrieved
	 */
	public Open3GUID[] getAllDataID() throws PersistenceException
	{
		// Same gather-then-flatten approach as retrieveAll(), with one connection per component
		// ID.
		Open3GUID[] persistID = getAllPersistID();
		Vector all = new Vector(persistID.length);
		int size = 0;

		for (int x=0; x < persistID.length; x++) {
			if (persistID[x] != null) {
				Open3GUID[] result = getAllDataID(persistID[x]);
				all.addElement(result);
				size += result.length;
			}
		}

		// flatten the results into one array
		Open3GUID[] result = new Open3GUID[size];

		size = 0;
		for (Enumeration e=all.elements(); e.hasMoreElements(); ) {
			Open3GUID[] res2 = (Open3GUID[]) e.nextElement();
			System.arraycopy(res2, 0, result, size, res2.length);
			size += res2.length;
		}

		return result;
	}

	/**
	 * Get a list of all persistence IDs locally persisted.
	 *
	 * @return	Array of object identifiers, or an empty array if none exist
	 * @exception	PersistenceException	If the identifiers
	 *     cannot be retrieved
	 */
	public Open3GUID[] getAllPersistID() throws PersistenceException
	{
		DataStoreDriver ds = getConn();
		if (ds == null)
			throw new PersistenceException("Connection could not be obtained");

		Vector persistIDs = null;
		try {
			persistIDs = ds.getServerClients(_serverInstance);
		}
		catch (DataStoreException e) {
			_err.logMessage(3,
					9,
					"getAllPersistID()",
					"Could not obtain server clients: "+e);
			_err.logMessage(3,
					9,
					"getAllPersistID()",
					"\tLinked exception: "+e.getLinkedException());
			releaseConn(ds);
			throw new PersistenceException("Could not obtain server clients.");
		}
		catch (Exception e) {
			_err.logMessage(3,
					9,
					"getAllPersistID()",
					"Could not obtain server clients: "+e);
			releaseConn(ds);
			throw new PersistenceException("Could not obtain server clients.");
		}

		releaseConn(ds);

		Open3GUID v[] = new Open3GUID[persistIDs.size()];
		int x = 0;
		for (Enumeration e=persistIDs.elements(); e.hasMoreElements(); x++)
			v[x] = (Open3GUID) e.nextElement();

		return v;
	}

	/**
	 * Remove a persisted object.
	 *
	 * @param	dataID		The identifier for the object
	 * @exception	PersistenceException	If the persisted data object
	 *     cannot be removed
	 */
	public void remove(Open3GUID dataID)	throws PersistenceException
	{
		DataStoreDriver ds = getConn();
		if (ds == null)
			throw new PersistenceException("Connection could not be obtained");

		try {
			ds.removeObject(_serverInstance, dataID);
		}
		catch (DataStoreException e) {
			_err.logMessage(3,
					9,
					"remove()",
					"Could not remove data: "+e);
			_err.logMessage(3,
					9,
					"remove()",
					"\tLinked exception: "+e.getLinkedException());
			releaseConn(ds);
			throw new PersistenceException("Could not remove data.");
		}
		catch (Exception e) {
			_err.logMessage(3,
					9,
					"remove()",
					"Could not remove data: "+e);
			releaseConn(ds);
			throw new PersistenceException("Could not remove data.");
		}

		releaseConn(ds);
	}

	/**
	 * Remove all persisted objects linked to a particular component ID.
	 * In other words, this should remove the data associated with a particular
	 * client.
	 *
	 * @param	persistID	The identifier for the component
	 * @exception	PersistenceException	If the persisted data objects
	 *     cannot be removed
	 */
	public void removeAll(Open3GUID persistID)
		throws PersistenceException
	{
		DataStoreDriver ds = getConn();
		if (ds == null)
			throw new PersistenceException("Connection could not be obtained");

		try {
			ds.removeClientObjects(_serverInstance, persistID);
		}
		catch (DataStoreException e) {
			_err.logMessage(3,
					9,
					"removeAll()",
					"Could not remove grouped data: "+e);
			_err.logMessage(3,
					9,
					"removeAll()",
					"\tLinked exception: "+e.getLinkedException());
			releaseConn(ds);
			throw new PersistenceException("Could not remove grouped data.");
		}
		catch (Exception e) {
			_err.logMessage(3,
					9,
					"removeAll()",
					"Could not remove grouped data: "+e);
			releaseConn(ds);
			throw new PersistenceException("Could not remove grouped data.");
		}

		releaseConn(ds);
	}

	/**
	 * Cleans up any internal resources used by this persistence layer.
	 *
	 * @exception 	PersistenceException	If unable to clean up
	 */
	public synchronized void close() throws PersistenceException
	{
		// stop handing out connections
		if (_shouldRun) {
			_shouldRun = false;

			// interrupt the current thread
			Thread.currentThread().interrupt();
		}

		// cannot wait for any longer than 10 seconds for connections to be released
		for (int x=0; x < 100 && _connCount > 0; x++) {
			try {
				wait(100);
			}
			catch (Exception ex) {
			}
		}

		// clear the interrupt set above if no wait consumed it
		Thread.interrupted();

		// After the timeout, connections still borrowed are not closed here. Only drivers
		// currently in the pool are closed below.
		if (_connCount > 0)
			_err.logMessage(4,
					9,
					"close()",
					"Connections not returned after prolonged wait");

		// close the pooled connections - getConn() hands out no more
		// connections once _shouldRun is false
		for (Enumeration e = _dsDrivers.elements(); e.hasMoreElements();) {
			DataStoreDriver ds = (DataStoreDriver) e.nextElement();
			try {
				ds.close();
			}
			catch (Exception ex) {
			}
		}
		// Empties the pool so a later getConn() or createPool() starts from fresh drivers.
		_dsDrivers.removeAllElements();
	}

	//##################################################
	// private and protected - internal use only
	//##################################################
	void testConnection() throws ModuleException
	{
		DataStoreDriver ds = null;
		try {
			ds = newConn();
		}
		catch (Exception e) {
			_err.logMessage(2,
					9,
					"testConnection()",
					"Could not create test connection: "+e);
			throw new ModuleException("Could not create test connection", e);
		}

		// test that the driver is operational
		try {
			// A cheap read is used to prove the driver can actually reach its store, not just be
			// created.
			ds.getServerKeys();
		}
		catch (DataStoreException e) {
			_err.logMessage(3,
					9,
					"testConnection()",
					"Could not access data store: "+e);
			_err.logMessage(3,
					9,
					"testConnection()",
					"\tLinked exception: "+e.getLinkedException());
			try {
				ds.close();
			}
			catch (Exception i) {}
			throw new ModuleException("Could not access data store.");
		}
		catch (Exception e) {
			try {
				ds.close();
			}
			catch (Exception i) {}
			throw new ModuleException("Could not access data store.");
		}

		try {
			ds.close();
		}
		catch (Exception e) {
			_err.logMessage(2,
					9,
					"testConnection()",
					"Could not close test connection: "+e);
			throw new ModuleException("Could not close test connection", e);
		}

		_err.logMessage(5,
				1,
				"testConnection()",
				"Driver ["+_persistenceDriver+"] will be used.");
	}

	/**
	 * Fills the pool up to _connectionPoolMin idle drivers. These are not in use, so _connCount is
	 * unchanged.
	 */
	void createPool() throws ModuleException
	{
		while (_dsDrivers.size() < _connectionPoolMin)
		{
			try {
				_dsDrivers.addElement(newConn());
			}
			catch (Exception e) {
				// On failure, the drivers created so far are closed, so a partial pool does not
				// keep open connections.
				for (Enumeration en = _dsDrivers.elements(); en.hasMoreElements();) {
					try {
						((DataStoreDriver) en.nextElement()).close();
					}
					catch (Exception i) {}
				}

				throw new ModuleException("Could not create connection pool", e);
			}
		}
	}

	/**
	 * Synchronized with close(), so a restart cannot interleave with another shutdown.
	 */
	synchronized void restart() throws ModuleException
	{
		// if there's nothing to clear up, don't bother re-starting
		if (_dsDrivers.size() <= 0 && _connCount <= 0) {
			// just make sure we have the latest configuration
			loadConfiguration();
			return;
		}

		try {
			// close() sets _shouldRun to false and drains the pool. It must run before _shouldRun
			// is set back to true, or new callers could grab connections that are about to be
			// closed.
			close();
		}
		catch (PersistenceException e) {
			throw new ModuleException("Could not close for restart", e);
		}
		_shouldRun = true;
		// Order matters here. The configuration must be loaded before testConnection() and
		// createPool(), which use the driver class and pool limits it sets.
		loadConfiguration();
		testConnection();
		createPool();
	}

	private DataStoreDriver newConn() throws DataStoreException
	{
		DataStoreDriver ds = null;
		try {
			// The driver class is loaded by name from configuration. It must implement
			// DataStoreDriver and have a public no-argument constructor, or one of the errors
			// below is raised.
			ds = (DataStoreDriver) Class.forName(_persistenceDriver).newInstance();
			// Every driver gets the same connection settings, so pooled drivers are
			// interchangeable.
			ds.setConfiguration(_connectionConfig);
		}
		catch (ClassNotFoundException e) {
			// Each reflection failure is wrapped as a DataStoreException. Callers then handle only
			// that type.
			throw new DataStoreException(
					"Could not load driver class: "+_persistenceDriver,
					1,
					e);
		}
		catch (InstantiationException e) {
			throw new DataStoreException(
					"Could not create driver instance: "+_persistenceDriver,
					1,
					e);
		}
		catch (IllegalAccessException e) {
			throw new DataStoreException(
					"Could not create driver instance (security restriction): "
					+_persistenceDriver,
					1,
					e);
		}

		return ds;
	}

	private synchronized DataStoreDriver getConn()
	{
		if (Open3Error.isLevelEnabled(5,
				9))
			_err.logMessage(5,
					9,
					"getConn()",
					"Getting connection to database.");

		// no connections are handed out once closed
		if (!_shouldRun)
			return null;

		DataStoreDriver conn = null;
		int x = 0;

		// wait for a while if connection count is exceeded
		for (; x < 300 && _connCount >= _connectionPoolMax; x++)
		{
			try {
				wait(100);
			}
			catch (Exception ex) {
				_err.logMessage(5,
						9,
						"getConn()",
						"Could not wait for connection: "+ex);
				return null;
			}
			// close() may have run during the wait. Re-checking here stops a connection being
			// handed out after shutdown has begun.
			if (!_shouldRun)
				return null;
		}

		// give up if still too many connections are in use
		if (_connCount >= _connectionPoolMax) {
			_err.logMessage(3,
					9,
					"getConn()",
					"Connection not obtained after prolonged wait time");
			return null;
		}

		// create a new connection if the pool is empty
		if (_dsDrivers.isEmpty()) {
			try {
				conn = newConn();
				_connCount++;
				return conn;
			}
			catch (DataStoreException e) {
				_err.logMessage(3,
						9,
						"getConn()",
						"Could not get create new connection: "+e);
				return null;
			}
		}

		// drop through all the connections until a good one is found
		while (!_dsDrivers.isEmpty()) {
			// The pool is used as a stack. The most recently released connection is reused first.
			conn = (DataStoreDriver) _dsDrivers.lastElement();
			_dsDrivers.removeElementAt(_dsDrivers.size()-1);

			// just in case a connection was closed without releasing
			if (conn == null || conn.isClosed())
				conn = null;
			else
				break;
		}

		// no usable entry was taken from the pool
		if (conn == null) {
			try {
				conn = newConn();
				_connCount++;
				return conn;
			}
			catch (DataStoreException e) {
				_err.logMessage(3,
						9,
						"getConn()",
						"Could not get create new connection: "+e);
				return null;
			}
		}

		// _connCount counts connections handed out, not pooled ones. Every path that returns a
		// non-null connection must increment it, and releaseConn() must decrement it once.
		_connCount++;
		return conn;
	}

	private synchronized void releaseConn(DataStoreDriver conn)
	{
		if (conn == null)
			return;

		// The count drops even for a closed connection. This keeps it matched with the increment
		// in getConn(), so waiting threads are not blocked forever.
		_connCount--;
		// just in case a connection was closed without releasing
		if (conn.isClosed()) {
			// Clearing the local reference has no effect outside this method. The closed driver is
			// simply not put back into the pool.
			conn = null;
			return;
		}

		// add it back to the pool - must be in a synchronized method so that
		// if there is no room in the pool (ie. too many connections created)
		// then the connection can be destroyed before another can be obtained
		if (_dsDrivers.size() < _connectionPoolMax) {
			_dsDrivers.addElement(conn);
		} else {
			_err.logMessage(4,
					9,
					"releaseConn()",
					"Connection being closed. Too many were allocated!");
			try {
				conn.close();
			}
			catch (Exception e) {}
			conn = null;
		}

		// notify any pending threads of this state change
		notifyAll();
	}

	private void loadConfiguration() throws ModuleException
	{
		// read the module settings and the connection settings they refer to
		ModuleConfig config = PersistenceSchema.getConfig();
		try {
			// The connection component is looked up by the name held in the module's CONNECTION
			// setting. It must be loaded first, because the driver and pool settings below are
			// read from it.
			_connectionConfig = config
				.getCoreComponent(config.getParam(PersistenceSchema.CONNECTION)
					.stringValue());
		}
		catch (ConfigException e) {
			// Each invalid setting is reported by its schema name, so the message shows which
			// entry to correct.
			throw new ModuleException("Module setting ["
				+((ParamEnumeration)PersistenceSchema.CONNECTION).getName()
				+ "] is invalid", e);
		}

		try {
			_cleanInterval = config
				.getParam(PersistenceSchema.CLEAN_INTERVAL).intValue();
		}
		catch (ConfigException e) {
			throw new ModuleException("Module setting ["
				+((ParamEnumeration)PersistenceSchema.CLEAN_INTERVAL).getName()
				+ "] is invalid", e);
		}

		try {
			// Names the class that newConn() instantiates for every connection.
			_persistenceDriver = _connectionConfig.getParam(
					ConnectionSchema.DATASTORE_DRIVER).stringValue();
		}
		catch (ConfigException e) {
			throw new ModuleException("Module setting ["
				+((ParamEnumeration)ConnectionSchema.DATASTORE_DRIVER).getName()
				+ "] is invalid", e);
		}

		try {
			// Minimum number of idle drivers createPool() opens in advance.
			_connectionPoolMin = _connectionConfig.getParam(
					ConnectionSchema.POOL_MIN).intValue();
		}
		catch (ConfigException e) {
			throw new ModuleException("Module setting ["
				+((ParamEnumeration)ConnectionSchema.POOL_MIN).getName()
				+ "] is invalid", e);
		}

		try {
			// Upper limit both on connections in use at once (getConn()) and on idle drivers kept
			// in the pool (releaseConn()).
			_connectionPoolMax = _connectionConfig.getParam(
					ConnectionSchema.POOL_MAX).intValue();
		}
		catch (ConfigException e) {
			throw new ModuleException("Module setting ["
				+((ParamEnumeration)ConnectionSchema.POOL_MAX).getName()
				+ "] is invalid", e);
		}
	}
}
