/*
 * Extends the common message schema with tags for a registration count and action and for a
 * registration-info element naming a client, destination, session and consumer. VAL_REGACTION and
 * VAL_TYPE are read through their IDX_ constants; for example, VAL_REGACTION[IDX_ACT_REMOVE] is
 * "delete".
 */
package org.pelrenor.xstp.message.schema;

public interface XSTPRegistrationSchema extends XSTPMessageSchema {
	
	public static final int DEFAULT_REG_PRIORITY = 4;

	// Registration-only Provider Tags
	public static final String TAG_REGCOUNT = "JMS_Open3RegCount";

	// Single-entry Registration Hints
	public static final String TAG_REGACTION = "JMS_Open3RegAction";
	public static final String[] VAL_REGACTION = {
		"new", 
		"delete"};
	public static final int IDX_ACT_ADD = 0;
	public static final int IDX_ACT_REMOVE = 1;
	public static final int VAL_NOVALUE = -1;

	// Registration Property Types
	public static final int TYPE_REGCOUNT = 4;
	public static final int TYPE_REGACTION = 8;

	// Single-entry Registration Tags
	public static final String TAG_REG_INFO = "registration-info";
	public static final String TAG_NAME = "name";
	public static final String TAG_NAMESPACE = "namespace";
	public static final String TAG_DURABLENAME = "durable-name";
	public static final String TAG_USERNAME = "username";
	/**
	 * This has the same name and value as XSTPDestinationSchema.TAG_DESTINATION, but they are
	 * separate fields. A type implementing both must still qualify the name, since Java treats the
	 * doubly inherited field as ambiguous.
	 */
	public static final String TAG_DESTINATION = "destination";
	public static final String TAG_SESSIONID = "sessionID";
	public static final String TAG_CONSUMERID = "consumerID";
	public static final String TAG_NOLOCAL = "no-local";
	public static final String TAG_TYPE = "type";

	// Client Types
	// Reg Client Types
	public static final String[] VAL_TYPE = {
		"standard", 
		"browser", 
		"monitor-server",
		"monitor-director",
		"monitor-destination",
		"monitor-client"};
	public static final int IDX_TYPE_STANDARD = 0;
	public static final int IDX_TYPE_BROWSER = 1;
	public static final int IDX_TYPE_MON_SERVER = 2;
	public static final int IDX_TYPE_MON_DIRECTOR = 3;
	public static final int IDX_TYPE_MON_DESTINATION = 4;
	public static final int IDX_TYPE_MON_CLIENT = 5;

	/**
	 * The inclusive range 1 to 5 covers every VAL_TYPE entry except "standard". For example,
	 * IDX_TYPE_MON_DIRECTOR (3) falls inside it, while IDX_TYPE_STANDARD (0) does not.
	 */
	public static final int IDX_TYPE_FIRST_SPCL = 1;
	public static final int IDX_TYPE_LAST_SPCL = 5;

}
