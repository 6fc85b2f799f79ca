package org.pelrenor.xstp.modules.persistence;

/************************************************************************
 * The MySQL_SQL interface defines the SQL statement keys and the SQL
 * statements used by the JDBC persistence engine.
 *
 *************************************************************************/

public interface MySQL_SQL {

	//SQL Statements
	//They are written with parameter markers ('?') where necessary.

	//Statement Keys
	public static final int SQL_DEL							= -1;	// Used when passing up a "return value" does not make sense
																	// such as xxx_ALL constructs or where you are going to use
																	// just an ordinary method.

	public static final int SQL_SEL_SERVER_ALL				= 0;	// Retrieve all "ServerKeys" not including actual items.
																			// Fields: ServerKey
	public static final int SQL_INS_SERVER 					= 1;	// Insert a new ServerKey to store the ServerGUID for.
																			// Fields: ServerKey, ServerGUID
	public static final int SQL_SEL_SERVER					= 2;	// Select ServerGUID
																			// Fields: Entry, ServerGUID
																			// SQL Format
																			// WHERE ServerKey = <server key>
																			// ORDER BY Entry
	public static final int SQL_INS_OBJECT					= 3;	// Insert new object entry
																			// Fields: (Entry - autogen), ServerInstance, ObjectKey, Flush, ClientGUID
	public static final int SQL_SEL_OBJECT_ENTRY			= 4;	// Retrieve the object ID for the given GUID
																			// Fields: Entry
	public static final int SQL_INSERT_DATA 				= 5;	// Insert <a chunk of> data into the payload
																			// Fields: ObjectID, Chunk
	public static final int SQL_UPD_OBJECT_FLUSH			= 6;	// Update Object Flush flag
																			// Fields: <specific object flush flag>
	public static final int SQL_SEL_OBJECT_DATA 			= 7;	// Select all the object data
																			// Fields: Chunk
	public static final int SQL_SEL_OBJECTS_BY_SERVER		= 8;	// Select a list of Objects by server instance and flush flag
																			// Fields: Entry
	public static final int SQL_SEL_OBJECTS_BY_CLIENT		= 9;	// Select a list of Objects by client guid and flush flag
																			// Fields: Entry
	public static final int SQL_DEL_FLUSHED_DATA			= 10;	// Delete object data upon dereference
																			// Fields: ObjectID
	public static final int SQL_DEL_FLUSHED_OBJECTS			= 11;	// Delete objects of a server instance upon dereference
																			// Fields: ServerInstance
	public static final int SQL_DEL_OBJECT					= 12;	// Delete an object entry
																			// Fields: Entry
	public static final int SQL_UPD_FLUSH_ALL				= 13;	// Update the flush flags of a server instance
																			// Fields: Flush, ServerInstance
	public static final int SQL_COMM_FLUSHED_DATA			= 14;	// Move data from a flushed object to another object
																			// Fields: ObjectID
	public static final int SQL_COMM_FLUSHED_OBJECT			= 15;	// Move flushed object to current server instnace
																			// Fields: Entry
	public static final int SQL_SEL_FLUSHED_OBJECTS			= 16;	// Select flushed objects
																			// Fields: Entry
	public static final int SQL_SEL_INSTANCE 				= 17;	// Select Instance
																			// Fields: Entry
																			// SQL Format
																			// WHERE ServerGUID = <server guid key>
																			// ORDER BY Entry



	public static final String STR_SQL_SEL_SERVER_ALL =
										" SELECT ServerKey" +
										" FROM SERVER";

	/**
	 * The ServerKey is bound first and the ServerGUID second, matching the column list.
	 */
	public static final String STR_SQL_INS_SERVER =
										" INSERT INTO SERVER (ServerKey, ServerGUID) " +
										" VALUES(?, ?) ";

	/**
	 * A key can hold more than one row, and ORDER BY Entry returns them oldest first, so a caller
	 * taking the first row sees the earliest entry.
	 */
	public static final String STR_SQL_SEL_SERVER =
										" SELECT Entry, ServerGUID" +
										" FROM SERVER"	+
										" WHERE ServerKey = ?" +
										" ORDER BY Entry";

	/**
	 * This is the reverse lookup from a ServerGUID to its SERVER Entry values, also ordered so the
	 * first row is the earliest.
	 */
	public static final String STR_SQL_SEL_INSTANCE =
										" SELECT Entry" +
										" FROM SERVER" +
										" WHERE ServerGUID = ?" +
										" ORDER BY Entry";

	/**
	 * Entry is left out of the column list because the database generates it; the four markers
	 * bind in the listed order.
	 */
	public static final String STR_SQL_INS_OBJECT =
										" INSERT INTO OBJECT (ServerInstance, ObjectKey, Flush, ClientGUID)" +
										" VALUES(?, ?, ?, ?)";

	/**
	 * Matching on instance, key and flag together can still return several rows, so ORDER BY Entry
	 * keeps the first match stable.
	 */
	public static final String STR_SQL_SEL_OBJECT_ENTRY =
										" SELECT Entry FROM OBJECT WHERE" +
										"   ServerInstance = ? AND" +
										"   ObjectKey = ? AND" +
										"   Flush = ?" +
										" ORDER BY Entry";

	/**
	 * Payload is stored as one or more Chunk rows per object, each tied to it by ObjectID.
	 */
	public static final String STR_SQL_INSERT_DATA =
										" INSERT INTO OBJECTDATA (ObjectID, Chunk)" +
										" VALUES(?, ?)";

	/**
	 * The first marker is the new Flush value and the second is the object's Entry; swapping them
	 * updates the wrong row.
	 */
	public static final String STR_SQL_UPD_OBJECT_FLUSH =
										" UPDATE OBJECT" +
										" SET    Flush = ?" +
										" WHERE    Entry = ?";

	/**
	 * The ORDER BY Entry is required so chunks come back in insertion order; without it a
	 * multi-chunk payload can be reassembled out of order.
	 */
	public static final String STR_SQL_SEL_OBJECT_DATA =
										" SELECT Chunk" +
										" FROM OBJECTDATA" +
										" WHERE   ObjectID = ?" +
										" ORDER BY Entry";

	/**
	 * Unlike its siblings this query has no ORDER BY, so row order is left to the database.
	 */
	public static final String STR_SQL_SEL_OBJECTS_BY_SERVER =
										" SELECT Entry" +
										" FROM OBJECT" +
										" WHERE ServerInstance = ?" +
										" AND Flush = ?";

	/**
	 * The markers bind in the order instance, client GUID, then flag.
	 */
	public static final String STR_SQL_SEL_OBJECTS_BY_CLIENT =
										" SELECT Entry" +
										" FROM OBJECT" +
										" WHERE    ServerInstance = ?" +
										" AND    ClientGUID = ?" +
										" AND Flush = ?" +
										" ORDER BY Entry";

	/**
	 * The Flush marker comes before ServerInstance here, the reverse of the by-server query.
	 */
	public static final String STR_SQL_SEL_FLUSHED_OBJECTS =
										" SELECT Entry" +
										" FROM OBJECT" +
										" WHERE   Flush = ?" +
										" AND   ServerInstance = ?" +
										" ORDER BY Entry";

	/**
	 * This moves every chunk from one object to another: the first marker is the target ObjectID
	 * and the second the source.
	 */
	public static final String STR_SQL_COMM_FLUSHED_DATA =
										" UPDATE OBJECTDATA" +
										" SET ObjectID = ? " +
										" WHERE   ObjectID = ?";

	/**
	 * This reassigns a single object row to another server instance; the new instance binds first
	 * and the Entry second.
	 */
	public static final String STR_SQL_COMM_FLUSHED_OBJECT =
										" UPDATE OBJECT" +
										" SET ServerInstance = ? " +
										" WHERE   Entry = ?";

	/**
	 * This deletes every chunk of an object, so it is run alongside the matching OBJECT delete.
	 */
	public static final String STR_SQL_DEL_FLUSHED_DATA =
										" DELETE FROM OBJECTDATA" +
										" WHERE   ObjectID = ?";

	/**
	 * Only the OBJECT row is deleted here; its OBJECTDATA rows are removed by the data delete.
	 */
	public static final String STR_SQL_DEL_OBJECT =
										" DELETE FROM OBJECT" +
										" WHERE Entry = ?";


	/**
	 * Deletes every object of an instance, whatever its Flush value.
	 */
	public static final String STR_SQL_DEL_FLUSHED_OBJECTS =
										" DELETE FROM OBJECT" +
										" WHERE   ServerInstance = ?";

	/**
	 * The new Flush value binds first and the ServerInstance second.
	 */
	public static final String STR_SQL_UPD_FLUSH_ALL =
										" UPDATE OBJECT" +
										" SET    Flush = ?" +
										" WHERE    ServerInstance = ?";

// System specific
	public static final String STR_SQL_LOCK_TABLES = "LOCK TABLES OBJECT WRITE, OBJECTDATA WRITE";
	/**
	 * The MySQL lock statements take no markers and are run as plain statements; a LOCK TABLES
	 * session can reach only the tables it names until UNLOCK TABLES.
	 */
	public static final String STR_SQL_LOCK_FLUSH  = "LOCK TABLES OBJECT READ";
	/**
	 * This releases every table lock the connection holds.
	 */
	public static final String STR_SQL_UNLOCK_TABLES = "UNLOCK TABLES";
}
