package org.pelrenor.xstp.destination;

import java.util.Enumeration;
import java.util.Vector;

import org.pelrenor.xstp.config.Param;
import org.pelrenor.xstp.config.ParamEnumeration;
import org.pelrenor.xstp.config.ParamType;

/** This is the configurable parameters for a Destination.
 * These correspond directly to the members of a Destination implementation.
 */
public class DestinationSchema extends ParamEnumeration
{
  /**
   * These statics are declared before the constants so they are initialised when each constant's
   * constructor runs; moving them below would reset the chain and list.
   */
  private static int _nextIndex = 0;
  private static DestinationSchema _first = null;
  private static DestinationSchema _last = null;
  private static Vector _vect = new Vector();

  /** Maximum allowed registrants of a destination at a time. 
   */
  public static final DestinationSchema MAX_REGISTRANTS = 
  new DestinationSchema
  (new Param("max-registrants", "0", ParamType.INT));
        
  /** Logging timer interval. 
   */
  public static final DestinationSchema LOG_TIMER = 
  new DestinationSchema
  (new Param("log-timer", new Integer(3600).toString(), ParamType.INT));
        
  /** A ReportType.
   */ 
  public static final DestinationSchema REPORT_TYPE =
  new DestinationSchema
  (new Param("report-type", "2", ParamType.INT));
        
  /** Number of messages to retain in memory. 
   */
  public static final DestinationSchema MEMORY_HOLD = 
  new DestinationSchema
  (new Param("memory-hold", new Integer(100).toString(), ParamType.INT));
        
  /** The maximum number of messages the destination will hold at one time.
   */
  public static final DestinationSchema MAX_MESSAGES = 
  new DestinationSchema
  (new Param("max-messages", "0", ParamType.INT));
        
  /** The maximum number of outstanding acknowledgments allowed by the destination.
  */
  public static final DestinationSchema OUTSTANDING_ACK_LIMIT =
  new DestinationSchema
  (new Param("outstanding-ack-limit", new Integer(10).toString(), ParamType.INT));

  /** The interval at which expired messages are cleaned.
   */
  public static final DestinationSchema CLEAN_EXPIRED_INTERVAL =
  new DestinationSchema
  (new Param("clean-expired-interval", new Integer(10).toString(), ParamType.INT)); 
    
  /** The no-use time limit; 0 disables the no-use check.
   */
  public static final DestinationSchema NO_USE_TIMELIMIT =
  new DestinationSchema
  (new Param("no-use-timelimit", new Integer(0).toString(), ParamType.INT));

  /** Enables or disables statistic monitoring for this destination.
   */
  public static final DestinationSchema STAT_MONITOR =
  new DestinationSchema
  (new Param("stat-monitor", new Boolean(false).toString(), ParamType.BOOLEAN));

  /** Enables or disables registration monitoring for this destination.
   */
  public static final DestinationSchema REG_MONITOR =
  new DestinationSchema
  (new Param("reg-monitor", new Boolean(false).toString(), ParamType.BOOLEAN));

  /** Enables or disables message monitoring for this destination.
   */

  public static final DestinationSchema MSG_MONITOR =
  new DestinationSchema
  (new Param("msg-monitor", new Boolean(true).toString(), ParamType.BOOLEAN));

  /** Determines which delivery algorithm to use.
   */
  public static final DestinationSchema DELIVERY_ALGORITHM = 
  new DestinationSchema
  (new Param("delivery-algorithm", new Integer(1).toString(), ParamType.INT));
        
  private DestinationSchema(Param param)
  {
    // Indexes are handed out in declaration order, so MAX_REGISTRANTS is 0 and get(index) matches
    // the order of the constants below.
    super(param, _nextIndex++, _first, _last);
    if(_first == null)
    {
      _first = this;
      _last = _first;
    }
    else
    {
      // Only _last moves forward; linking to the previous entry is left to the ParamEnumeration
      // constructor, which receives the old first and last.
      _last = this;
    }

    _vect.addElement(this);
  }  

  /**
   * Equals the number of constants declared, since each constructor call increments it once.
   */
  public static final int getNumLevels()
  {
    return _nextIndex;
  }
    
  public static final DestinationSchema getFirst()
  {
    return _first;
  }
    
  public static final DestinationSchema getLast()
  {
    return _last;
  }
    
  public static final Enumeration elements()
  {
    return _vect.elements();
  }
    
  public static final DestinationSchema get(int index)
  {
    return (DestinationSchema)_vect.elementAt(index);
  }

  /**
   * A linear scan by exact, case-sensitive name; returns null when no parameter has that name.
   */
  public static final DestinationSchema forName(String name)
  {
    Enumeration elems = DestinationSchema.elements();
    while(elems.hasMoreElements())
    {
      ParamEnumeration temp = (ParamEnumeration)elems.nextElement();
      if(temp.getName().equals(name))
      {
        return (DestinationSchema)temp;
      }
    }
    return null;
  }  
}
