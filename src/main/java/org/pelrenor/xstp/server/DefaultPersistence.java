/*
 * Implements Persistence without storing anything: writes and removals discard their input,
 * lookups return null, and existence checks report false, so no method throws
 * PersistenceException.
 */
package org.pelrenor.xstp.server;

import java.io.Serializable;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.base.Persistence;
import org.pelrenor.xstp.base.PersistenceException;

public class DefaultPersistence implements Persistence {

  /**
   * Returns null for every server name, so callers get no stored GUID back.
   */
  public Open3GUID getServerGUID(String serverName) throws PersistenceException {
    return null;
  }

  public void setServerGUID(String serverName, Open3GUID guid) throws PersistenceException {
  }

  /**
   * Drops the item, so a following retrieveNext or exists for it still finds nothing.
   */
  public void persist(Open3GUID clientID, Open3GUID guid, Serializable toPersist) throws PersistenceException {

  }


  public Serializable retrieveNext(Open3GUID clientID) throws PersistenceException {
    return null;
  }


  public Serializable[] retrieveAll(Open3GUID clientID) throws PersistenceException {
    return null;
  }


  public Serializable retrieveAndDeleteNext(Open3GUID clientID) throws PersistenceException {
    return null;
  }


  public Serializable[] retrieveAndDeleteAll(Open3GUID clientID) throws PersistenceException {
    return null;
  }


  public void remove(Open3GUID guid) throws PersistenceException {

  }

  public void removeAll(Open3GUID clientID) throws PersistenceException {

  }


  /**
   * False for every guid, matching that persist keeps nothing.
   */
  public boolean exists(Open3GUID guid) throws PersistenceException {
    return false;

  }

  public boolean hasItems(Open3GUID clientID) throws PersistenceException {
    return false;

  }


  public void close() throws PersistenceException {

  }
}
