/*
 * Defines the XML tag names that describe a client and the allowed strings for its type and
 * properties values, with each string array paired with int indexes, so
 * VAL_CLNT_TYPE[IDX_CT_BROWSER] yields "browser".
 */
package org.pelrenor.xstp.message.schema;

public interface XSTPClientSchema {
	
	// Client Tags
	public static final String TAG_CLIENT = "client";
	public static final String TAG_CLNT_NAME = "name";
	public static final String TAG_CLNT_NAMESPACE = "namespace";
	public static final String TAG_CLNT_TYPE = "type";
	public static final String TAG_CLNT_PROPS = "properties";
	public static final String TAG_CLNT_DURABLE_NAME = "durable-name";
	public static final String TAG_CLNT_USERNAME = "username";
	
	// Client Values
	public static final int VAL_CLNT_NOVALUE = -1;
	
	// Client Type Values
	public static final String[] VAL_CLNT_TYPE = {
		"standard", 
		"browser", 
		"monitor-server",
		"monitor-director",
		"monitor-destination",
		"monitor-client"};
	// Client Type Indexes
	public static final int IDX_CT_STANDARD = 0;
	/**
	 * IDX_CT_ values must equal positions in VAL_CLNT_TYPE. That array holds the same six strings
	 * in the same order as VAL_TYPE in XSTPRegistrationSchema, so IDX_CT_ and IDX_TYPE_ agree
	 * index for index.
	 */
	public static final int IDX_CT_BROWSER = 1;
	public static final int IDX_CT_MON_SERVER = 2;
	public static final int IDX_CT_MON_DIRECTOR = 3;
	public static final int IDX_CT_MON_DESTINATION = 4;
	public static final int IDX_CT_MON_CLIENT = 5;
	
	// Client Properties Values
	public static final String[] VAL_CLNT_PROPS = {
		"standard", 
		"no-local"
	};
	// Client Properties Indexes
	public static final int IDX_CP_STANDARD = 0;
	public static final int IDX_CP_NOLOCAL = 1;
}
