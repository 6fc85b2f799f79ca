package org.pelrenor.xstp.message.request;

import org.pelrenor.xstp.message.XSTPRequest;

/**
 * XML Message Wrapper for a request for the complete server user list.
 */
public class ReqUserList extends XSTPRequest
{
  /**
   * Default constructor.
   */
  public ReqUserList()
  {
    // "user-list" request type
    setRequestType(IDX_RID_USER_LIST);
  }

}
