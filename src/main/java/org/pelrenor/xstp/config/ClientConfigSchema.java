/*
 * Declares the element names, value types and default values for the four client configuration
 * sections, as parallel arrays that ClientConfig passes to Open3Config.loadProps. Within each
 * section, the tags, types and defaults arrays are read at the same index. The four outer arrays
 * at the bottom are read at the same index as the Properties array built in ClientConfig. The
 * error-log arrays are taken from ServerConfigSchema, so both sides share one definition.
 */
package org.pelrenor.xstp.config;

public interface ClientConfigSchema extends Open3ConfigSchema
  {
 // *-------------------------------------------------------------------------*
 //  constants
 // *-------------------------------------------------------------------------*
    public static final String COMMUNICATION_CONFIG = "communication-config";
    public static final String JMS_CONFIG = "JMS-config";
    public static final String MESSAGE_CONFIG = "message-config";
    public static final String ERROR_LOG_CONFIG = "error-log-config";

    public static final String SERVER_CONNECTION = "server-connection";
    /**
     * ClientConfig uses these three when no server-connection list can be read; the port stays a
     * String, and the sequence is parsed with Integer.valueOf.
     */
    public static final String DEFAULT_SERVER_HOST = "localhost";
    public static final String DEFAULT_SERVER_PORT = "22001";
    public static final String DEFAULT_SERVER_SEQUENCE = "1";

    public static final String RESPONSE_TIMELIMIT = "response-timelimit";
    public static final String SOCKET_TIMEOUT = "socket-timeout";
    public static final String XSTP_DRIVER = "XSTP-driver";
    public static final String INVALID_CHAR_LIMIT = "invalid-char-limit";
    public static final String READ_SIZE_LIMIT = "read-size-limit";
    public static final String MESSAGE_PARSER = "message-parser";
    public static final String READ_LOOP_INTERVAL = "read-loop-interval";
    /**
     * Each tag names a child element of the communication-config section. The entries at the same
     * index in the types and defaults arrays below apply to it, so all three arrays must keep the
     * same length and order.
     */
    public static final String[] communicationConfigTags =
        { RESPONSE_TIMELIMIT,SOCKET_TIMEOUT,XSTP_DRIVER,INVALID_CHAR_LIMIT,
        READ_SIZE_LIMIT,MESSAGE_PARSER,READ_LOOP_INTERVAL };
    public static final int[] communicationConfigTypes =
        { INT,INT,STRING,INT,INT,STRING,INT };
    /**
     * Defaults are stored as strings without type checks; 524288 for read-size-limit is 512 times
     * 1024.
     */
    public static final String[] communicationConfigDefaults =
        { "30","10","org.pelrenor.xstp.driver.XSTP01_BasicDriver",
          "10","524288","org.apache.xerces.parsers.SAXParser","1" };

    public static final String DEFAULT_USERNAME = "default-username";
    public static final String DEFAULT_PASSWORD = "default-password";
    public static final String DEFAULT_TIME_TO_LIVE = "default-time-to-live";
    public static final String DEFAULT_PRIORITY = "default-priority";
    public static final String DEFAULT_DISABLE_TIMESTAMP = "default-disable-timestamp";
    public static final String DEFAULT_DISABLE_MESSAGEID = "default-disable-messageID";
    public static final String DEFAULT_DELIVERY_MODE = "default-delivery-mode";
    public static final String LISTENER_REDELIVERY_LIMIT = "listener-redelivery-limit";
    public static final String DESTINATION_NAME_SEPERATOR = "destination-name-seperator";
    public static final String[] jmsConfigTags =
        { DEFAULT_USERNAME,DEFAULT_PASSWORD,DEFAULT_TIME_TO_LIVE,DEFAULT_PRIORITY,
        DEFAULT_DISABLE_TIMESTAMP,DEFAULT_DISABLE_MESSAGEID,DEFAULT_DELIVERY_MODE,
        LISTENER_REDELIVERY_LIMIT,DESTINATION_NAME_SEPERATOR };
    /**
     * The CHAR type on the last entry means a destination-name-seperator value from a file must be
     * exactly one character, like the default. The BOOLEAN entries accept only true or false,
     * ignoring case.
     */
    public static final int[] jmsConfigTypes =
        { STRING,STRING,INT,INT,
        BOOLEAN,BOOLEAN,INT,
        INT,CHAR };
    public static final String[] jmsConfigDefaults =
        { "default-open3-user","secret-password","0","4",
        "false","false","2",
        "2","@" };

    public static final String ENABLE_MULTI_PART = "enable-multi-part";
    public static final String MULTI_PART_SIZE = "multi-part-size";
    public static final String ENABLE_XML_MESSAGES = "enable-XML-messages";
    public static final String ENABLE_XML_PROPERTIES = "enable-XML-properties";
    public static final String ESCAPE_TEXT_BODY = "escape-text-body";
    public static final String ESCAPE_STRING_PROPERTIES = "escape-string-properties";
    public static final String[] messageConfigTags =
        { ENABLE_MULTI_PART,MULTI_PART_SIZE,ENABLE_XML_MESSAGES,ENABLE_XML_PROPERTIES,
        ESCAPE_TEXT_BODY,ESCAPE_STRING_PROPERTIES };
    public static final int[] messageConfigTypes =
        { BOOLEAN,INT,BOOLEAN,BOOLEAN,
        BOOLEAN,BOOLEAN };
    /**
     * multi-part-size defaults to 65536, which is 64 times 1024; the two escape flags default to
     * true, while the other flags default to false.
     */
    public static final String[] messageConfigDefaults =
        { "false","65536","false","false",
        "true","true" };

    public static final String ENABLE_LOGS = "enable-logs";
    public static final String STD_OUTPUT = "std-output";
    public static final String LOG_LOCATION = "log-location";
    public static final String FILE_EXTENSION = "file-extension";
    public static final String LOG_TABLE = "log-table";
    /**
     * These reuse the server schema's arrays, so any change there also changes the client's
     * error-log section.
     */
    public static final String[] errorLogConfigTags = ServerConfigSchema.errorLogConfigTags;
    public static final int[] errorLogConfigTypes = ServerConfigSchema.errorLogConfigTypes;
    public static final String[] errorLogConfigDefaults = ServerConfigSchema.errorLogConfigDefaults;

    /**
     * The position of each section name here decides which Properties object it fills, matching
     * TAGS, TYPES and DEFAULTS at the same position.
     */
    public static final String[] SECTION_TAGS =
        { COMMUNICATION_CONFIG,JMS_CONFIG,MESSAGE_CONFIG,ERROR_LOG_CONFIG };
    public static final Object[] TAGS =
        { communicationConfigTags,jmsConfigTags,messageConfigTags,errorLogConfigTags };
    public static final Object[] TYPES =
        { communicationConfigTypes,jmsConfigTypes,messageConfigTypes,errorLogConfigTypes };
    public static final Object[] DEFAULTS =
        { communicationConfigDefaults,jmsConfigDefaults,messageConfigDefaults,errorLogConfigDefaults };
        
  }
