package org.pelrenor.xstp.driver;

import java.util.Enumeration;
import java.util.Vector;

import org.pelrenor.xstp.config.Param;
import org.pelrenor.xstp.config.ParamEnumeration;
import org.pelrenor.xstp.config.ParamType;

/**
 * DriverSchema defines the valid Param choices for the
 * XSTP driver.
 */
public class DriverSchema extends ParamEnumeration {

    /**
     * Static counter assigning each constant its index in declaration order: DRIVER_NAME gets 0,
     * READ_LOOP_INT gets 5.
     */
    private static int _nextIndex = 0;
    private static DriverSchema _first = null;
    private static DriverSchema _last = null;

    /**
     * Holds the constants in declaration order, so get(i) returns the one with index i.
     */
    private static Vector _vect = new Vector();

    /**
     * Each constant pairs a config name with its default value and type; the default is used by
     * XSTPBasicDriver when the configured value is invalid.
     */
    public final static DriverSchema DRIVER_NAME 
        = new DriverSchema(new Param("driver-name",
            "org.pelrenor.xstp.driver.XSTPBasicDriver", ParamType.STRING));

    public final static DriverSchema STREAM_ENCODING
        = new DriverSchema(new Param("stream-encoding",
            "UTF8", ParamType.STRING));

    public final static DriverSchema INVALID_CHAR_LIMIT
        = new DriverSchema(new Param("invalid-char-limit",
            "10", ParamType.INT));

    public final static DriverSchema READ_SIZE_LIMIT
        = new DriverSchema(new Param("read-size-limit",
            "0", ParamType.LONG));

    public final static DriverSchema MESSAGE_PARSER
        = new DriverSchema(new Param("message-parser",
            "org.apache.crimson.parser.XMLReaderImpl", 
            ParamType.STRING));

    /**
     * The run loop multiplies this by 100 to get the receive timeout, so the default 8 gives 800
     * ms.
     */
    public final static DriverSchema READ_LOOP_INT 
        = new DriverSchema(new Param("read-loop-int",
            "8", ParamType.INT));    


    private DriverSchema(Param param) {

        // The previous _last is handed to the superclass before this constant becomes the new
        // last, so each constant can link to the one before it.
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
     * Gets the number of levels in this enumeration
     * @return number of levels
     */
    public final static int getNumLevels() {
        return _nextIndex;
    }

    /**
     * Gets the first level in the enumeration
     * @return first level
     */
    public final static DriverSchema getFirst() {
        return _first;
    }

    /**
     * Gets the last level in the enumeration
     * @return last level
     */
    public final static DriverSchema getLast() {
        return _last;
    }

    /**
     * Uses a vector to get enumeration of the levels
     * @return elements enumeration
     */
    public final static Enumeration elements() {
        return _vect.elements();
    }

    /**
     * Uses a Vector to get the level at the index
     * @return level at index
     */
    public final static DriverSchema get(int index) {
        return (DriverSchema) _vect.elementAt(index);
    }
    
    /**
     * Gets the level with the given name
     * @return level with the name (or null if none)
     */
    public final static DriverSchema forName(String name) {
        Enumeration e = elements();
        ParamEnumeration p;
        while (e.hasMoreElements()) {
            p = (ParamEnumeration) e.nextElement();
            // Matching is exact and case-sensitive; an unknown name returns null.
            if (p.getName().equals(name)) return (DriverSchema) p;
        }
        return null;
    }    
}
