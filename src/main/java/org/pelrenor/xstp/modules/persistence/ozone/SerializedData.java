/*
 * Remote Ozone object interface exposing one serializable value to read and replace.
 */
package org.pelrenor.xstp.modules.persistence.ozone;

public interface SerializedData extends org.ozoneDB.OzoneRemote{

	public java.io.Serializable getData();
	public void setData_update(java.io.Serializable data);

}
