package org.pelrenor.xstp.config;

import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * <code>DefaultModuleConfig</code> objects provide a means for a clients to
 * override a default set of configuration parameters with an alternate set.
 */
public class DefaultModuleConfig {
    private ModuleConfig _defaultConfig;
    private ModuleConfig _userConfig;
    /**
     * Cached result of getMergedConfig; cleared whenever the default or user config changes.
     */
    private ModuleConfig _mergedConfig;

    /**
     * Constructs a default DefaultModuleConfig object.
     */
    public DefaultModuleConfig() {
        _defaultConfig = new ModuleConfig();
        // A null user config means getMergedConfig returns a plain copy of the default.
        _userConfig = null;
        _mergedConfig = null;
    } // DefaultModuleConfig

    /**
     * Constructs a default DefaultModuleConfig object with the given default
     * configuration.
     * @param defMconfig the default configuration
     */
    public DefaultModuleConfig(ModuleConfig defMconfig) {
        this();
        setDefaultConfig(defMconfig);
    } // DefaultModuleConfig

    /**
     * Constructs a default DefaultModuleConfig object with the given default
     * configuration specified as a string.
     * @param defMconfig the default configuration
     */
    public DefaultModuleConfig(String defMconfig) {
        this();
        setDefaultConfig(defMconfig);
    } // DefaultModuleConfig

    /**
     * Returns the default configuration.
     * @return the default configuration
     * @see #setDefaultConfig
     */
    public ModuleConfig getDefaultConfig() {
        return _defaultConfig;
    } // getDefaultConfig

    /**
     * Sets the default configuration with the given module configuration.
     * @param defConfig the default configuration
     * @see #getDefaultConfig
     */
    public void setDefaultConfig(ModuleConfig defConfig) {
        // Cleared so the next getMergedConfig recomputes with the new default config.
        _mergedConfig = null;
        _defaultConfig = defConfig;
    } // setDefaultConfig

    /**
     * Sets the default configuration with the given module configuration
     * specifed as a string.
     * @param defConfig the default configuration
     * @see #getDefaultConfig
     */
    public void setDefaultConfig(String defConfig) {
        StringReader instrRdr = null;

        try {
            instrRdr = new StringReader(defConfig);
            InputSource source = new InputSource(instrRdr);
            // Fails with SAXException if this parser class is not on the classpath.
            XMLReader reader = XMLReaderFactory.createXMLReader("org.apache.crimson.parser.XMLReaderImpl");
            try {
                // External entities are switched off so parsing the string reads nothing from
                // outside it.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch(SAXException ignore) {
                // the parser does not support turning these features off
            }
            ConfigParser handler = new ConfigParser();
            // Must run before parse so a bare module root is accepted.
            handler.enableParseModule();
            reader.setContentHandler(handler);
            reader.parse(source);
            _defaultConfig = handler.getParsedModule();
            _mergedConfig = null;
            instrRdr.close();
        } catch(SAXException se) {
            try { instrRdr.close(); } catch( Exception ignore ) {}
            // Parse failures are rethrown unchecked, so callers of the String setter need not
            // declare them.
            throw new IllegalArgumentException("Could not parse string: "+se);
        } catch(IOException ioe) {
            try { instrRdr.close(); } catch( Exception ignore) {}
            throw new IllegalArgumentException("Error reading string: "+ioe);
        }
        
    } // setDefaultConfig

    /**
     * Returns the merged configuration.  If a user configuration has been
     * specified, the merged configuration is the result of overriding the
     * parameters in the default configuration with those in the user
     * configuration.
     * @return the merged configuration
     * @see #setDefaultConfig
     * @see #setUserConfig
     */
    public ModuleConfig getMergedConfig() {
        // Computed once and reused until setDefaultConfig or setUserConfig clears the cache.
        if (_mergedConfig == null) {
            if (_userConfig == null) {
                // Cloned so changes to the returned object do not alter the default configuration.
                _mergedConfig = (ModuleConfig)_defaultConfig.clone();
            } else {
                _mergedConfig = _defaultConfig.merge(_userConfig);
            }
        }
        return _mergedConfig;
    } // getMergedConfig

    /**
     * Sets the user configuration with the given module configuration.
     * @param userConfig the current configuration
     */
    public void setUserConfig(ModuleConfig userConfig) {
        // Cleared first so the next getMergedConfig recomputes with the new user config.
        _mergedConfig = null;
        _userConfig = userConfig;
    } // setUserConfig

    /**
     * Returns the current user configuration.
     * @return the current user configuration
     * @see #setUserConfig
     */
    public ModuleConfig getUserConfig() {
        return _userConfig;
    } // getUserConfig

    /**
     * Sets the user configuration with the given module configuration and
     * returns the merged configuration.
     * @param userConfig the current configuration
     * @see #getMergedConfig()
     */
    public ModuleConfig getMergedConfig(ModuleConfig userConfig) {
        setUserConfig(userConfig);
        return getMergedConfig();
    } // getMergedConfig
} // DefaultModuleConfig
