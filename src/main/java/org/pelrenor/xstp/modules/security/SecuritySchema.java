package org.pelrenor.xstp.modules.security;

import java.util.Enumeration;
import java.util.Vector;

import org.pelrenor.xstp.config.ModuleConfig;
import org.pelrenor.xstp.config.Param;
import org.pelrenor.xstp.config.ParamEnumeration;
import org.pelrenor.xstp.config.ParamType;

/**
 * Parameter schema for the security module.
 */
public class SecuritySchema extends ParamEnumeration {
	private static int _nextIndex = 0;

	private static SecuritySchema _first = null;
	private static SecuritySchema _last = null;

	/**
	 * The static block below relies on these fields being set first. If it moved above them, the
	 * constructor would find the vector null.
	 */
	private static Vector _vect = new Vector();

	// Member Variables ---------------------------------------------
	private static ModuleConfig _config;
	
	// Parameters ---------------------------------------------------
	
	/**
	 * Local credential file
	 */
	public static final SecuritySchema CREDENTIAL_FILE;
	// --------------------------------------------------------------

	/**
	 * Static Init.
	 */
	static {
		// After class init the config is never null, because setConfig rejects null.
		setConfig(new ModuleConfig());

		// Init Parameters ------------------------------------------
		CREDENTIAL_FILE = new SecuritySchema(
			new Param(
					"credential-file", 
					"users.xml", 
					ParamType.STRING));
		// ----------------------------------------------------------		
	}

	/**
	 * Class Constructor
	 */	
	private SecuritySchema(Param param) {
		
		// The current first and last are passed before they are updated, so the superclass sees
		// the previous last element. The index is taken before the increment, so the first value
		// gets 0, the second 1, and so on.
		super(param, _nextIndex++, _first, _last);

		if (_first == null) {
			/* No elements, this is both first and last */
			_first = this;
			_last = this;
		} else {
			/* This element becomes the new last element */
			_last = this;
		}

		// The vector keeps creation order, so each value's position equals the index given to
		// super.
		_vect.addElement(this);
	}

	// Accessors //
	//  Class Level  //

	/**
	 * Get the number of elements in the enumeration
	 * @return Number of elements in this enumeration
	 */
	public static final int getNumLevels() {
		// This counts constructed values, currently one, since the constructor is private and
		// called only in the static block.
		return _nextIndex;
	}
	
	/**
	 * Get the first enum value
	 */
	public static final SecuritySchema getFirst() {
		return _first;
	}
	
	/**
	 * Get the last enum value
	 */
	public static final SecuritySchema getLast() {
		return _last;
	}
	
	/**
	 * Return an enumeration (of ParamEnumeration objects) from this class
	 * 
	 * @returns Enumeration The Elements from this class
	 */
	public static final Enumeration elements() {
		return _vect.elements();
	}
	
	/**
	 * Gets a Parameter from a numerical ID
	 * 
	 * @param i index of the parameter, between zero and the number
	 *        of levels.
	 * @returns SecuritySchema the parameter at this index
	 */
	public static final SecuritySchema get(int i) {
		// Vector.elementAt throws ArrayIndexOutOfBoundsException unless 0 <= i < getNumLevels().
		return (SecuritySchema) _vect.elementAt(i);
	}
	
	/**
	 * Gets a Parameter from a name
	 * 
	 * @param name name of the param group
	 * @returns SecuritySchema ParamEnum obj associated with this Name
	 */
	public static final SecuritySchema forName(String name) {
		ParamEnumeration penum;
		Enumeration e = elements();
		
		// This is a linear search in creation order. The first match wins.
		while (e.hasMoreElements()) {
			if ((penum = (ParamEnumeration) e.nextElement()).getName().equals(
					name))
				return (SecuritySchema) penum;
		}
		
		return null; // not found
	}

	/**
	 * Sets the configuration object to be used in module configurations
	 * @param c ModuleConfig to use; cannot be null.
	 */
	public static final void setConfig(ModuleConfig c) {
		if (c == null) {
			throw new NullPointerException(
					"Configuration cannot be null");
		}

		_config = c;
	}

	/**
	 * Returns the configuration object being used in module configurations
	 * @return ModuleConfig.
	 */
	public static final ModuleConfig getConfig() {
		return _config;
	}
}
