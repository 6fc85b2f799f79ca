/*
 * Stores server records, and the serialized data objects filed under each server, in an Ozone
 * object database through the ODMG API. setConfiguration must run first. It reads the driver
 * class, URL, user name and password, puts the credentials into system properties, and calls init,
 * which creates the Implementation and opens the Database read-write. Each server and data method
 * except setSplitSize then begins a transaction, looks up the one ServerList bound under the
 * ServerList interface's class name, and resolves a ServerItem by entry, key or GUID. It then
 * commits, or aborts on failure. insertServer creates and binds the ServerList on first use, and
 * close drops both connection fields.
 */
package org.pelrenor.xstp.modules.persistence.ozone;

import org.odmg.Database;
import org.odmg.Implementation;
import org.pelrenor.xstp.modules.persistence.ConnectionSchema;
import org.pelrenor.xstp.modules.persistence.DataStoreException;

/**
* Ozone implementation of the DataStoreDriver<br>
* Contained items are ServerList, ServerItem and DataItem
*/
public class OzoneDriver implements org.pelrenor.xstp.modules.persistence.DataStoreDriver{
	/**
	 * Open database handle. Null means closed: isClosed reports this, and setConfiguration checks
	 * it to close an existing connection before reconfiguring.
	 */
	private Database _dbConn = null;
	/**
	 * ODMG implementation created by init from _strDriver. Every method uses it to make its
	 * transaction, and close sets it to null.
	 */
	private Implementation _dbImpl = null;
	/**
	 * Default driver class name. setConfiguration overwrites it before init loads it.
	 */
	private String _strDriver = "org.ozoneDB.odmg.OzoneODMG";
	/**
	 * Default database URL. setConfiguration replaces it from the configuration before init opens
	 * it.
	 */
	private String _strURL = "ozonedb:remote://localhost:3333";


	/**
	 * Closes any open connection, then reads the four settings in order. The first invalid one
	 * throws DataStoreException with ERR_CONFIG and the setting's name. Fields already assigned
	 * keep their new values and no connection is opened.
	 */
	public void setConfiguration(org.pelrenor.xstp.config.CoreComponent componentData) throws DataStoreException{
		if(_dbConn != null)
			close();

		try{
			_strDriver = componentData.getParam(ConnectionSchema.DRIVER).stringValue();
		}catch(org.pelrenor.xstp.config.ConfigException e){
			throw new DataStoreException("Module setting [" + ((org.pelrenor.xstp.config.ParamEnumeration)ConnectionSchema.DRIVER).getName() + "] is invalid", DataStoreException.ERR_CONFIG, e);
		}
		try{
			_strURL = componentData.getParam(ConnectionSchema.URL).stringValue();
		}catch(org.pelrenor.xstp.config.ConfigException e){
			throw new DataStoreException("Module setting [" + ((org.pelrenor.xstp.config.ParamEnumeration)ConnectionSchema.URL).getName() + "] is invalid", DataStoreException.ERR_CONFIG, e);
		}
		try{
			// The credentials are written as the JVM-wide system properties user.name and
			// user.password. This overwrites the process's user.name for any other code that reads
			// it.
			System.setProperty("user.name", componentData.getParam(ConnectionSchema.USERNAME).stringValue());
		}catch(org.pelrenor.xstp.config.ConfigException e){
			throw new DataStoreException("Module setting [" + ((org.pelrenor.xstp.config.ParamEnumeration)ConnectionSchema.USERNAME).getName() + "] is invalid", DataStoreException.ERR_CONFIG, e);
		}
		try{
			System.setProperty("user.password", componentData.getParam(ConnectionSchema.PASSWORD).stringValue());
		}catch(org.pelrenor.xstp.config.ConfigException e){
			throw new DataStoreException("Module setting [" + ((org.pelrenor.xstp.config.ParamEnumeration)ConnectionSchema.PASSWORD).getName() + "] is invalid", DataStoreException.ERR_CONFIG, e);
		}

		// Reached only when all four settings were read successfully, so init always sees the
		// configured driver and URL.
		init();
	}

	public void setSplitSize(int iSize) throws DataStoreException{
		// Splitting is refused unconditionally with error code 0, whatever size is passed.
		throw new DataStoreException("Message splitting not supported", 0);
	}

	/**
	 * Runs in one transaction. It makes sure the ServerList exists and removes any ServerItem
	 * bound under the key built from strServerKey and serverGUID. It then has the list create a
	 * new item and binds that item under its own key. Inserting the same key and GUID twice
	 * therefore replaces the item instead of duplicating it. A failed step aborts and throws: code
	 * 2 for the final bind, code 1 otherwise.
	 */
	public void insertServer(String strServerKey, org.pelrenor.util.Open3GUID serverGUID) throws DataStoreException{

		org.pelrenor.xstp.modules.persistence.ozone.ServerList slServerList = null;
		org.pelrenor.xstp.modules.persistence.ozone.ServerItem siItem = null;
		// begin followed by join attaches the new transaction to the current thread, so the
		// lookup, bind and unbind calls below run inside it.
		org.odmg.Transaction tTransaction = _dbImpl.newTransaction();
		tTransaction.begin();
		tTransaction.join();

		try{
			// The ServerList interface's class name is the binding name of the list. The
			// assignment inside the expression loads and caches the class the first time any
			// method needs it.
			if(serverListClass == null)
				slServerList = (org.pelrenor.xstp.modules.persistence.ozone.ServerList)_dbConn.lookup((serverListClass = loadClass("org.pelrenor.xstp.modules.persistence.ozone.ServerList")).getName());
			else
				slServerList = (org.pelrenor.xstp.modules.persistence.ozone.ServerList)_dbConn.lookup(serverListClass.getName());

		}catch(org.odmg.ObjectNameNotFoundException onnfe){

			// No server list stored yet: create and bind a new one
			try{
				// createPersistent is Ozone-specific, so _dbConn must be an EnhDatabase. A failed
				// cast is caught below and reported like any other creation failure.
				if(serverListImplClass == null)
					slServerList = (org.pelrenor.xstp.modules.persistence.ozone.ServerList)((org.ozoneDB.odmg.EnhDatabase)_dbConn).createPersistent((serverListImplClass = loadClass("org.pelrenor.xstp.modules.persistence.ozone.ServerListImpl")));
				else
					slServerList = (org.pelrenor.xstp.modules.persistence.ozone.ServerList)((org.ozoneDB.odmg.EnhDatabase)_dbConn).createPersistent(serverListImplClass);

				// Bound under the interface's name, which is exactly the name every other method
				// looks up.
				if(serverListClass == null)
					_dbConn.bind(slServerList, (serverListClass = loadClass("org.pelrenor.xstp.modules.persistence.ozone.ServerList")).getName());
				else
					_dbConn.bind(slServerList, serverListClass.getName());

			}catch(java.lang.Exception jle){
				// A failure while aborting is swallowed, so the caller sees the exception that
				// caused the abort.
				try{tTransaction.abort();}catch(java.lang.Exception e){}
				throw new DataStoreException("Could not bind server data", 1, jle);
			}
		}

		// Remove the current server item
		try{
			// A name that is not found leaves siItem null, meaning no earlier item exists for this
			// key and GUID.
			siItem = (org.pelrenor.xstp.modules.persistence.ozone.ServerItem)_dbConn.lookup(org.pelrenor.xstp.modules.persistence.ozone.ServerItemImpl.getKey(strServerKey, serverGUID));
		}catch(org.odmg.ObjectNameNotFoundException onnfe){}

		try{
			// The old item is unbound by name and then removed from the list, so neither still
			// refers to it when the replacement is created.
			if(siItem != null){
				_dbConn.unbind(siItem.getKey());
				slServerList.removeServer_update(siItem);
			}
		}catch(java.lang.Exception jle){
			try{tTransaction.abort();}catch(java.lang.Exception e){}
			throw new DataStoreException("Could not bind server item", 1, jle);
		}
		try{
			// The list builds the new item and records it. The returned item supplies the key used
			// for its binding.
			siItem = slServerList.createAddServer_update(strServerKey, serverGUID);
		}catch(java.lang.Exception jle){
			try{tTransaction.abort();}catch(java.lang.Exception e){}
			throw new DataStoreException("Could not create server item", 1, jle);
		}

		try{
			// A failure here is reported with code 2, separating a failed final bind from the code
			// 1 failures of the earlier steps.
			_dbConn.bind(siItem, siItem.getKey());
		}catch(java.lang.Exception jle){
			try{tTransaction.abort();}catch(java.lang.Exception e){}
			throw new DataStoreException("Could not insert server information", 2, jle);
		}

		// Commit happens only after every step above succeeded. Each failure path has already
		// aborted and thrown.
		tTransaction.commit();
	}

	/**
	 * Unbinds the ServerItem with the given entry and removes it from the list, in one
	 * transaction. If no list is bound yet, the transaction is aborted and the method returns
	 * quietly, since there is nothing to remove. Any other failure aborts and throws with code 1.
	 */
	public void removeServer(long entry) throws DataStoreException{
		org.pelrenor.xstp.modules.persistence.ozone.ServerList slServerList = null;
		org.pelrenor.xstp.modules.persistence.ozone.ServerItem siItem = null;
		org.odmg.Transaction tTransaction = _dbImpl.newTransaction();
		tTransaction.begin();
		tTransaction.join();

		// Remove the current server item
		try{
			if(serverListClass == null)
				slServerList = (org.pelrenor.xstp.modules.persistence.ozone.ServerList)_dbConn.lookup((serverListClass = loadClass("org.pelrenor.xstp.modules.persistence.ozone.ServerList")).getName());
			else
				slServerList = (org.pelrenor.xstp.modules.persistence.ozone.ServerList)_dbConn.lookup(serverListClass.getName());

			siItem = slServerList.getServerByEntry(entry);
			if(siItem != null)
				_dbConn.unbind(siItem.getKey());

			slServerList.removeServer_update(siItem);
		}catch(org.odmg.ObjectNameNotFoundException onnfe){
			try{tTransaction.abort();}catch(java.lang.Exception e){}
			return;
		}catch(java.lang.Exception jle){
			try{tTransaction.abort();}catch(java.lang.Exception e){}
			throw new DataStoreException("Error getting server data", 1, jle);
		}

		// Not reached after the abort on a missing list, so commit runs only on an open
		// transaction.
		tTransaction.commit();
	}

	/**
	 * Returns the entry number of the server with this GUID, or -1 when there is no match. A
	 * lookup failure is also returned as -1, including a missing list, rather than thrown.
	 */
	public long getServerByGUID(org.pelrenor.util.Open3GUID serverGUID) throws DataStoreException{
		org.pelrenor.xstp.modules.persistence.ozone.ServerList slServerList = null;
		org.pelrenor.xstp.modules.persistence.ozone.ServerItem siItem = null;

		org.odmg.Transaction tTransaction = _dbImpl.newTransaction();
		tTransaction.begin();
		tTransaction.join();

		try{
			if(serverListClass == null)
				slServerList = (org.pelrenor.xstp.modules.persistence.ozone.ServerList)_dbConn.lookup((serverListClass = loadClass("org.pelrenor.xstp.modules.persistence.ozone.ServerList")).getName());
			else
				slServerList = (org.pelrenor.xstp.modules.persistence.ozone.ServerList)_dbConn.lookup(serverListClass.getName());

			siItem = slServerList.getServerByServerGUID(serverGUID);
		}catch(java.lang.Exception jle){
			try{tTransaction.abort();}catch(java.lang.Exception e){}
			return -1;
		}

		// The entry is read before commit, while the transaction is still open around the item.
		long retVal = siItem == null ? -1 : siItem.getEntry();
		tTransaction.commit();
		return retVal;
	}

	/**
	 * Same as getServerByGUID but matches on the server key: -1 for no match or for any lookup
	 * failure.
	 */
	public long getServerByKey(String serverKey) throws DataStoreException{
		org.pelrenor.xstp.modules.persistence.ozone.ServerList slServerList = null;
		org.pelrenor.xstp.modules.persistence.ozone.ServerItem siItem = null;

		org.odmg.Transaction tTransaction = _dbImpl.newTransaction();
		tTransaction.begin();
		tTransaction.join();

		try{
			if(serverListClass == null)
				slServerList = (org.pelrenor.xstp.modules.persistence.ozone.ServerList)_dbConn.lookup((serverListClass = loadClass("org.pelrenor.xstp.modules.persistence.ozone.ServerList")).getName());
			else
				slServerList = (org.pelrenor.xstp.modules.persistence.ozone.ServerList)_dbConn.lookup(serverListClass.getName());

			siItem = slServerList.getServerByServerKey(serverKey);
		}catch(java.lang.Exception jle){
			try{tTransaction.abort();}catch(java.lang.Exception e){}
			return -1;
		}

		long retVal = siItem == null ? -1 : siItem.getEntry();
		tTransaction.commit();
		return retVal;
	}

	/**
	 * Collects getServerKey from every ServerItem in the list. Called before any insertServer has
	 * bound a list, it returns an empty vector. Other lookup errors abort and throw with code 1.
	 */
	public java.util.Vector getServerKeys() throws DataStoreException{
		org.pelrenor.xstp.modules.persistence.ozone.ServerList slServerList = null;


		org.odmg.Transaction tTransaction = _dbImpl.newTransaction();
		tTransaction.begin();
		tTransaction.join();

		try{
			if(serverListClass == null)
				slServerList = (org.pelrenor.xstp.modules.persistence.ozone.ServerList)_dbConn.lookup((serverListClass = loadClass("org.pelrenor.xstp.modules.persistence.ozone.ServerList")).getName());
			else
				slServerList = (org.pelrenor.xstp.modules.persistence.ozone.ServerList)_dbConn.lookup(serverListClass.getName());

		}catch(org.odmg.ObjectNameNotFoundException onnfe){
			try{tTransaction.abort();}catch(java.lang.Exception e){}
			return new java.util.Vector();
		}catch(java.lang.Exception jle){
			try{tTransaction.abort();}catch(java.lang.Exception e){}
			throw new DataStoreException("Error getting server list", 1, jle);
		}

		java.util.Vector retVal = new java.util.Vector();

		// elements() on the list returns a container, and that container's own elements()
		// enumeration yields the ServerItem objects cast below.
		java.util.Enumeration servers = slServerList.elements().elements();
		while(servers.hasMoreElements())
			retVal.addElement(((org.pelrenor.xstp.modules.persistence.ozone.ServerItem)servers.nextElement()).getServerKey());


		tTransaction.commit();
		return retVal;
	}

	/**
	 * Returns the key of the server with this entry, or null when no item matches or the lookup
	 * fails.
	 */
	public String getServerKey(long serverID) throws DataStoreException{
		org.pelrenor.xstp.modules.persistence.ozone.ServerList slServerList = null;
		org.pelrenor.xstp.modules.persistence.ozone.ServerItem siItem = null;

		org.odmg.Transaction tTransaction = _dbImpl.newTransaction();
		tTransaction.begin();
		tTransaction.join();

		try{
			if(serverListClass == null)
				slServerList = (org.pelrenor.xstp.modules.persistence.ozone.ServerList)_dbConn.lookup((serverListClass = loadClass("org.pelrenor.xstp.modules.persistence.ozone.ServerList")).getName());
			else
				slServerList = (org.pelrenor.xstp.modules.persistence.ozone.ServerList)_dbConn.lookup(serverListClass.getName());

			siItem = slServerList.getServerByEntry(serverID);
		}catch(java.lang.Exception jle){
			try{tTransaction.abort();}catch(java.lang.Exception e){}
			return null;
		}

		String retVal = siItem == null ? null : siItem.getServerKey();
		tTransaction.commit();
		return retVal;
	}

	/**
	 * Returns the GUID of the server with this entry, or null when no item matches or the lookup
	 * fails.
	 */
	public org.pelrenor.util.Open3GUID getServerID(long serverID) throws DataStoreException{
		org.pelrenor.xstp.modules.persistence.ozone.ServerList slServerList = null;
		org.pelrenor.xstp.modules.persistence.ozone.ServerItem siItem = null;


		org.odmg.Transaction tTransaction = _dbImpl.newTransaction();
		tTransaction.begin();
		tTransaction.join();

		try{
			if(serverListClass == null)
				slServerList = (org.pelrenor.xstp.modules.persistence.ozone.ServerList)_dbConn.lookup((serverListClass = loadClass("org.pelrenor.xstp.modules.persistence.ozone.ServerList")).getName());
			else
				slServerList = (org.pelrenor.xstp.modules.persistence.ozone.ServerList)_dbConn.lookup(serverListClass.getName());

			siItem = slServerList.getServerByEntry(serverID);

		}catch(java.lang.Exception jle){
			try{tTransaction.abort();}catch(java.lang.Exception e){}
			return null;
		}

		org.pelrenor.util.Open3GUID retVal = siItem == null ? null : siItem.getServerID();
		tTransaction.commit();
		return retVal;
	}

	public void persistObject(long serverID, org.pelrenor.util.Open3GUID clientGUID, org.pelrenor.util.Open3GUID objectGUID, java.io.Serializable data) throws DataStoreException{
		// Stores the object with a starting counter of 0.
		persistObject(serverID, clientGUID, objectGUID, data, 0);
	}

	/**
	 * Finds the ServerItem by entry and has it create and add a DataItem holding data, with the
	 * client and object GUIDs and the counter. A failed lookup throws code 1 and a failed store
	 * throws code 2. If no server has that entry, siItem is null and the resulting exception in
	 * the second block is reported as code 2.
	 */
	public void persistObject(long serverID, org.pelrenor.util.Open3GUID clientGUID, org.pelrenor.util.Open3GUID objectGUID, java.io.Serializable data, int counter) throws DataStoreException{
		org.pelrenor.xstp.modules.persistence.ozone.ServerList slServerList = null;
		org.pelrenor.xstp.modules.persistence.ozone.ServerItem siItem = null;


		org.odmg.Transaction tTransaction = _dbImpl.newTransaction();
		tTransaction.begin();
		tTransaction.join();

		try{
			if(serverListClass == null)
				slServerList = (org.pelrenor.xstp.modules.persistence.ozone.ServerList)_dbConn.lookup((serverListClass = loadClass("org.pelrenor.xstp.modules.persistence.ozone.ServerList")).getName());
			else
				slServerList = (org.pelrenor.xstp.modules.persistence.ozone.ServerList)_dbConn.lookup(serverListClass.getName());

			siItem = slServerList.getServerByEntry(serverID);

		}catch(java.lang.Exception jle){
			try{tTransaction.abort();}catch(java.lang.Exception e){}
			throw new DataStoreException("Could not get server item", 1, jle);
		}

		try{
			siItem.createAddData_update(clientGUID, objectGUID, data, counter);
		}catch(java.lang.Exception jle){
			try{tTransaction.abort();}catch(java.lang.Exception e){}
			throw new DataStoreException("Could not persist data", 2, jle);
		}

		tTransaction.commit();
	}

	/**
	 * A failure of the counter update aborts the transaction and is reported as a
	 * DataStoreException.
	 */
	public void changeObjectCounter(long serverID, org.pelrenor.util.Open3GUID objectGUID, int counter) throws DataStoreException{
		org.pelrenor.xstp.modules.persistence.ozone.ServerList slServerList = null;
		org.pelrenor.xstp.modules.persistence.ozone.ServerItem siItem = null;

		org.odmg.Transaction tTransaction = _dbImpl.newTransaction();
		tTransaction.begin();
		tTransaction.join();

		try{
			if(serverListClass == null)
				slServerList = (org.pelrenor.xstp.modules.persistence.ozone.ServerList)_dbConn.lookup((serverListClass = loadClass("org.pelrenor.xstp.modules.persistence.ozone.ServerList")).getName());
			else
				slServerList = (org.pelrenor.xstp.modules.persistence.ozone.ServerList)_dbConn.lookup(serverListClass.getName());

			// Lookup failures here give code 1. The counter update's own failure below gives code
			// 2.
			siItem = slServerList.getServerByEntry(serverID);

		}catch(java.lang.Exception jle){
			try{tTransaction.abort();}catch(java.lang.Exception e){}
			throw new DataStoreException("Could not get server item", 1, jle);
		}

		try{
			siItem.setDataCounter(objectGUID, counter);
		}catch(java.lang.Exception jle){
			try{tTransaction.abort();}catch(java.lang.Exception e){}
			throw new DataStoreException("Could not change data counter", 2, jle);
		}

		tTransaction.commit();
	}

	/**
	 * Asks the server's item whether data is stored under objectGUID. The answer is read before
	 * the transaction commits.
	 */
	public boolean exists(long serverID, org.pelrenor.util.Open3GUID objectGUID) throws DataStoreException{
		org.pelrenor.xstp.modules.persistence.ozone.ServerList slServerList = null;
		org.pelrenor.xstp.modules.persistence.ozone.ServerItem siItem = null;

		org.odmg.Transaction tTransaction = _dbImpl.newTransaction();
		tTransaction.begin();
		tTransaction.join();

		try{
			if(serverListClass == null)
				slServerList = (org.pelrenor.xstp.modules.persistence.ozone.ServerList)_dbConn.lookup((serverListClass = loadClass("org.pelrenor.xstp.modules.persistence.ozone.ServerList")).getName());
			else
				slServerList = (org.pelrenor.xstp.modules.persistence.ozone.ServerList)_dbConn.lookup(serverListClass.getName());

			siItem = slServerList.getServerByEntry(serverID);

		}catch(java.lang.Exception jle){
			try{tTransaction.abort();}catch(java.lang.Exception e){}
			throw new DataStoreException("Could not get server item", 1, jle);
		}

		boolean retVal = siItem.dataExists(objectGUID);
		tTransaction.commit();
		return retVal;
	}

	/**
	 * Asks the server's item whether the group groupGUID holds any data.
	 */
	public boolean hasItems(long serverID, org.pelrenor.util.Open3GUID groupGUID) throws DataStoreException{
		org.pelrenor.xstp.modules.persistence.ozone.ServerList slServerList = null;
		org.pelrenor.xstp.modules.persistence.ozone.ServerItem siItem = null;

		org.odmg.Transaction tTransaction = _dbImpl.newTransaction();
		tTransaction.begin();
		tTransaction.join();

		try{
			if(serverListClass == null)
				slServerList = (org.pelrenor.xstp.modules.persistence.ozone.ServerList)_dbConn.lookup((serverListClass = loadClass("org.pelrenor.xstp.modules.persistence.ozone.ServerList")).getName());
			else
				slServerList = (org.pelrenor.xstp.modules.persistence.ozone.ServerList)_dbConn.lookup(serverListClass.getName());

			siItem = slServerList.getServerByEntry(serverID);

		}catch(java.lang.Exception jle){
			try{tTransaction.abort();}catch(java.lang.Exception e){}
			throw new DataStoreException("Could not get server item", 1, jle);
		}

		boolean retVal = siItem.groupHasItems(groupGUID);
		tTransaction.commit();
		return retVal;
	}

	/**
	 * Removes the DataItem for objectGUID from the server found by entry. A failed lookup throws
	 * code 1 and a failed removal throws code 2.
	 */
	public void removeObject(long serverID, org.pelrenor.util.Open3GUID objectGUID) throws DataStoreException{
		org.pelrenor.xstp.modules.persistence.ozone.ServerList slServerList = null;
		org.pelrenor.xstp.modules.persistence.ozone.ServerItem siItem = null;

		org.odmg.Transaction tTransaction = _dbImpl.newTransaction();
		tTransaction.begin();
		tTransaction.join();

		try{
			if(serverListClass == null)
				slServerList = (org.pelrenor.xstp.modules.persistence.ozone.ServerList)_dbConn.lookup((serverListClass = loadClass("org.pelrenor.xstp.modules.persistence.ozone.ServerList")).getName());
			else
				slServerList = (org.pelrenor.xstp.modules.persistence.ozone.ServerList)_dbConn.lookup(serverListClass.getName());

			siItem = slServerList.getServerByEntry(serverID);

		}catch(java.lang.Exception jle){
			try{tTransaction.abort();}catch(java.lang.Exception e){}
			throw new DataStoreException("Could not get server item", 1, jle);
		}

		try{
			siItem.removeData_update(objectGUID);
		}catch(java.lang.Exception jle){
			try{tTransaction.abort();}catch(java.lang.Exception e){}
			throw new DataStoreException("Could not remove data from server", 2, jle);
		}

		tTransaction.commit();
	}

	/**
	 * Removes every data item of group groupGUID from the server found by entry, in one
	 * transaction. The removal's failure throws code 2.
	 */
	public void removeClientObjects(long serverID, org.pelrenor.util.Open3GUID groupGUID) throws DataStoreException{
		org.pelrenor.xstp.modules.persistence.ozone.ServerList slServerList = null;
		org.pelrenor.xstp.modules.persistence.ozone.ServerItem siItem = null;

		org.odmg.Transaction tTransaction = _dbImpl.newTransaction();
		tTransaction.begin();
		tTransaction.join();

		try{
			if(serverListClass == null)
				slServerList = (org.pelrenor.xstp.modules.persistence.ozone.ServerList)_dbConn.lookup((serverListClass = loadClass("org.pelrenor.xstp.modules.persistence.ozone.ServerList")).getName());
			else
				slServerList = (org.pelrenor.xstp.modules.persistence.ozone.ServerList)_dbConn.lookup(serverListClass.getName());

			siItem = slServerList.getServerByEntry(serverID);

		}catch(java.lang.Exception jle){
			try{tTransaction.abort();}catch(java.lang.Exception e){}
			throw new DataStoreException("Could not get server item", 1, jle);
		}

		try{
			siItem.removeGroupData_update(groupGUID);
		}catch(java.lang.Exception jle){
			try{tTransaction.abort();}catch(java.lang.Exception e){}
			throw new DataStoreException("Could not remove group data from server", 2, jle);
		}

		tTransaction.commit();
	}

	/**
	 * Returns the stored value of the object, or null when the server item holds nothing under
	 * objectGUID. Reading the value is guarded separately: if it fails, the method aborts and
	 * throws code 2.
	 */
	public java.io.Serializable getObject(long serverID, org.pelrenor.util.Open3GUID objectGUID) throws DataStoreException{
		org.pelrenor.xstp.modules.persistence.ozone.ServerList slServerList = null;
		org.pelrenor.xstp.modules.persistence.ozone.ServerItem siItem = null;

		org.odmg.Transaction tTransaction = _dbImpl.newTransaction();
		tTransaction.begin();
		tTransaction.join();

		try{
			if(serverListClass == null)
				slServerList = (org.pelrenor.xstp.modules.persistence.ozone.ServerList)_dbConn.lookup((serverListClass = loadClass("org.pelrenor.xstp.modules.persistence.ozone.ServerList")).getName());
			else
				slServerList = (org.pelrenor.xstp.modules.persistence.ozone.ServerList)_dbConn.lookup(serverListClass.getName());

			siItem = slServerList.getServerByEntry(serverID);

		}catch(java.lang.Exception jle){
			try{tTransaction.abort();}catch(java.lang.Exception e){}
			throw new DataStoreException("Could not get server item", 1, jle);
		}

		java.io.Serializable retVal = null;
		// getData on the server item returns null for an unknown object, and the next block turns
		// that into a null result.
		org.pelrenor.xstp.modules.persistence.ozone.DataItem diItem = siItem.getData(objectGUID);
		try{
			retVal = diItem == null ? null : diItem.getData();
		}catch(java.lang.Exception jle){
			try{tTransaction.abort();}catch(java.lang.Exception e){}
			throw new DataStoreException("Could not obtain serialized data", 2, jle);
		}

		tTransaction.commit();
		return retVal;
	}

	/**
	 * Returns the counter stored with the object, or 0 when the object is absent. An absent object
	 * and a stored counter of 0 therefore give the same answer.
	 */
	public int getObjectCounter(long serverID, org.pelrenor.util.Open3GUID objectGUID) throws DataStoreException{
		org.pelrenor.xstp.modules.persistence.ozone.ServerList slServerList = null;
		org.pelrenor.xstp.modules.persistence.ozone.ServerItem siItem = null;

		org.odmg.Transaction tTransaction = _dbImpl.newTransaction();
		tTransaction.begin();
		tTransaction.join();

		try{
			if(serverListClass == null)
				slServerList = (org.pelrenor.xstp.modules.persistence.ozone.ServerList)_dbConn.lookup((serverListClass = loadClass("org.pelrenor.xstp.modules.persistence.ozone.ServerList")).getName());
			else
				slServerList = (org.pelrenor.xstp.modules.persistence.ozone.ServerList)_dbConn.lookup(serverListClass.getName());

			siItem = slServerList.getServerByEntry(serverID);

		}catch(java.lang.Exception jle){
			try{tTransaction.abort();}catch(java.lang.Exception e){}
			throw new DataStoreException("Could not get server item", 1, jle);
		}

		int retVal = 0;
		org.pelrenor.xstp.modules.persistence.ozone.DataItem diItem = siItem.getData(objectGUID);
		retVal = diItem == null ? 0 : diItem.getCounter();

		tTransaction.commit();
		return retVal;
	}

	/**
	 * Returns the value of every DataItem in the group, in the order getGroupData gives them.
	 * Items whose getData throws are silently skipped. For example, a group of 3 with one failing
	 * read yields 2 values, and positions then no longer line up with getClientObjectIDs.
	 */
	public java.util.Vector getClientObjects(long serverID, org.pelrenor.util.Open3GUID groupGUID) throws DataStoreException{
		org.pelrenor.xstp.modules.persistence.ozone.ServerList slServerList = null;
		org.pelrenor.xstp.modules.persistence.ozone.ServerItem siItem = null;

		org.odmg.Transaction tTransaction = _dbImpl.newTransaction();
		tTransaction.begin();
		tTransaction.join();

		try{
			if(serverListClass == null)
				slServerList = (org.pelrenor.xstp.modules.persistence.ozone.ServerList)_dbConn.lookup((serverListClass = loadClass("org.pelrenor.xstp.modules.persistence.ozone.ServerList")).getName());
			else
				slServerList = (org.pelrenor.xstp.modules.persistence.ozone.ServerList)_dbConn.lookup(serverListClass.getName());

			siItem = slServerList.getServerByEntry(serverID);

		}catch(java.lang.Exception jle){
			try{tTransaction.abort();}catch(java.lang.Exception e){}
			throw new DataStoreException("Could not get server item", 1, jle);
		}

		java.util.Vector dataItems = siItem.getGroupData(groupGUID);
		// Capacity is preset to the group size, the maximum number of values that can be added.
		java.util.Vector retVals = new java.util.Vector(dataItems.size());
		java.util.Enumeration iter = dataItems.elements();
		while(iter.hasMoreElements()){
			org.pelrenor.xstp.modules.persistence.ozone.DataItem item = (org.pelrenor.xstp.modules.persistence.ozone.DataItem)iter.nextElement();
			try{
				retVals.addElement(item.getData());
			}catch(java.lang.Exception jle){}
		}

		tTransaction.commit();
		return retVals;
	}

	/**
	 * Returns one object ID per DataItem in the group, with no skipping, in getGroupData order.
	 */
	public java.util.Vector getClientObjectIDs(long serverID, org.pelrenor.util.Open3GUID groupGUID) throws DataStoreException{
		org.pelrenor.xstp.modules.persistence.ozone.ServerList slServerList = null;
		org.pelrenor.xstp.modules.persistence.ozone.ServerItem siItem = null;

		org.odmg.Transaction tTransaction = _dbImpl.newTransaction();
		tTransaction.begin();
		tTransaction.join();

		try{
			if(serverListClass == null)
				slServerList = (org.pelrenor.xstp.modules.persistence.ozone.ServerList)_dbConn.lookup((serverListClass = loadClass("org.pelrenor.xstp.modules.persistence.ozone.ServerList")).getName());
			else
				slServerList = (org.pelrenor.xstp.modules.persistence.ozone.ServerList)_dbConn.lookup(serverListClass.getName());

			siItem = slServerList.getServerByEntry(serverID);

		}catch(java.lang.Exception jle){
			try{tTransaction.abort();}catch(java.lang.Exception e){}
			throw new DataStoreException("Could not get server item", 1, jle);
		}

		java.util.Vector dataItems = siItem.getGroupData(groupGUID);
		java.util.Vector retVals = new java.util.Vector(dataItems.size());
		java.util.Enumeration iter = dataItems.elements();
		while(iter.hasMoreElements()){
			org.pelrenor.xstp.modules.persistence.ozone.DataItem item = (org.pelrenor.xstp.modules.persistence.ozone.DataItem)iter.nextElement();
			retVals.addElement(item.getObjectID());
		}

		tTransaction.commit();
		return retVals;
	}

	/**
	 * Returns the vector of group IDs held by the server found by entry, exactly as getGroupIDs
	 * gives it.
	 */
	public java.util.Vector getServerClients(long serverID) throws DataStoreException{
		org.pelrenor.xstp.modules.persistence.ozone.ServerList slServerList = null;
		org.pelrenor.xstp.modules.persistence.ozone.ServerItem siItem = null;

		org.odmg.Transaction tTransaction = _dbImpl.newTransaction();
		tTransaction.begin();
		tTransaction.join();

		try{
			if(serverListClass == null)
				slServerList = (org.pelrenor.xstp.modules.persistence.ozone.ServerList)_dbConn.lookup((serverListClass = loadClass("org.pelrenor.xstp.modules.persistence.ozone.ServerList")).getName());
			else
				slServerList = (org.pelrenor.xstp.modules.persistence.ozone.ServerList)_dbConn.lookup(serverListClass.getName());

			siItem = slServerList.getServerByEntry(serverID);

		}catch(java.lang.Exception jle){
			try{tTransaction.abort();}catch(java.lang.Exception e){}
			throw new DataStoreException("Could not get server item", 1, jle);
		}

		java.util.Vector retVal = siItem.getGroupIDs();

		tTransaction.commit();
		return retVal;
	}

	/**
	 * Does nothing when already closed. Otherwise it drops _dbImpl and closes the database.
	 * _dbConn is set to null even when close fails, so the driver counts as closed before ERR_CONN
	 * is thrown.
	 */
	public void close() throws DataStoreException{
		if(_dbConn != null){
			_dbImpl = null;
			try{
				_dbConn.close();
			}catch(java.lang.Exception jle){
				_dbConn = null;
				throw new DataStoreException("Error while closing connection", DataStoreException.ERR_CONN, jle);
			}
			_dbConn = null;
		}
	}

	/**
	 * True before setConfiguration succeeds, after close, and after init fails to open the
	 * database.
	 */
	public boolean isClosed(){
		return(_dbConn == null);
	}

	/**
	 * Loads _strDriver reflectively, which needs a public no-argument constructor, casts the
	 * result to Implementation and creates a Database. It then opens _strURL read-write. A
	 * creation failure resets _dbImpl, and an open failure closes and resets _dbConn; both throw
	 * ERR_CONN with the driver or URL in the message.
	 */
	private void init() throws DataStoreException{
		try{
			_dbImpl = (org.odmg.Implementation)Class.forName(_strDriver).newInstance();
			_dbConn = _dbImpl.newDatabase();
		}catch(java.lang.Exception e){
			_dbImpl = null;
			throw new DataStoreException("Could not create connection object [" + _strDriver + "]", DataStoreException.ERR_CONN, e);
		}
		try{
			_dbConn.open(_strURL, _dbConn.OPEN_READ_WRITE);
		}catch(java.lang.Exception e){
			// Closing a database that never opened may itself throw. That is ignored so the open
			// failure is the one reported.
			try{_dbConn.close();}catch(java.lang.Exception f){}
			_dbConn = null;
			throw new DataStoreException("Could not connect with database [" + _strURL + "]", DataStoreException.ERR_CONN, e);
		}
	}

	/**
	 * Cached Class of the ServerList interface, whose name is the list's binding name. Being
	 * static, it is shared by all driver instances.
	 */
	static Class serverListClass;
	/**
	 * Cached ServerListImpl class. Only insertServer uses it, to create the list the first time.
	 */
	static Class serverListImplClass;
	/**
	 * Wraps Class.forName and turns ClassNotFoundException into NoClassDefFoundError. That is an
	 * Error, so the catch(Exception) blocks in the callers do not catch it and no abort happens.
	 */
	static Class loadClass(String s){
		try{
			return Class.forName(s);
		}catch(ClassNotFoundException e){
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
