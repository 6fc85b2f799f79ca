/*
 * Request message: the request kind is stored by name in the provider-specific properties, and
 * createXSTPRequest turns a generic request into the Req subclass for that kind. The constructor
 * fixes the message type and compression, then replaces the default priority with
 * DEFAULT_REQ_PRIORITY. setRequestType must run before createXSTPRequest, since an unset kind
 * falls to the default branch.
 */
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

public class XSTPRequest extends XSTPMessage implements XSTPRequestSchema
{
  public XSTPRequest()
  {
    // Type is fixed to IDX_TYPE_REQ with compression none; the priority set after it replaces the
    // default 4 from XSTPMessage.
    super(IDX_TYPE_REQ, "none");
    setJMSPriority(DEFAULT_REQ_PRIORITY);
  }
  
  public void setRequestType(int type)
  {
    // provider-specific properties
    String v = null;
    try
    {
      // An index outside VAL_REQTYPE becomes IllegalArgumentException; only the name is stored,
      // and the type attribute is attached after the child exists so getChild finds it.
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
      // Exact-name linear search; a missing or unknown name gives VAL_NOVALUE, which
      // createXSTPRequest sends to its default branch.
      for (int i = 0; i < VAL_REQTYPE.length; i++)
      {
        if (name.equals(VAL_REQTYPE[i]))
        {
          return i;
        }
      }
      return VAL_NOVALUE;
    }
    return VAL_NOVALUE;
  }
  
  /**
   * Creates the request subclass matching this message's request type,
   * backed by this message. An unrecognized type returns this message itself.
   */
  public XSTPRequest createXSTPRequest()
  {
    XSTPRequest tmp = null;
    
    // Each case creates an empty subclass instance, chosen only by the stored request type name,
    // so two messages with the same name map to the same class.
    switch (getRequestType())
    {
      case IDX_RID_SEND_CLIENTID:
        tmp = new ReqSendClientID();
        break;
      case IDX_RID_MULTI_ACK_MSG:
        tmp = new ReqMultiAckMsg();
        break;
      case IDX_RID_SINGLE_ACK_MSG:
        tmp = new ReqSingleAckMsg();
        break;
      case IDX_RID_VERIFY_USER:
        tmp = new ReqVerifyUser();
        break;
      case IDX_RID_CREATE_TEMP_TOPIC:
        tmp = new ReqCreateTempTopic();
        break;
      case IDX_RID_CREATE_TEMP_QUEUE:
        tmp = new ReqCreateTempQueue();
        break;
      case IDX_RID_DELETE_TEMP_TOPIC:
        tmp = new ReqDeleteTempTopic();
        break;
      case IDX_RID_DELETE_TEMP_QUEUE:
        tmp = new ReqDeleteTempQueue();
        break;
      case IDX_RID_VALIDATE_DEST:
        tmp = new ReqValidateDest();
        break;
      case IDX_RID_REMOVE_DURABLE:
        tmp = new ReqRemoveDurable();
        break;
      case IDX_RID_COMMIT_END:
        tmp = new ReqCommitEnd();
        break;
      case IDX_RID_BEGIN_AUTH:
        tmp = new ReqBeginAuthentication();
        break;
      case IDX_RID_SERVER_INSTANCE:
        tmp = new ReqServerInstance();
        break;
      case IDX_RID_USER_LIST:
        tmp = new ReqUserList();
        break;
      case IDX_RID_TRANSPORT_PORTS:
        tmp = new ReqTransportPorts();
        break;
      case IDX_RID_TRANSPORT:
        tmp = new ReqTransport();
        break;
      case IDX_RID_SERVER_SYNC:
        tmp = new ReqServerSync();
        break;
      case IDX_RID_SERVER_MODULE:
        tmp = new ReqServerModule();
        break;
      case IDX_RID_DEST_LIST:
        tmp = new ReqDestList();
        break;
      case IDX_RID_REG_LIST:
        tmp = new ReqRegList();
        break;
      case IDX_RID_MSG_LIST:
        tmp = new ReqMsgList();
        break;
      case IDX_RID_MSG_REMOVE:
        tmp = new ReqMsgRemove();
        break;
      case IDX_RID_MSG_RETRIEVE:
        tmp = new ReqMsgRetrieve();
        break;
      case IDX_RID_CONFIG_RETRIEVE:
        tmp = new ReqConfigRetrieve();
        break;
      case IDX_RID_SET_CONFIG:
        tmp = new ReqSetConfig();
        break;
      case IDX_RID_SECURITY_RETRIEVE:
        tmp = new ReqSecurityRetrieve();
        break;
      case IDX_RID_SET_SECURITY:
        tmp = new ReqSetSecurity();
        break;
      case IDX_RID_NOTIFY_START:
        tmp = new ReqNotifyStart();
        break;
      case IDX_RID_NOTIFY_STOP:
        tmp = new ReqNotifyStop();
        break;
      default:
        // Unknown kinds, VAL_NOVALUE included, fall back to this object and are logged; the log
        // text is built from this message's toString.
        tmp = this;
        Open3Error.logMessage(3, 5, "XSTPRequest", "createXSTPRequest()", "unrecognized type: " + tmp);
    }
    // tmp is never null past the switch; the new object is handed this message through
    // setBaseMessage, which, when accepted, makes XSTPMessage rebind its cached section fields
    // from the tree it then holds. In the default case the object is handed itself.
    if (tmp != null)
    {
      tmp.setBaseMessage(this);
    }
    
    return tmp;
  }
  
  public Object clone()
  {
    // Builds a plain XSTPRequest, not the Req subclass of this object, and then swaps in a clone
    // of the tree; a subclass keeps its class only if it overrides clone too.
    XSTPMessage msg = new XSTPRequest();
    
    if (_message != null)
    {
      msg.setBaseMessage((BaseTreeMessage)_message.clone());
    }
    
    return msg;
  }
}
