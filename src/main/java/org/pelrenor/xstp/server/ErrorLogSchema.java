package org.pelrenor.xstp.server;

import java.util.Enumeration;
import java.util.Vector;

import org.pelrenor.xstp.config.Param;
import org.pelrenor.xstp.config.ParamEnumeration;
import org.pelrenor.xstp.config.ParamType;

/**
 * An extension of the parameter enumeration class, in order to implement the
 * schema associated with the error-log core component.
 */

public class ErrorLogSchema extends ParamEnumeration
{
	/**
	 * Used for assigning a unique integer value to each enumeration.
	 */
	private static int _nextIndex = 0;
	
	/**
	 * Pointer used to list all members in the enumeration.
	 */
	private static ErrorLogSchema _first = null;
	
	/**
	 * Last of the enumeration.
	 */
	private static ErrorLogSchema _last = null;

	/**
	 * Holds the members in construction order, so get(index) and elements() follow declaration
	 * order and index 0 is ENABLE_LOGS.
	 */
	private static Vector _vect = new Vector();
	
	
	/**
	 * Declaration order fixes each member's index: ENABLE_LOGS is 0 and LOG_LIMIT is 6, and
	 * reordering these lines renumbers them.
	 */
	public static final ErrorLogSchema ENABLE_LOGS = new ErrorLogSchema(new Param("enable-logs", "true", ParamType.BOOLEAN));
	
	public static final ErrorLogSchema STD_OUTPUT = new ErrorLogSchema(new Param("std-output", "true", ParamType.BOOLEAN));
	
	public static final ErrorLogSchema LOG_LOCATION = new ErrorLogSchema(new Param("log-location", "logs", ParamType.STRING));

	public static final ErrorLogSchema FILE_EXTENSION = new ErrorLogSchema(new Param("file-extension", ".opn", ParamType.STRING));
	
	/**
	 * Defaults are passed as strings and typed by ParamType, so "2" is read as an INT and "500000"
	 * below as a LONG.
	 */
	public static final ErrorLogSchema LOG_TABLE = new ErrorLogSchema(new Param("log-table", "2", ParamType.INT));
	
	public static final ErrorLogSchema LOG_SIZE = new ErrorLogSchema(new Param("log-size", "500000", ParamType.LONG));
	
	public static final ErrorLogSchema LOG_LIMIT = new ErrorLogSchema(new Param("log-limit", "4", ParamType.INT));
	
	
	/**
	 * The static fields above must be declared before the members, because static initializers run
	 * in textual order and each member's constructor uses them.
	 */
	private ErrorLogSchema(Param param) {
		// The superclass receives the previous _first and _last before they are updated, so the
		// first member sees both as null.
		super(param, _nextIndex++, _first, _last);

		if (_first == null) {
			_first = this; 
			_last = this;
		} else {
			_last = this;
		}
		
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
	public final static ErrorLogSchema getFirst() {
		return _first;
	}

	/**
	 * Returns the last of the enumeration
	 */
	public final static ErrorLogSchema getLast() {
		return _last;
	}

	/**
	 * Returns an enumerator that can be used to list all enumerations.
	 */
	public final static Enumeration elements() {
		return _vect.elements();
	}
	
	/**
	 * Returns the ErrorLogSchema for an integer index.
	 */
	public final static ErrorLogSchema get(int index) {
		// Throws ArrayIndexOutOfBoundsException for an index outside 0 to getNumLevels() - 1.
		return (ErrorLogSchema) _vect.elementAt(index);
	}
	
	/**
	 * Checks a string parameter to see if it matches an enumerator within
	 * this namespace.
	 */
	public final static ErrorLogSchema forName(String name) {
		// This is a linear, case-sensitive scan; it returns null when no member matches, including
		// when name is null.
		Enumeration enumeration = elements();
		ParamEnumeration tmpEnum;
		
		while (enumeration.hasMoreElements()) {
			tmpEnum = (ParamEnumeration) enumeration.nextElement();
			if (tmpEnum.getName().equals(name))
				return (ErrorLogSchema) tmpEnum;
		}
		
		return null;
	}
}
