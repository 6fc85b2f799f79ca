/*
 * Holds the tags and values common to the message types: the message, header, properties and body
 * root elements, the shared JMS and JMSX header entries, and the property-type names.
 * XSTPDataSchema, XSTPInformationSchema, XSTPRequestSchema and XSTPRegistrationSchema extend it,
 * so their implementers see these constants by simple name. Each enumerated value is a string
 * array plus int indexes, read as VAL_MSG_TYPE[IDX_TYPE_REQ], which gives "request".
 */
package org.pelrenor.xstp.message.schema;

public interface XSTPMessageSchema {
	// Root Tags
	public static final String TAG_MESSAGE_ROOT = "message";
	public static final String TAG_HEADER_ROOT = "header";
	public static final String TAG_PROPERTY_ROOT = "properties";
	public static final String TAG_BODY_ROOT = "body";

	// Message Header Element Type Tags
	public static final String TAG_JMS_STANDARD = "JMS-standard";
	public static final String TAG_APP_SPECIFIC = "app-specific";
	public static final String TAG_PROVIDER_SPECIFIC = "provider-specific";

	// Common Header Tags
	public static final String TAG_MSG_TYPE = "msg-type";
	// Message Type Element Values
	public static final String[] VAL_MSG_TYPE = {"data", "registration", "request", "information"};
	// Message Type Element Indexes
	public static final int IDX_TYPE_DATA = 0;
	/**
	 * VAL_MSG_TYPE has one string for each of the four schemas that extend this interface, in the
	 * order data, registration, request, information.
	 */
	public static final int IDX_TYPE_REG = 1;
	public static final int IDX_TYPE_REQ = 2;
	public static final int IDX_TYPE_INFO = 3;

	/**
	 * -1 lies below every index of VAL_MSG_TYPE, so it can mark an unset type, but it must be
	 * checked before any array lookup or the lookup throws.
	 */
	public static final int VAL_MSG_NOVALUE = -1;

	public static final String TAG_COPYRIGHT = "copyright";
	public static final String VAL_COPYRIGHT = "Copyright (c) 2000 Open3 Technologies, Inc. All Rights Reserved.";

	public static final String TAG_COMPRESSION = "compression";
	public static final String VAL_NONE = "none";

	public static final String TAG_VERSION = "version";
	public static final String VAL_XSTP_VERSION = "XSTP 0.90";
	public static final String VAL_JMS_VERSION = "JMS 1.01";

	// JMS Common Header Tags
	public static final String TAG_JMS_DESTINATION = "JMSDestination";
	public static final String TAG_JMS_DELIVERYMODE = "JMSDeliveryMode";
	public static final String TAG_JMS_MESSAGEID = "JMSMessageID";
	public static final String TAG_JMS_PRIORITY = "JMSPriority";

	// JMSX Common Header Tags
	public static final String TAG_JMSX_USERID = "JMSXUserID";
	public static final String TAG_JMSX_APPID = "JMSXAppID";
	public static final String TAG_JMSX_DELIVERYCOUNT = "JMSXDeliveryCount";
	public static final String TAG_JMSX_GROUPID = "JMSXGroupID";
	public static final String TAG_JMSX_GROUPSEQ = "JMSXGroupSeq";

	// JMS Properties Tags
	public static final String TAG_PROPERTY_TYPE = "type";
	// Property Types
	public static final String VAL_BOOLEAN = "boolean";
	public static final String VAL_BYTE = "byte";
	public static final String VAL_CHAR = "char";
	public static final String VAL_SHORT = "short";
	public static final String VAL_INT = "integer";
	public static final String VAL_LONG = "long";
	public static final String VAL_FLOAT = "float";
	public static final String VAL_DOUBLE = "double";
	public static final String VAL_STRING = "string";
	public static final String VAL_BYTE_ARR = "byte_arr";
	public static final String VAL_XML = "xml";

	// Property Types
	public static final String[] VAL_PROPERTY_TYPE = {
		"boolean", 
		"byte", 
		"char", 
		"short", 
		"integer",
		"long", 
		"float", 
		"double", 
		"string", 
		"byte_arr", 
		"xml"};
	// Property Types Indexes
	public static final int IDX_PROP_BOOLEAN = 0;
	/**
	 * Each IDX_PROP_ value is the position in VAL_PROPERTY_TYPE of the matching single VAL_ string
	 * above. For example, IDX_PROP_INT is 4, and both VAL_INT and VAL_PROPERTY_TYPE[4] are
	 * "integer", not "int", so the two lists must keep the same text.
	 */
	public static final int IDX_PROP_BYTE = 1;
	public static final int IDX_PROP_CHAR = 2;
	public static final int IDX_PROP_SHORT = 3;
	public static final int IDX_PROP_INT = 4;
	public static final int IDX_PROP_LONG = 5;
	public static final int IDX_PROP_FLOAT = 6;
	public static final int IDX_PROP_DOUBLE = 7;
	public static final int IDX_PROP_STRING = 8;
	public static final int IDX_PROP_BYTE_ARR = 9;
	public static final int IDX_PROP_XML = 10;

	// JMSX Property Types
	public static final int TYPE_JMSX_USERID = 8;
	/**
	 * TYPE_JMSX_USERID, TYPE_JMSX_APPID and TYPE_JMSX_GROUPID share the value 8, while the
	 * delivery-count and group-sequence entries share 4.
	 */
	public static final int TYPE_JMSX_APPID = 8;
	public static final int TYPE_JMSX_DELIVERYCOUNT = 4;
	public static final int TYPE_JMSX_GROUPID = 8;
	public static final int TYPE_JMSX_GROUPSEQ = 4;

	// JMS Delivery Mode Types
	public static final String[] VAL_JMS_DELIVERYMODE = {
		"non-persistent", 
		"persistent"};
	// JMS Delivery Mode Type Indexes
	public static final int IDX_JDM_NON_PERSISTENT = 0;
	/**
	 * Both delivery-mode indexes fit the two-entry array, so IDX_JDM_PERSISTENT (1) selects
	 * "persistent".
	 */
	public static final int IDX_JDM_PERSISTENT = 1;

}
