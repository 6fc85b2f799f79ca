/*
 * Names the header tag that carries an information message's type and holds the table of every
 * information type, on top of the inherited XSTPMessageSchema constants. Each IDX_IID_ constant is
 * the position of its name in VAL_INFOTYPE, so the 54 entries run from index 0 to 53 and
 * VAL_INFOTYPE[IDX_IID_USER_VERIFIED] is "user-verified". TYPE_INFORMATIONTYPE gives the type code
 * for that tag's value.
 */
package org.pelrenor.xstp.message.schema;

/**
 * XSTP Information Schema Constants.
 */
public interface XSTPInformationSchema extends XSTPMessageSchema
{
  /**
   * Information messages default to priority 6, the same as requests in XSTPRequestSchema and
   * above the 4 used for data messages.
   */
  public static final int DEFAULT_INFO_PRIORITY = 6;

  // JMS tag labels
  public static final String TAG_INFORMATIONTYPE = "JMS_Open3InformationType";

  // Type currently set values
  public static final int VAL_NOVALUE = -1;
  /**
   * Each string is the text for the index at its position, so inserting a name anywhere but the
   * end shifts every later position and all IDX_IID_ values after it must be renumbered. Some
   * names, such as "multi-ack-msg" and "single-ack-msg", also appear in
   * XSTPRequestSchema.VAL_REQTYPE at other positions (3 and 4 there, 6 and 7 here). An index from
   * one table must never be used on the other.
   */
  public static final String[] VAL_INFOTYPE =  { "data-stopped", "data-started", "set-clientID", "reg-accepted",
                                                 "reg-rejected", "shutdown", "multi-ack-msg", "single-ack-msg",
                                                 "msg-recover", "message-persisted", "ack-accepted", "ack-rejected",
                                                 "create-topic", "create-queue", "create-durable", "destroy-topic",
                                                 "destory-queue", "destroy-durable", "topic-response", "queue-response",
                                                 "user-verified", "user-invalid", "valid-dest", "invalid-dest",
                                                 "rem-durable-accepted", "rem-durable-rejected", "create-topic-error",
                                                 "create-queue-error", "persist-error", "commit-start", "commit-rollback",
                                                 "commit-ack", "dereg-accepted", "dereg-rejected", "add-credentials",
                                                 "rem-credentials", "add-server", "rem-server", "server-instance",
                                                 "undeliverable", "transport-ports", "transport", "sync",
                                                 "remote-persist", "server-module", "dest-list", "reg-list",
                                                 "msg-list", "msg-rem-resp", "msg-ret-resp", "config",
                                                 "set-config-resp", "security", "set-security-resp" };
  /**
   * The indexes start at 0 and step by 1 with no gaps, matching the array positions exactly.
   */
  public static final int IDX_IID_DATA_STOPPED = 0;
  public static final int IDX_IID_DATA_STARTED = 1;
  public static final int IDX_IID_SET_CLIENTID = 2;
  public static final int IDX_IID_REG_ACCEPTED = 3;
  public static final int IDX_IID_REG_REJECTED = 4;
  public static final int IDX_IID_SHUTDOWN = 5;
  public static final int IDX_IID_MULTI_ACK_MSG = 6;
  public static final int IDX_IID_SINGLE_ACK_MSG = 7;
  public static final int IDX_IID_MSG_RECOVER = 8;
  public static final int IDX_IID_MSG_PERSISTED = 9;
  public static final int IDX_IID_ACK_ACCEPTED = 10;
  public static final int IDX_IID_ACK_REJECTED = 11;
  public static final int IDX_IID_CREATE_TOPIC = 12;
  public static final int IDX_IID_CREATE_QUEUE = 13;
  public static final int IDX_IID_CREATE_DURABLE = 14;
  public static final int IDX_IID_DESTROY_TOPIC = 15;
  public static final int IDX_IID_DESTROY_QUEUE = 16;
  public static final int IDX_IID_DESTROY_DURABLE = 17;
  public static final int IDX_IID_TOPIC_RESPONSE = 18;
  public static final int IDX_IID_QUEUE_RESPONSE = 19;
  public static final int IDX_IID_USER_VERIFIED = 20;
  public static final int IDX_IID_USER_INVALID = 21;
  public static final int IDX_IID_VALID_DEST = 22;
  public static final int IDX_IID_INVALID_DEST = 23;
  public static final int IDX_IID_REM_DRBL_ACCEPTED = 24;
  public static final int IDX_IID_REM_DRBL_REJECTED = 25;
  public static final int IDX_IID_CREATE_TOPIC_ERR = 26;
  public static final int IDX_IID_CREATE_QUEUE_ERR = 27;
  public static final int IDX_IID_PERSIST_ERROR = 28;
  public static final int IDX_IID_COMMIT_START = 29;
  public static final int IDX_IID_COMMIT_ROLLBACK = 30;
  public static final int IDX_IID_COMMIT_ACK = 31;
  public static final int IDX_IID_DEREG_ACCEPTED = 32;
  public static final int IDX_IID_DEREG_REJECTED = 33;
  public static final int IDX_IID_ADD_CREDENTIALS = 34;
  public static final int IDX_IID_REM_CREDENTIALS = 35;
  public static final int IDX_IID_ADD_SERVER = 36;
  public static final int IDX_IID_REM_SERVER = 37;
  public static final int IDX_IID_SERVER_INSTANCE = 38;
  public static final int IDX_IID_UNDELIVERABLE = 39;
  public static final int IDX_IID_TRANSPORT_PORTS = 40;
  public static final int IDX_IID_TRANSPORT = 41;
  public static final int IDX_IID_SYNC = 42;
  public static final int IDX_IID_REMOTE_PERSIST = 43;
  public static final int IDX_IID_SERVER_MODULE = 44;
  public static final int IDX_IID_DEST_LIST = 45;
  public static final int IDX_IID_REG_LIST = 46;
  public static final int IDX_IID_MSG_LIST = 47;
  public static final int IDX_IID_MSG_REM_RESP = 48;
  public static final int IDX_IID_MSG_RET_RESP = 49;
  public static final int IDX_IID_CONFIG = 50;
  public static final int IDX_IID_SET_CONFIG_RESP = 51;
  public static final int IDX_IID_SECURITY = 52;
  /**
   * This last index, 53, must stay one less than VAL_INFOTYPE.length (54), or the highest index
   * would fall outside the array.
   */
  public static final int IDX_IID_SET_SECURITY_RESP = 53;

  // Tag attributes value types
  public static final int TYPE_INFORMATIONTYPE = 8;

}
