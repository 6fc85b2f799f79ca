/*
 * Keeps the server records in three indexes: _keyList by server key, _idList by GUID, and
 * _entryList in the order they were added. Each record stores its own position in _entryList as
 * its entry. Adding a record sets that entry, and removing one renumbers the records after it so
 * each entry keeps matching its position.
 */
package org.pelrenor.xstp.modules.persistence.ozone;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.pelrenor.util.Open3GUID;
import org.ozoneDB.OzoneObject;

public class ServerListImpl extends OzoneObject implements ServerList {
    public static final long serialVersionUID = 1L;

    private Hashtable _keyList;
    private Hashtable _idList;
    private Vector _entryList;

    
    public ServerListImpl() {
	_keyList = new Hashtable();
	_idList = new Hashtable();
	_entryList = new Vector();
    }

    
    public void addServer_update(ServerItem server) {
	_keyList.put(server.getServerKey(), server);
	_idList.put(server.getServerID(), server);
	_entryList.addElement(server);
	// indexOf gives the first slot holding server, which for a new server is the last one: with
	// three servers already listed it gets entry 3.
	server.setEntry_update(_entryList.indexOf(server));
    }

    public ServerItem createAddServer_update(String serverKey,
					     Open3GUID serverID) throws Exception {
	ServerItem s = (ServerItem)database().createObject((ServerItemImpl.class).getName());
	s.setServerKey_update(serverKey);
	s.setServerID_update(serverID);
	
	addServer_update(s);
	return s;
    }

    public ServerItem getServerByEntry(long entry) {
	// The long entry is cast to int; a position outside the list makes elementAt throw
	// ArrayIndexOutOfBoundsException.
	return (ServerItem)_entryList.elementAt((int)entry);
    }
    
    public ServerItem getServerByServerKey(String serverKey) {
	return (ServerItem)_keyList.get(serverKey);
    }

    public ServerItem getServerByServerGUID(Open3GUID serverID) {
	return (ServerItem)_idList.get(serverID);
    }
    
    public void removeServer_update(ServerItem server) throws Exception {
	_keyList.remove(server.getServerKey());
	_idList.remove(server.getServerID());
	int entry = (int)server.getEntry();
	_entryList.removeElementAt(entry);
	// Later records shift down one slot, so their entries are rewritten: removing entry 1 from 0,
	// 1, 2 turns the former entry 2 into 1.
	for (int i = entry; i < _entryList.size(); i++) {
	    ((ServerItem)_entryList.elementAt(i)).setEntry_update(i);
	}

	database().deleteObject(server);
    }

    public Vector elements() {
	// Returns the live list itself, not a copy.
	return _entryList;
    }

    public void onDelete() throws Exception {
	Enumeration e = _entryList.elements();
	while (e.hasMoreElements()) {
	    ServerItem server = (ServerItem)e.nextElement();
	    database().deleteObject(server);
	}
    }


}
