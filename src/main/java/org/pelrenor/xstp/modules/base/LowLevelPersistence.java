package org.pelrenor.xstp.modules.base;

import java.io.Serializable;

import org.pelrenor.util.Open3GUID;

/**
 * LowLevelPersistence interface
 * 
 */
public interface LowLevelPersistence {
    /**
     * Maps a server-id key to its GUID; checkServerInfo in HighLevelPersistence builds on this
     * pair.
     */
    public void setServerID(String sidKey, Open3GUID uid) throws PersistenceException;

    /**
     * Reads back the GUID stored for a server-id key by setServerID.
     */
    public Open3GUID getServerID(String sidKey) throws PersistenceException;

    /**
     * Lists every key that has had a server ID stored.
     */
    public String[] getAllServerKeys() throws PersistenceException;

    /**
     * stores an <code>Object</code> in the persistence mechanism and associates
     * it with an id
     * 
     * @param pid persist id (tree) to store the data under
     * @param key id to associate data with
     * @param data data to persist
     * 
     * @throws PersistenceException if any errors occur
     */
    public void persist(Open3GUID pid, Open3GUID key, Serializable data) throws PersistenceException;

    /**
     * stores an <code>Object</code> in the persistence mechanism and associates
     * it with a source id and counter
     * 
     * @param pid Primary persistence key (destinationID) or parentID
     * @param key id to associate data with
     * @param data Serializable data to persist
     * @param counter <i>OPTIONAL</i> used as secondary persistence key
     * 
     * @throws PersistenceException if any errors occur
     */
    public void persist(Open3GUID pid, Open3GUID key, Serializable data, int counter) throws PersistenceException;

    /**
     * check's to see if the data is persisted
     * 
     * @param key id of the data to search for
     * 
     * @return true if data is found, otherwise false
     * 
     * @throws PersistenceException if any errors occur
     */
    public boolean exists(Open3GUID key) throws PersistenceException;

    /**
     * check's to see if there is any contents in the tree under the persist id<br>
     * <br>
     * Note: tree contents may be of any depth
     * 
     * @param pid id of the persisted data to search for
     * 
     * @return true if tree has contents, otherwise false
     * 
     * @throws PersistenceException if any errors occur
     */
    public boolean hasItems(Open3GUID pid) throws PersistenceException;

    /**
     * retrieves an Object from the persistence mechanism
     * 
     * @param key id of the data to retrieve
     * 
     * @return Object corresponding to the specified id or <code>null</code> if
     * not found
     * 
     * @throws PersistenceException if any errors occur
     */
    public Serializable retrieve(Open3GUID key) throws PersistenceException;

    /**
     * retrieves the tree contents
     * 
     * @param pid id of the persisted data to search for
     * 
     * @return Serializable[] retrieved tree contents
     * 
     * @throws PersistenceException if any errors occur
     */
    public Serializable[] retrieveAll(Open3GUID pid) throws PersistenceException;

    /**
     * retrieves ALL items stored in all trees in persistence mechanism
     * 
     * @return Serializable[] retrieved tree contents
     * 
     * @throws PersistenceException if any errors occur
     */
    public Serializable[] retrieveAll() throws PersistenceException;

    /**
     * retrieves counter associated with this persist id
     * 
     * @param pid id of the destination
     * 
     * @return counter associated with the specific persist id
     * 
     * @throws PersistenceException if any errors occur
     */
    public int getCounter(Open3GUID pid) throws PersistenceException;

    /**
     * increments (or decrements) the counter associated with the persist id of
     * the specified destination
     * 
     * @param pid id of containing persist node
     * @param delta value to increment/decrement counter by (-/+)
     * 
     * @throws PersistenceException if any errors occur
     */
    public void changeCounter(Open3GUID pid, int delta) throws PersistenceException;

    /**
     * returns the tree keys for the specific persist id
     * 
     * @param pid the persist id
     * 
     * @return Open3GUID[] list of tree keys
     * 
     * @throws PersistenceException if any errors occur
     */
    public Open3GUID[] getAllDataID(Open3GUID pid) throws PersistenceException;

    /**
     * returns a list of all keys in all trees
     * 
     * @return Open3GUID[] list of keys
     * 
     * @throws PersistenceException if any errors occur
     */
    public Open3GUID[] getAllDataID() throws PersistenceException;

    /**
     * returns an Open3GUID array of all persist IDs currently stored
     * 
     * @return Open3GUID array persist IDs currently stored
     * 
     * @throws PersistenceException if any errors occur
     */
    public Open3GUID[] getAllPersistID() throws PersistenceException;

    /**
     * removes the data associated with key from the persistence mechanism
     * 
     * @param key id of the data to remove
     * 
     * @throws PersistenceException if any errors occur
     */
    public void remove(Open3GUID key) throws PersistenceException;

    /**
     * removes the has/tree associated with pid from the persistence mechanism
     * 
     * @param pid id of the tree/node to remove
     * 
     * @throws PersistenceException if any errors occur
     */
    public void removeAll(Open3GUID pid) throws PersistenceException;

    /**
     * gives persistence mechanism a chance to perform any "last second" cleanup
     */
    public void close() throws PersistenceException;
}
