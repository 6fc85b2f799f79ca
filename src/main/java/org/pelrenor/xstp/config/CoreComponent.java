package org.pelrenor.xstp.config;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * A <code>CoreComponent</code> object holds a set of configuration parameters 
 * for an Open3 core component with a given name.
 */
public class CoreComponent 
    implements Cloneable 
{
    /**
     * Keyed by Param.getName(); a duplicate name replaces the earlier Param.
     */
    private Hashtable _params;
    private String _name;
    private String _templateName;
    
    /**
     * Construct a new, empty CoreComponent object, with no stored parameters, 
     * name or template name.
     */
    public CoreComponent() {
	_params = new Hashtable();
	// Empty strings mean "unset"; getXMLString and loadTemplate test for them.
	_name = new String();
        _templateName = new String();
    } // CoreComponent

    /**
     * Construct a new core component with the given name, but no stored 
     * parameters.
     * @param name the name to be given to this core component
     */
    public CoreComponent(String name) {
	this();	
	setName(name);
    } // CoreComponent
    
    /**
     * Construct a new core component with the given name and parameters.  
     * This constructor is used to easily create CoreComponent objects 
     * programmatically.
     * @param name the name to be given to this core component
     * @param params the enumeration of Param objects to be stored in the 
     * object
     * @exception ConfigException if the params parameter is invalid
     */
    public CoreComponent(String name, Enumeration params) 
	throws ConfigException 
    {
	this();	
	setName(name);	
	addParam(params);
    } // CoreComponent

    /**
     * Construct a new core component with the given name, parameters and 
     * template name.  This constructor is used to easily create 
     * CoreComponent objects programmatically.
     * @param name the name to be given to this core component
     * @param params the enumeration of Param objects to be stored in the 
     * object
     * @param templateName the template name to be given to this core component
     * @exception ConfigException if the params parameter is invalid
     */
    public CoreComponent(String name, Enumeration params, String templateName) 
	throws ConfigException 
    {
	this();	
	setName(name);	
	addParam(params);
        setTemplateName(templateName);
    } // CoreComponent

    /**
     * Set the name of this core component
     * @param name the name to set for this core component
     */
    public void setName(String name) {	
	if (name == null) {
	    throw new NullPointerException("Cannot add null Name");
	} // if

	_name = name;
    } // setName

    /**
     * Add a set of parameters to this core component 
     * @param params the parameters to add to this core component
     * @exception ConfigException if params is invalid
     */
    public void addParam(Enumeration params)
	throws ConfigException
    {
        // Collected first so a bad element rejects the whole enumeration before anything is
        // stored.
        Vector p = new Vector();

        while (params.hasMoreElements()) {
            Object nextElem = params.nextElement();

            if (nextElem instanceof Param) {
                p.addElement(nextElem);
            } else {
                throw new ConfigException("Invalid element in enumeration: " + 
                                          nextElem);
            }
        }

        Enumeration pEnum = p.elements();

        while (pEnum.hasMoreElements()) {
            addParam((Param)pEnum.nextElement());
        }
    } // addParam
    
    /**
     * Add a single parameter to this core component.
     * @param param the parameter to add to this core component
     */
    public void addParam(Param param) {	
	if (param == null) {
	    throw new NullPointerException("Cannot add null Param");
	} // if

	// Stored by reference under the current name of the param.
	_params.put(param.getName(), param);
    } // addParam

    /**
     * Set the template name of this core component.
     * @param templateName the template name to set for this core component
     */
    public void setTemplateName(String templateName) {	
	if (templateName == null) {
	    throw new NullPointerException("Cannot add null TemplateName");
	} // if

	_templateName = templateName;
    } // setTemplateName

    /** 
     * Get the name of this core component
     * @return a String containing the name of this core component
     */
    public String getName() {
	return _name;
    } // getName

    /**
     * Return the parameters associated with this core component
     * @return an Enumeration object containing all of the Param objects
     * associated with this core component
     */
    public Enumeration getParams() {
        return _params.elements();
    } // getParams

    /**
     * Return the parameter names defined in this core component
     * @return an Enumeration object containing the names of all Param objects
     * associated with this core component
     */
    public Enumeration getParamNames() {
        return _params.keys();
    } // getParamNames

    /**
     * Get the Param object by name from this core component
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
            return paramEnum.toParam();
        } else {
            return configParam;
        }
    } // getParam

    /**
     * Get the template name of this core component
     * @return a String containing the template name of this core component
     */
    public String getTemplateName() {
	return _templateName;
    } // getTemplateName

    /**
     * Returns the parameter name-value pairs of this object as a 
     * java.util.Properties object.
     * @return a Properties object
     */
    public Properties getAsProperties() {
        Enumeration paramEnum = getParams();
        Properties properties = new Properties();
        
        while (paramEnum.hasMoreElements()) {
            Param param = (Param)paramEnum.nextElement();
            // Properties.put throws NullPointerException if a param has a null name or value.
            properties.put(param.getName(), param.getValue());
        }
        
        return properties;
    } // getAsProperties

    /**
     * Remove a parameter from this core component. 
     * @param paramName the name of the parameter to be removed
     * @return the removed Param object 
     */
    public Param removeParam(String paramName) {
        return (Param)_params.remove(paramName);
    } // removeParam

    /**
     * Create an XML representation of this core component
     * @param compact determines if all whitespace (newlines and tabs) is 
     * omitted (true) or included (false)
     * @return an XML string representation of this core component
     */
    public String getXMLString(boolean compact) {
        return getXMLString(compact, "");
    } // getXMLString

    /**
     * Create an XML representation of this core component.  This 
     * version will indent the resulting XML string with the given prefix
     * stream.
     * @param compact determines if all whitespace (newlines and tabs) is 
     * omitted (true) or included (false)
     * @param prefix prefix to add to each row of string
     * @return an XML string representation of this core component
     */
    String getXMLString(boolean compact, String prefix) {
	StringBuffer sb = new StringBuffer(300);

        String tabPrefix = null;
        if (compact) {
            tabPrefix = prefix = "";
        } else {
            tabPrefix = prefix + "\t";
        }

        sb.append(prefix);
        sb.append("<core-component name=\"");	    
        sb.append(_name);	    
        // The template attribute is written only when a template name is set.
        if (! _templateName.equals("")) {
            sb.append("\" template=\"");
            sb.append(_templateName);
        }
        sb.append("\">");

        if (! compact) {
            sb.append('\n');
        }

	Enumeration params = _params.elements();

	while (params.hasMoreElements()) {
            Param param = (Param) params.nextElement();
            sb.append(param.getXMLString(compact, tabPrefix));

            if (! compact) {
                sb.append('\n');
            }
        }

        sb.append(prefix);
	sb.append("</core-component>");

	return sb.toString();
    } // getXMLString

    public Object clone() {
        try {
            CoreComponent newCore = (CoreComponent)super.clone();

            // super.clone() would share the _params hashtable, so it is
            // cloned to give the copy its own table of the same Params.
            newCore._params = (Hashtable)_params.clone();

            return newCore;
        } catch (CloneNotSupportedException cnse) {
            throw new InternalError("CoreComponent object - cannot call clone");
        }
    } // clone

    /**
     * Merge this core component with a more specific one.  The result is a 
     * copy of mostSpecific; each parameter of this object is added to it, 
     * merged with the parameter of the same name in mostSpecific if there is
     * one.
     */
    public CoreComponent merge(CoreComponent mostSpecific) {
        
	// Working on a clone keeps mostSpecific unchanged.
	CoreComponent result = (CoreComponent) mostSpecific.clone();
        // An unnamed specific component takes this component's name, e.g. template "db" merged
        // into an unnamed one gives "db".
        if(result.getName().equals("")) {
            // The more specific core component may not have a name set, so
            // it is copied to the merged object
            result.setName(this.getName());
        }
        
        Enumeration compParamList = this.getParams();
        while(compParamList.hasMoreElements()) {
            Param newParam = (Param)compParamList.nextElement();

            Param mostSpecificParam = result.getParam(newParam.getName());

            // Params already in result win over this object's params through Param.merge; params
            // only here are added as is.
            if(mostSpecificParam != null)
                newParam = newParam.merge(mostSpecificParam);
            result.addParam(newParam); 
        } // while

        return result;
    } // merge


    /**
     * Return the "loaded" core component.  A core component may depend on a core 
     * component template.  A core component template is a core component definition 
     * that will be merged with user defined parameters to produce the real core 
     * component.  <p> This method will look up the template specified by 
     * this core component in the given module configuration, returning the 
     * merged core component.
     */
    public CoreComponent loadTemplate(ModuleConfig cfg)
	throws ConfigException
    {
        // Without a template the component itself is returned, not a copy.
        if (getTemplateName().equals("")) {
            return this;
        }

        CoreComponent template = cfg.getCoreComponent(getTemplateName());
        if (template == null) {
            throw new ConfigException("Template [" + getTemplateName() + 
                               "] not found");
        } 

        // The template is the general side and this component the specific side, so this
        // component's values take priority.
        return template.merge(this);
    } // loadTemplate

} // CoreComponent
