package org.pelrenor.xstp.modules.persistence;

/**
 * Defines the SQL statements used by the DBAdapters. Beware, that these statement
 * are not agnostic to special adjustments that database vendors do to their
 * SQL implementation.
 */

public interface Access_SQL
{
 	/**
 	 * This statement is used while destroying Objects
	 */

	int SQL_DEL=-1;

	/**
	 * Selects all available Server objects from the database
	 */

	int SQL_SEL_SERVER_ALL=0;

	/**
	 * Creates a Server entry in the Database
	 */

	int SQL_INS_SERVER=1;

	/**
	 * Fetches and filters the Entries of the Server-Table
	 */

	int SQL_SEL_SERVER=2;

	/**
	 * Creates an Object entry in the object table
	 */

	int SQL_INS_OBJECT=3;

	/**
	 * Runs a select query to get the inserted object reference from the data
	 */

	int SQL_SEL_OBJECT_ENTRY=4;

	/**
	 * This sql command appends another chunk of data to an Object
	 */

	int SQL_INSERT_DATA=5;

	/**
	 * This updates an object flush Value.
	 */

	int SQL_UPD_OBJECT_FLUSH=6;

	/**
	 * This statement is used to get all the data of a specific Object.
	 */

	int SQL_SEL_OBJECT_DATA=7;

	/**
	 * This searches for all objects on a server
	 */

	int SQL_SEL_OBJECTS_BY_SERVER=8;

	/**
	 * This searches for all objects on a server from a specific client
	 */

	int SQL_SEL_OBJECTS_BY_CLIENT=9;

	/**
	 * This deletes the data chunks of an object
	 */

	int SQL_DEL_FLUSHED_DATA=10;

	/**
	 * This deletes the objects of a server instance
	 */

	int SQL_DEL_FLUSHED_OBJECTS=11;

	/**
	 * This destroys a specific object entry in the database
	 */

	int SQL_DEL_OBJECT=12;

	/**
	 * This updates the flush value on all Objects of a server instance.
	 */

	int SQL_UPD_FLUSH_ALL=13;

	/**
	 * Commit Flushed data on ObjectData-Sql layer
	 */

	int SQL_COMM_FLUSHED_DATA=14;

	/**
	 * Commit Flushed Data on Object-Sql Layer
	 */

	int SQL_COMM_FLUSHED_OBJECT=15;

	/**
	 * This select command fetches all objectIDs that currently hold flush values
	 */

	int SQL_SEL_FLUSHED_OBJECTS=16;

	/**
	 * Selects the server entry belonging to a ServerGUID
	 */

	int SQL_SEL_INSTANCE=17;

	/**
	* Selects all available Server objects from the database
	*/

	String STR_SQL_SEL_SERVER_ALL=
		" SELECT ServerKey FROM SERVER";

	/**
	* Creates a Server entry in the Database
	*/

	String STR_SQL_INS_SERVER=
		" INSERT INTO SERVER (ServerKey, ServerGUID) "+
		" VALUES(?, ?) ";

	/**
	* Fetches and filters the Entries of the Server-Table
	*/

	String STR_SQL_SEL_SERVER=
		" SELECT Entry, ServerGUID FROM SERVER"+
		" WHERE ServerKey = ? ORDER BY Entry";

	/**
	* Fetches the server entry belonging to a ServerGUID
	*/

	String STR_SQL_SEL_INSTANCE=
		" SELECT Entry FROM SERVER"+
		" WHERE ServerGUID = ? ORDER BY Entry";
	/**
	* Creates an Object entry in the object table
	*/

	String STR_SQL_INS_OBJECT=
		" INSERT INTO OBJECT (ServerInstance, ObjectKey, Flush, ClientGUID)"+
		" VALUES(?, ?, ?, ?)";
	/**
	* Runs a select query to get the inserted object reference from the data
	*/

	String STR_SQL_SEL_OBJECT_ENTRY=
		" SELECT Entry FROM OBJECT"+
		" WHERE" +
		"   ServerInstance = ? AND" +
		"   ObjectKey = ? AND" +
		"   Flush = ? ORDER BY Entry";

	/**
	* This sql command appends another chunk of data to an Object
	*/

	String STR_SQL_INSERT_DATA=
		" INSERT INTO OBJECTDATA (ObjectID, Chunk)" +
		" VALUES(?, ?)";

	/**
	* This updates an object flush Value.
	*/

	String STR_SQL_UPD_OBJECT_FLUSH=
		" UPDATE OBJECT SET" +
		"    Flush = ?" +
		" WHERE" +
		"    Entry = ?";

	/**
	* This statement is used to get all the data of a specific Object.
	*/

	String STR_SQL_SEL_OBJECT_DATA=
		" SELECT Chunk FROM OBJECTDATA"+
		" WHERE" +
		"   ObjectID = ? ORDER BY Entry";
	/**
	* This searches for all objects on a server
	*/

	String STR_SQL_SEL_OBJECTS_BY_SERVER=
		" SELECT Entry FROM OBJECT"+
		" WHERE ServerInstance = ? AND Flush = ?";
	/**
	* This searches for all objects on a server from a specific client
	*/

	String STR_SQL_SEL_OBJECTS_BY_CLIENT=
		" SELECT Entry FROM OBJECT" +
		" WHERE" +
		"    ServerInstance = ? AND" +
		"    ClientGUID = ? AND Flush = ? ORDER BY Entry";

	/**
	 * Lists the objects of one server instance whose Flush column equals the bound value.
	 * Parameters are Flush first, then ServerInstance, the reverse of the order in the other
	 * OBJECT selects, so binding code must follow this order. Rows come back sorted by Entry.
	 */
	String STR_SQL_SEL_FLUSHED_OBJECTS=
		" SELECT Entry FROM OBJECT" +
		" WHERE" +
		"   Flush = ?" + 
		" AND" +
		"   ServerInstance = ? ORDER BY Entry";

	/**
	 * Moves every data chunk from one object to another by rewriting its ObjectID. The first
	 * parameter is the new ObjectID and the second is the old one. Chunk order is kept, because
	 * reads sort by the OBJECTDATA Entry and this statement leaves Entry untouched.
	 */
	String STR_SQL_COMM_FLUSHED_DATA=
		" UPDATE OBJECTDATA SET ObjectID = ? " +
		" WHERE" +
		"   ObjectID = ?";

	/**
	 * Moves an object row to another server instance by rewriting ServerInstance. The first
	 * parameter is the new instance and the second is the OBJECT Entry. Selects that filter on
	 * ServerInstance see the row only after this update.
	 */
	String STR_SQL_COMM_FLUSHED_OBJECT=
		" UPDATE OBJECT SET ServerInstance = ? " +
		" WHERE" +
		"   Entry = ?";

	/**
	* This deletes the data chunks of an object
	*/

	String STR_SQL_DEL_FLUSHED_DATA=
		" DELETE FROM OBJECTDATA"+
		" WHERE" +
		"   ObjectID = ?";
	/**
	* This deletes a specific object entry
	*/

	String STR_SQL_DEL_OBJECT=
		" DELETE FROM OBJECT"+
		" WHERE Entry = ?";
	/**
	* This deletes the objects of a server instance
	*/

	String STR_SQL_DEL_FLUSHED_OBJECTS=
		" DELETE FROM OBJECT"+
		" WHERE" +
		"   ServerInstance = ?";
	/**
	* This updates the flush value on all Objects of a server instance.
	*/

	String STR_SQL_UPD_FLUSH_ALL=
		" UPDATE OBJECT SET" +
		"    Flush = ?" +
		" WHERE" +
		"    ServerInstance = ?";

	/**
	 * Locks Object and ObjectData table. Beware, that this Statement
	 * does not work on all SQL Implementations.
	 */

	String STR_SQL_LOCK_TABLES=
		"LOCK TABLES OBJECT WRITE, OBJECTDATA WRITE";

	/**
	 * Locks the Object table for reading.
	 */

	String STR_SQL_LOCK_FLUSH=
		"LOCK TABLES OBJECT READ";

	 /**
	 * Releases all Locks on the database currently hold by the JDBC driver.
	 */

	String STR_SQL_UNLOCK_TABLES="UNLOCK TABLES";
}
