/*
 * Holds the header tag names for JMS, JMSX and provider-specific fields of a data message, plus
 * the state values and the data-type table, and inherits every XSTPMessageSchema constant.
 * VAL_DATATYPE and the IDX_DID_ constants form an index lookup, for example
 * VAL_DATATYPE[IDX_DID_MAP] is "MapMessage". The TYPE_ constants give a numeric type code for each
 * attribute value.
 */
package org.pelrenor.xstp.message.schema;

/**
 * XSTP Data Schema Constants.
 */
public interface XSTPDataSchema extends XSTPMessageSchema
{
  // JMS tag labels
  public static final int DEFAULT_DATA_PRIORITY = 4;
  public static final String TAG_JMS_TIMESTAMP = "JMSTimestamp";
  public static final String TAG_JMS_CORRELATIONID = "JMSCorrelationID";
  public static final String TAG_JMS_REPLYTO = "JMSReplyTo";

  public static final String TAG_JMS_REDELIVERED = "JMSRedelivered";
  public static final String TAG_JMS_TYPE = "JMSType";
  public static final String TAG_JMS_EXPIRATION = "JMSExpiration";

  public static final String TAG_JMSX_PRODUCERTXID = "JMSXProducerTXID";
  public static final String TAG_JMSX_CONSUMERTXID = "JMSXConsumerTXID";
  public static final String TAG_JMSX_RCVTIMESTAMP = "JMSXRcvTimestamp";
  public static final String TAG_JMSX_STATE = "JMSXState";

  // JMSXState values
  public static final int VAL_STATE_WAITING = 1;
  /**
   * JMSXState values start at 1, not 0, and are plain numbers rather than positions in a string
   * table.
   */
  public static final int VAL_STATE_READY = 2;
  public static final int VAL_STATE_EXPIRED = 3;
  public static final int VAL_STATE_RETAINED = 4;

  /**
   * -1 is below every state value and every IDX_DID_ index, so it can stand for unset in either.
   * The same name is declared in XSTPInformationSchema and XSTPRequestSchema, so a class that
   * inherits two of these interfaces must qualify VAL_NOVALUE whenever it uses it.
   */
  public static final int VAL_NOVALUE = -1;

  // Provider-specific tag labels
  public static final String TAG_SUPERID =    "JMS_Open3SuperID";
  public static final String TAG_DATATYPE =   "JMS_Open3DataType";
  public static final String TAG_ACKID =      "JMS_Open3AckID";

  /**
   * Entry order fixes the index values below: ten names at positions 0 to 9. Appending a name
   * needs a new IDX_DID_ constant equal to 10.
   */
  public static final String[] VAL_DATATYPE =
                                      { "Message", "TextMessage", "ByteMessage",
                                        "MapMessage", "ObjectMessage", "StreamMessage",
                                        "XMLMessage", "BrowserMessage", "MonitorMessage",
                                        "DirMonitorMessage" };
  public static final int IDX_DID_MESSAGE = 0;
  public static final int IDX_DID_TEXT = 1;
  public static final int IDX_DID_BYTE = 2;
  public static final int IDX_DID_MAP = 3;
  public static final int IDX_DID_OBJECT = 4;
  public static final int IDX_DID_STREAM = 5;
  public static final int IDX_DID_XML = 6;
  public static final int IDX_DID_BROWSER = 7;
  public static final int IDX_DID_MONITOR = 8;
  public static final int IDX_DID_DIR_MON = 9;

  // Tag attributes value types
  public static final int TYPE_JMSX_PRODUCERTXID =    8;
  /**
   * Several TYPE_ codes repeat, for example both transaction-ID fields use 8, as do TYPE_DATATYPE
   * and TYPE_ACKID, so a code alone does not identify its attribute.
   */
  public static final int TYPE_JMSX_CONSUMERTXID =    8;
  public static final int TYPE_JMSX_RCVTIMESTAMP =    5;
  public static final int TYPE_JMSX_STATE =           4;

  public static final int TYPE_SUPERID =              10;
  public static final int TYPE_DATATYPE =             8;

  public static final int TYPE_ACKID =                8;
  public static final int TYPE_MSGCOUNTER =           5;

}
