package org.pelrenor.xstp.destination;

/** Data flow statistics for a Destination.
*/
public class DestinationStatistics
{
  /** when statistics started being tracked.
   */
  public long _startTime;
    
  /** when statistics stopped being tracked.
   */
  public long _stopTime;
    
  /** number of acks accepted.
   */
  public long _ackAccepted;
    
  /** number of acks rejected.
   */
  public long _ackRejected;
    
  /** number of acks saved.
   */
  public long _ackSaved;

  /** number of accepted Registration add requests received.
   */
  public long _regAddAccepted;

  /** number of rejected Registration add requests received.
   */
  public long _regAddRejected;

  /** number of accepted Registration remove requests received. 
   */
  public long _regRemAccepted;

  /** number of rejected Registration remove requests received.
   * This is caused by Registration remove requests for which no corresponding client could be
   * found.
   */
  public long _regRemRejected;

  /** number of messages received of all types.
   */
  public long _msgReceived;

  /** number of messages processed of all types.
   */
  public long _msgProcessed;

  /** number of messages rejected/ignored of all types.
   */
  public long _msgIgnored;

  /** number of messages expired of all types.
   */
  public long _msgExpired;

  /** number of data messages received.
   */
  public long _dataReceived;

  /** number of data messages processed.
   */
  public long _dataProcessed;

  /** number of data messages rejected/ignored.
   */
  public long _dataIgnored;

  /** number of data messages expired.
   */
  public long _dataExpired;
    
  /** number of data messages stored after removal from queue.
   */
  public long _dataReinstated;
    
  /** number of data messages stored as undeliverable.
   */
  public long _dataUndelivered;
    
  /** number of data deliveries to clients.
   */
  public long _clientDataDeliveries;
    
  /** Set the statistics start time to current time.
   */
  public void markStart()
  {
    // Wall-clock milliseconds, so intervals computed from these times shift if the system clock is
    // adjusted.
    _startTime = System.currentTimeMillis();
  }
    
  /** Set the statistics stop time to current time.
   */
  public void markStop()
  {
    // Stays 0 until markStop is called, so a zero value means tracking is still running.
    _stopTime = System.currentTimeMillis();
  } 
}
