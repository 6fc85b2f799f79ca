/*
 * Declares the remote interface of a stored server record. The record holds its key, its GUID and
 * its position in the server list. It also holds data items, indexed by data GUID and grouped by
 * group GUID. Items are created and removed through the record, so both indexes stay in step.
 */
package org.pelrenor.xstp.modules.persistence.ozone;

import java.io.Serializable;
import java.util.Vector;

import org.pelrenor.util.Open3GUID;
import org.ozoneDB.OzoneRemote;

public interface ServerItem extends OzoneRemote
{
    public void setServerKey_update(String serverKey);
    public void setServerID_update(Open3GUID serverID);
    public void setEntry_update(long entry);
    
    public String getServerKey();
    public Open3GUID getServerID();
    public long getEntry();
    public String getKey();

    public DataItem createAddData_update(Open3GUID groupID, 
					 Open3GUID dataID,
					 Serializable data,
					 int counter) throws Exception;
    public void setDataCounter(Open3GUID dataID, int counter);
    public int getDataCounter(Open3GUID dataID);
    public DataItem getData(Open3GUID dataID);
    public Vector getGroupData(Open3GUID groupID);
    public boolean dataExists(Open3GUID dataID);
    public boolean groupHasItems(Open3GUID groupID);
    public Vector getGroupIDs();
    public void removeData_update(Open3GUID dataID) throws Exception;
    public void removeGroupData_update(Open3GUID groupID) throws Exception;

}
