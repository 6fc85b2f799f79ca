package org.pelrenor.xstp.modules.persistence;

import java.util.Enumeration;
import java.util.Vector;

import org.pelrenor.xstp.config.CoreCompEnumeration;
import org.pelrenor.xstp.config.ParamEnumeration;

/**
 * Enumeration class describing the parameter name space for the
 * core componentes of the persistence module.
 **/
public class PersistenceCoreComp 
    extends 	CoreCompEnumeration {
		
    private static int _nextIndex = 0;
    private static PersistenceCoreComp _first = null;
    private static PersistenceCoreComp _last = null;
    private static Vector _vect = new Vector();

    /** "connection" core component **/
    public static final PersistenceCoreComp CONNECTION = new PersistenceCoreComp("connection",
                                                                                 ConnectionSchema.getFirst());
	
    /**
     * Creates a new instance of PersistenceCoreComp.
     *
     * @param name        Name of the core component
     * @param nameSpace   ParamEnumeration for the parameter name space
     **/
    private PersistenceCoreComp(String name, ParamEnumeration nameSpace) {
        // Indices are given in declaration order starting at 0, so get(i) lines up with the order
        // of the static fields.
        super(name,_nextIndex++,nameSpace,_first,_last);
        // The first instance becomes both first and last, and each later one becomes last. The
        // previous first and last are passed to the superclass so the levels can be chained.
        if(_first == null)
            _first = _last = this;
        else
            _last = this;
        // Static fields are set up in textual order, so _vect and _nextIndex are ready before
        // CONNECTION is built. Moving CONNECTION above them would break the constructor.
        _vect.addElement(this);
    }
	
    /** @return The number of persistence core component enumeration levels **/
    public static final int getNumLevels() {
        return _nextIndex;
    }
	
    /** @return The first enumeration level **/
    public static final PersistenceCoreComp getFirst() {
        return _first;
    }
	
    /** @return The last enumeration level **/
    public static final PersistenceCoreComp getLast() {
        return _last;
    }
	
    /** @return List of enumeration levels **/
    public static final Enumeration elements() {
        return _vect.elements();
    }
	
    /**
     * Retrieves an enumeration level by index.
     *
     * @param index	Index of the level to be retrieved
     * @return The enumeration level at the index
     **/
    public static final PersistenceCoreComp get(int index) {
        // Throws ArrayIndexOutOfBoundsException for an index outside 0 to getNumLevels() - 1.
        return (PersistenceCoreComp)_vect.elementAt(index);
    }
	
    /**
     * Retrieves an enumeration level by its name.
     *
     * @param name	Name of the level to be retrieved
     * @return The enumeration level with the given name, or null if
     * there is no level with that name
     **/
    public static final PersistenceCoreComp forName(String name) {
        for(Enumeration e = elements(); e.hasMoreElements();) {
            CoreCompEnumeration c = (CoreCompEnumeration)e.nextElement();
            // Names are matched exactly and case-sensitively; a null name throws
            // NullPointerException.
            if(c.getName().equals(name))
                return (PersistenceCoreComp)c;
        }
        return null;
    }
}
