/*
 * Gives the XML tags that describe a director and its single type string, "standard", at
 * IDX_DRT_STANDARD (0). VAL_DIR_NOVALUE (-1) lies outside that one-entry array.
 */
package org.pelrenor.xstp.message.schema;

public interface XSTPDirectorSchema {
	
	// Director Tags
	public static final String TAG_DIRECTOR = "director";
	public static final String TAG_DIR_NAME = "name";
	public static final String TAG_DIR_NAMESPACE = "namespace";
	public static final String TAG_DIR_TYPE = "type";
	public static final String TAG_DIR_GUID = "guid";
	
	// Director Values
	public static final int VAL_DIR_NOVALUE = -1;
	
	// Director Type Values
	public static final String[] VAL_DIR_TYPE = {
		"standard"};
	// Director Type Indexes
	public static final int IDX_DRT_STANDARD = 0;



}
