package org.pelrenor.xstp.modules.director;

import java.util.Enumeration;

import org.pelrenor.xstp.config.CoreComponent;
import org.pelrenor.xstp.config.ModuleConfig;
import org.pelrenor.xstp.config.Param;
import org.pelrenor.xstp.config.ParamEnumeration;
import org.pelrenor.xstp.config.ParamType;

/**
 * ParamEnumeration describing the parameter name space for module
 * settings of the director module.
 **/
public class DirectorSchema 
    extends		ParamEnumeration {

    // These statics must stay above the constants, because static fields
    // are initialised in textual order and each constructor uses them.
    private static int _nextIndex = 0;
    /**
     * Head and tail of the chain handed to each new constant's superclass constructor. Indexes run
     * from MAX_DESTINATIONS at 0 to MEMORY_HOLD at 7.
     */
    private static DirectorSchema _first = null;
    private static DirectorSchema _last = null;

    /** "max-destinations" setting - limit of topics and queues, 0 for none **/
    public static final DirectorSchema MAX_DESTINATIONS = new DirectorSchema(new Param("max-destinations","0",ParamType.INT));

    /** "max-threads" setting - size of the work pool of the destinations **/
    public static final DirectorSchema MAX_THREADS = new DirectorSchema(new Param("max-threads","20",ParamType.INT));

    /** "report-type" setting - a ReportType value **/
    public static final DirectorSchema REPORT_TYPE = new DirectorSchema(new Param("report-type","2",ParamType.INT));

    /** "enable-director-monitor" setting **/
    public static final DirectorSchema DIRECTOR_MONITOR = new DirectorSchema(new Param("enable-director-monitor","true",ParamType.BOOLEAN));

    /** "destination-file" setting - file of the destinations created at start **/
    public static final DirectorSchema DESTINATION_FILE = new DirectorSchema(new Param("destination-file","destinations.xml",ParamType.STRING));

    /** "load-destinations" setting - recreate persisted topics and queues at start **/
    public static final DirectorSchema LOAD_PERSIST_DESTS = new DirectorSchema(new Param("load-destinations","true",ParamType.BOOLEAN));

    /** "load-durable" setting - recreate persisted durables at start **/
    public static final DirectorSchema LOAD_PERSIST_DURABLE = new DirectorSchema(new Param("load-durable","true",ParamType.BOOLEAN));

    /** "memory-hold" setting - number of messages the director keeps in memory **/
    public static final DirectorSchema MEMORY_HOLD = new DirectorSchema(new Param("memory-hold","100",ParamType.INT));

    /** The module config for the director module **/
    private static ModuleConfig _config = null;

    // initialization
    static {
	// Must stay below the _config field, whose null initialiser would otherwise overwrite the
	// config set here. The default config therefore starts with all five core components.
	setConfig(new ModuleConfig());
    }

    /**
     * Creates a new instance of DirectorSchema.
     *
     * @param p		Param for this name space element
     **/
    private DirectorSchema(Param p) {
        super(p,_nextIndex++,_first,_last);
        if(_first == null)
            _first = _last = this;
        else
            _last = this;
    }

    /**
     * Sets the static ModuleConfig of the module's settings.  This
     * is called when the settings for the module are changed.
     *
     * @param config	New ModuleConfig for the settings
     * @exception NullPointerException Thrown if the config is null
     **/
    public static final void setConfig(ModuleConfig config) {
        // A null config is rejected before assignment, so the previous config stays in place.
        if(config == null)
            throw new NullPointerException("Configuration cannot be null");

        // The object is kept by reference and gains components below; Open3Director passes in a
        // clone.
        _config = config;

        // add any core components missing from the config file, so every
        // kind of destination gets the default destination settings
        for(Enumeration e = DirectorCoreComp.elements(); e.hasMoreElements();) {
            DirectorCoreComp c = (DirectorCoreComp)e.nextElement();
            // Components are matched by toString(). Existing ones are kept unchanged; only missing
            // ones are added, empty.
            if(_config.getCoreComponent(c.toString()) == null)
                _config.addCoreComponent(new CoreComponent(c.toString()));
        }
    }

    /**
     * @return Reference to the current config
     **/
    public static final ModuleConfig getConfig() {
        // Returns the live object; Open3Director.getModuleConfig hands out a clone instead.
        return _config;
    }
}
