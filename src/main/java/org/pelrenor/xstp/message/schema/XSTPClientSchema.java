/*
 * Declares the names of the client element's tag and attributes, plus two lookup tables: client
 * types and client properties. Each IDX_ constant is a position in its string array, so
 * VAL_CLNT_TYPE[IDX_CT_MON_SERVER] is "monitor-server". Array order and index values must change
 * together.
 */
package org.pelrenor.xstp.message.schema;

/**
 * XSTP Client Schema Constants.
 */
public interface XSTPClientSchema
{
  // Tag attributes labels
  public static final String TAG_CLIENT = "client";

  public static final String TAG_CLNT_NAME = "name";
  public static final String TAG_CLNT_NAMESPACE = "namespace";
  public static final String TAG_CLNT_TYPE = "type";
  public static final String TAG_CLNT_PROPS = "properties";
  public static final String TAG_CLNT_DURABLE_NAME = "durable-name";
  public static final String TAG_CLNT_USERNAME = "username";

  // Tag Content type currently set values
  public static final int VAL_CLNT_NOVALUE = -1;
  /**
   * VAL_CLNT_NOVALUE is -1, which lies outside this array's positions 0 to 5, so it can mark an
   * unset type without matching any entry.
   */
  public static final String[] VAL_CLNT_TYPE =  { "standard", "browser", "monitor-server", "monitor-director",
                                                  "monitor-destination", "monitor-client" };
  public static final int IDX_CT_STANDARD = 0;
  public static final int IDX_CT_BROWSER = 1;
  public static final int IDX_CT_MON_SERVER = 2;
  public static final int IDX_CT_MON_DIRECTOR = 3;
  public static final int IDX_CT_MON_DESTINATION = 4;
  public static final int IDX_CT_MON_CLIENT = 5;

  // Tag Content properties values
  public static final String[] VAL_CLNT_PROPS = { "standard", "no-local", "remote" };
  /**
   * "standard" is also entry 0 of VAL_CLNT_TYPE, so the text alone does not tell which table a
   * value came from.
   */
  public static final int IDX_CP_STANDARD = 0;
  public static final int IDX_CP_NOLOCAL = 1;
  public static final int IDX_CP_REMOTE = 2;

}
