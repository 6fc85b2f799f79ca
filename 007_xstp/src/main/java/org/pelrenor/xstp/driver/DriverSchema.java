/*
 * Holds a fixed set of driver parameter descriptors as static constants, each wrapping a Param
 * with a name, default value and type. Each constructor call takes the next index, updates the
 * first/last markers and appends itself to a shared vector. Index order therefore matches
 * declaration order. Lookups by index, by name and enumeration all read that vector.
 */
package org.pelrenor.xstp.driver;

import java.util.Enumeration;
import java.util.Vector;

import org.pelrenor.xstp.config.Param;
import org.pelrenor.xstp.config.ParamEnumeration;
import org.pelrenor.xstp.config.ParamType;

/**
 * A class used to store medatata regarding each of the driver
 * parameters that can be configured by the XSTPD, or by 
 * administration tools in general.
 *
 */

public class DriverSchema extends ParamEnumeration
{
    
    // Support vars
    private static int _nextIndex = 0;
    
    private static DriverSchema _first = null;
    private static DriverSchema _last = null;
    
    /**
     * These support fields must stay declared above the constants: static initializers run in
     * textual order, so a later initializer would reset the counter and vector after the constants
     * register.
     */
    private static Vector _vect = new Vector();

    // Define instances
    public static final DriverSchema DRIVER_NAME = new DriverSchema(
        new Param("driver-name",
        "org.pelrenor.xstp.driver.XSTPBasicDriver", ParamType.STRING));

    public static final DriverSchema STREAM_ENCODING = new DriverSchema(
        new Param("stream-encoding", "UTF8", ParamType.STRING));

    public static final DriverSchema INVALID_CHAR_LIMIT = new DriverSchema(
        new Param("invalid-char-limit", "10", ParamType.INT));

    public static final DriverSchema READ_SIZE_LIMIT = new DriverSchema(
        new Param("read-size-limit", "0", ParamType.LONG));

    public static final DriverSchema MESSAGE_PARSER = new DriverSchema(
        new Param("message-parser", 
        "org.apache.crimson.parser.XMLReaderImpl", ParamType.STRING));

    public static final DriverSchema READ_LOOP_INT = new DriverSchema(
        new Param("read-loop-int", "5", ParamType.INT));
    
    private DriverSchema(Param param)
    {
        // The superclass gets the first/last markers as they stood before this instance; both are
        // null for the first constant.
        super(param, _nextIndex ++, _first, _last);
        
        // The first constant becomes both first and last; each later one only moves last.
        if (_first == null)
        {
            _first = this;
            _last = this;
        }
        else
        	_last = this;
        
        _vect.addElement(this);
    }
    
    public static final int getNumLevels()
    {
        // Equals the number of constants constructed, six here.
        return _nextIndex;
    }
    
    public static final DriverSchema getFirst()
    {
        return _first;
    }
    
    public static final DriverSchema getLast()
    {
        return _last;
    }
    
    public static final Enumeration elements()
    {
        return _vect.elements();
    }
    
    public static final DriverSchema get(int index)
    {
        // Index 0 is DRIVER_NAME and 5 is READ_LOOP_INT; an index outside that range makes Vector
        // throw.
        return (DriverSchema)_vect.elementAt(index);
    }
    
    public static final DriverSchema forName(String name)
    {
        Enumeration elems = elements();
        
        ParamEnumeration ret;
        
        while (elems.hasMoreElements())
        {
            ret = (ParamEnumeration)elems.nextElement();
            // A case-sensitive linear scan that returns the first match, or null after checking
            // all six.
            if (ret.getName().equals(name))
                return (DriverSchema)ret;
        }
        
        return null;
    }
}
