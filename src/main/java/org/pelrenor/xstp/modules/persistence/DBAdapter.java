package org.pelrenor.xstp.modules.persistence;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Standard way of accessing the database for the persistence layer. Each
 * implementation adapts the persistence operations to a specific database.
 */

public interface DBAdapter
{

	/**
	 * Inserts a server into the backend DB
	 *
	 * @param String the ServiceKey
	 * @param String the ServerGUID as String
	 */

	public void sqlInsertServer(String serverKey, String serverGuid) throws DBAdapterException;

	/**
	 * Gets all ServiceKeys stored in the DB
	 *
	 * @return ResultSet containing the ServiceKeys
	 */

	public ResultSet sqlGetServerKeys() throws DBAdapterException;

	/**
	 * Gets the current ServerGUIDs of a ServiceKey as ResultSet
	 *
	 * @param String the ServiceKey
	 * @return ResultSet the server guid
	 */

	public ResultSet sqlGetServerGUIDS(String serverKey) throws DBAdapterException;

	/**
	 * Gets the Server instance (the internal long nr in the database table)
	 * from the XSTP GUID
	 *
	 * @param String the XSTPGUID
	 * @return the internal Reference Number
	 */

	public long sqlGetServerInstance(String serverGuid) throws DBAdapterException;

	/**
	 * Saves an Object into the DB
	 *
	 * @param long the serverReference
	 * @param String the Objectkey
	 * @param String ClientGUID
	 * @param Serializable the Data
	 */

	public void sqlPersistObject(long serverReference, String objKey, String clientGuid, Serializable data) throws DBAdapterException;

	/**
	 * creates a long referencing an Object that has where the serverName, the
	 * objectKey was sent by and that has an unfinished flush. This is designed
	 * to find the references of half-chunked objects for restoring them in the
	 * server layer again to perform the missing DB operations
	 *
	 * @param long the ServerReference (the local long representation of the XSTP-Server Object)
	 * @param objectKey the String by which the object has been named, usually by the client
	 * @return long a reference to the flushed Object
	 */

	public long sqlGetObjectReference(long serverRef, String objectKey) throws DBAdapterException;

	/**
	 * retrieves and deserializes an Object from the database to be reloaded
	 * in the server layer
	 *
	 * @param long the objectRefence, the reference that is set by the DB
	 * @return SerializedObject the object that was retrieved and deserialized
	 */

	public java.io.Serializable sqlGetObjectByReference(long objRef) throws DBAdapterException;

	/**
	 * flushes an object from the server layer
	 *
	 * @param long objRefence the reference that is set by the DB for an object
	 */

	public void sqlFlushObject(long objRef) throws DBAdapterException;

	/**
	 * check if an object with the given name and xstp objectkey exists
	 *
	 * @param long the ServerReference (the local long representation of the XSTP-Server Object)
	 * @param the objectkey chosen to identifiy an object in a server context
	 */

	public boolean sqlObjectExists(long serverRef, String objKey) throws DBAdapterException;

	/**
	 * get all referenced objects of the server that have the clientGuid set
	 * as their clientID. If the Object has a non-matching clientID, the object
	 * will not be reloaded
	 *
	 * @param long the ServerReference (the local long representation of the XSTP-Server Object)
	 * @param String the clientID the user used in the connection to the server
	 * @return Enumeration a list of object references to be preloaded
	 */

	public Enumeration sqlGetObjectRefsByClient(long serverRef, String clientGuid) throws DBAdapterException;

	/**
	 * get all referenced objects of the server that currently have instances
	 * in the server layer
	 *
	 * @param long the ServerReference (the local long representation of the XSTP-Server Object)
	 * @return Enumeration all object references to be preloaded
	 */

	public Enumeration sqlGetObjectRefsByServer(long serverRef) throws DBAdapterException;

	/**
	 * deletes the flushed Objects of a server from the Database
	 *
	 * @param long the ServerReference (the local long representation of the XSTP-Server Object)
	 * @param Vector of flushed Object references to be deleted
	 */

	public void sqlDeleteFlushed(long serverRef, Vector flushed) throws DBAdapterException;

	/**
	 * set properties to the DBService. These may include settings for Drivers
	 * Databasetuning or Administration Stuff
	 *
	 * @param Properties to adjust the Framework to
	 */

	public void setProperties(Properties props) throws DBAdapterException;

	/**
	 * is the DBConnection still alive?
	 *
	 * @return boolean if the connection was closed
	 */

	public boolean isClosed();

	/**
	 * close method to handle a (Failover)Close of the Service
	 */

	public void close() throws DBAdapterException;

	/**
	 * Does the current Adapter flush objects or sync them immediately to the DB
	 * Layer
	 *
	 * @return boolean if the ObjectFlush mechanism is used
	 */

	public boolean usesFlush();
}
