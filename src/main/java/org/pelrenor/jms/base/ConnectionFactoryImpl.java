package org.pelrenor.jms.base;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import org.pelrenor.xstp.base.ResourceManager;
import org.pelrenor.xstp.config.ClientConfig;
import org.pelrenor.xstp.config.ConfigException;
import org.pelrenor.xstp.config.CoreComponent;
import org.pelrenor.xstp.config.Open3Config;
import org.pelrenor.xstp.config.Param;

/**
 * Holds a client configuration plus a list of server locations. The list is kept sorted by
 * ascending priority, with _priorities and _servers running in parallel.
 */
public abstract class ConnectionFactoryImpl implements ConnectionFactory, Serializable {

  private ClientConfig _config = null;
  private Vector _servers = new Vector();
  private Vector _priorities = new Vector();


  /**
   * Using the default settings
   */
  public ConnectionFactoryImpl() throws JMSException {
    setConfig(new ClientConfig());
  }


  public ConnectionFactoryImpl(ClientConfig config) throws JMSException {
    setConfig(config);
  }


  /**
   * Use the default settings, but read the config section named "config"
   *
   * @param config The config section to be loaded
   */
  public ConnectionFactoryImpl(String config) throws JMSException {
    setConfig(config);
  }


  public ConnectionFactoryImpl(String config, String configFile, String SAXParser) throws JMSException {
    setConfig(config, configFile, SAXParser);
  }


  /**
   * @param config The config section to be loaded
   */
  public final void setConfig(ClientConfig config) throws JMSException {
    // Every known core component is added if missing, so later lookups such as CONNECTION_SETTINGS
    // never come back null.
    _config = config;
    // Make sure all of the expected components exist
    for (Enumeration e = ClientCoreComp.elements(); e.hasMoreElements();) {
      ClientCoreComp comp = (ClientCoreComp) e.nextElement();
      if (_config.getCoreComponent(comp.toString()) == null) {
        _config.addCoreComponent(new CoreComponent(comp.toString()));
      }
    }


    // Collect the server locations and their priorities from the server params
    Enumeration param = getCoreComponent(ClientCoreComp.CONNECTION_SETTINGS.toString()).getParams();
    while (param.hasMoreElements()) {
      Param p = (Param) param.nextElement();
      String name = p.getName();
      // Params named "server" or "server-N" are read as locations. N is the priority, and 0 is
      // used when there is no dash or N doesn't parse.
      if (name.startsWith(ConnectionSchema.SERVER.toString())) {
        int priority = 0;
        if (name.indexOf('-') != -1) {
          try {
            priority = Integer.valueOf(name.substring(name.indexOf('-') + 1)).intValue();
          }
          catch (Exception e) {
          }
        }
        // Locations are appended to any already recorded; calling setConfig again does not clear
        // them.
        addLocation(p.getValue(), priority);
      }
    }
    // With no server params at all, the schema default is used at priority 0.
    if (_servers.size() == 0) {
      addLocation(ConnectionSchema.SERVER.getValue());
    }
  }


  /**
   * Read the configuration using the config file and SAX parser
   *
   * @param config The configuration section to use
   */
  public final void setConfig(String config) throws JMSException {
    // Default configuration file and settings file
    if (System.getProperty("org.pelrenor.xstp.server.ConfigFile") == null) {
      // The defaults are only filled in when unset, so a value already in the system properties
      // wins. These are JVM-wide and affect every factory.
      System.setProperty("org.pelrenor.xstp.server.ConfigFile", ResourceManager.CONFIG_DEF);
    }
    if (System.getProperty("org.pelrenor.xstp.server.SAXParser") == null) {
      System.setProperty("org.pelrenor.xstp.server.SAXParser", "org.apache.crimson.parser.XMLReaderImpl");
    }

    // Read the configuration file
    Open3Config cfg = null;
    try {
      cfg = new Open3Config(System.getProperty("org.pelrenor.xstp.server.ConfigFile"));
      cfg.readFile();
    }
    catch (ConfigException e) {
      JMSException ex = new JMSException("Could not read configuration file");
      ex.setLinkedException(e);
      throw ex;
    }

    // Read the settings
    ClientConfig clientConfig = null;
    if (config != null) {
      clientConfig = cfg.getClientConfig(config);
      if (clientConfig == null) {
        throw new JMSException("Could not find client configuration section [" + config + "]");
      }
    }
    else {
      // With no section name, the first client section in the file is used.
      Enumeration clientConfigs = cfg.getClientConfigs();
      if (clientConfigs.hasMoreElements()) {
        clientConfig = (ClientConfig) clientConfigs.nextElement();
      }
      if (clientConfig == null) {
        throw new JMSException("Could not find any client configuration sections");
      }
    }

    setConfig(clientConfig);
  }


  /**
   * Read the configuration using the config file and SAX parser
   *
   * @param config The configuration section to use
   * @param configFile The config file
   * @param SAXParser The class name of the SAX parser
   */
  public final void setConfig(String config, String configFile, String SAXParser) throws JMSException {
    if (configFile == null) {
      throw new NullPointerException("Filename cannot be null");
    }
    else if (SAXParser == null) {
      throw new NullPointerException("SAX Parser cannot be null");
    }

    // These overwrite the JVM-wide properties for all later readers as well, not just this
    // factory.
    System.setProperty("org.pelrenor.xstp.server.ConfigFile", configFile);
    System.setProperty("org.pelrenor.xstp.server.SAXParser", SAXParser);

    setConfig(config);
  }


  /**
   * Access the configuration settings
   */
  public final ClientConfig getClientConfig() {
    return _config;
  }


  /**
   * Retrieve a specific CoreComponent from the configuration. If it doesn't exist, create it and add it to the
   * configuration
   *
   * @param name The name of the CoreComponent to retrieve
   */
  public final CoreComponent getCoreComponent(String name) {
    CoreComponent comp = _config.getCoreComponent(name);
    if (comp == null) {
      comp = new CoreComponent(name);
      _config.addCoreComponent(comp);
    }

    return comp;
  }


  /**
   * Set the Load Balance setting
   *
   * @param loadBalance The value to set the parameter to
   */
  public final void setLoadBalance(boolean loadBalance) throws JMSException {
    CoreComponent comp = getCoreComponent(ClientCoreComp.CONNECTION_SETTINGS.toString());
    try {
      comp.addParam(new Param(ConnectionSchema.LOAD_BALANCE.getName(), new Boolean(loadBalance).toString()));
    }
    catch (Exception e) {
      JMSException ex = new JMSException("Could not modify load balance setting");
      ex.setLinkedException(e);
      throw ex;
    }
  }


  /**
   * Access the Load Balance setting
   */
  public final boolean isLoadBalanceEnabled() throws JMSException {
    CoreComponent comp = getCoreComponent(ClientCoreComp.CONNECTION_SETTINGS.toString());
    try {
      return comp.getParam(ConnectionSchema.LOAD_BALANCE).booleanValue();
    }
    catch (Exception e) {
      JMSException ex = new JMSException("Could not modify load balance setting");
      ex.setLinkedException(e);
      throw ex;
    }
  }


  /**
   * Add a server location to the list of connectable servers
   *
   * @param location The host:[port] location of a server
   * @param priority The priority at which this server should be placed in the list
   */
  public final void addLocation(String location, int priority) {
    // Insertion keeps priorities ascending. A new entry with an equal priority goes before the
    // existing ones. For example, inserting priority 5 into [1, 5] goes at index 1.
    int pos = -1;

    // Find where to insert the priority
    if (_priorities.size() == 0) {
      pos = 0;
    }
    else {
      pos = _priorities.indexOf(new Integer(priority));

      // If the priority isn't already in the list, put it at either end when it lies
      // outside the current range
      if (pos == -1) {
        int lastPriority = ((Integer)_priorities.lastElement()).intValue();
        int firstPriority = ((Integer)_priorities.firstElement()).intValue();

        // If the priority is larger than the largest value then put it at the end
        if (priority > lastPriority) {
          pos = _priorities.size();
        }
        // If it's smaller than the smallest - then just put it at the very beginning
        else if (priority < firstPriority) {
          pos = 0;
        }
      }
    }

    // Step up through the higher priorities until one already in the list is found
    int i = priority;
    // If the priority falls inside the range but isn't present, step up until a present value is
    // found and insert before it. Example: priorities [1, 4], inserting 3, checks 4, finds
    // index 1 and inserts at 1, which gives [1, 3, 4]. An upper bound of Integer.MAX_VALUE stops the loop.
    while (pos == -1) {
      // Bounds checking
      if (i < Integer.MAX_VALUE) {
        i++;
        pos = _priorities.indexOf(new Integer(i));
      }
      else {
        pos = _priorities.size();
      }
    }

    // Add the location and priority to their respective vectors
    _priorities.insertElementAt(new Integer(priority), pos);
    _servers.insertElementAt(location, pos);
  }


  /**
   * Add this location to the pool with priority 0.
   *
   * @param location The host:[port] location of the server
   */
  public final void addLocation(String location) {
    addLocation(location, 0);
  }


  public final Enumeration getLocations() {
    return _servers.elements();
  }


  /**
   * Clear all of the recorded locations
   */
  public final void clearLocations() {
    _servers.removeAllElements();
    _priorities.removeAllElements();
  }


  /**
   * Retrieve the next location in the list
   *
   * @param offset The index the their list - it is shifted by the size of the server
   *               list so if the offset is greater than the size - it will cycle
   *               through again.
   */
  protected final String getNextLocation(int offset) {
    if (_servers.size() == 0) {
      return null;
    }
    else {
      // The offset wraps around, so callers can count up without bounds. A negative offset gives a
      // negative index and throws.
      int index = offset % _servers.size();
      return (String) _servers.elementAt(index);
    }
  }


  /**
   * Acquire the amount of servers listed
   */
  protected final int getServerSize() {
    return _servers.size();
  }
}
