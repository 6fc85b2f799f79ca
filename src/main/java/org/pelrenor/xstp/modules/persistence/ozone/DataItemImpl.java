/*
 * Ozone database object that keeps a client ID, object ID and counter in its own fields, and keeps
 * the payload in a separate SerializedData object named by the object ID string. setInfo_update
 * must run before getData, hashCode or onDelete, because each of them dereferences the IDs that
 * setInfo_update sets.
 */
package org.pelrenor.xstp.modules.persistence.ozone;

import java.io.Serializable;

import org.pelrenor.util.Open3GUID;
import org.ozoneDB.OzoneObject;

public class DataItemImpl extends OzoneObject implements DataItem
{
	public static final long serialVersionUID = 1L;
	
	private int _counter;
	private Open3GUID _clientID;
	private Open3GUID _objectID;
	
	public void setInfo_update(Open3GUID clientID, Open3GUID objectID, int counter, Serializable data) throws Exception
	{
		_clientID = clientID;
		_objectID = objectID;
		_counter = counter;
		
		// the payload is stored in a separate named object keyed by the object ID
		((SerializedData)database().createObject(SerializedDataImpl.class.getName(),0,_objectID.toString())).setData_update(data);
	}
	public Serializable getData() throws Exception
	{
		return ((SerializedData)database().objectForName(_objectID.toString())).getData();
	}
	
	public void setCounter_update(int counter)
	{
		_counter = counter;
	}
	public int getCounter()
	{
		return _counter;
	}
	
	public Open3GUID getClientID()
	{
		return _clientID;
	}
	public Open3GUID getObjectID()
	{
		return _objectID;
	}
	
	public int hashCode()
	{
		// Combines the counter, client ID and object ID with multiplier 31; these are the same
		// three fields that equals compares, so equal items hash alike.
		return ((31*_counter)+_clientID.hashCode())*31+_objectID.hashCode();
	}
	
	public boolean equals(Object obj)
	{
		boolean equals = false;
		
		if (obj instanceof DataItem)
		{
			DataItem item = (DataItem)obj;
			if (item.getCounter() == _counter &&
				item.getClientID().equals(_clientID) &&
				item.getObjectID().equals(_objectID))
				equals = true;
		}
		
		return equals;
	}
	
	/**
	 * Looks up the payload object by the object ID name and deletes it as well, so it does not
	 * stay behind once this item is deleted.
	 */
	public void onDelete() throws Exception
	{
		SerializedData data = (SerializedData)database().objectForName(_objectID.toString());
		database().deleteObject(data);
	}
}
