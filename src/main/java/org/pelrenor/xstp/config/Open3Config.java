package org.pelrenor.xstp.config;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.pelrenor.xstp.message.BaseTreeMessage;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * An instance of this class stores configuration data. It is
 * essentially a holder for the ClientConfig and ServerConfig elements.
 * Data will be stored until it is cleared (clearData())
 * or the program exits. The data can be read from and written
 * to a configuration file and extracted in the XML format.
 * <p>
 * The clone method copies the client configuration table and
 * the server configuration; the client configurations themselves
 * are not cloned.
 *
 * @see org.pelrenor.xstp.config.ClientConfig
 * @see org.pelrenor.xstp.config.ServerConfig
 *
 */
public class Open3Config implements Cloneable {

  /**
   * A relative name, so it is resolved against the process's working directory.
   */
  public static final String DEFAULT_FILE = "config.xml";

  private File _file;
  private Hashtable _clientConfigs;
  private ServerConfig _serverConfig;


  /**
   * Constructs a new instance. The file will be set to
   * {@link #DEFAULT_FILE DEFAULT_FILE}.
   * If this file exists you must read it with the <code>readFile</code>
   * method. Otherwise, it will not affect the
   * memory data until it is written using the <code>writeFile</code>
   * method.
   */
  public Open3Config() throws ConfigException {
    // setFilename may throw if the file exists but cannot be read or written, in which case
    // construction fails.
    this._file = null;
    this._clientConfigs = new Hashtable();
    this._serverConfig = new ServerConfig();
    setFilename(DEFAULT_FILE);
  }


  /**
   * Constructs a new instance using the given filename.
   * If this file exists you must read it with the <code>readFile</code>
   * method. Otherwise, it will not affect the
   * memory data until it is written using the <code>writeFile</code>
   * method.
   *
   * @param filename the configuration file
   *
   * @see #Open3Config()
   */
  public Open3Config(String filename) throws ConfigException {
    this._file = null;
    this._clientConfigs = new Hashtable();
    this._serverConfig = new ServerConfig();
    setFilename(filename);
  }


  /**
   * Constructs a new instance with the default configuration file
   * and the given configurations.
   * The file will only be created when the <code>writeFile</code>
   * method is called. Overwriting will occur on a file
   * without warning.
   *
   * @param clientConfig a list of Client Configurations to be added
   * @param serverConfig the server configuration to add
   *
   * @see #Open3Config(String, Enumeration, ServerConfig)
   */
  public Open3Config(Enumeration clientConfig, ServerConfig serverConfig) throws ConfigException {
    this._file = null;
    this._clientConfigs = new Hashtable();
    // This placeholder is replaced by setServerConfig below; a null serverConfig throws a
    // NullPointerException.
    this._serverConfig = new ServerConfig();
    setFilename(DEFAULT_FILE);
    addClientConfig(clientConfig);
    setServerConfig(serverConfig);
  }


  /**
   * Constructs a new instance with a configuration file with the
   * given filename and the given configurations.
   * Overwriting will occur on a file without warning.
   *
   * @param filename the configuration file
   * @param clientConfig a list of Client Configurations to be added
   * @param serverConfig the server configuration to add
   *
   * @see #addClientConfig(Enumeration)
   * @see #addClientConfig(ClientConfig)
   * @see #setServerConfig(ServerConfig)
   */
  public Open3Config(String filename, Enumeration clientConfig, ServerConfig serverConfig) throws ConfigException {
    this._file = null;
    this._clientConfigs = new Hashtable();
    this._serverConfig = new ServerConfig();
    setFilename(filename);
    addClientConfig(clientConfig);
    setServerConfig(serverConfig);
  }


  /**
   * Constructs a new instance with configuration data parsed from
   * the given message. The file will be set to
   * {@link #DEFAULT_FILE DEFAULT_FILE}.
   *
   * @param config a message that contains the config
   *
   * @see #Open3Config()
   */
  public Open3Config(BaseTreeMessage config) throws ConfigException {
    // this() sets the default filename first, so an existing but inaccessible default file makes
    // this constructor fail before the message is read.
    this();
    if (config == null) {
      throw new NullPointerException("Cannot add null config");
    }

    StringReader strReader = null;
    ConfigParser parser = null;
    try {
      // The message is serialised as compact XML and parsed again, so that the same ConfigParser
      // path handles both files and messages.
      strReader = new StringReader(config.getXML(true));
      InputSource input = new InputSource(strReader);
      // The parser class comes from a system property. When the property is unset, the SAX factory
      // picks its default implementation.
      XMLReader reader = XMLReaderFactory.createXMLReader(
          System.getProperty("org.pelrenor.xstp.server.SAXParser"));
      // This must happen before parse() for the features to take effect.
      disableExternalEntities(reader);

      parser = new ConfigParser();
      reader.setContentHandler(parser);
      reader.parse(input);
      // The result is parsed into a separate instance and then copied into this one, so that parse
      // failures can be cleaned up below.
      Open3Config config2 = parser.getParsedConfig();
      addClientConfig(config2.getClientConfigs());
      setServerConfig(config2.getServerConfig());
      strReader.close();
    }
    catch (Exception ex) {
      // Errors while closing are ignored so the original failure is the one reported.
      try {strReader.close();} catch (Exception ignored) {;}
      // On any failure the data is cleared, so no half-read configuration stays in memory; a fresh
      // empty server config is left in place.
      clearData();
      throw new ConfigException("Error while reading data: " + ex);
    }
  }


  /*
   * Keeps the parser from resolving external entities, where the parser supports it.
   */
  private static void disableExternalEntities(XMLReader reader) {
    // A parser that does not recognise a feature throws a SAXException subclass, which is ignored
    // here. If the first feature fails, the second one is not attempted.
    try {
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }
    catch (SAXException ignored) {;}
  }


  /**
   * Adds a list of client configs to this instance. Each
   * element in the enumeration must be of type ClientConfig
   * or else no config will be added and a ConfigException
   * will be thrown.
   *
   * @param clientConfig a list of Client configs to be added
   *
   * @see #addClientConfig(ClientConfig)
   * @see org.pelrenor.xstp.config.ClientConfig
   */
  public void addClientConfig(Enumeration clientConfig) throws ConfigException {
    if (clientConfig == null) {
      throw new NullPointerException("ClientConfig Enumeration must be set");
    }
    // As in ModuleConfig, every element is checked before any is stored, so a bad element adds
    // nothing.
    Vector vector = new Vector();
    Object element = null;
    while (clientConfig.hasMoreElements()) {
      element = clientConfig.nextElement();
      if (element instanceof ClientConfig) {
        vector.addElement(element);
      }
      else {
        throw new ConfigException("Invalid element in enumeration: " + element);
      }
    }

    clientConfig = vector.elements();
    while (clientConfig.hasMoreElements()) {
      addClientConfig((ClientConfig)clientConfig.nextElement());
    }
  }


  /**
   * Adds a client configuration to this instance.
   * If a config of the same name already exists,
   * it will simply be overwritten.
   *
   * @see #addClientConfig(Enumeration)
   * @see org.pelrenor.xstp.config.ClientConfig
   */
  public void addClientConfig(ClientConfig clientConfig) {
    if (clientConfig == null) {
      throw new NullPointerException("Cannot add null ClientConfig");
    }
    // The key is the client config's name, so a config with the same name replaces the earlier
    // one.
    _clientConfigs.put(clientConfig.getName(), clientConfig);
  }


  /**
   * Removes a client configuration from this instance.
   * If the client configuration does not exist, this method
   * will do nothing.
   *
   * @see #addClientConfig(ClientConfig)
   * @see org.pelrenor.xstp.config.ClientConfig
   */
  public ClientConfig removeClientConfig(String name) {
    return (ClientConfig)_clientConfigs.remove(name);
  }


  /**
   * Sets the server configuration for this instance.
   *
   * @see org.pelrenor.xstp.config.ServerConfig
   */
  public void setServerConfig(ServerConfig serverConfig) {
    if (serverConfig == null) {
      throw new NullPointerException("Cannot add null ServerConfig");
    }
    this._serverConfig = serverConfig;
  }


  /**
   * Sets the configuration file which memory will be written to.
   * If a file already exists, it must have read and write access.
   * The file will only be created when the <code>writeFile</code>
   * method is called.
   *
   * @param filename the configuration file
   *
   * @see #readFile
   * @see #writeFile
   */
  public void setFilename(String filename) throws ConfigException {
    // A file that does not exist is accepted; access is checked only for files that already exist.
    File file = new File(filename);
    if (file.exists()) {
      if (!file.canRead()) {
        throw new ConfigException("Cannot read file: [" + filename + "]");
      }
      if (!file.canWrite()) {
        throw new ConfigException("Cannot write file: [" + filename + "]");
      }
    }
    // The file is assigned only after the checks pass, so a failure keeps the previous file.
    this._file = file;
  }


  /**
   * Retrieves the client configs stored in this instance.
   *
   * @return a list of Client configs as a Enumeration instance
   *
   * @see #getClientConfigNames()
   * @see org.pelrenor.xstp.config.ClientConfig
   */
  public Enumeration getClientConfigs() {
    return _clientConfigs.elements();
  }


  /**
   * Retrieves the client configuration of a given name.
   *
   * @return a client configuration for the given name
   *
   * @see #getClientConfigNames()
   * @see org.pelrenor.xstp.config.ClientConfig
   */
  public ClientConfig getClientConfig(String name) {
    return (ClientConfig)_clientConfigs.get(name);
  }


  /**
   * Retrieves a list of all client configuration names stored in this instance.
   *
   * @see #getClientConfigs()
   * @see org.pelrenor.xstp.config.ClientConfig
   */
  public Enumeration getClientConfigNames() {
    return _clientConfigs.keys();
  }


  /**
   * Retrieves the server configuration stored in this instance.
   *
   * @see org.pelrenor.xstp.config.ServerConfig
   */
  public ServerConfig getServerConfig() {
    return _serverConfig;
  }


  /**
   * Retrieves the name of the file that will read from and
   * written to.
   *
   * @return the name of the configuration file
   *
   * @see #readFile
   * @see #writeFile
   */
  public String getFilename() {
    // Only the last path component is returned; "conf/config.xml" gives "config.xml".
    return _file.getName();
  }


  /**
   * Reads data from the file (see <code>getFilename</code>).
   * The file must exist and it must contain data in XML
   * format. Any data in memory will be removed and
   * replaced with the values in the file.
   *
   * @see #getFilename
   * @see #writeFile
   */
  public void readFile() throws ConfigException {
    FileReader fileReader = null;
    ConfigParser parser = null;
    // Memory is cleared before the existence check, so asking to read a missing file still empties
    // the data.
    clearData();
    if (!_file.exists()) {
      throw new ConfigException("File does not exist - cannot read");
    }
    try {
      fileReader = new FileReader(_file);
      InputSource is = new InputSource(fileReader);
      XMLReader xmlReader = XMLReaderFactory.createXMLReader(
          System.getProperty("org.pelrenor.xstp.server.SAXParser"));
      // This must happen before parse(), as in the message constructor.
      disableExternalEntities(xmlReader);

      parser = new ConfigParser();
      xmlReader.setContentHandler(parser);
      xmlReader.parse(is);
      Open3Config config2 = parser.getParsedConfig();
      addClientConfig(config2.getClientConfigs());
      setServerConfig(config2.getServerConfig());
      fileReader.close();
    }
    catch (Exception ex) {
      try {fileReader.close();} catch (Exception ignored) {;}
      clearData();
      throw new ConfigException("Error while reading data: " + ex);
    }
  }


  /**
   * Writes the data to the file (see <code>getFilename</code>).
   * The data will not be validated and it is up to the user
   * the make sure the data is valid. The xml will be stored with
   * its heading.
   *
   * @see #getFilename
   * @see #readFile
   */
  public void writeFile() throws ConfigException {
    FileWriter writer = null;
    try {
      if (!_file.exists()) {
        _file.createNewFile();
      }
      // FileWriter truncates any existing content, so the file holds exactly the XML written
      // below.
      writer = new FileWriter(_file);
      // The output is the non-compact form, which includes the XML header.
      writer.write(getXMLString(false));
      writer.flush();
      writer.close();
    }
    catch (IOException ex) {
      try {writer.close();} catch (Exception ex2) {}
      throw new ConfigException("Error while reading data: " + ex);
    }
  }


  /**
   * Clears all values held in memory.
   */
  public void clearData() {
    _clientConfigs.clear();
    // A fresh ServerConfig, not null, so getServerConfig and getXMLString keep working after a
    // clear.
    _serverConfig = new ServerConfig();
  }


  /**
   * Retrieves the configuration in xml format. The
   * xml extracted will include the header version as well
   * as the &lt;open3-config&gt; tag with all client
   * configurations and the server configuration.
   *
   * @param compact set true if you do not want any
   *                spaces added to the resulting XML to
   *                make it easier to read by humans
   *
   * @see org.pelrenor.xstp.config.ClientConfig
   * @see org.pelrenor.xstp.config.ServerConfig
   */
  public String getXMLString(boolean compact) {
    return getXMLString(compact, "");
  }


  /*
   * Retrieves the configuration in xml format with
   * an indent of the given string. The xml header is only
   * added when the indent is empty. Each line contained in the
   * returned string will be prepended with the string specified
   * by the indent argument; nested elements get one extra tab.
   * In compact mode the indent is ignored.
   */
  String getXMLString(boolean compact, String indent) {
    StringBuffer buf = new StringBuffer(3000);
    Enumeration elements = null;
    String configIndent = null;

    if (compact) {
      indent = "";
      configIndent = indent;
    }
    else {
      configIndent = indent + '\t';
    }
    // The header is written only at top level. Compact mode forces the indent to "", so compact
    // output always starts with the header.
    if (indent.equals("")) {
      buf.append("<?xml version=\"1.0\"?>");
      if (!compact) {
        buf.append('\n');
      }
    }
    buf.append(indent);
    buf.append("<open3-config>");
    if (!compact) {
      buf.append('\n');
    }
    elements = _clientConfigs.elements();
    while (elements.hasMoreElements()) {
      buf.append(((ClientConfig)elements.nextElement()).getXMLString(compact, configIndent));
      if (!compact) {
        buf.append('\n');
      }
    }
    // A blank line separates the client configs from the server config only when there is at least
    // one client config.
    if ((!compact) && (_clientConfigs.size() > 0)) {
      buf.append('\n');
    }

    buf.append(_serverConfig.getXMLString(compact, configIndent));
    if (!compact)
      buf.append('\n');

    buf.append(indent);
    buf.append("</open3-config>");
    return buf.toString();
  }


  /**
   * Returns a copy of this configuration object.
   * This class can safely be Downcast into an
   * Open3Config Object.
   *
   * @see org.pelrenor.xstp.config.Open3Config
   */
  public Object clone() {
    try {
      Open3Config config = (Open3Config)super.clone();
      config._clientConfigs = (Hashtable)_clientConfigs.clone();
      // The server config is cloned, but the client configs in the new table are shared with this
      // instance.
      config._serverConfig = (ServerConfig)_serverConfig.clone();
      return config;
    }
    catch (CloneNotSupportedException e) {
      throw new InternalError("Open3Config object - cannot call clone");
    }
  }


}
