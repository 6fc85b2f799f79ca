package org.pelrenor.xstp.server;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Extended enumeration class for listing all required modules for the server
 */
public class ResourceManagerReqModule
{
	/**
	 * Used for assigning a unique integer value to each enumeration.
	 */
	private static int _nextIndex = 0;
	
	/**
	 * Pointer used to list all members in the enumeration.
	 */
	private static ResourceManagerReqModule _first = null;
	
	/**
	 * Last of the enumeration.
	 */
	private static ResourceManagerReqModule _last = null;

	/**
	 * Hashtable for access to the enumeration
	 */
	private static Hashtable _hash = new Hashtable();

	/**
	 * Allowed values for the enumeration type
	 */	
	public static final ResourceManagerReqModule DIRECTOR = new ResourceManagerReqModule("director");
	/**
	 * Declaration order sets toInt(): director is 0, persistence 1, transport 2 and security 3.
	 * These differ from the codes used by Open3ResourceManager.getModule(int), where security is
	 * 2.
	 */
	public static final ResourceManagerReqModule PERSISTENCE = new ResourceManagerReqModule("persistence");
	public static final ResourceManagerReqModule TRANSPORT = new ResourceManagerReqModule("transport");
	public static final ResourceManagerReqModule SECURITY = new ResourceManagerReqModule("security");
	
	/**
	 * String representation of the type
	 */
	private final String _typeName;
	
	/**
	 * Integer representation of the type
	 */
	private final int _intValue;
	
	/**
	 * Pointers used for enumerating the list
	 */
	private ResourceManagerReqModule _prev = null;
	private ResourceManagerReqModule _next = null;
	
	/**
	 * Constructor saves name and links properly
	 */
	private ResourceManagerReqModule(String name) {
		_typeName = name;
		_intValue = _nextIndex++;
		
		// This keeps a doubly linked list in declaration order, separate from the hash below.
		if (_first == null) {
			_first = this; 
			_last = this;
			_prev = null;
		} else {
			_prev = _last; 
			_last._next = this;
			_last = this;
		}
		
		_next = null;
		// Because members are keyed by name, a duplicate name would replace the earlier entry in
		// forName and elements while still consuming an index.
		_hash.put(name, this);
	}
	
	/**
	 * Returns the type as an integer
	 */
	public final int toInt() { return _intValue; }
	
	/**
	 * Returns the type as a string
	 */
	public final String toString() { return _typeName; }

	/**
	 * Returns the total number of enumerations that exist for this namespace
	 */
	public final static int getNumLevels() {
		return _nextIndex;
	}

	/**
	 * Returns the first of the enumeration.
	 */
	public final static ResourceManagerReqModule getFirst() {
		return _first;
	}

	/**
	 * Returns the last of the enumeration
	 */
	public final static ResourceManagerReqModule getLast() {
		return _last;
	}

	/**
	 * Returns an enumerator that can be used to list all enumerations.
	 */
	public final static Enumeration elements() {
		// Hashtable iteration order is unspecified, so callers must not rely on declaration order
		// here; use getFirst() and the links for that.
		return _hash.elements();
	}
	
	/**
	 * Checks a string parameter to see if it matches an enumerator within
	 * this namespace.
	 */
	public final static ResourceManagerReqModule forName(String name) {
		return (ResourceManagerReqModule) _hash.get(name);
	}
	
	/**
	 * Checks an integer parameter to see if it matches an enumerator within
	 * this namespace.
	 */
	public final static ResourceManagerReqModule get(int num) {
		// This is a linear search by index over the hash, returning null for an unknown number.
		Enumeration enumeration = _hash.elements();
		
		while (enumeration.hasMoreElements()) {
			ResourceManagerReqModule tmpEnum = (ResourceManagerReqModule) enumeration.nextElement();
			if (tmpEnum.toInt() == num)
				return tmpEnum;
		}
		
		return null;
	}
}
