/*
 * Lists the tag and attribute names of a destination element and the destination type table. The
 * IDX_DT_ constants index VAL_DEST_TYPE, so VAL_DEST_TYPE[IDX_DT_TEMP_QUEUE] is "temporary-queue".
 */
package org.pelrenor.xstp.message.schema;

/**
 * XSTP Destination Schema Constants.
 */
public interface XSTPDestinationSchema
{
  public static final String TAG_DESTINATION = "destination";

  public static final String TAG_DEST_NAME = "name";
  public static final String TAG_DEST_NAMESPACE = "namespace";
  public static final String TAG_DEST_INSTANCE = "instance";
  public static final String TAG_DEST_TYPE = "type";
  public static final String TAG_DEST_GUID = "guid";

  // Tag Content currently set values
  public static final int VAL_DEST_NOVALUE = -1;
  /**
   * Position 0 is "unknown", so the unset marker VAL_DEST_NOVALUE (-1) stays distinct from an
   * unknown type.
   */
  public static final String[] VAL_DEST_TYPE =  { "unknown", "topic", "queue", "temporary-topic", "temporary-queue", "durable" };
  public static final int IDX_DT_UNKNOWN = 0;
  public static final int IDX_DT_TOPIC = 1;
  public static final int IDX_DT_QUEUE = 2;
  public static final int IDX_DT_TEMP_TOPIC = 3;
  public static final int IDX_DT_TEMP_QUEUE = 4;
  public static final int IDX_DT_DURABLE = 5;

}
