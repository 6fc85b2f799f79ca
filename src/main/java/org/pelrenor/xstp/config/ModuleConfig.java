package org.pelrenor.xstp.config;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class contains all the configuration data pertaining
 * to a module. It is essentially a holder for the Name, ClassName,
 * Param, Module and CoreComponent elements. It can store any number of elements
 * nested to any number of levels. One limitation is that
 * there cannot be two modules of the same name listed as submodules.
 * <p>
 * It holds core components by name and makes a record of the run level.
 * The run level specifies when this module should be started in relation to
 * other modules with the same parent.
 * <dl>
 * <dt>Features:</dt>
 * <dd>stores Name, ClassName, RunLevel as well as Param, Module and CoreComponent elements</dd>
 * <dd>supports Cloning</dd>
 * <dd>can extract itself in XML format</dd>
 * <dd>supports merging of modules</dd>
 * <dd>provides access to elements by name (param and core components)</dd>
 * </dl>
 * <p>
 * Note that a module along with all of its nested elements can be merged
 * with another module instance. Any level of nesting can be handled.
 * <p>
 * The clone method is shallow: the element tables are copied, but the
 * elements contained in them are not cloned.
 *
 * @see org.pelrenor.xstp.config.Param
 * @see org.pelrenor.xstp.config.CoreComponent
 *
 */
public class ModuleConfig implements Cloneable {

  /**
   * Each table is keyed by the element's name, so adding an element whose name is already present
   * replaces the earlier one.
   */
  private Hashtable _modules = new Hashtable();
  private Hashtable _params = new Hashtable();
  private Hashtable _coreComponents = new Hashtable();
  /**
   * Name and class name are never null; the empty string means "not set", and merge relies on
   * that.
   */
  private String _name = new String();
  private String _className = new String();
  /**
   * The run level is kept at zero or above, because setRunLevel rejects negative values.
   */
  private int _runLevel = 0;


  /**
   * Constructs a new ModuleConfig instance. The name and
   * class name are both set to the empty string to
   * indicate that they are not set. The run level
   * is set to 0.
   *
   * @see #setName
   * @see #setClassName
   * @see #setRunLevel
   */
  public ModuleConfig() {
  }


  /**
   * Constructs a new ModuleConfig instance with the given Name,
   * ClassName, and RunLevel.
   *
   * @see #setName
   * @see #setClassName
   * @see #setRunLevel
   */
  public ModuleConfig(String name, String className, int runLevel) throws ConfigException {
    // A negative run level makes this constructor throw ConfigException after the name and class
    // name have already been set.
    setName(name);
    setClassName(className);
    setRunLevel(runLevel);
  }


  /**
   * Constructs a new ModuleConfig instance with the given Name,
   * ClassName, and RunLevel. All nested elements of the given
   * lists will be stored.
   *
   * @see #setName
   * @see #setClassName
   * @see #setRunLevel
   */
  public ModuleConfig(String name, String className, int runLevel, Enumeration modules, Enumeration params, Enumeration coreComponents) throws ConfigException {
    // Each list is checked in full before any of its elements are stored. The lists are handled in
    // turn, though, so a bad params list throws after the modules have already been added.
    setName(name);
    setClassName(className);
    setRunLevel(runLevel);
    addModule(modules);
    addParam(params);
    addCoreComponent(coreComponents);
  }


  /**
   * Sets the name of this module.
   *
   * @param name the name of this (can be set to "")
   *
   */
  public void setName(String name) {
    if (name == null) {
      throw new NullPointerException("Cannot add null Name");
    }
    _name = name;
  }


  /**
   * Sets the class name of this module.
   *
   * @param className the class name of this module (can be set to "")
   *
   */
  public void setClassName(String className) {
    if (className == null) {
      throw new NullPointerException("Cannot add null ClassName");
    }
    _className = className;
  }


  /**
   * Sets the run level for this module.
   *
   * @param runLevel the new run level
   *
   * @throws ConfigException is thrown if run level is < 0
   */
  public void setRunLevel(int runLevel) throws ConfigException {
    if (runLevel < 0) {
      throw new ConfigException("Run Level must be >= 0");
    }
    _runLevel = runLevel;
  }


  /**
   * Adds a list of modules that will be nested in this
   * module. The name of each of these modules must be unique or else
   * only one module will be added.
   *
   * @param enumeration a list of modules to be added
   *
   * @throws ConfigException if element is invalid
   */
  public void addModule(Enumeration enumeration) throws ConfigException {
    // A null enumeration is rejected here. The param and core component variants have no such
    // check and fail with a NullPointerException from hasMoreElements().
    if (enumeration == null) {
      throw new NullPointerException("Module Enumeration must be set");
    }
    // The elements are gathered first so that one bad element anywhere leaves the table unchanged.
    // For example, [A, "x", B] throws and stores neither A nor B.
    Vector vector = new Vector();
    Object element = null;
    while (enumeration.hasMoreElements()) {
      element = enumeration.nextElement();
      if (element instanceof ModuleConfig) {
        vector.addElement(element);
      }
      else {
        throw new ConfigException("Invalid element in enumeration: " + element);
      }
    }

    // Second pass: every element is now known to be a ModuleConfig.
    enumeration = vector.elements();
    while (enumeration.hasMoreElements()) {
      addModule((ModuleConfig)enumeration.nextElement());
    }
  }


  /**
   * Adds a nested module element. The module added will be named
   * according to what getName() returns. If this name already
   * exists, the old module will simply be overwritten.
   *
   * @param module the module to be added
   */
  public void addModule(ModuleConfig module) {
    if (module == null) {
      throw new NullPointerException("Cannot add null Module");
    }
    // The key is the name at the time of adding. If the module is renamed later, it stays filed
    // under its old name.
    _modules.put(module.getName(), module);
  }


  /**
   * Adds a list of parameters to this module. The name of
   * each parameter must be unique or else only one parameter
   * will be added.
   *
   * @param enumeration a list of parameters to be added
   *
   * @throws ConfigException if an element is not of type Param
   */
  public void addParam(Enumeration enumeration) throws ConfigException {
    // A bad element causes nothing from this list to be added, as in addModule(Enumeration).
    Vector vector = new Vector();
    Object element = null;
    while (enumeration.hasMoreElements()) {
      element = enumeration.nextElement();
      if (element instanceof Param) {
        vector.addElement(element);
      }
      else {
        throw new ConfigException("Invalid element in enumeration: " + element);
      }
    }

    enumeration = vector.elements();
    while (enumeration.hasMoreElements()) {
      addParam((Param)enumeration.nextElement());
    }
  }


  /**
   * Adds a parameter to this module. The parameter added
   * will be named according to what getName() returns.
   * If this name already exists, the old param will simply
   * be overwritten.
   *
   * @param param the parameter to add
   */
  public void addParam(Param param) {
    if (param == null) {
      throw new NullPointerException("Cannot add null Param");
    }
    // An empty name is a valid key, so all unnamed params share one slot.
    _params.put(param.getName(), param);
  }


  /**
   * Adds a list of core components to this module. The name of
   * each core component must be unique or else only one core component
   * will be added.
   *
   * @param enumeration a list of core components to be added
   *
   * @throws ConfigException if an element is of invalid type
   */
  public void addCoreComponent(Enumeration enumeration) throws ConfigException {
    Vector vector = new Vector();
    Object element = null;
    while (enumeration.hasMoreElements()) {
      element = enumeration.nextElement();
      if (element instanceof CoreComponent) {
        vector.addElement(element);
      }
      else {
        throw new ConfigException("Invalid element in enumeration: " + element);
      }
    }

    enumeration = vector.elements();
    while (enumeration.hasMoreElements()) {
      addCoreComponent((CoreComponent)enumeration.nextElement());
    }
  }


  /**
   * Adds a core component to this module. The core component added
   * will be named according to what getName() returns.
   * If this name already exists, the old core component will simply
   * be overwritten.
   *
   * @param core the core component to add
   */
  public void addCoreComponent(CoreComponent core) {
    if (core == null) {
      throw new NullPointerException("Cannot add null CoreComponent");
    }
    _coreComponents.put(core.getName(), core);
  }


  /**
   * Retrieves the name of this module.
   *
   * @return the name of the module as a String instance
   */
  public String getName() {
    return _name;
  }


  /**
   * Retrieves the class name of this module.
   *
   * @return the class name of the module as a String instance
   */
  public String getClassName() {
    return _className;
  }


  /**
   * Retrieves the run level of this module.
   *
   * @return the run level of this module
   */
  public int getRunLevel() {
    return _runLevel;
  }


  /**
   * Retrieves an ordered enumeration of all nested modules.
   * Modules will be ordered starting with lowest run level
   * to highest.
   *
   * @see org.pelrenor.xstp.config.ModuleConfig
   */
  public Enumeration getModules() {
    // The values are copied into a Vector so the sort below leaves the table untouched.
    Vector vector = new Vector(_modules.size());
    Enumeration enumeration = _modules.elements();
    while (enumeration.hasMoreElements()) {
      vector.addElement(enumeration.nextElement());
    }

    // Bubble sort by run level. Each pass moves the highest remaining level to the end, so levels
    // 3,1,2 come out as 1,2,3. Swaps happen only on a strictly greater level, so modules with
    // equal levels keep the order the Hashtable enumerated them in, and that order is unspecified.
    int i = 0;
    int j = 0;
    ModuleConfig module1 = null;
    ModuleConfig module2 = null;
    i = vector.size();
    while (--i >= 0) {
      for (j = 0; j < i; j++) {
        module1 = (ModuleConfig)vector.elementAt(j);
        module2 = (ModuleConfig)vector.elementAt(j + 1);
        if (module1.getRunLevel() > module2.getRunLevel()) {
          vector.setElementAt(module1, j + 1);
          vector.setElementAt(module2, j);
        }
      }
    }

    return vector.elements();
  }


  /**
   * Retrieves an enumeration of all nested module names.
   *
   * @see org.pelrenor.xstp.config.ModuleConfig
   */
  public Enumeration getModuleNames() {
    // Names are returned in hash order, not run-level order.
    return _modules.keys();
  }


  /**
   * Retrieves a nested module by name
   *
   * @param name the name of the desired module
   */
  public ModuleConfig getModule(String name) {
    // Returns null when no module has this name.
    return (ModuleConfig)_modules.get(name);
  }


  /**
   * Retrieves a list of parameters stored in this module.
   *
   * @return a list of parameters as a Enumeration instance
   *
   * @see org.pelrenor.xstp.config.ModuleConfig
   */
  public Enumeration getParams() {
    return _params.elements();
  }


  /**
   * Retrieves a list of all parameter names stored in this module.
   *
   * @see org.pelrenor.xstp.config.ModuleConfig
   */
  public Enumeration getParamNames() {
    return _params.keys();

  }

  /**
   * Retrieves a parameter with the given name.
   *
   * @param name the name of the parameter to retrieve
   *
   */
  public Param getParam(String name) {
    return (Param)_params.get(name);
  }

  /**
   * Returns the parameter that corresponds to the
   * given parameter. If there is no such parameter, it
   * will return the given parameter.
   *
   * @see #getParam(String)
   * @see #getParam(ParamEnumeration)
   */
  public Param getParam(Param p) {
    // p must not be null, since its name is read before the lookup.
    Param resultParam = getParam(p.getName());
    if (resultParam == null) {
      return p;
    }
    return resultParam;
  }


  /**
   * Returns the parameter in this module with a matching name
   * as the given parameter enumeration. If there is no such
   * parameter in this module, the result of the parameter
   * enumeration's toParam() is returned.
   *
   * @see #getParam(String)
   * @see #getParam(Param)
   */
  public Param getParam(ParamEnumeration pe) {
    // pe must not be null; toParam() is called only when this module has no param of that name.
    Param resultParam = getParam(pe.getName());
    if (resultParam == null) {
      return pe.toParam();
    }
    return resultParam;
  }


  /**
   * Retrieves a list of all core components stored
   * in this module.
   *
   * @see org.pelrenor.xstp.config.ModuleConfig
   */
  public Enumeration getCoreComponents() {
    return _coreComponents.elements();
  }


  /**
   * Retrieves a list of all core component names stored
   * in this module.
   *
   * @see org.pelrenor.xstp.config.ModuleConfig
   */
  public Enumeration getCoreComponentNames() {
    return _coreComponents.keys();
  }


  /**
   * Retrieves a core component.
   *
   * @param name the name of the core compoent to retrieve.
   *
   * @see org.pelrenor.xstp.config.CoreComponent
   */
  public CoreComponent getCoreComponent(String name) {
    return (CoreComponent)_coreComponents.get(name);
  }


  /**
   * Removes a parameter. If the parameter is not in
   * the list, nothing will happen. The removed parameter
   * will be returned.
   *
   * @param name the name of the parameter
   *
   * @return the removed value or null if it was not present
   *
   * @see org.pelrenor.xstp.config.ModuleConfig
   */
  public Param removeParam(String name) {
    return (Param)_params.remove(name);
  }


  /**
   * Removes a core component. If the core component is not in
   * the list, nothing will happen and no exception will
   * be thrown.
   *
   * @param name the name of core component
   *
   * @return the removed value or null if it was not present
   *
   * @see org.pelrenor.xstp.config.ModuleConfig
   */
  public CoreComponent removeCoreComponent(String name) {
    return (CoreComponent)_coreComponents.remove(name);
  }


  /**
   * Removes a module. If the module is not in
   * the list, nothing will happen and no exception will
   * be thrown.
   *
   * @param name the name of the module
   *
   * @return the removed value or null if it was not present
   *
   * @see org.pelrenor.xstp.config.ModuleConfig
   */
  public ModuleConfig removeModule(String name) {
    return (ModuleConfig)_modules.remove(name);
  }


  /**
   * Retrieves the config and parameters in xml format. The
   * xml extracted will include the &lt;module&gt; tag and
   * all parameters beginning with &lt;param&gt; tags. All core
   * components and nested modules will be printed in xml format.
   * The order, however, is dependant on the internal hashing
   * of the elements.
   *
   * @param compact set true if you do not want any
   *                spaces added to the resulting XML to
   *                make it easier to read by humans
   *
   * @see org.pelrenor.xstp.config.Param
   * @see org.pelrenor.xstp.config.CoreComponent
   * @see org.pelrenor.xstp.config.ModuleConfig
   */
  public String getXMLString(boolean compact) {
    return getXMLString(compact, "");
  }


  /*
   * Retrieves the config and parameters in xml format with
   * an indent of the given string. The xml extracted
   * include the <module> tag with all parameters, core
   * components and nested modules. The order, however, is
   * dependant on the internal hashing of the elements. Each
   * line contained in the returned string will be prepended
   * with the string specified by the indent argument; nested
   * elements get one extra tab. In compact mode the indent is ignored.
   */
  String getXMLString(boolean compact, String indent) {
    // 500 is only the starting capacity; the buffer grows as needed.
    StringBuffer buf = new StringBuffer(500);
    Enumeration elements = null;
    String moduleIndent = null;

    // In compact mode both this element and its children get no indent, so no whitespace appears
    // anywhere.
    if (compact) {
      indent = "";
      moduleIndent = indent;
    }
    else {
      // Children are indented one tab deeper; with an indent of "\t" they get "\t\t".
      moduleIndent = indent + '\t';
    }
    buf.append(indent);
    buf.append("<module name=\"");
    buf.append(_name);
    buf.append("\" class=\"");
    buf.append(_className);
    buf.append("\" run-level=\"");
    buf.append(_runLevel);
    buf.append("\">");
    if (!compact) {
      buf.append('\n');
    }
    elements = _params.elements();
    while (elements.hasMoreElements()) {
      buf.append(((Param)elements.nextElement()).getXMLString(compact, moduleIndent));
      if (!compact) {
        buf.append('\n');
      }
    }
    // A blank line separates the params from whichever later group is non-empty. No blank line is
    // written when nothing follows.
    if ((!compact) && (_params.size() > 0) && ((_coreComponents.size() > 0) || (_modules.size() > 0))) {
      buf.append('\n');
    }

    elements = _coreComponents.elements();
    while (elements.hasMoreElements()) {
      buf.append(((CoreComponent)elements.nextElement()).getXMLString(compact, moduleIndent));
      if (!compact) {
        buf.append('\n');
      }
    }
    // This blank line appears only between two non-empty groups.
    if ((!compact) && (_coreComponents.size() > 0) && (_modules.size() > 0)) {
      buf.append('\n');
    }

    elements = _modules.elements();
    while (elements.hasMoreElements()) {
      // Recursion: each nested module writes its own children one level deeper.
      buf.append(((ModuleConfig)elements.nextElement()).getXMLString(compact, moduleIndent));
      if (!compact) {
        buf.append('\n');
      }
    }

    buf.append(indent);
    buf.append("</module>");
    return buf.toString();
  }


  /**
   * Returns a copy of this module object.
   * This class can safely be Downcast into a
   * ModuleConfig Object.
   *
   * @see org.pelrenor.xstp.config.ModuleConfig
   */
  public Object clone() {
    try {
      // super.clone copies the name, class name and run level. The strings are immutable, so
      // sharing them is harmless.
      ModuleConfig config = (ModuleConfig)(super.clone());
      // New tables, shared elements: adding to or removing from the copy does not affect this
      // module, but changing a nested element through either one changes it in both.
      config._modules = (Hashtable)_modules.clone();
      config._params = (Hashtable)_params.clone();
      config._coreComponents = (Hashtable)_coreComponents.clone();
      return config;
    }
    catch (CloneNotSupportedException e) {
      throw new InternalError("ModuleConfig object - cannot call clone");
    }
  }


  /**
   * Merges this module with another and returns the result as a
   * new module. Values of the other module take precedence.
   * If the other module's name is blank, the name of this module
   * is used; likewise, if its class name is blank, the class name
   * of this module is used.
   * Parameters, core components and nested modules that exist in
   * both modules are merged; those that exist only in this module
   * are added to the result.
   * <p>
   * Note that if the name or class name are specified (not blank)
   * on both modules and they do not match, the results will be
   * unpredictable (undefined).
   *
   * @param other the module config that is used to overwrite existing values in this one
   */
  public ModuleConfig merge(ModuleConfig other) {
    // Work on a clone of other so that the adds below never change other's own tables.
    ModuleConfig newConfig = (ModuleConfig)other.clone();
    try {
      // if the name is blank then we assume it matches this module's name
      if (newConfig.getName().equals("")) {
        newConfig.setName(getName());
      }
      // if the class name is blank then we assume it matches this module's class name
      if (newConfig.getClassName().equals("")) {
        newConfig.setClassName(getClassName());
      }
      // if the run level is not set then we take this module's run level
      else if (newConfig.getRunLevel() < 0) {
        newConfig.setRunLevel(getRunLevel());
      }
    }
    catch (ConfigException ex) {
      // The calls above are the only source of ConfigException in this block; it is turned into an
      // error because merge declares no checked exception.
      throw new InternalError("Could not merge modules");
    }

    Enumeration elements = null;
    Param oldParam = null;
    Param newParam = null;
    // Every param of this module ends up in the result, either merged with other's param of the
    // same name or copied as is. Params found only in other remain as cloned.
    elements = getParams();
    while (elements.hasMoreElements()) {
      oldParam = (Param)elements.nextElement();
      // newConfig already holds other's entries, so this finds the matching param from other.
      newParam = newConfig.getParam(oldParam.getName());
      if (newParam != null) {
        // Param.merge gives the other param's values precedence.
        oldParam = oldParam.merge(newParam);
      }
      newConfig.addParam(oldParam);
    }

    CoreComponent oldCore = null;
    CoreComponent newCore = null;
    elements = getCoreComponents();
    while (elements.hasMoreElements()) {
      oldCore = (CoreComponent)elements.nextElement();
      newCore = newConfig.getCoreComponent(oldCore.getName());
      if (newCore != null) {
        oldCore = oldCore.merge(newCore);
      }
      newConfig.addCoreComponent(oldCore);
    }

    ModuleConfig oldModule = null;
    ModuleConfig newModule = null;
    // The modules are visited in run-level order. merge recurses, so nesting of any depth is
    // combined.
    elements = getModules();
    while (elements.hasMoreElements()) {
      oldModule = (ModuleConfig)elements.nextElement();
      newModule = newConfig.getModule(oldModule.getName());
      if (newModule != null) {
        oldModule = oldModule.merge(newModule);
      }
      // This replaces other's entry under the same name with the merged module.
      newConfig.addModule(oldModule);
    }

    return newConfig;

  }

}
