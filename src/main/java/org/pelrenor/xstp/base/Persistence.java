package org.pelrenor.xstp.base;

import java.io.Serializable;

import org.pelrenor.util.Open3GUID;

/**
 * This interface is to be implemented by all objects that 
 * wish to persist data that the user sends.
 */

public interface Persistence {

  /**
   * This method is to return the serverID for the given serverName.
   */
  public Open3GUID getServerGUID(String serverName) 
    throws PersistenceException;

  /**
   * This method is to set the serverID for the given serverName.
   */
  public void setServerGUID(String serverName, Open3GUID serverGUID) 
    throws PersistenceException;

  /** 
   * Persist the data for the address id
   */
  public void persist(Open3GUID clientID, 
                      Open3GUID msgId, 
                      Serializable msg) throws PersistenceException;

  /** 
   * Retrieve the data for the next available address id
   */
  public Serializable retrieveNext(Open3GUID clientID) 
    throws PersistenceException;

  /**
   * Retrieve all data for the address id. 
   */
  public Serializable[] retrieveAll(Open3GUID clientID) 
    throws PersistenceException;

  /** 
   * Retrieve and delete the data for the next available address id
   */
  public Serializable retrieveAndDeleteNext(Open3GUID clientID) 
    throws PersistenceException;

  /**
   * Retrieve and delete all data for the address id. 
   */
  public Serializable[] retrieveAndDeleteAll(Open3GUID clientID) 
    throws PersistenceException;

  /**
   * Removes data related to this address id.
   */
  public void remove(Open3GUID clientID) throws PersistenceException;

  /**
   * Removes all data related to this address id.
   */
  public void removeAll(Open3GUID clientID) throws PersistenceException;

  /**
   * Returns true if there is data persisted for this ID.
   */
  public boolean exists(Open3GUID clientID) throws PersistenceException;

  /**
   * Returns true if there is data persisted for this ID.
   */
  public boolean hasItems(Open3GUID clientID) throws PersistenceException;

  /**
   *  Closes the connection used by persistence
   */
  public void close() throws PersistenceException;
}
