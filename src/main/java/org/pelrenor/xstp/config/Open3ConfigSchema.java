/*
 * Holds the type codes that loadProps switches on, where any other code makes it throw, and the
 * top-level tag names for the config file, including the parser class used when no file is given.
 */
package org.pelrenor.xstp.config;

public interface Open3ConfigSchema
  {
 // *-------------------------------------------------------------------------*
 //  constants
 // *-------------------------------------------------------------------------*
    public static final int BOOLEAN = 0;
    public static final int INT = 1;
    public static final int CHAR = 2;
    public static final int DECIMAL = 3;
    public static final int STRING = 4;
    public static final String OPEN3_CONFIG = "open3-config";
    public static final String FILE_PARSER = "file-parser";
    public static final String CLIENT_CONFIG = "client-config";
    public static final String SERVER_CONFIG = "server-config";
    public static final String DEF_FILE_PARSER = "org.apache.xerces.parsers.SAXParser";
  }
