package org.pelrenor.xstp.modules.persistence;

import java.io.Serializable;
import java.util.Vector;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.config.CoreComponent;

/**
 * A driver giving access to a persistent data store.
 */
public interface DataStoreDriver {

    /**
     * Called with the configuration before the driver is used; failures are reported as
     * DataStoreException.
     */
    public abstract void setConfiguration(CoreComponent config)
        throws DataStoreException;

    /**
     * Registers a server under a string key together with its GUID; the other server lookups
     * resolve key or GUID to a long server ID.
     */
    public abstract void insertServer(String key, Open3GUID id)
        throws DataStoreException;

    public abstract void removeServer(long serverID)
        throws DataStoreException;

    /**
     * Returns the server with the given GUID.
     * @return the server with the given GUID.
     */
    public abstract long getServerByGUID(Open3GUID serverID)
        throws DataStoreException;

    /**
     * Returns the server with the given key.
     * @return the server with the given key.
     */
    public abstract long getServerByKey(String key)
        throws DataStoreException;

    /**
     * @return a list of server keys.
     */
    public abstract Vector getServerKeys()
        throws DataStoreException;

    /**
     * @return the key of the server with the given ID.
     */
    public abstract String getServerKey(long serverID)
        throws DataStoreException;

    /**
     * @return the server GUID with the given ID.
     */
    public abstract Open3GUID getServerID(long serverID)
        throws DataStoreException;

    /**
     * The ownerID is the long server ID, so a stored object is keyed by owner and id, with subID
     * tying it to a client.
     */
    public abstract void persistObject(long ownerID, Open3GUID id,
                                       Open3GUID subID, Serializable datum)
        throws DataStoreException;

    /**
     * Same as the other form but sets an initial counter, which changeObjectCounter later moves by
     * a signed delta.
     */
    public abstract void persistObject(long ownerID, Open3GUID id,
                                       Open3GUID subID, Serializable datum,
                                       int counter)
        throws DataStoreException;

    public abstract void changeObjectCounter(long ownerID, Open3GUID id,
                                             int delta)
        throws DataStoreException;

    /**
     * @return return true if an object exist in the storage for the given ID.
     */
    public abstract boolean exists(long ownerID, Open3GUID id)
        throws DataStoreException;

    /**
     * @return true if the given server has something in the storage.
     */
    public abstract boolean hasItems(long ownerID, Open3GUID id)
        throws DataStoreException;

    public abstract void removeObject(long ownerID, Open3GUID id)
        throws DataStoreException;

    /**
     * Removes every object the owner holds for the client named by subID.
     */
    public abstract void removeClientObjects(long ownerID, Open3GUID subID)
        throws DataStoreException;

    /**
     * @return an object or null if not found.
     */
    public abstract Serializable getObject(long ownerID, Open3GUID id)
        throws DataStoreException;

    /**
     * @return the counter of the object with the given ID.
     */
    public abstract int getObjectCounter(long ownerID, Open3GUID id)
        throws DataStoreException;

    /**
     * @return the list of client objects in the storage with the given ID.
     */
    public abstract Vector getClientObjects(long ownerID, Open3GUID subID)
        throws DataStoreException;

    /**
     * @return a list of client GUIDs or <code>null</code> if none found.
     */
    public abstract Vector getClientObjectIDs(long ownerID, Open3GUID subID)
        throws DataStoreException;

    /**
     * @return the list of clients in the storage with the given ID.
     */
    public abstract Vector getServerClients(long ownerID)
        throws DataStoreException;

    /**
     * After close, isClosed reports true.
     */
    public abstract void close()
        throws DataStoreException;

    /**
     * @return <code>true</code> if the storage is close.
     */
    public abstract boolean isClosed();
}
