package org.pelrenor.xstp.config;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A <code>ClientConfig</code> object holds a set of configuration parameters 
 * for an Open3 client with a given name.
 */
public class ClientConfig
    implements Cloneable 
{
    /**
     * Empty string until a name is set; setName never lets it become null.
     */
    private String _name;
    /**
     * Keyed by Param.getName(), so a later Param with the same name replaces the earlier one.
     */
    private Hashtable _params;
    /**
     * Keyed by CoreComponent.getName(); a duplicate name replaces the stored component.
     */
    private Hashtable _coreComponents;

    /**
     * Construct a new, empty client configuration object, with no stored
     * parameters, core components or name.
     */
    public ClientConfig() {
	_name = new String();
	_params = new Hashtable();
        _coreComponents = new Hashtable();
    } // ClientConfig

    /**
     * Construct a new client configuration object with the given name, but no
     * stored parameters or core components.
     * @param name the name to be given to this client configuration object
     */
    public ClientConfig(String name) {
	// Delegating to this() creates the tables before setName runs, so the object is complete even
	// if setName throws.
	this();	
	setName(name);
    } // ClientConfig
    
    /**
     * Construct a new client configuration object with the given name, 
     * parameters and core components.  This constructor is used to easily
     * create ClientConfig objects programmatically.
     * @param name the name to be given to this client configuration object
     * @param params the enumeration of Param objects to be stored in the 
     * object
     * @param coreComponents the enumeration of CoreComponent objects to be 
     * stored in the object
     * @exception ConfigException if the params or coreComponents parameters 
     * are invalid
     */
    public ClientConfig(String name, Enumeration params, 
			Enumeration coreComponents) 
	throws ConfigException 
    {
	this();	
	setName(name);	
	// Params are added before core components; either call may throw ConfigException on a wrong
	// element type.
	addParam(params);
	addCoreComponent(coreComponents);
    } // ClientConfig

    /**
     * Set the name of this client configuration
     * @param name the name to set for this client configuration
     */
    public void setName(String name) {	
	// A null name would later be appended as the text "null" in getXMLString, so it is refused
	// here.
	if (name == null) {
	    throw new NullPointerException("Cannot add null Name");
	} // if

	_name = name;
    } // setName

    /**
     * Add a set of parameters to this client configuration 
     * @param params the parameters to add to this client configuration
     * @exception ConfigException if params is invalid
     */
    public void addParam(Enumeration params)
	throws ConfigException
    {
        // Elements are first collected so that one bad element rejects the whole batch before any
        // Param is stored.
        Vector p = new Vector();

        while (params.hasMoreElements()) {
            Object nextElem = params.nextElement();

            if (nextElem instanceof Param) {
                p.addElement(nextElem);
            } else {
                // Nothing has been stored yet at this point, so the configuration is unchanged
                // when this is thrown.
                throw new ConfigException("Invalid element in enumeration: " + 
                                          nextElem);
            }
        }

        Enumeration pEnum = p.elements();

        // A null element never reaches here, because null is not an instance of Param and is
        // rejected above.
        while (pEnum.hasMoreElements()) {
            addParam((Param)pEnum.nextElement());
        }
    } // addParam
    
    /**
     * Add a single parameter to this client configuration.
     * @param param the parameter to add to this client configuration
     */
    public void addParam(Param param) {	
	if (param == null) {
	    throw new NullPointerException("Cannot add null Param");
	} // if

	// Put overwrites silently; the param is stored by reference, so later changes to it show
	// through.
	_params.put(param.getName(), param);
    } // addParam

    /**
     * Add a set of core components to this configuration object.
     */
    public void addCoreComponent(Enumeration coreComps)
	throws ConfigException
    {
        // Collect first so a mixed enumeration is rejected as a whole and leaves the table
        // untouched.
        Vector c = new Vector();

        while (coreComps.hasMoreElements()) {
            Object nextElem = coreComps.nextElement();

            if (nextElem instanceof CoreComponent) {
                c.addElement(nextElem);
            } else {
                throw new ConfigException("Invalid element in enumeration: " + 
                                          nextElem);
            }
        }

        Enumeration cEnum = c.elements();
        while (cEnum.hasMoreElements()) {
            addCoreComponent((CoreComponent)cEnum.nextElement());
        }
    } // addCoreComponent

    /**
     * Add a single core component to this configuration object.
     */
    public void addCoreComponent(CoreComponent comp) {
	if (comp == null) {
	    throw new NullPointerException("Cannot add null CoreComponent");
	} // if

        // Components are stored under the name they have now; renaming one afterwards does not
        // re-key it.
        _coreComponents.put(comp.getName(), comp);
    } // addCoreComponent
    
    /** 
     * Get the name of this client configuration object
     * @return a String containing the name of this client configuration object
     */
    public String getName() {
	return _name;
    } // getName

    /**
     * Return the parameters associated with this client configuration object
     * @return an Enumeration object containing all of the Param objects
     * associated with this configuration object
     */
    public Enumeration getParams() {
        // Hashtable order is unspecified, so callers must not rely on the order of the params.
        return _params.elements();
    } // getParams

    /**
     * Return the parameter names defined in this client configuration object
     * @return an Enumeration object containing the names of all Param objects
     * associated with this configuration object
     */
    public Enumeration getParamNames() {
        return _params.keys();
    } // getParamNames

    /**
     * Get the Param object by name from this client configuration object
     * @param paramName the name the Param object to return
     * @return the named Param object
     */
    public Param getParam(String paramName) {
        return (Param)_params.get(paramName);
    } // getParam

    /**
     * Get the stored Param object with the same name as the given parameter, 
     * or return the given parameter itself if none is stored.
     * @param param the Param object whose name is looked up
     * @return Either the stored Param object, or the given Param object
     */
    public Param getParam(Param param) {
        // Throws NullPointerException if param is null.
        Param configParam = getParam(param.getName());
        
        if (configParam == null) {
            return param;
        } else {
            return configParam;
        }
    } // getParam

    /**
     * Get the stored Param object with the same name as the given parameter 
     * enumeration, or return the Param object that would be created were 
     * this enumeration to be translated.
     * @param paramEnum the parameter enumeration whose name is looked up
     * @return Either the stored Param object, or the Param object that would be 
     * created were this enumeration translated into a Param object
     * @see ParamEnumeration#toParam
     */
    public Param getParam(ParamEnumeration paramEnum) {
        Param configParam = getParam(paramEnum.getName());
        
        if (configParam == null) {
            // When nothing is stored under that name, a fresh Param is built from the enumeration
            // value.
            return paramEnum.toParam();
        } else {
            return configParam;
        }
    } // getParam

    /**
     * Return the core components associated with this client configuration 
     * object
     * @return an Enumeration object containing all of the CoreComponent objects
     * associated with this configuration object
     */
    public Enumeration getCoreComponents() {
        return _coreComponents.elements();
    } // getCoreComponents

    /**
     * Return the core components names associated with this configuration 
     * object
     * @return an Enumeration object containing all of the CoreComponent names
     * associated with this configuration object
     */
    public Enumeration getCoreComponentNames() {
        return _coreComponents.keys();
    } // getCoreComponentNames

    /**
     * Get the CoreComponent object by name from this client configuration 
     * object
     * @param coreCompName the name the CoreComponent object to return
     * @return the named CoreComponent object
     */
    public CoreComponent getCoreComponent(String coreCompName) {
        return (CoreComponent)_coreComponents.get(coreCompName);
    } // getCoreComponent

    /**
     * Remove a parameter from this client configuration object.  
     * @param paramName the name of the parameter to be removed
     * @return the Param object 
     */
    public Param removeParam(String paramName) {
        // Returns null when no param has that name.
        return (Param)_params.remove(paramName);
    } // removeParam

    /**
     * Remove a core component from this client configuration object.
     * @param coreCompName the name of the core component to be removed
     * @return the CoreComponent object
     */
    public CoreComponent removeCoreComponent(String coreCompName) {	
	// Returns null when no core component has that name.
	return (CoreComponent)_coreComponents.remove(coreCompName);
    } // removeCoreComponent

    /**
     * Create an XML representation of this client configuration object
     * @param compact determines if all whitespace (newlines and tabs) is 
     * omitted (true) or included (false)
     * @return an XML string representation of this client configuration object
     */
    public String getXMLString(boolean compact) {
        return getXMLString(compact, "");
    } // getXMLString

    /**
     * Create an XML representation of this client configuration object.  This
     * version will indent the resulting XML string with the given prefix
     * stream.
     * @param compact determines if all whitespace (newlines and tabs) is 
     * omitted (true) or included (false)
     * @param prefix prefix to add to each row of string
     * @return an XML string representation of this client configuration object
     */
    String getXMLString(boolean compact, String prefix) {
	// Initial capacity only; the buffer grows as needed.
	StringBuffer sb = new StringBuffer(1000);

        String tabPrefix = null;
        if (compact) {
            // In compact mode the prefix is cleared too, so no indentation at all is emitted.
            tabPrefix = prefix = "";
        } else {
            // Children are indented one tab deeper than this element, e.g. prefix "\t" gives
            // children "\t\t".
            tabPrefix = prefix + "\t";
        }

        sb.append(prefix);
        sb.append("<client-config name=\"");	    
        // The name is written as is, with no escaping of quotes or '<'.
        sb.append(_name);	    
        sb.append("\">");

        if (! compact) {
            sb.append('\n');
        }

	Enumeration params = _params.elements();

	while (params.hasMoreElements()) {
            sb.append(((Param)(params.nextElement())).getXMLString(compact, 
                                                                   tabPrefix));
            if (! compact) {
                sb.append('\n');
            }
        }

        // A blank line separates the param block from the core-component block only when both are
        // non-empty.
        if ((! compact) && (_params.size() > 0) && 
            (_coreComponents.size() > 0)) {
            sb.append('\n');
        }

        Enumeration coreComps = _coreComponents.elements();
        while (coreComps.hasMoreElements()) {
            sb.append(((CoreComponent)(coreComps.nextElement()))
                      .getXMLString(compact, tabPrefix));
            if (! compact) {
                sb.append('\n');
            }
        }

        sb.append(prefix);
	sb.append("</client-config>");
	return sb.toString();
    } // getXMLString


    /**
     * Make a copy of this object with its own parameter and core component
     * tables.
     */
    public Object clone() {
        try {
            // The copy shares the same Param and CoreComponent objects as this one; only the
            // tables are new.
            ClientConfig newCfg = (ClientConfig)super.clone();
            
            // super.clone() would share the hashtables, so they are cloned
            // to give the copy separate tables holding the same entries

            newCfg._params = (Hashtable)_params.clone();
            newCfg._coreComponents = (Hashtable)_coreComponents.clone();
            
            return newCfg;
        } catch (CloneNotSupportedException cnse) {
            // Cannot happen because the class implements Cloneable.
            throw new InternalError("ClientConfig object - cannot call clone");
        }
    } // clone

} // ClientConfig
