/*
 * Defines the names of the server's configuration sections and of each element inside them, plus a
 * type code and a default value per element. Each section has three parallel arrays (tags, types,
 * defaults) that pair up by index, so element i of a section has its tag at tags[i], its type code
 * at types[i] and its default at defaults[i]. SECTION_TAGS lists the nine section names, and TAGS,
 * TYPES and DEFAULTS hold the per-section arrays in that same order. A section's position is the
 * same in all four aggregate arrays, so reordering or adding a section means changing all four
 * together.
 */
package org.pelrenor.xstp.config;

/**
 * Holds only constants and declares no methods, so any class that implements or names it can use
 * these keys without qualification.
 */
public interface ServerConfigSchema extends Open3ConfigSchema {
   /**
    * Server config section tags
    **/
   public static final String COMMUNICATION_CONFIG = "communication-config";
   public static final String STARTUP_CONFIG = "startup-config";
   public static final String DURABLE_CONFIG = "durable-config";
   public static final String MONITOR_CONFIG = "monitor-config";
   /**
    * BasicDestination reads its LOG_TIMER and REPORT_TYPE keys from the Properties that
    * getDestinationConfig() returns.
    */
   public static final String DESTINATION_CONFIG = "destination-config";
   public static final String PERSISTENCE_CONFIG = "persistence-config";
   public static final String JDBC_CONNECTION_CONFIG = "JDBC-connection-config";
   public static final String ERROR_LOG_CONFIG = "error-log-config";
   /**
    * Ninth and last section name; its position in SECTION_TAGS sets the index used for its arrays
    * in TAGS, TYPES and DEFAULTS.
    */
   public static final String RMI_CONFIG = "rmi-config";
    
   /**
    * Server communication-config section tags
    * (element type codes: 0 boolean, 1 integer, 4 string)
    **/
   public static final String PORT_BASE = "port-base";
   public static final String CONNECTION_POOL_ENABLED = "connection-pool-enabled";
   public static final String CONNECTION_POOL_MIN = "connection-pool-min";
   public static final String CONNECTION_POOL_MAX = "connection-pool-max";
   public static final String CONNECTION_LIMIT = "connection-limit";
   public static final String SOCKET_TIMEOUT = "socket-timeout";
   public static final String XSTP_DRIVER = "XSTP-driver";
   public static final String INVALID_CHAR_LIMIT = "invalid-char-limit";
   public static final String READ_SIZE_LIMIT = "read-size-limit";
   public static final String MESSAGE_PARSER = "message-parser";
   public static final String READ_LOOP_INTERVAL = "read-loop-interval";
   public static final String CREDENTIAL_FILE = "credential-file";    
   /**
    * Twelve element names; their order is the index the types and defaults arrays below follow.
    */
   public static final String[] communicationConfigTags = new String[] { PORT_BASE, CONNECTION_POOL_ENABLED, CONNECTION_POOL_MIN,
                                                                   CONNECTION_POOL_MAX, CONNECTION_LIMIT, SOCKET_TIMEOUT,
                                                                   XSTP_DRIVER, INVALID_CHAR_LIMIT, READ_SIZE_LIMIT, 
                                                                   MESSAGE_PARSER, READ_LOOP_INTERVAL, CREDENTIAL_FILE };    
   /**
    * Paired by index with the tags above, two per source line: index 0 PORT_BASE is 1 (integer),
    * index 1 CONNECTION_POOL_ENABLED is 0 (boolean) and index 6 XSTP_DRIVER is 4 (string). Adding
    * a tag means inserting a code at the same index here and a default in the next array.
    */
   public static final int[] communicationConfigTypes = new int[] { 1, 0,
                                                                     1, 1,
                                                                     1, 1,
                                                                     4, 1,
                                                                     1, 4,
                                                                     1, 4 };
   /**
    * Defaults are strings even for numeric and boolean elements, and the type code at the same
    * index tells how each is meant to be read: index 8 READ_SIZE_LIMIT has type 1 and default
    * "524288", while index 1 has type 0 and default "false".
    */
   public static final String[] communicationConfigDefaults = new String[] { "22001", "false", "1", "1", "0", "10", 
                                                                           "org.pelrenor.xstp.driver.XSTP01_BasicDriver", 
                                                                           "10", "524288", "org.apache.xerces.parsers.SAXParser",
                                                                           "1", "users.xml" };
    
   /**
    * Server startup-config tags
    **/
   public static final String LOAD_DESTINATIONS = "load-destinations";
   public static final String LOAD_DURABLE = "load-durable";
   public static final String LOAD_MESSAGES = "load-messages";
   public static final String NUM_SERVERS = "num-servers";
   public static final String NUM_ROUTERS = "num-routers";
   /**
    * Five startup elements; the first three are flags and the last two are counts.
    */
   public static final String[] startupConfigTags = new String[] { LOAD_DESTINATIONS, LOAD_DURABLE, LOAD_MESSAGES, 
                                                                   NUM_SERVERS, NUM_ROUTERS };
   /**
    * Three boolean codes followed by two integer codes, matching the tag order above.
    */
   public static final int[] startupConfigTypes = new int[] { 0, 0,
                                                              0, 1,
                                                              1 };
   /**
    * The three load flags default to "true", and NUM_SERVERS and NUM_ROUTERS both default to "1".
    */
   public static final String[] startupConfigDefaults = new String[] { "true", "true", "true", "1", "1" };
    
   /**
    * Server durable-config section tags
    **/
   public static final String MAX_MESSAGES = "max-messages";
   public static final String NO_USE_TIMELIMIT = "no-use-timelimit";
   /**
    * Two durable-section elements; both are typed as integers below.
    */
   public static final String[] durableConfigTags = new String[] { MAX_MESSAGES, NO_USE_TIMELIMIT };
   public static final int[] durableConfigTypes = new int[] { 1, 1 };
   /**
    * MAX_MESSAGES defaults to "100" and NO_USE_TIMELIMIT to "60".
    */
   public static final String[] durableConfigDefaults = new String[] { "100", "60" };
    
   /**
    * Server monitor-config section tags
    **/
   public static final String ENABLE_EXT_STAT_MONITOR = "enable-ext-stat-monitor";
   public static final String ENABLE_EXT_REG_MONITOR = "enable-ext-reg-monitor";
   public static final String ENABLE_EXT_MSG_MONITOR = "enable-ext-msg-monitor";
   public static final String ENABLE_DIRECTOR_MONITOR = "enable-director-monitor";
   public static final String DELIVERY_SCHEDULE = "delivery-schedule";
   public static final String DELIVERY_SCHEDULE_LIMIT = "delivery-schedule-limit";
   /**
    * Six monitor elements: four enable flags, then the two delivery-schedule settings.
    */
   public static final String[] monitorConfigTags = new String[] { ENABLE_EXT_STAT_MONITOR, ENABLE_EXT_REG_MONITOR, 
                                                                  ENABLE_EXT_MSG_MONITOR, ENABLE_DIRECTOR_MONITOR,
                                                                  DELIVERY_SCHEDULE, DELIVERY_SCHEDULE_LIMIT };
   /**
    * Four boolean codes for the enable flags, then integer codes for DELIVERY_SCHEDULE and
    * DELIVERY_SCHEDULE_LIMIT.
    */
   public static final int[] monitorConfigTypes = new int[] { 0, 0,
                                                              0, 0, 
                                                              1, 1 };
   /**
    * The four flags default to "true"; the two schedule values default to "3" and "10".
    */
   public static final String[] monitorConfigDefaults = new String[] { "true", "true", "true", "true", "3", "10" };
    
   /**
    * Server destination-config section tags
    **/
   public static final String MAX_DESTINATIONS = "max-destinations";
   /**
    * BasicDestination passes this key's value through Integer.valueOf(...).intValue() to setTimer,
    * so a missing or non-numeric value raises NumberFormatException in its constructor; with the
    * default "30" the call is setTimer(30).
    */
   public static final String LOG_TIMER = "log-timer";
   /**
    * Parsed the same way into BasicDestination's _reportType; the default "2" equals the value
    * that constructor assigns before it reads the configuration.
    */
   public static final String REPORT_TYPE = "report-type";
   public static final String MEMORY_MESSAGE_HOLD = "memory-message-hold";
   public static final String OUTSTANDING_ACK_LIMIT = "outstanding-ack-limit";
   public static final String CLEAN_EXPIRED_INTERVAL = "clean-expired-interval";
   public static final String DELIVERY_ALGORITHM = "delivery-algorithm";
   public static final String DESTINATION_FILE = "destination-file";
   /**
    * Eight destination elements; LOG_TIMER sits at index 1 and REPORT_TYPE at index 2.
    */
   public static final String[] destinationConfigTags = new String[] { MAX_DESTINATIONS, LOG_TIMER, REPORT_TYPE,
                                                                    MEMORY_MESSAGE_HOLD, OUTSTANDING_ACK_LIMIT,
                                                                    CLEAN_EXPIRED_INTERVAL, DELIVERY_ALGORITHM, 
                                                                    DESTINATION_FILE };
   /**
    * Seven integer codes and one string code, the string being DESTINATION_FILE at index 7.
    */
   public static final int[] destinationConfigTypes = new int[] { 1, 1,
                                                                 1, 1,
                                                                 1, 1,
                                                                 1, 4 };
   /**
    * By index, LOG_TIMER gets "30" and REPORT_TYPE gets "2"; DESTINATION_FILE gets
    * "destinations.xml".
    */
   public static final String[] destinationConfigDefaults = new String[] { "0", "30", "2", "100", "10", "10", "1", 
                                                                         "destinations.xml" };
    
   /**
    * Server persistence-config section tags
    **/
   public static final String ENABLE_PERSISTENCE = "enable-persistence";
   public static final String PERSISTENCE_ADAPTER = "persistence-adapter";
   /**
    * Same key string as CONNECTION_POOL_MIN in the communication section (and the next line
    * matches CONNECTION_POOL_MAX), so an element name is only unique within its section and a
    * lookup must be scoped by section.
    */
   public static final String PERS_CONNECTION_POOL_MIN = "connection-pool-min";
   public static final String PERS_CONNECTION_POOL_MAX = "connection-pool-max";
   public static final String OBJECT_SIZE_LIMIT = "object-size-limit";
   public static final String ENABLE_MESSAGE_SPLITTING = "enable-message-splitting";
   public static final String ENABLE_HANDLE_STREAM_BUG = "enable-handle-stream-bug";
   public static final String MESSAGE_SPLIT_SIZE = "message-split-size";
   public static final String CLEAN_PERSIST_INTERVAL = "clean-persist-interval";
   public static final String QUERY_TIMEOUT = "query-timeout";
   public static final String SQL_CONFIG_FILE = "sql-config-file";
   public static final String DELETE_FLUSH_ENABLED = "delete-flush-enabled";
   public static final String DELETE_FLUSH_SIZE = "delete-flush-size";
   public static final String DELETE_SLEEP_LIMIT = "delete-sleep-limit";
   /**
    * Fourteen persistence elements; the types and defaults arrays below must keep this same order
    * and length.
    */
   public static final String[] persistenceConfigTags = new String[] { ENABLE_PERSISTENCE, PERSISTENCE_ADAPTER,
                                                                   PERS_CONNECTION_POOL_MIN, PERS_CONNECTION_POOL_MAX, 
                                                                   OBJECT_SIZE_LIMIT, ENABLE_MESSAGE_SPLITTING,
                                                                   ENABLE_HANDLE_STREAM_BUG, MESSAGE_SPLIT_SIZE, 
                                                                   CLEAN_PERSIST_INTERVAL, QUERY_TIMEOUT,  
                                                                   SQL_CONFIG_FILE, DELETE_FLUSH_ENABLED,
                                                                   DELETE_FLUSH_SIZE, DELETE_SLEEP_LIMIT };
   /**
    * Fourteen codes; PERSISTENCE_ADAPTER and SQL_CONFIG_FILE are the two strings (4), the enable
    * and splitting flags are booleans (0), and the rest are integers (1).
    */
   public static final int[] persistenceConfigTypes = new int[] { 0, 4,
                                                                 1, 1,
                                                                 1, 0,
                                                                 0, 1, 
                                                                 1,
                                                                 1, 4,
                                                                 0, 1,
                                                                 1 };
   /**
    * By index, PERS_CONNECTION_POOL_MAX defaults to "15", MESSAGE_SPLIT_SIZE (index 7) to "16384"
    * and DELETE_FLUSH_SIZE (index 12) to "250".
    */
   public static final String[] persistenceConfigDefaults = new String[] { "true", 
                                                                         "org.pelrenor.xstp.modules.persistence.MySQLAdapter", 
                                                                         "1", "15", "0", "true", "false", "16384",
                                                                         "10", "10", "persist-sql.xml", "false", "250", "10" };
    
   /**
    * Server JDBC-connection-config section tags
    **/
   public static final String DRIVER = "driver";
   public static final String URL = "url";
   public static final String USERNAME = "username";
   public static final String PASSWORD = "password";
   /**
    * Four connection elements, all typed as strings.
    */
   public static final String[] jdbcConnectionConfigTags = new String[] { DRIVER, URL, USERNAME, PASSWORD };
   public static final int[] jdbcConnectionConfigTypes = new int[] { 4, 4, 
                                                                     4, 4 };
   /**
    * Defaults for the four connection elements, in tag order.
    */
   public static final String[] jdbcConnectionConfigDefaults = new String[] { "sun.jdbc.odbc.JdbcOdbcDriver", 
                                                                              "jdbc:odbc:open3_persist", "", "" };
    
   /**
    * Server error-log-config section tags
    **/
   public static final String ENABLE_LOGS = "enable-logs";
   public static final String STD_OUTPUT = "std-output";
   public static final String LOG_LOCATION = "log-location";
   public static final String FILE_EXTENSION = "file-extension";
   public static final String LOG_TABLE = "log-table";
   /**
    * Five logging elements; LOG_TABLE is the only integer, at index 4.
    */
   public static final String[] errorLogConfigTags = new String[] { ENABLE_LOGS, STD_OUTPUT, LOG_LOCATION, FILE_EXTENSION,
                                                                   LOG_TABLE };
   /**
    * Two booleans for the enable and output flags, two strings for location and extension, then
    * the integer for LOG_TABLE.
    */
   public static final int[] errorLogConfigTypes = new int[] { 0, 0,
                                                              4, 4,
                                                              1 };
   /**
    * By index, logging is enabled by default, standard output is off, LOG_LOCATION defaults to
    * "logs" and LOG_TABLE to "2".
    */
   public static final String[] errorLogConfigDefaults = new String[] { "true", "false", "logs", ".opn", "2" };
    
   /**
    * Server rmi-config section tags
    **/
   public static final String ENABLE_RMI_REGISTRATION = "enable-rmi-registration";
   public static final String REGISTRY_CMD = "registry-cmd";
   public static final String START_REGISTRY = "start-registry";
   public static final String CLASS_URL = "class-URL";
   public static final String REGISTRY_PORT = "registry-port";
   /**
    * Five remote-registry elements; REGISTRY_PORT is the only integer.
    */
   public static final String[] rmiConfigTags = new String[] { ENABLE_RMI_REGISTRATION, REGISTRY_CMD, START_REGISTRY,
                                                             CLASS_URL, REGISTRY_PORT };
   /**
    * Flags at indexes 0 and 2, strings for the command and class location at 1 and 3, and an
    * integer port at 4.
    */
   public static final int[] rmiConfigTypes = new int[] { 0, 4,
                                                         0, 4,
                                                         1 };
   /**
    * Registration and registry start both default to "false", and REGISTRY_PORT defaults to
    * "1099".
    */
   public static final String[] rmiConfigDefaults = new String[] { "false", "rmiregistry", "false", "http://localhost/classes", "1099" };
   
   /**
    * Server destinations-info section tags
    **/
   public static final String DESTINATION_INFORMATION = "destination-information";
   
   /**
    * Server user-credentials section tags
    **/
   public static final String USER_CREDENTIALS = "user-credentials";
   /**
    * These credential keys share their strings with USERNAME and PASSWORD above; neither
    * USER_CREDENTIALS nor DESTINATION_INFORMATION is listed in SECTION_TAGS, so they have no
    * entries in TAGS, TYPES or DEFAULTS.
    */
   public static final String CRED_USERNAME = "username";
   public static final String CRED_PASSWORD = "password";
    
   /**
    * Section names
    **/
   public static final String[] SECTION_TAGS = new String[] { COMMUNICATION_CONFIG, STARTUP_CONFIG, DURABLE_CONFIG,
                                                             MONITOR_CONFIG, DESTINATION_CONFIG, PERSISTENCE_CONFIG,
                                                             JDBC_CONNECTION_CONFIG, ERROR_LOG_CONFIG, RMI_CONFIG };
   /**
    * Section elements
    **/
   public static final Object[] TAGS = new Object[] { communicationConfigTags, startupConfigTags, durableConfigTags,
                                                   monitorConfigTags, destinationConfigTags, persistenceConfigTags,
                                                   jdbcConnectionConfigTags, errorLogConfigTags, rmiConfigTags };
   /**
    * Element types
    **/
   public static final Object[] TYPES = new Object[] { communicationConfigTypes, startupConfigTypes, durableConfigTypes, 
                                                      monitorConfigTypes, destinationConfigTypes, persistenceConfigTypes, 
                                                      jdbcConnectionConfigTypes, errorLogConfigTypes, rmiConfigTypes };
   /**
    * Default configuration values
    **/
   public static final Object[] DEFAULTS = new Object[] { communicationConfigDefaults, startupConfigDefaults, 
                                                        durableConfigDefaults, monitorConfigDefaults, 
                                                        destinationConfigDefaults, persistenceConfigDefaults, 
                                                        jdbcConnectionConfigDefaults, errorLogConfigDefaults,
                                                        rmiConfigDefaults };
}
