package org.pelrenor.xstp.modules.transport.tcp;

import java.util.Enumeration;
import java.util.Vector;

import org.pelrenor.xstp.config.CoreCompEnumeration;
import org.pelrenor.xstp.config.ParamEnumeration;
import org.pelrenor.xstp.driver.DriverSchema;

/**
 * Core Components available in the TCP transport
 */

public final class TcpTransportCoreComp extends CoreCompEnumeration
{
    /**
     * The next index to use
     */
    private static int _nextIndex = 0;
    
    /**
     * The first item in the list.
     */
    private static TcpTransportCoreComp _first = null;
    
    /**
     * The last item in the list.
     */
    private static TcpTransportCoreComp _last = null;
    
    /**
     * A vector of components for random access.
     */
    private static Vector _vect = new Vector();

    /**
     * Actual identifiers follow.
     */
    
    public static final TcpTransportCoreComp DRIVER = 
    	new TcpTransportCoreComp("driver", DriverSchema.getFirst());
    
    ///////////////////////////////////////////////////////////////////////////
    // Implementation methods
    ///////////////////////////////////////////////////////////////////////////
    
    /**
     * Constructor
     */
    
    private TcpTransportCoreComp(String name, ParamEnumeration params)
    {
        // Each instance takes the next sequential index. Static fields are initialised in textual
        // order, so they are set before DRIVER is built.
        super(name, _nextIndex++, params, _first, _last);
        if (_first == null)
        {
        	_first = this;
        	_last = this;
        }
        else
        {
        	// Only the tail is tracked here; linking to the previous element is left to the
        	// superclass constructor, which receives _first and _last.
        	_last = this;
        }
        _vect.addElement(this);
    }

    /**
     * Returns the number of levels 
     */
    
	public static final int getNumLevels()
	{
		// This is the count of constructed components, because indices start at 0 and go up by one
		// for each component.
		return _nextIndex;
	}

	/**
	 * Returns the first element of the list.
	 */
	
	public static final TcpTransportCoreComp getFirst()
	{
		return _first;
	}	

	/**
	 * Returns the last element of the list.
	 */
	
	public static final TcpTransportCoreComp getLast()
	{
		return _last;
	}	

	/**
	 * Returns all elements
	 */
	
	public static final Enumeration elements()
	{
		return _vect.elements();
	}
	
	/**
	 * Returns a level based on the index
	 */
	
	public static final TcpTransportCoreComp get(int i)
	{
		// This throws ArrayIndexOutOfBoundsException for an index outside 0 to getNumLevels() - 1.
		return (TcpTransportCoreComp)_vect.elementAt(i);
	}

	/**
	 * Returns a level with the matching name, or null
	 */
	
	public static final TcpTransportCoreComp forName(String name)
	{
		Enumeration e = elements();
		CoreCompEnumeration cce = null;
		while (e.hasMoreElements())
		{
			cce = (CoreCompEnumeration)e.nextElement();
			if (cce.getName().equals(name))
			{
				return (TcpTransportCoreComp)cce;
			}
		}
		return null;
	}
}
