/*
 * Extends the common message schema with the tag and the type strings for request messages, each
 * reached by an IDX_RID_ index; for example, VAL_REQTYPE[IDX_RID_VERIFY_USER] yields
 * "verify-user".
 */
package org.pelrenor.xstp.message.schema;

public interface XSTPRequestSchema extends XSTPMessageSchema {

	public final static int DEFAULT_REQ_PRIORITY = 4;

	public final static String TAG_REQUESTTYPE = "JMS_Open3RequestType";

	public final static String[] VAL_REQTYPE = {
		"notify-stop", 
		"notify-start", 
		"send-clientID", 
		"multi-ack-msg",
		"single-ack-msg", 
		"verify-user", 
		"create-temp-topic", 
		"create-temp-queue",
		"validate-dest", 
		"remove-durable"};
	/**
	 * The ten indexes run from 0 to 9 in array order. A new request type is appended to
	 * VAL_REQTYPE and takes the next index, 10.
	 */
	final static public int IDX_RID_NOTIFY_STOP = 0;
	final static public int IDX_RID_NOTIFY_START = 1;
	final static public int IDX_RID_SEND_CLIENTID = 2;
	final static public int IDX_RID_MULTI_ACK_MSG = 3;
	final static public int IDX_RID_SINGLE_ACK_MSG = 4;
	final static public int IDX_RID_VERIFY_USER = 5;
	final static public int IDX_RID_CREATE_TEMP_TOPIC = 6;
	final static public int IDX_RID_CREATE_TEMP_QUEUE = 7;
	final static public int IDX_RID_VALIDATE_DEST = 8;
	final static public int IDX_RID_REMOVE_DURABLE = 9;

	final static public int VAL_NOVALUE = -1;

	final static public int TYPE_REQUESTTYPE = 8;

}
