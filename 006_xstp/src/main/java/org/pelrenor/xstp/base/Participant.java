package org.pelrenor.xstp.base;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.message.XSTPMessage;

/**
 * A participant runs on its own thread and takes messages through its queue. The optional second
 * argument names the sending participant, and it may be null.
 */
public interface Participant extends Runnable {
  /**
   * Returns the length of the queue
   */
  public int getQueueLength();

  /** 
   * adds a message to the queue of messages.
   */
  public boolean addToQueue(XSTPMessage msg);

  /** 
   * adds a message to the queue of messages.
   */
  public boolean addToQueue(XSTPMessage msg, Participant p);

  /**
   * Tells the participant to shut down
   */
  public void shutdown();

  /**
   * returns the unique ID of this participant
   */
  public Open3GUID getGUID();
}
