/*
 * Keeps one server's record in the database together with the data items filed under it. Each item
 * sits in two hashtables: _dataItems maps a data GUID to its item, and _groups maps a group GUID
 * to a Vector of that group's items. createAddData_update creates an item through the database and
 * files it in both tables. The removal methods take items out of the tables and delete them from
 * the database, and onDelete deletes the items left in _dataItems.
 */
package org.pelrenor.xstp.modules.persistence.ozone;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.pelrenor.util.Open3GUID;
import org.ozoneDB.OzoneObject;

public class ServerItemImpl extends OzoneObject implements ServerItem {
    public static final long serialVersionUID = 1L;

    private long _entry;
    private String _serverKey;
    private Open3GUID _serverID;
    
    /**
     * Data GUID to DataItem; the counter, lookup and existence methods read only this table.
     */
    private Hashtable _dataItems;
    /**
     * Group GUID to a Vector of DataItems; a group's entry is created when its first item is
     * added.
     */
    private Hashtable _groups;

    public ServerItemImpl() {
	_dataItems = new Hashtable();
	_groups = new Hashtable();
    }

    public void setServerKey_update(String serverKey) {
	_serverKey = serverKey;
    }

    public void setServerID_update(Open3GUID serverID) {
	_serverID = serverID;
    }

    public void setEntry_update(long entry) {
	_entry = entry;
    }
    
    public String getServerKey() {
	return _serverKey;
    }

    public Open3GUID getServerID() {
	return _serverID;
    }
    
    public long getEntry() {
	return _entry;
    }

    public String getKey() {
	return ServerItemImpl.getKey(_serverKey, _serverID);
    }

    /**
     * Joins the key and the GUID's string form with a colon, so key "alpha" and an ID printing as
     * "42" give "alpha:42"; a null serverID throws NullPointerException from toString.
     */
    public static String getKey(String  serverKey,
				Open3GUID serverID) {
	StringBuffer b = new StringBuffer();
	b.append(serverKey);
	b.append(":");
	b.append(serverID.toString());
	return b.toString();
    }

    public DataItem createAddData_update(Open3GUID groupID, 
					 Open3GUID dataID,
					 Serializable data,
					 int counter) throws Exception {
	DataItem item = (DataItem)database().createObject((DataItemImpl.class).getName());
	item.setInfo_update(groupID, dataID, counter, data);

	Vector v = (Vector)_groups.get(groupID);
	if (v == null) {
	    v = new Vector();
	    _groups.put(groupID, v);
	}
	v.addElement(item);
	// A second item with the same dataID replaces the first one here, but both stay in the group
	// Vector.
	_dataItems.put(dataID,item);

	return item;
    }
    
    public void setDataCounter(Open3GUID dataID, int counter) {
	// The dataID must exist: for an unknown ID d is null and the call throws NullPointerException,
	// so callers can check dataExists first.
	DataItem d = (DataItem)_dataItems.get(dataID);
	d.setCounter_update(counter);
    }

    public int getDataCounter(Open3GUID dataID) {
	DataItem d = (DataItem)_dataItems.get(dataID);
	return d.getCounter();
    }

    public boolean dataExists(Open3GUID dataID) {
	return _dataItems.get(dataID) != null;
    }
    
    public boolean groupHasItems(Open3GUID groupID) {
	Vector v = (Vector)_groups.get(groupID);
	if (v == null) {
	    return false;
	}
	return v.size() > 0;
    }

    public DataItem getData(Open3GUID dataID) {
	return (DataItem)_dataItems.get(dataID);
    }
    
    /**
     * Returns the stored Vector itself, so changing it changes the group; an unknown group gets a
     * fresh empty Vector that is not stored.
     */
    public Vector getGroupData(Open3GUID groupID) {
	Vector v = (Vector)_groups.get(groupID);
	if (v == null) {
	    v = new Vector();
	}
	return v;
    }
    
    public Vector getGroupIDs() {
	// Copies the group keys into a new Vector, so later changes to _groups do not alter the
	// result.
	Vector v = new Vector(_groups.size());
	Enumeration e = _groups.keys();
	while (e.hasMoreElements()) {
	    v.addElement(e.nextElement());
	}
	return v;
    }

    public void removeData_update(Open3GUID dataID) throws Exception {
	DataItem item = (DataItem)_dataItems.remove(dataID);
	if (item != null) {
	    Vector v = (Vector)_groups.get(item.getClientID());
	    if (v != null) {
		v.removeElement(item);
		// Drops a group once its last item is gone, which keeps groupHasItems and getGroupIDs from
		// reporting empty groups.
		if (v.size() == 0) {
		    _groups.remove(item.getClientID());
		}
	    }
	    // Reached only when the dataID was indexed; an unknown dataID changes nothing.
	    database().deleteObject(item);
	}
    }
    
    public void removeGroupData_update(Open3GUID groupID) throws Exception {
	Vector v = (Vector)_groups.get(groupID);
	if (v != null) {
	    Enumeration e = v.elements();
	    while (e.hasMoreElements()) {
		DataItem item = (DataItem)e.nextElement();
		_dataItems.remove(item.getObjectID());
		database().deleteObject(item);
	    }
	    // The group entry is removed only after the loop, because the loop walks that group's own
	    // Vector.
	    _groups.remove(groupID);
	}
    }

    /**
     * Deletes from the database every item still indexed in _dataItems.
     */
    public void onDelete() throws Exception {
	Enumeration e = _dataItems.elements();
	while (e.hasMoreElements()) {
	    DataItem item = (DataItem)e.nextElement();
	    database().deleteObject(item);
	}
	
    }

}
