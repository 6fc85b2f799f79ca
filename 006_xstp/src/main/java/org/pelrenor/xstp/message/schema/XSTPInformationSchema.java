/*
 * Extends the common message schema with the tag and the type strings for informational messages,
 * each reached through a matching IDX_IID_ index. The array and the 28 indexes are parallel: index
 * n must name entry n of VAL_INFOTYPE. For example, IDX_IID_SHUTDOWN is 5 and VAL_INFOTYPE[5] is
 * "shutdown", so inserting a string mid-array shifts every later index.
 */
package org.pelrenor.xstp.message.schema;

public interface XSTPInformationSchema extends XSTPMessageSchema {
	// Default Informational Message Priority
	public static final int DEFAULT_INFO_PRIORITY = 4;

	// Informational Message-only Tags
	public static final String TAG_INFORMATIONTYPE = "JMS_Open3InformationType";

	/**
	 * VAL_NOVALUE is also declared in XSTPDataSchema, XSTPRequestSchema and
	 * XSTPRegistrationSchema. A type implementing two of these must write, for example,
	 * XSTPInformationSchema.VAL_NOVALUE, because Java reports an unqualified field inherited from
	 * two interfaces as ambiguous.
	 */
	public static final int VAL_NOVALUE = -1;

	// Informational Message Types
	public static final String[] VAL_INFOTYPE = {
		"data-stopped", 
		"data-started", 
		"set-clientID",
		"reg-accepted",
		"reg-rejected",
		"shutdown",
		"multi-ack-msg",
		"single-ack-msg",
		"msg-recover",
		"message-persisted",
		"ack-accepted",
		"ack-rejected",
		"create-topic",
		"create-queue",
		"create-durable",
		"destroy-topic",
		"destory-queue",
		"destroy-durable",
		"topic-created",
		"queue-created",
		"topic-exists",
		"queue-exists",
		"user-verified",
		"user-invalid", 
		"valid-dest", 
		"invalid-dest", 
		"rem-durable-accepted", 
		"rem-durable-rejected"};

	// Info. Message Type Indexes
	public static final int IDX_IID_DATA_STOPPED = 0;
	public static final int IDX_IID_DATA_STARTED = 1;
	public static final int IDX_IID_SET_CLIENTID = 2;
	public static final int IDX_IID_REG_ACCEPTED = 3;
	public static final int IDX_IID_REG_REJECTED = 4;
	public static final int IDX_IID_SHUTDOWN = 5;
	/**
	 * Some strings here also appear in XSTPRequestSchema.VAL_REQTYPE at other positions. For
	 * example, "multi-ack-msg" is index 6 here but 3 there, so an index only has meaning together
	 * with its own array.
	 */
	public static final int IDX_IID_MULTI_ACK_MSG = 6;
	public static final int IDX_IID_SINGLE_ACK_MSG = 7;
	public static final int IDX_IID_MSG_RECOVER = 8;
	public static final int IDX_IID_MSG_PERSISTED = 9;
	public static final int IDX_IID_ACK_ACCEPTED = 10;
	public static final int IDX_IID_ACK_REJECTED = 11;
	public static final int IDX_IID_CREATE_TOPIC = 12;
	public static final int IDX_IID_CREATE_QUEUE = 13;
	public static final int IDX_IID_CREATE_DURABLE = 14;
	public static final int IDX_IID_DESTROY_TOPIC = 15;
	public static final int IDX_IID_DESTROY_QUEUE = 16;
	public static final int IDX_IID_DESTROY_DURABLE = 17;
	public static final int IDX_IID_TOPIC_CREATED = 18;
	public static final int IDX_IID_QUEUE_CREATED = 19;
	public static final int IDX_IID_TOPIC_EXISTS = 20;
	public static final int IDX_IID_QUEUE_EXISTS = 21;
	public static final int IDX_IID_USER_VERIFIED = 22;
	public static final int IDX_IID_USER_INVALID = 23;
	public static final int IDX_IID_VALID_DEST = 24;
	public static final int IDX_IID_INVALID_DEST = 25;
	public static final int IDX_IID_REM_DRBL_ACCEPTED = 26;
	public static final int IDX_IID_REM_DRBL_REJECTED = 27;

	public static final int TYPE_INFORMATIONTYPE = 8;

}
