/*
 * Defines named integer constants, each linked to a ParamEnumeration, which subclasses create one
 * by one and chain into a doubly linked list in creation order; toString returns the name.
 */
package org.pelrenor.xstp.config;

public abstract class CoreCompEnumeration {
    private final String _name;
    private final int _intValue;
    private final ParamEnumeration _linkedElem;

    private CoreCompEnumeration _prev = null;
    private CoreCompEnumeration _next = null;

    protected CoreCompEnumeration(String name, int value, 
				     ParamEnumeration linkedElem,
				     CoreCompEnumeration first,
				     CoreCompEnumeration last) 
    {
	_name = name;
	_intValue = value;
	_linkedElem = linkedElem;

	// Append this element after the last one, unless it is the first
	if (first == null) {
	    _prev = null;
	} else {
	    // When first is non-null, last must be the element created just before this one, since a
	    // null last throws NullPointerException here; the caller must remember this new element as
	    // the next last.
	    _prev = last;
	    last._next = this;
	}
	_next = null;
    } // CoreCompEnumeration

    public final int toInt() {
	return _intValue;
    } // toInt

    public final String toString() {
	return getName();
    } // toString

    public final String getName() {
	return _name;
    } // getName

    public final ParamEnumeration getLinkedElem() {
	return _linkedElem;
    } // getLinkedElem

} // CoreCompEnumeration
