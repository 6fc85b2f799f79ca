package org.pelrenor.xstp.modules.persistence;

import java.util.Enumeration;
import java.util.Vector;

import org.pelrenor.xstp.config.ConfigException;
import org.pelrenor.xstp.config.CoreComponent;
import org.pelrenor.xstp.config.ModuleConfig;
import org.pelrenor.xstp.config.Param;
import org.pelrenor.xstp.config.ParamEnumeration;
import org.pelrenor.xstp.config.ParamType;

/**
 * ParamEnumeration describing the parameter name space for module
 * settings of the persistence module.
 **/
public class PersistenceSchema 
    extends		ParamEnumeration {
		
    private static int _nextIndex = 0;
    private static PersistenceSchema _first = null;
    private static PersistenceSchema _last = null;
    private static Vector _vect = new Vector();

    /** "connection" module setting **/
    public static final PersistenceSchema CONNECTION = new PersistenceSchema(new Param("connection","connection",ParamType.STRING));
	
    /** "start-load-msg" setting - load and send messages on startup **/
    public static final PersistenceSchema START_LOAD_MSG = new PersistenceSchema(new Param("start-load-msg","false",ParamType.BOOLEAN));
	
    /** "clean-interval" setting **/
    public static final PersistenceSchema CLEAN_INTERVAL = new PersistenceSchema(new Param("clean-interval","10",ParamType.INT));
	
    /** The module config for the persistence module **/
    private static ModuleConfig _config = null;
	
    // initialization
    static {
	// This static block is placed after the constants, so CONNECTION exists when setConfig reads
	// it.
	setConfig(new ModuleConfig());
    }
	
    /**
     * Creates a new instance of PersistenceSchema.
     *
     * @param p		Param for this name space element
     **/
    private PersistenceSchema(Param p) {
        // Each level gets an index in declaration order, and get(i) returns them in that order.
        super(p,_nextIndex++,_first,_last);
        if(_first == null)
            _first = _last = this;
        else
            _last = this;
        // The vector and counter have to be initialised above the constants, because each
        // constant's constructor uses them.
        _vect.addElement(this);
    }
	
    /** @return The number of enumeration levels **/
    public static final int getNumLevels() {
        return _nextIndex;
    }
	
    /** @return The first enumeration level **/
    public static final PersistenceSchema getFirst() {
        return _first;
    }
	
    /** @return The last enumeration level **/
    public static final PersistenceSchema getLast() {
        return _last;
    }
	
    /** @return List of enumeration levels **/
    public static final Enumeration elements() {
        return _vect.elements();
    }
	
    /**
     * Retrieves an enumeration level by index.
     *
     * @param index	Index of the level to be retrieved
     * @return The enumeration level at the index
     **/
    public static final PersistenceSchema get(int index) {
        return (PersistenceSchema)_vect.elementAt(index);
    }
	
    /**
     * Retrieves an enumeration level by its name.
     *
     * @param name	Name of the level to be retrieved
     * @return The enumeration level with the given name, or null if
     * there is no level with that name
     **/
    public static final PersistenceSchema forName(String name) {
        for(Enumeration e = elements(); e.hasMoreElements();) {
            ParamEnumeration c = (ParamEnumeration)e.nextElement();
            if(c.getName().equals(name))
                return (PersistenceSchema)c;
        }
        return null;
    }
	
    /**
     * Sets the static ModuleConfig of the module's settings.  This
     * is called when the settings for the module are changed.
     *
     * @param config	New ModuleConfig for the settings
     * @exception NullPointerException Thrown if the config is null
     **/
    public static final void setConfig(ModuleConfig config) {
        // A null config is refused up front, so getConfig never returns null once the class is
        // loaded.
        if(config == null)
            throw new NullPointerException("Configuration cannot be null");
		
        // reset the reference to the new configuration
        _config = config;
		
        // get the default connection name
        String connName = null;
        try {
            // The connection param gives the name of the connection core component, which defaults
            // to "connection". A failure here is raised as an InternalError because the built-in
            // default should always be readable.
            connName = _config.getParam(CONNECTION).stringValue();
        } catch(ConfigException e) {
            throw new InternalError("Could not get default connection name: " + e);
        }
		
        // add connection core component if it does not exist in config file, this allows
        // the default connection name to be used
        if(_config.getCoreComponent(connName) == null)
            _config.addCoreComponent(new CoreComponent(connName));
		
        // add any missing core components other than the connection
        for(Enumeration e = PersistenceCoreComp.elements(); e.hasMoreElements();) {
            PersistenceCoreComp c = (PersistenceCoreComp)e.nextElement();
            // CONNECTION is skipped because it was handled above under the configured name, which
            // may differ from its enumeration name.
            if(c == PersistenceCoreComp.CONNECTION)
                continue;
            else if(_config.getCoreComponent(c.toString()) == null)
                _config.addCoreComponent(new CoreComponent(c.toString()));
        }
    }
	
    /**
     * @return Reference to the current config
     **/
    public static final ModuleConfig getConfig() {
        return _config;
    }	
}
