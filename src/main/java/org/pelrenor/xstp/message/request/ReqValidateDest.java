package org.pelrenor.xstp.message.request;

import org.pelrenor.xstp.message.BaseMessage;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPRequest;

/**
 * XML Message Wrapper for a request to validate the existence of an XSTPDestination on the server.
 */
public class ReqValidateDest extends XSTPRequest
{
  private BaseTreeMessage _destInfo = null;

  /**
   * Default constructor.
   */
  public ReqValidateDest()
  {
    super();
    // "validate-dest" request type
    setRequestType(IDX_RID_VALIDATE_DEST);
    // The dest-info node is kept in a field and set as the body, so the setters edit the body
    // through it.
    _destInfo = new BaseTreeMessage("dest-info", null, false);
    setBody(_destInfo);
  }

  /**
   * Constructor. Set the session ID and the destination.
   *
   * @param      int sessionID - The client's assigned session ID.
   *
   * @param    XSTPDestination destination - Information specific to the destination.
   */
  public ReqValidateDest(int sessionID, XSTPDestination destination)
  {
    this();
    setSessionID(sessionID);
    setDestination(destination);
  }

  /**
   * Set the client's assigned session ID.
   *
   * @param      int sessionID - The unique session ID assigned to the client after registration
   *
   * @return      void
   */
  public void setSessionID(int sessionID)
  {
    // Removing first leaves a single sessionID attribute when this setter is called more than
    // once.
    _destInfo.removeAtt("sessionID");
    _destInfo.addAtt("sessionID", new Integer(sessionID).toString());
  }

  /**
   * Set the information for the XSTPDestination that will be validated.
   *
   * @param   XSTPDestination destination - Information specific to the destination.
   *
   * @return      void
   */
  public void setDestination(XSTPDestination destination)
  {
    // The cast requires the destination's base message to be a BaseTreeMessage, or a
    // ClassCastException is thrown.
    BaseTreeMessage baseMessage = (BaseTreeMessage)destination.getBaseMessage();
    // An earlier child with the same name is removed first, so one destination node of that name
    // is kept.
    _destInfo.removeChild(baseMessage.getName());
    _destInfo.addChild(baseMessage);
  }

  /**
   * Get the client's assigned session ID.
   *
   * @return      int sessionID - The unique session ID assigned to the client after registration, or -1 if not set.
   */
  public int getSessionID()
  {
    String session = _destInfo.getAtt("sessionID");
    if (session != null)
    {
      // An attribute that is not a decimal number makes Integer.valueOf throw
      // NumberFormatException.
      return Integer.valueOf(session).intValue();
    }
    return -1;
  }

  /**
   * Get the information for the XSTPDestination that will be validated.
   *
   * @return   XSTPDestination destination - Information specific to the destination.
   */
  public XSTPDestination getDestination()
  {
    // Only the first child of dest-info is read as the destination.
    BaseTreeMessage theDestInfo = _destInfo.getChild();
    if (theDestInfo != null)
    {
      XSTPDestination dest = new XSTPDestination();
      dest.setBaseMessage(theDestInfo);
      return dest;
    }
    return null;
  }

  /**
   * Overwritten here for local referencing. Replace the current BaseMessage with a new one.
   *
   * @param   BaseMessage baseMessage - The new BaseMessage.
   *
   * @return  boolean - True if the new BaseMessage is the correct type, false otherwise.
   */
  public boolean setBaseMessage(BaseMessage baseMessage)
  {
    if (super.setBaseMessage(baseMessage) == true)
    {
      // The super keeps track of the body, pointing to it internally lets us catch changes in the message.
      _destInfo = getBodyNode().getChild();
      // A received message without a dest-info child gets a fresh one, so the setters have a node
      // to write to.
      if (_destInfo == null)
      {
        _destInfo = new BaseTreeMessage("dest-info", null, false);
        setBody(_destInfo);
      }
      return true;
    }
    // After a rejected message the field is null, and every setter and getter here throws
    // NullPointerException until a valid message is set.
    _destInfo = null;
    return false;
  }

}
