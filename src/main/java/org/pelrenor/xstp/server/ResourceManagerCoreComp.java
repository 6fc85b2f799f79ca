package org.pelrenor.xstp.server;

import java.util.Enumeration;
import java.util.Vector;

import org.pelrenor.xstp.config.CoreCompEnumeration;
import org.pelrenor.xstp.config.ParamEnumeration;

/**
 * Enumeration of all core components for resource manager
 */
public class ResourceManagerCoreComp extends CoreCompEnumeration
{
	/**
	 * Used for assigning a unique integer value to each enumeration.
	 */
	private static int _nextIndex = 0;
	
	/**
	 * Pointer used to list all members in the enumeration.
	 */
	private static ResourceManagerCoreComp _first = null;
	
	/**
	 * Last of the enumeration.
	 */
	private static ResourceManagerCoreComp _last = null;

	/**
	 * Vector for access to the enumeration
	 */
	private static Vector _vect = new Vector();
	
	/**
	 * getFirst() requires ErrorLogSchema to be initialized, and referencing it here triggers that
	 * class's initialization first.
	 */
	public static final ResourceManagerCoreComp ERROR_LOG = new ResourceManagerCoreComp("error-log", ErrorLogSchema.getFirst());
	
	/**
	 * Constructor saves name and links properly
	 */
	private ResourceManagerCoreComp(String name, ParamEnumeration firstParam) {
		// The previous _first and _last are passed before they are updated, so the first member
		// links against nulls.
		super(name, _nextIndex++, firstParam, _first, _last);
		
		if (_first == null) {
			_first = this; 
			_last = this;
		} else {
			_last = this;
		}
		
		// Insertion order gives the indexes used by get(index), so ERROR_LOG is index 0.
		_vect.addElement(this);
	}
	
	/**
	 * Returns the total number of enumerations that exist for this namespace
	 */
	public final static int getNumLevels() {
		return _nextIndex;
	}

	/**
	 * Returns the first of the enumeration.
	 */
	public final static ResourceManagerCoreComp getFirst() {
		return _first;
	}

	/**
	 * Returns the last of the enumeration
	 */
	public final static ResourceManagerCoreComp getLast() {
		return _last;
	}

	/**
	 * Returns an enumerator that can be used to list all enumerations.
	 */
	public final static Enumeration elements() {
		return _vect.elements();
	}
	
	/**
	 * Returns the ResourceManagerCoreComp for an integer index.
	 */
	public final static ResourceManagerCoreComp get(int index) {
		// Throws ArrayIndexOutOfBoundsException outside 0 to getNumLevels() - 1.
		return (ResourceManagerCoreComp) _vect.elementAt(index);
	}
	
	/**
	 * Checks a string parameter to see if it matches an enumerator within
	 * this namespace.
	 */
	public final static ResourceManagerCoreComp forName(String name) {
		Enumeration enumeration = elements();
		CoreCompEnumeration tmpEnum;
		
		while (enumeration.hasMoreElements()) {
			// This is a case-sensitive scan by name; it returns null when nothing matches.
			tmpEnum = (CoreCompEnumeration) enumeration.nextElement();
			if (tmpEnum.getName().equals(name))
				return (ResourceManagerCoreComp) tmpEnum;
		}
		
		return null;
	}
}
