/*
 * Names the XML tags that describe a server by host, port, sequence and guid, with -1 as the
 * no-value marker and 1 as the default sequence.
 */
package org.pelrenor.xstp.message.schema;

public interface XSTPServerSchema {
	// Server Tags
	public static final String TAG_SERVER = "server";
	public static final String TAG_SERV_HOST = "host";
	public static final String TAG_SERV_PORT = "port";
	public static final String TAG_SERV_SEQUENCE = "sequence";
	public static final String TAG_SERV_GUID = "guid";

	// Server Values
	public static final int VAL_SERV_NOVALUE = -1;

	public static final int DEF_SEQUENCE = 1;
}
