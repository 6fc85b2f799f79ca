/*
 * Names the superID tag and the tags for its client, session, consumer, message and durable IDs,
 * with -1 as the no-value marker.
 */
package org.pelrenor.xstp.message.schema;

public interface XSTPSuperIDSchema {

	// SuperID Tags
	public static final String TAG_SUPERID = "superID";
	public static final String TAG_SID_CLIENTID = "clientID";
	public static final String TAG_SID_SESSIONID = "sessionID";
	public static final String TAG_SID_CONSUMERID = "consumerID";
	public static final String TAG_SID_MESSAGEID = "messageID";
	public static final String TAG_SID_DURABLEID = "durableID";

	// SuperID Values
	public static final int VAL_SID_NOVALUE = -1;

} // XSTPSuperIDSchema
