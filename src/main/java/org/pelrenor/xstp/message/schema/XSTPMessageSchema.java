/*
 * Defines the base vocabulary of an XSTP message: the root, header, properties and body container
 * tags, the header subcontainers, the JMS and JMSX header tags, the property type names and
 * several value tables. XSTPDataSchema, XSTPInformationSchema and XSTPRequestSchema extend this
 * interface, so their constants sit beside these. Each table pairs a string array with IDX_
 * constants that are positions in it, for example VAL_MSG_TYPE[IDX_TYPE_INFO] is "information".
 */
package org.pelrenor.xstp.message.schema;

/**
 * XSTP Message Schema Constants.
 */
public interface XSTPMessageSchema
{
  // Message main container tag labels.
  public static final String TAG_MESSAGE_ROOT = "message";
  public static final String TAG_HEADER_ROOT = "header";
  /**
   * This is the same text as XSTPClientSchema.TAG_CLNT_PROPS, so finding a tag by its text alone
   * must also take into account which element it sits under.
   */
  public static final String TAG_PROPERTY_ROOT = "properties";
  public static final String TAG_BODY_ROOT = "body";

  // Header subcontainer tag label.
  public static final String TAG_JMS_STANDARD = "JMS-standard";
  public static final String TAG_APP_SPECIFIC = "app-specific";
  public static final String TAG_PROVIDER_SPECIFIC = "provider-specific";

  // JMS Header subtag labels
  public static final String TAG_MSG_TYPE = "msg-type";

  // Tag Content msg type currently set values
  public static final String[] VAL_MSG_TYPE =  { "data", "registration", "request", "information", "ping", "keep-alive" };
  public static final int IDX_TYPE_DATA = 0;
  public static final int IDX_TYPE_REG = 1;
  public static final int IDX_TYPE_REQ = 2;
  public static final int IDX_TYPE_INFO = 3;
  public static final int IDX_TYPE_PING = 4;
  public static final int IDX_TYPE_KEEP_ALIVE = 5;

  /**
   * -1 falls outside positions 0 to 5 of VAL_MSG_TYPE, so it can mark an unset message type
   * without matching any entry.
   */
  public static final int VAL_MSG_NOVALUE = -1;

  // XSTP tag labels
  public static final String TAG_COPYRIGHT = "copyright";
  public static final String VAL_COPYRIGHT =
      "Copyright (c) 2000 Sample Software Ltd. All Rights Reserved.";

  public static final String TAG_COMPRESSION = "compression";

  // Tag Content compression currently set values
  public static final String VAL_NONE = "none";

  public static final String TAG_VERSION = "version";
  // Tag Content version currently set values
  public static final String VAL_XSTP_VERSION = "XSTP 0.90";
  public static final String VAL_JMS_VERSION = "JMS 1.01";

  // JMS Header standard subtag labels
  public static final String TAG_JMS_DESTINATION = "JMSDestination";
  public static final String TAG_JMS_DELIVERYMODE = "JMSDeliveryMode";
  public static final String TAG_JMS_MESSAGEID = "JMSMessageID";
  public static final String TAG_JMS_PRIORITY = "JMSPriority";
  public static final String TAG_JMSX_USERID = "JMSXUserID";
  public static final String TAG_JMSX_APPID = "JMSXAppID";
  public static final String TAG_JMSX_DELIVERYCOUNT = "JMSXDeliveryCount";
  public static final String TAG_JMSX_GROUPID = "JMSXGroupID";
  public static final String TAG_JMSX_GROUPSEQ = "JMSXGroupSeq";

  public static final String TAG_O3STATE = "JMS_Open3State"; // 0 = local, 1 = remote

  // Tag Content O3State currently set values
  public static final int VAL_O3STATE_LOCAL = 0;
  public static final int VAL_O3STATE_REMOTE = 1;

  // JMS Properties subtag labels
  public static final String TAG_PROPERTY_TYPE = "type";

  // Property type tag content attribute values
  public static final String VAL_BOOLEAN = "boolean";
  public static final String VAL_BYTE = "byte";
  public static final String VAL_CHAR = "char";
  public static final String VAL_SHORT = "short";
  /**
   * VAL_INT is "integer", not "int", so property type text must be compared against this constant
   * and not against the Java keyword.
   */
  public static final String VAL_INT = "integer";
  public static final String VAL_LONG = "long";
  public static final String VAL_FLOAT = "float";
  public static final String VAL_DOUBLE = "double";
  public static final String VAL_STRING = "string";
  public static final String VAL_BYTE_ARR = "byte_arr";
  public static final String VAL_XML = "xml";

  // Property type currently set values
  public static final String VAL_PROPERTY_TYPE[] = { VAL_BOOLEAN, VAL_BYTE, VAL_CHAR, VAL_SHORT, VAL_INT, VAL_LONG,
                                                     VAL_FLOAT, VAL_DOUBLE, VAL_STRING, VAL_BYTE_ARR, VAL_XML };
  /**
   * VAL_PROPERTY_TYPE is built from the VAL_ string constants above, so the table and the single
   * names hold the same text. The IDX_PROP_ values are positions in it, for example
   * VAL_PROPERTY_TYPE[IDX_PROP_STRING] at 8 is "string", and IDX_PROP_XML at 10 is the last of its
   * eleven entries.
   */
  public static final int IDX_PROP_BOOLEAN = 0;
  public static final int IDX_PROP_BYTE = 1;
  public static final int IDX_PROP_CHAR = 2;
  public static final int IDX_PROP_SHORT = 3;
  public static final int IDX_PROP_INT = 4;
  public static final int IDX_PROP_LONG = 5;
  public static final int IDX_PROP_FLOAT = 6;
  public static final int IDX_PROP_DOUBLE = 7;
  public static final int IDX_PROP_STRING = 8;
  public static final int IDX_PROP_BYTE_ARR = 9;
  public static final int IDX_PROP_XML = 10;

  // Types for JMS Header subtags
  public static final int TYPE_JMSX_USERID =          8;
  /**
   * The TYPE_ codes repeat across fields: user ID, app ID and group ID all use 8, while delivery
   * count, group sequence and TYPE_O3STATE use 4. A code alone does not identify its header field.
   */
  public static final int TYPE_JMSX_APPID =           8;
  public static final int TYPE_JMSX_DELIVERYCOUNT =   4;
  public static final int TYPE_JMSX_GROUPID =         8;
  public static final int TYPE_JMSX_GROUPSEQ =        4;

  public static final int TYPE_O3STATE =              4;

  // JMS DeliveryMode type values
  public static final String[] VAL_JMS_DELIVERYMODE =  { "non-persistent", "persistent" };
  /**
   * These indexes are positions in VAL_JMS_DELIVERYMODE and mean nothing outside that array.
   */
  public static final int IDX_JDM_NON_PERSISTENT = 0;
  public static final int IDX_JDM_PERSISTENT = 1;

}
