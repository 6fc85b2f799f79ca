package org.pelrenor.xstp.modules.director;

import java.util.Enumeration;
import java.util.Vector;

import org.pelrenor.xstp.config.CoreCompEnumeration;
import org.pelrenor.xstp.config.ParamEnumeration;
import org.pelrenor.xstp.destination.DestinationSchema;

/**
 * Enumeration class describing the core components of the director
 * module.  Each one holds the destination settings (DestinationSchema)
 * given to one kind of destination.
 **/
public class DirectorCoreComp 
    extends 	CoreCompEnumeration {

    // These statics must stay above the constants, because static fields
    // are initialised in textual order and each constructor uses them.
    private static int _nextIndex = 0;
    private static DirectorCoreComp _first = null;
    private static DirectorCoreComp _last = null;
    /**
     * Holds every constant in declaration order, for elements().
     */
    private static Vector _vect = new Vector();

    /** "topics" core component - settings of topics **/
    public static final DirectorCoreComp TOPICS = new DirectorCoreComp("topics",
                                                                       DestinationSchema.getFirst());

    /** "queues" core component - settings of queues **/
    public static final DirectorCoreComp QUEUES = new DirectorCoreComp("queues",
                                                                       DestinationSchema.getFirst());

    /** "temporary-topics" core component - settings of temporary topics **/
    public static final DirectorCoreComp TEMPORARY_TOPICS = new DirectorCoreComp("temporary-topics",
                                                                                 DestinationSchema.getFirst());

    /** "temporary-queues" core component - settings of temporary queues **/
    public static final DirectorCoreComp TEMPORARY_QUEUES = new DirectorCoreComp("temporary-queues",
                                                                                 DestinationSchema.getFirst());

    /** "durable" core component - settings of durable subscriptions **/
    public static final DirectorCoreComp DURABLE = new DirectorCoreComp("durable",
                                                                        DestinationSchema.getFirst());

    /**
     * Creates a new instance of DirectorCoreComp.
     *
     * @param name        Name of the core component
     * @param nameSpace   ParamEnumeration for the parameter name space
     **/
    private DirectorCoreComp(String name, ParamEnumeration nameSpace) {
        // The superclass gets _first and _last as they were before this constant is added. Indexes
        // run from TOPICS at 0 to DURABLE at 4.
        super(name,_nextIndex++,nameSpace,_first,_last);
        // The first constant becomes both ends of the chain; each later one only moves the tail.
        if(_first == null)
            _first = _last = this;
        else
            _last = this;
        _vect.addElement(this);
    }

    /** @return List of enumeration levels **/
    public static final Enumeration elements() {
        // Lists the five constants in declaration order. All of them exist once the class is
        // initialised.
        return _vect.elements();
    }
}
