/*
 * Declares the remote interface of the server list, where records are found by list position,
 * server key or server GUID; adding and removing go through the list so all three lookups agree.
 */
package org.pelrenor.xstp.modules.persistence.ozone;

import java.util.Vector;

import org.pelrenor.util.Open3GUID;
import org.ozoneDB.OzoneRemote;

public interface ServerList extends OzoneRemote
{
    public void addServer_update(ServerItem server);
    public ServerItem createAddServer_update(String serverKey,
					     Open3GUID serverID) throws Exception;
    public ServerItem getServerByEntry(long entry);
    public ServerItem getServerByServerKey(String serverKey);
    public ServerItem getServerByServerGUID(Open3GUID serverID);
    public void removeServer_update(ServerItem server) throws Exception;
    public Vector elements();
}
