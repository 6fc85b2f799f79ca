/*
 * Names the header tag that carries a request message's type and holds the table of every request
 * type, on top of the inherited XSTPMessageSchema constants. Request classes pass an IDX_RID_
 * value to setRequestType. For example, ReqUserList uses IDX_RID_USER_LIST (15) and ReqVerifyUser
 * uses IDX_RID_VERIFY_USER (5), the positions of "user-list" and "verify-user" in VAL_REQTYPE.
 */
package org.pelrenor.xstp.message.schema;

/**
 * XSTP Request Schema Constants.
 */
public interface XSTPRequestSchema extends XSTPMessageSchema
{
  // JMS defaults
  public static final int DEFAULT_REQ_PRIORITY = 6;

  // JMS tag labels
  public static final String TAG_REQUESTTYPE = "JMS_Open3RequestType";

  // Type currently set values
  public static final String[] VAL_REQTYPE =  { "notify-stop", "notify-start", "send-clientID", "multi-ack-msg",
                                                "single-ack-msg", "verify-user", "create-temp-topic", "create-temp-queue",
                                                "delete-temp-topic", "delete-temp-queue", "validate-dest", "remove-durable",
                                                "commit-end", "begin-authentication", "server-instance", "user-list",
                                                "transport-ports", "transport", "server-sync", "server-module",
                                                "dest-list", "reg-list", "msg-list", "msg-remove", "msg-retrieve",
                                                "config-retrieve", "set-config", "security-retrieve", "set-security" };
  /**
   * Indexes run from 0 to 28 with no gaps, one for each of the 29 names in VAL_REQTYPE. A new
   * request type must be appended to the array and given index 29.
   */
  public static final int IDX_RID_NOTIFY_STOP = 0;
  public static final int IDX_RID_NOTIFY_START = 1;
  public static final int IDX_RID_SEND_CLIENTID = 2;
  public static final int IDX_RID_MULTI_ACK_MSG = 3;
  public static final int IDX_RID_SINGLE_ACK_MSG = 4;
  public static final int IDX_RID_VERIFY_USER = 5;
  public static final int IDX_RID_CREATE_TEMP_TOPIC = 6;
  public static final int IDX_RID_CREATE_TEMP_QUEUE = 7;
  public static final int IDX_RID_DELETE_TEMP_TOPIC = 8;
  public static final int IDX_RID_DELETE_TEMP_QUEUE = 9;
  /**
   * ReqValidateDest sets this value, 10, whose entry in VAL_REQTYPE is "validate-dest".
   */
  public static final int IDX_RID_VALIDATE_DEST = 10;
  public static final int IDX_RID_REMOVE_DURABLE = 11;
  public static final int IDX_RID_COMMIT_END = 12;
  public static final int IDX_RID_BEGIN_AUTH = 13;
  public static final int IDX_RID_SERVER_INSTANCE = 14;
  public static final int IDX_RID_USER_LIST = 15;
  public static final int IDX_RID_TRANSPORT_PORTS = 16;
  public static final int IDX_RID_TRANSPORT = 17;
  public static final int IDX_RID_SERVER_SYNC = 18;
  public static final int IDX_RID_SERVER_MODULE = 19;
  public static final int IDX_RID_DEST_LIST = 20;
  public static final int IDX_RID_REG_LIST = 21;
  public static final int IDX_RID_MSG_LIST = 22;
  public static final int IDX_RID_MSG_REMOVE = 23;
  public static final int IDX_RID_MSG_RETRIEVE = 24;
  public static final int IDX_RID_CONFIG_RETRIEVE = 25;
  public static final int IDX_RID_SET_CONFIG = 26;
  public static final int IDX_RID_SECURITY_RETRIEVE = 27;
  public static final int IDX_RID_SET_SECURITY = 28;

  /**
   * -1 is outside positions 0 to 28, so it never names a request type. The same name also exists
   * in XSTPDataSchema and XSTPInformationSchema, so a class inheriting two of these interfaces
   * must qualify it.
   */
  public static final int VAL_NOVALUE = -1;

  // Tag attributes value types
  public static final int TYPE_REQUESTTYPE = 8;

}
