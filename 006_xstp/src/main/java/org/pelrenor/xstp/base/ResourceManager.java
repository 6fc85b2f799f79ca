package org.pelrenor.xstp.base;

import org.pelrenor.util.Open3GUID;

/**
 * This owns the client pool, persistence and configuration that participants share.
 * Open3ParticipantBase reads its destination config through getConfiguration() at construction.
 */
public interface ResourceManager extends Runnable {
  /**
   * returns the router participant
   */
  public Participant getRouter();
  
  /**
   * adds a client to the client pool
   *
   * @param client - the participant to be added to the pool
   */
  public boolean addToClientPool(Participant client);

  /**
   * looks in the client pool for the GUID specified
   * 
   * @param clientID - the GUID to find the client under
   * @return a Participant if found - null if not
   */
  public Participant findClient(Open3GUID clientID);

  /**
   * this method is to change a client's GUID to the one given in newID 
   * 
   * @param newID - the new GUID for the client
   * @param part - the participant that is to have the changed GUID
   */
  public boolean changeClientID(Open3GUID newID, Participant part);

  /**
   * return the persistence object being interfaced with
   */
  public Persistence getPersistence();

  /**
   * returns the server configuration object
   */
  public Configuration getConfiguration();

  /**
   * returns the unique ID for this server
   */
  public Open3GUID getGUID();
}
