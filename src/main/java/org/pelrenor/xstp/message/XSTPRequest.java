package org.pelrenor.xstp.message;

import org.pelrenor.util.Open3Error;
import org.pelrenor.xstp.message.request.ReqBeginAuthentication;
import org.pelrenor.xstp.message.request.ReqCommitEnd;
import org.pelrenor.xstp.message.request.ReqConfigRetrieve;
import org.pelrenor.xstp.message.request.ReqCreateTempQueue;
import org.pelrenor.xstp.message.request.ReqCreateTempTopic;
import org.pelrenor.xstp.message.request.ReqDeleteTempQueue;
import org.pelrenor.xstp.message.request.ReqDeleteTempTopic;
import org.pelrenor.xstp.message.request.ReqDestList;
import org.pelrenor.xstp.message.request.ReqMsgList;
import org.pelrenor.xstp.message.request.ReqMsgRemove;
import org.pelrenor.xstp.message.request.ReqMsgRetrieve;
import org.pelrenor.xstp.message.request.ReqMultiAckMsg;
import org.pelrenor.xstp.message.request.ReqNotifyStart;
import org.pelrenor.xstp.message.request.ReqNotifyStop;
import org.pelrenor.xstp.message.request.ReqRegList;
import org.pelrenor.xstp.message.request.ReqRemoveDurable;
import org.pelrenor.xstp.message.request.ReqSecurityRetrieve;
import org.pelrenor.xstp.message.request.ReqSendClientID;
import org.pelrenor.xstp.message.request.ReqServerInstance;
import org.pelrenor.xstp.message.request.ReqServerModule;
import org.pelrenor.xstp.message.request.ReqServerSync;
import org.pelrenor.xstp.message.request.ReqSetConfig;
import org.pelrenor.xstp.message.request.ReqSetSecurity;
import org.pelrenor.xstp.message.request.ReqSingleAckMsg;
import org.pelrenor.xstp.message.request.ReqTransport;
import org.pelrenor.xstp.message.request.ReqTransportPorts;
import org.pelrenor.xstp.message.request.ReqUserList;
import org.pelrenor.xstp.message.request.ReqValidateDest;
import org.pelrenor.xstp.message.request.ReqVerifyUser;
import org.pelrenor.xstp.message.schema.XSTPMessageSchema;
import org.pelrenor.xstp.message.schema.XSTPRequestSchema;

/**
 * A request message (msg-type index 2) with default priority 6; its request kind is a
 * provider-specific string property.
 */
public class XSTPRequest extends XSTPMessage implements XSTPRequestSchema
{
  public XSTPRequest()
  {
    super(IDX_TYPE_REQ, "none");
    setJMSPriority(DEFAULT_REQ_PRIORITY);
  }
  
  public void setRequestType(int type)
  {
    // provider-specific properties
    String v = null;
    try
    {
      // An index outside VAL_REQTYPE is reported as IllegalArgumentException.
      v = VAL_REQTYPE[type];
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException("Invalid request type");
    }
    XSTPBase.insertOrReplaceChild(_propertiesProviderSpecific, "JMS_Open3RequestType", v);
    // data is stored as String
    XSTPBase.insertOrReplaceAtt(_propertiesProviderSpecific.getChild("JMS_Open3RequestType"), "type", XSTPMessageSchema.VAL_PROPERTY_TYPE[TYPE_REQUESTTYPE]);
  }
  
  public String getRequestTypeName()
  {
    return XSTPBase.getChildValue(_propertiesProviderSpecific, "JMS_Open3RequestType");
  }
  
  public int getRequestType()
  {
    String name = getRequestTypeName();
    if (name != null)
    {
      for (int i = 0; i < VAL_REQTYPE.length; i++)
      {
        if (name.equals(VAL_REQTYPE[i]))
        {
          return i;
        }
      }
      // Returns -1 both when the type is unset and when the name is not listed in VAL_REQTYPE.
      return -1;
    }
    return -1;
  }
  
  /**
   * Creates the request subclass matching this message's request type,
   * backed by this message. An unrecognized type returns this message itself.
   */
  public XSTPRequest createXSTPRequest()
  {
    XSTPRequest tmp = null;
    
    // The case numbers are indexes into VAL_REQTYPE, so reordering that array changes which
    // subclass is built here.
    switch (getRequestType())
    {
      case 2:
        tmp = new ReqSendClientID();
        break;
      case 3:
        tmp = new ReqMultiAckMsg();
        break;
      case 4:
        tmp = new ReqSingleAckMsg();
        break;
      case 5:
        tmp = new ReqVerifyUser();
        break;
      case 6:
        tmp = new ReqCreateTempTopic();
        break;
      case 7:
        tmp = new ReqCreateTempQueue();
        break;
      case 8:
        tmp = new ReqDeleteTempTopic();
        break;
      case 9:
        tmp = new ReqDeleteTempQueue();
        break;
      case 10:
        tmp = new ReqValidateDest();
        break;
      case 11:
        tmp = new ReqRemoveDurable();
        break;
      case 12:
        tmp = new ReqCommitEnd();
        break;
      case 13:
        tmp = new ReqBeginAuthentication();
        break;
      case 14:
        tmp = new ReqServerInstance();
        break;
      case 15:
        tmp = new ReqUserList();
        break;
      case 16:
        tmp = new ReqTransportPorts();
        break;
      case 17:
        tmp = new ReqTransport();
        break;
      case 18:
        tmp = new ReqServerSync();
        break;
      case 19:
        tmp = new ReqServerModule();
        break;
      case 20:
        tmp = new ReqDestList();
        break;
      case 21:
        tmp = new ReqRegList();
        break;
      case 22:
        tmp = new ReqMsgList();
        break;
      case 23:
        tmp = new ReqMsgRemove();
        break;
      case 24:
        tmp = new ReqMsgRetrieve();
        break;
      case 25:
        tmp = new ReqConfigRetrieve();
        break;
      case 26:
        tmp = new ReqSetConfig();
        break;
      case 27:
        tmp = new ReqSecurityRetrieve();
        break;
      case 28:
        tmp = new ReqSetSecurity();
        break;
      case 1:
        tmp = new ReqNotifyStart();
        break;
      case 0:
        tmp = new ReqNotifyStop();
        break;
      default:
        // An unknown or missing type, including -1, falls back to this generic request, and the
        // log message prints the request object.
        tmp = this;
        Open3Error.logMessage(3, 5, "XSTPRequest", "createXSTPRequest()", "unrecognized type: " + tmp);
    }
    if (tmp != null)
    {
      // The subclass is rebound to this message's tree, so the two objects share the same nodes
      // and are not copies. In the default case this rebinds the message to itself.
      tmp.setBaseMessage(this);
    }
    
    return tmp;
  }
  
  public Object clone()
  {
    XSTPMessage msg = new XSTPRequest();
    
    if (_message != null)
    {
      msg.setBaseMessage((BaseTreeMessage)_message.clone());
    }
    
    return msg;
  }
}
