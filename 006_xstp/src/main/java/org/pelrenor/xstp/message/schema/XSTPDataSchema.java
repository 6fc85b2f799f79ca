/*
 * Extends the common message schema with the header tag names, state codes and data-type strings
 * used for data messages. A type implementing this interface also inherits every constant of
 * XSTPMessageSchema, so it can use TAG_MSG_TYPE and TAG_DATATYPE by simple name. String arrays are
 * read through their IDX_ constants; for example, VAL_DATATYPE[IDX_DID_XML] is "XMLMessage".
 */
package org.pelrenor.xstp.message.schema;

public interface XSTPDataSchema extends XSTPMessageSchema {

	// Default Message Priority
	public static final int DEFAULT_DATA_PRIORITY = 4;

	// JMS Data Tags
	public static final String TAG_JMS_TIMESTAMP = "JMSTimestamp";
	public static final String TAG_JMS_CORRELATIONID = "JMSCorrelationID";
	public static final String TAG_JMS_REPLYTO = "JMSReplyTo";
	public static final String TAG_JMS_REDELIVERED = "JMSRedelivered";
	public static final String TAG_JMS_TYPE = "JMSType";
	public static final String TAG_JMS_EXPIRATION = "JMSExpiration";
	
	public static final String TAG_JMSX_PRODUCERTXID = "JMSXProducerTXID";
	public static final String TAG_JMSX_CONSUMERTXID = "JMSXConsumerTXID";
	public static final String TAG_JMSX_RCVTIMESTAMP = "JMSXRcvTimestamp";
	/**
	 * This tag pairs with the VAL_STATE_ codes below. Those codes run from 1 to 4 rather than from
	 * 0, so they are plain codes and not positions in any array here, and VAL_NOVALUE (-1) differs
	 * from all four.
	 */
	public static final String TAG_JMSX_STATE = "JMSXState";

	// JMSX_STATE Values
	public static final int VAL_STATE_WAITING = 1;
	public static final int VAL_STATE_READY = 2;
	public static final int VAL_STATE_EXPIRED = 3;
	public static final int VAL_STATE_RETAINED = 4;	
	
	// Data-only Provider Tags

	public static final int VAL_NOVALUE = -1;

	/**
	 * This has the same simple name as XSTPSuperIDSchema.TAG_SUPERID but a different string. A
	 * type implementing both interfaces must qualify the name, or the compiler rejects the
	 * reference as ambiguous.
	 */
	public static final String TAG_SUPERID = "JMS_Open3SuperID";

	public static final String TAG_DATATYPE = "JMS_Open3DataType";

	// Data Type Values
	public static final String[] VAL_DATATYPE = {
		"Message", 
		"TextMessage", 
		"ByteMessage", 
		"MapMessage", 
		"ObjectMessage", 
		"StreamMessage", 
		"XMLMessage",
		"BrowserMessage", 
		"MonitorMessage", 
		"DirMonitorMessage"};
	// Data Type Indexes
	public static final int IDX_DID_MESSAGE = 0;
	public static final int IDX_DID_TEXT = 1;
	public static final int IDX_DID_BYTE = 2;
	public static final int IDX_DID_MAP = 3;
	public static final int IDX_DID_OBJECT = 4;
	public static final int IDX_DID_STREAM = 5;
	public static final int IDX_DID_XML = 6;
	public static final int IDX_DID_BROWSER = 7;
	public static final int IDX_DID_MONITOR = 8;
	public static final int IDX_DID_DIR_MON = 9;

	// Data Message JMS and Provider property types
	public static final int TYPE_JMSX_PRODUCERTXID = 8;
	/**
	 * This shares the value 8 with TYPE_JMSX_PRODUCERTXID above, so the number alone cannot tell
	 * the two properties apart.
	 */
	public static final int TYPE_JMSX_CONSUMERTXID = 8;
	public static final int TYPE_JMSX_RCVTIMESTAMP = 5;
	public static final int TYPE_JMSX_STATE = 4;
	public static final int TYPE_SUPERID = 10;
	public static final int TYPE_DATATYPE = 8;

	// Data Msg. Counter Type
	public static final int TYPE_MSGCOUNTER = 5;

}
