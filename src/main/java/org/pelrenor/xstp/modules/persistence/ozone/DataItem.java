/*
 * Remote interface for a database item that holds a client ID, an object ID, a counter and a
 * serializable payload, which setInfo_update stores and getData reads back.
 */
package org.pelrenor.xstp.modules.persistence.ozone;

import java.io.Serializable;

import org.pelrenor.util.Open3GUID;
import org.ozoneDB.OzoneRemote;

public interface DataItem extends OzoneRemote
{
	public void setInfo_update(Open3GUID clientID, Open3GUID objectID, int counter, Serializable data) throws Exception;
	public Serializable getData() throws Exception;
	
	public void setCounter_update(int counter);
	public int getCounter();
	
	public Open3GUID getClientID();
	public Open3GUID getObjectID();
	
	public int hashCode();
	public boolean equals(Object obj);
}
