package org.pelrenor.xstp.modules.persistence;

import java.util.Enumeration;
import java.util.Vector;

import org.pelrenor.xstp.config.Param;
import org.pelrenor.xstp.config.ParamEnumeration;
import org.pelrenor.xstp.config.ParamType;

/**
 * The configuration parameters of a data store connection.
 */
public class ConnectionSchema extends ParamEnumeration {
    /**
     * The next ordinal to hand out; after class initialization it equals the number of constants,
     * seven here.
     */
    private static int _nextIndex = 0;
    private static ConnectionSchema _first = null;
    private static ConnectionSchema _last = null;
    /**
     * Holds the constants in declaration order, so index i in get() is the constant built i-th.
     */
    private static Vector _vect = new Vector();

    /**
     * Constants must stay below the static fields above, because static initializers run in
     * textual order and the counters and vector have to exist first.
     */
    public static final ConnectionSchema DATASTORE_DRIVER = new ConnectionSchema
      (new Param("datastore-driver", "", ParamType.STRING));

    public static final ConnectionSchema POOL_MIN = new ConnectionSchema
      (new Param("pool-min", "1", ParamType.INT));

    public static final ConnectionSchema POOL_MAX = new ConnectionSchema
      (new Param("pool-max", "1", ParamType.INT));

    public static final ConnectionSchema DRIVER = new ConnectionSchema
      (new Param("driver", "sun.jdbc.odbc.JdbcOdbcDriver", ParamType.STRING));

    public static final ConnectionSchema URL = new ConnectionSchema
      (new Param("url", "jdbc:odbc:open3db", ParamType.STRING));

    public static final ConnectionSchema USERNAME = new ConnectionSchema
      (new Param("username", "", ParamType.STRING));

    public static final ConnectionSchema PASSWORD = new ConnectionSchema
      (new Param("password", "", ParamType.STRING));

    /**
     * Creates a new ConnectionSchema.
     */
    private ConnectionSchema(Param param) {
        // The ordinal is taken before the increment, so the first constant gets 0; _first and
        // _last are passed as they stood before this constant was registered.
        super(param, _nextIndex++, _first, _last);
        // The first constant becomes both ends of the chain; every later one only moves the tail.
        if (_first == null) {
            _first = this;
            _last = this;
        } else {
            _last = this;
        }
        _vect.addElement(this);
    }

    /**
     * Returns the number of defined levels.
     * @return the number of defined levels.
     */
    public static final int getNumLevels() {
        return _nextIndex;
    }

    /**
     * Returns the first level.
     * @return the first level.
     */
    public static final ConnectionSchema getFirst() {
        return _first;
    }

    /**
     * Returns the last level.
     * @return the last level.
     */
    public static final ConnectionSchema getLast() {
        return _last;
    }

    /**
     * Returns an Enumeration of defined levels.
     * @return an Enumeration of defined levels.
     */
    public static final Enumeration elements() {
        return _vect.elements();
    }

    /**
     * Returns the specified ConnectionSchema level.
     * @return the specified ConnectionSchema level.
     */
    public static final ConnectionSchema get(int index) {
        // An index outside zero to getNumLevels() minus one makes Vector throw
        // ArrayIndexOutOfBoundsException.
        return (ConnectionSchema)_vect.elementAt(index);
    }

    /**
     * Returns the ConnectionSchema level with the specified name.
     * @return the ConnectionSchema level with the specified name, or null.
     */
    public static final ConnectionSchema forName(String name) {
        // Linear search by exact, case-sensitive name; a null name never matches and null is
        // returned when nothing is found.
        Enumeration e = elements();
        ParamEnumeration le;
        while (e.hasMoreElements()) {
            le = (ParamEnumeration)e.nextElement();
            if (le.getName().equals(name)) {
                return (ConnectionSchema)le;
            }
        }
        return null;
    }
}
