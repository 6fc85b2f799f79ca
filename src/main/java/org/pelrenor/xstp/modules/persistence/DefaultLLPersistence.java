package org.pelrenor.xstp.modules.persistence;

import java.io.Serializable;
import java.util.Vector;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.modules.base.LowLevelPersistence;
import org.pelrenor.xstp.modules.base.NoOpModuleBase;
import org.pelrenor.xstp.modules.base.PersistenceException;

/**
 * A low level persistence service that stores nothing.
 */
public class DefaultLLPersistence extends NoOpModuleBase
  implements LowLevelPersistence {
    //========================================================================
    // Data members
    //========================================================================

    //------------------------------------------------------------------------
    // Class (static) data and constants
    //------------------------------------------------------------------------

    /**
     * The name of this module.
     */
    public static final String GENERIC_NAME = "persistence";

    //========================================================================
    // Methods
    //========================================================================

    //------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------

    /**
     * Creates a default persistence service.
     */
    public DefaultLLPersistence() {
        // Shares the module name "persistence" with DefaultHLPersistence.
        super(GENERIC_NAME);
    }

    //------------------------------------------------------------------------
    // LowLevelPersistence overrides
    //------------------------------------------------------------------------

    public Vector getServerKeys()
      throws PersistenceException {
        // A fresh empty Vector each call, so callers may modify it without affecting later calls.
        return new Vector();
    }

    /**
     * Returns the GUID of a server if it is in the list of servers.
     *
     * @return the GUID of a server.
     */
    public Open3GUID getServerID(String key)
      throws PersistenceException {
        // No server is ever stored, so every key reports no GUID.
        return null;
    }

    public void setServerID(String key, Open3GUID id)
      throws PersistenceException {
        // Writes that would need storage throw, whereas reads report empty results and removals do
        // nothing.
        throw new PersistenceException("Operation not supported");
    }

    /**
     * @return the keys of all the servers.
     */
    public String[] getAllServerKeys()
      throws PersistenceException {
        // Empty arrays keep callers that loop over the result working without a null check.
        return new String[0];
    }

    public void persist(Open3GUID id, Open3GUID subID, Serializable datum)
      throws PersistenceException {
        throw new PersistenceException("Operation not supported");
    }

    public void persist(Open3GUID id, Open3GUID subID, Serializable datum,
                        int counter) throws PersistenceException {
        throw new PersistenceException("Operation not supported");
    }

    /**
     * @return the value of a counter.
     */
    public int getCounter(Open3GUID id)
      throws PersistenceException {
        throw new PersistenceException("Operation not supported");
    }

    public void changeCounter(Open3GUID id, int delta)
      throws PersistenceException {
        throw new PersistenceException("Operation not supported");
    }

    /**
     * @return a retrieved object.
     */
    public Serializable retrieve(Open3GUID id)
      throws PersistenceException {
        // Always null, matching exists returning false for every ID.
        return null;
    }

    /**
     * @return all recorded objects.
     */
    public Serializable[] retrieveAll(Open3GUID id)
      throws PersistenceException {
        return new Serializable[0];
    }

    /**
     * @return all recorded objects.
     */
    public Serializable[] retrieveAll()
      throws PersistenceException {
        return new Serializable[0];
    }

    /**
     * @return the IDs of all recorded objects.
     */
    public Open3GUID[] getAllDataID(Open3GUID id)
      throws PersistenceException {
        return new Open3GUID[0];
    }

    /**
     * @return the IDs of all recorded objects.
     */
    public Open3GUID[] getAllDataID()
      throws PersistenceException {
        return new Open3GUID[0];
    }

    /**
     * @return the IDs of all recorded clients.
     */
    public Open3GUID[] getAllPersistID()
      throws PersistenceException {
        return new Open3GUID[0];
    }

    /**
     * Removal succeeds silently, because there is never anything to remove.
     */
    public void remove(Open3GUID id)
      throws PersistenceException {
        // NO-OP
    }

    public void removeAll(Open3GUID id)
      throws PersistenceException {
        // NO-OP
    }

    /**
     * @return <code>true</code> if the given object exists.
     */
    public boolean exists(Open3GUID id)
      throws PersistenceException {
        return false;
    }

    /**
     * @return <code>true</code> if the given client has items.
     */
    public boolean hasItems(Open3GUID id)
      throws PersistenceException {
        return false;
    }

    public void close()
      throws PersistenceException {
        // NO-OP
    }
}
