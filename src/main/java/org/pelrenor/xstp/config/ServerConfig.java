package org.pelrenor.xstp.config;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ServerConfig implements Cloneable{
	
	// stores all the parameters
	private Hashtable _params;

	// stores all the core components
	// key is the name, value is a CoreComponent
	private Hashtable _coreComponents;

	// stores all the non-core modules
	// key is the name, value is a ModuleConfig
	private Hashtable _modules;
	private int _instanceNum;
	private String _type;

	public ServerConfig(){
		_params=new Hashtable();
		_coreComponents=new Hashtable();	
		_modules=new Hashtable();
		_instanceNum=1;
		_type="primary";
	}
	
	public ServerConfig(Enumeration params, Enumeration coreComponents,
			Enumeration modules)
		throws ConfigException{
		_params=new Hashtable();
		_coreComponents=new Hashtable();	
		_modules=new Hashtable();
		_instanceNum=1;
		_type="primary";
		addParam(params);
		addCoreComponent(coreComponents);
		addModule(modules);
	}
	
	public void setInstanceNum(int num){_instanceNum=num;}
	
	public int getInstanceNum(){return _instanceNum;}
		
	public void setType(String t){_type=t;}

	public String getType(){return _type;}
	
	public void addParam(Enumeration params) throws ConfigException{
		
		// check the elements here
		
	    Vector v=new Vector();
	    Object o;
	    // All elements are checked before any is added, so one invalid element leaves the
	    // configuration unchanged.
	    while(params.hasMoreElements()){
			o=params.nextElement();
			if(!(o instanceof Param)){
			    throw new ConfigException("Invalid element in enumeration: "+o);
			}
			v.addElement(o);
	    }

		// now add them all
		
	    for(Enumeration e=v.elements(); e.hasMoreElements(); ){
			addParam((Param)e.nextElement());
	    }
	}

	public void addParam(Param p){
		if(p==null) throw new NullPointerException("Cannot add null Param");
		// A second Param with the same name replaces the earlier one.
		_params.put(p.getName(),p);
	}
		
	public void addCoreComponent(Enumeration coreComponents)
		throws ConfigException{
		
		// check the elements here
		
	    Vector v=new Vector();
	    Object o;
	    while(coreComponents.hasMoreElements()){
			o=coreComponents.nextElement();
			if(!(o instanceof CoreComponent)){
			    throw new ConfigException("Invalid element in enumeration: "+o);
			}
			v.addElement(o);
	    }

		// now add them all
		
	    for(Enumeration e=v.elements(); e.hasMoreElements(); ){
			addCoreComponent((CoreComponent)e.nextElement());
	    }
	}

	public void addCoreComponent(CoreComponent c){
		if(c==null) throw new NullPointerException("Cannot add null CoreComponent");
		// A later component with the same name replaces the earlier one.
		_coreComponents.put(c.getName(),c);
	}
		
	public void addModule(Enumeration modules)
		throws ConfigException{
		// Unlike the other bulk adders, this one rejects a null enumeration with an explicit
		// message; a null params or coreComponents enumeration fails on its first call instead.
		if(modules==null) throw new NullPointerException("Module Enumeration must be set");
		Vector v=new Vector();
		Object o;
		while(modules.hasMoreElements()){
			o=modules.nextElement();
			if(!(o instanceof ModuleConfig)){
				throw new ConfigException("Invalid element in enumeration: "+o);
			}
			v.addElement(o);
		}

		// now add them all

		for(Enumeration e=v.elements(); e.hasMoreElements(); ){
			addModule((ModuleConfig)e.nextElement());
		}
	}

	public void addModule(ModuleConfig c){
		if(c==null) throw new NullPointerException("Cannot add null Module");
		// A later module with the same name replaces the earlier one.
		_modules.put(c.getName(),c);
	}
		
	public Enumeration getParams(){return _params.elements();}
	
	public Enumeration getParamNames(){return _params.keys();}
	
	public Param getParam(String name){return (Param)_params.get(name);}
	
	public Param getParam(Param p){
		// Falls back to the passed Param as a default when no Param of that name is configured.
		Param tmp=getParam(p.getName());
		if(tmp==null) return p;
		else return tmp;
	}
	
	public Param getParam(ParamEnumeration p){
		Param tmp=getParam(p.getName());
		// The enumeration value's own Param serves as the default when none of that name is
		// configured.
		if(tmp==null) return p.toParam();
		else return tmp;
	}
	
	public Enumeration getCoreComponents(){
		return _coreComponents.elements();
		
	}

	public Enumeration getCoreComponentNames(){
		return _coreComponents.keys();
	}

	public CoreComponent getCoreComponent(String name){
		return (CoreComponent)_coreComponents.get(name);
		
	}
	
	public Enumeration getModules(){
		
		// this method must return an enumeration sorted by runLevel
		// lowest level first

		Vector v=new Vector(_modules.size());
		for(Enumeration e=_modules.elements(); e.hasMoreElements(); ){
	    	v.addElement(e.nextElement());
		}
		ModuleConfig current=null;
		ModuleConfig next=null;
		int v_len, i;
		// Bubble sort by run level: each pass carries the largest remaining level to the end, and
		// v_len shrinks by one so the sorted tail is skipped.
		for(v_len=v.size(); --v_len>=0; ){
	    	for(i=0; i<v_len; i++){
				current=(ModuleConfig)v.elementAt(i);
				next=(ModuleConfig)v.elementAt(i+1);
				// Strict comparison keeps modules with equal run levels in their hash order, not
				// insertion order.
				if(current.getRunLevel()>next.getRunLevel()){
					// swap them
					v.setElementAt(current, i+1);
					v.setElementAt(next, i);
				}
	    	}
		}
		return v.elements();	
	}

	public Enumeration getModuleNames(){
		return _modules.keys();
	}

	public ModuleConfig getModule(String name){
		return (ModuleConfig)_modules.get(name);
		
	}

	public Param removeParam(String name){
		return (Param)_params.remove(name);
	}

	public CoreComponent removeCoreComponent(String name){
		return (CoreComponent)_coreComponents.remove(name);
	}

	public ModuleConfig removeModule(String name){
		return (ModuleConfig)_modules.remove(name);
	}

	/**
	 * Produces an XML representation of this configuration.
	 * @param compact Whether to omit tabs and newlines.
	 * @return The XML String.
	 */
	public String getXMLString(boolean compact){
		return getXMLString(compact, "");
	}

	/**
	 * Produces an XML representation of this configuration.
	 * This internal method takes an indent String that is prepended
	 * to the first line.
	 * @param compact Whether to omit tabs and newlines.
	 * @return The XML String.
	 */
	String getXMLString(boolean compact, String indent){
		StringBuffer sb=new StringBuffer(1000);
		Object o=null;
		String newIndent;
		if(compact){
			// Compact output drops all indentation, including any indent passed in by the caller.
			indent="";
			newIndent=indent;
		}else{
			newIndent=indent+"\t";
		}

		// start element
		sb.append(indent);
		sb.append("<server-config instance=\"").append(_instanceNum).append("\" type=\"").append(_type).append("\">");
		if(!compact) sb.append('\n');

		// do parameters
		for(Enumeration e=_params.elements(); e.hasMoreElements(); ){
			o=e.nextElement();
			sb.append(((Param)o).getXMLString(compact, newIndent));
			if(!compact) sb.append('\n');
		}
		
		// separate parameters and core components
		if(!compact && _params.size()>0 &&
			(_coreComponents.size()>0 || _modules.size()>0)){
			sb.append('\n');
		}

		// do core components
		for(Enumeration e=_coreComponents.elements(); e.hasMoreElements(); ){
			o=e.nextElement();
			sb.append(((CoreComponent)o).getXMLString(compact, newIndent));
			if(!compact) sb.append('\n');
		}
		
		// separate core components and modules
		if(!compact && _coreComponents.size()>0 && _modules.size()>0){
			sb.append('\n');
		}

		// do modules
		for(Enumeration e=_modules.elements(); e.hasMoreElements(); ){
			o=e.nextElement();
			sb.append(((ModuleConfig)o).getXMLString(compact, newIndent));
			if(!compact) sb.append('\n');
		}

		// end element

		sb.append(indent).append("</server-config>");
		return sb.toString();
	}
	
	public Object clone(){
		try{
			ServerConfig newconf=(ServerConfig)super.clone();
			// Shallow copy: the tables are new, but the Param, component and module objects inside
			// are shared with the original.
			newconf._params=(Hashtable)_params.clone();
			newconf._coreComponents=(Hashtable)_coreComponents.clone();
			newconf._modules=(Hashtable)_modules.clone();
		
			return newconf;
		}catch(CloneNotSupportedException e){
			// Cannot happen, because this class implements Cloneable.
			throw new InternalError("ModuleConfig object - cannot call clone");
		}
	}
}
