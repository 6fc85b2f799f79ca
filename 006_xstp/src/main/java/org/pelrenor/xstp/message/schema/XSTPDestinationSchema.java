/*
 * Gives the XML tags that describe a destination and its three type strings, with IDX_DT_ indexes
 * into VAL_DEST_TYPE; for example, index 2 yields "queue".
 */
package org.pelrenor.xstp.message.schema;

public interface XSTPDestinationSchema {
	// Destination Tags
	public static final String TAG_DESTINATION = "destination";
	public static final String TAG_DEST_NAME = "name";
	public static final String TAG_DEST_NAMESPACE = "namespace";
	public static final String TAG_DEST_TYPE = "type";
	public static final String TAG_DEST_GUID = "guid";
	
	// Destination Values
	public static final int VAL_DEST_NOVALUE = -1;
	
	// Destination Type Values
	public static final String[] VAL_DEST_TYPE = {
		"unknown", 
		"topic", 
		"queue"};
	// Destination Type Indexes
	public static final int IDX_DT_UNKNOWN = 0;
	/**
	 * VAL_DEST_NOVALUE (-1) is not a valid index into VAL_DEST_TYPE, and using it as one throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final int IDX_DT_OPEN3_TOPIC = 1;
	public static final int IDX_DT_OPEN3_QUEUE = 2;

}
