package org.pelrenor.xstp.modules.base;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.pelrenor.util.Open3Error;
import org.pelrenor.xstp.base.Participant;
import org.pelrenor.xstp.config.ModuleConfig;

/**
 * A Module Pool (used for maintaining and retrieving a pool of similar modules)
 * 
 */
public class ModulePool {
    // selection constants
    public static final int RANDOM = 0;

    /**
     * Cycles through the pool in order and may grow it at the end of each full pass.
     */
    public static final int ROUND_ROBIN = 1;

    /**
     * Picks the module with the lowest busy factor and may grow the pool when even that one is
     * above GROW_POINT.
     */
    public static final int LEAST_BUSY = 2;

    /**
     * BusyFactor at which we grow the pool
     */
    private static final int GROW_POINT = 10;

    /**
     * maps a module's GUID string to the module object
     */
    private Hashtable _modulesH = new Hashtable();

    /**
     * holds the module objects
     */
    private Vector _modulesV = new Vector();

    /**
     * the Class of the modules to maintain in the pool
     */
    private Class _moduleClass = null;

    /**
     * the configuration for the pool of modules
     */
    private ModuleConfig _moduleConfig = null;

    /**
     * the initial size of the pool
     */
    private int _initSize = 1;

    /**
     * the maximum size of the pool
     */
    private int _maxSize = 1;

    /**
     * the algorithm to use for choosing Module instances
     */
    private int _algType = RANDOM;

    /**
     * round-robin select counter
     */
    private int _counter = 0;

    /**
     * creates a new <code>ModulePool</code> for the specified Module
     * 
     * @param moduleClass <code>Class</code> to instantiate for the pool
     * @param config <code>ModuleConfig</code> for module initialization
     * 
     * @throws InstantiationException if any problems occur
     */
    public ModulePool(Class moduleClass, ModuleConfig config) throws InstantiationException {
	// Defaults to one module and the RANDOM algorithm, so the pool never grows.
	this(moduleClass, config, 1, 1, RANDOM);
    }

    /**
     * creates a new <code>ModulePool</code> for the specified Module using the
     * <code>RANDOM</code> algorithm<br>
     * <br>
     * Note: With the <code>RANDOM</code> algorithm, the pool is created with
     * its maximum size.
     * 
     * @param moduleClass <code>Class</code> to instantiate for the pool
     * @param config <code>ModuleConfig</code> for module initialization
     * @param initSize initial size of the pool
     * @param maxSize maximum "runaway" size of the pool
     * 
     * @throws InstantiationException if any problems occur
     */
    public ModulePool(Class moduleClass, ModuleConfig config, int initSize, int maxSize) throws InstantiationException {
	this(moduleClass, config, initSize, maxSize, RANDOM);
    }

    /**
     * creates a new <code>ModulePool</code> for the specified Module<br>
     * <br>
     * Note: With the <code>RANDOM</code> algorithm, the pool is created with
     * its maximum size; the other algorithms start with the initial size and
     * grow up to the maximum size.
     * 
     * @param moduleClass <code>Class</code> to instantiate for the pool
     * @param config <code>ModuleConfig</code> for module initialization
     * @param initSize initial size of the pool
     * @param maxSize maximum "runaway" size of the pool
     * @param algType <code>RANDOM</code>, <code>ROUND_ROBIN</code> or
     * <code>LEAST_BUSY</code>
     * 
     * @throws InstantiationException if any problems occur
     */
    public ModulePool(Class moduleClass, ModuleConfig config, int initSize, int maxSize, int algType) throws InstantiationException {
	// Fields must be set before initModules(), which reads the algorithm, sizes, class and config.
	_moduleClass = moduleClass;
	_moduleConfig = config;
	_initSize = initSize;
	_maxSize = maxSize;
	_algType = algType;

	initModules();
    }

    /**
     * retrieves a pooled module instance based on the algorithm type specified
     * in the constructor<br>
     * <br>
     * Note: If using LEAST_BUSY selection, the least busy module is above the
     * grow point and the pool is below its "max" size, then a new module is
     * created, added to the pool and returned from this method. With
     * ROUND_ROBIN selection, the pool grows in the same way at the end of a
     * round and the new module is handed out on the next call.
     * 
     * @return a pooled Module instance, or <code>null</code> if the pool is
     * empty
     */
    public Module getInstance() {
	Module module = null;
	// The size is read once, so a module added during this call is not counted until the next
	// call.
	int size = _modulesV.size();

	// This only happens if initModules() failed and cleared the pool.
	if (size == 0)
	    return null;

	switch (_algType) {
	// RANDOM
	    case RANDOM:
		// Math.random() is in [0,1), so the index is 0 to size-1; with size 3, 0.99 gives index 2.
		int index = (int) (Math.random() * size);
		module = (Module) _modulesV.elementAt(index);
		break;
	    // ROUND-ROBIN
	    case ROUND_ROBIN:
		// Post-increment hands out the current slot; with size 3, successive calls use 0, 1, 2.
		module = (Module) _modulesV.elementAt(_counter++);
		if (_counter >= size) {
		    // Only the module at the end of the pass is checked, so one busy module can trigger
		    // growth even when others are idle.
		    if (size < _maxSize && module.getBusyFactor() > GROW_POINT) {
			// create overflow module; the counter is kept so it is selected next
			try {
			    Module overflow = (Module) _moduleClass.newInstance();
			    overflow.setModuleConfig(_moduleConfig);
			    (new Thread(overflow, (overflow.getGenericName() + " [" + (size + 1) + "]"))).start();
			    _modulesV.addElement(overflow);
			    _modulesH.put(overflow.getGUID().toString(), overflow);
			    // Leaving the switch here skips the reset, so _counter equals the old size and the
			    // next call selects the new module.
			    break;
			} catch (Exception e) {
			    Open3Error.logMessage(3, 3, "ModulePool", "getInstance()",
				    "Could not create new module for pool (RR): " + e);
			}
		    }

		    // Reached when growth is not needed or creation failed, so the next call starts again
		    // at slot 0.
		    _counter = 0;
		}
		break;
	    // LEAST_BUSY
	    case LEAST_BUSY:
		Enumeration modulesE = _modulesV.elements();

		// Safe because size was checked above to be nonzero.
		module = (Module) modulesE.nextElement();
		Module busyModule = null;
		while (modulesE.hasMoreElements()) {
		    busyModule = (Module) modulesE.nextElement();
		    // Strict less-than keeps the earliest module when busy factors tie.
		    if (busyModule.getBusyFactor() < module.getBusyFactor())
			module = busyModule;
		}

		// Growth happens only when even the least busy module exceeds GROW_POINT and the pool has
		// room below _maxSize.
		if (size < _maxSize && module.getBusyFactor() > GROW_POINT) {
		    // create overflow module
		    try {
			Module overflow = (Module) _moduleClass.newInstance();
			overflow.setModuleConfig(_moduleConfig);
			(new Thread(overflow, (overflow.getGenericName() + " [" + (size + 1) + "]"))).start();
			_modulesV.addElement(overflow);
			_modulesH.put(overflow.getGUID().toString(), overflow);
			// The new module is returned instead of the busy one; if creation fails, the least
			// busy module is still returned.
			module = overflow;
		    } catch (Exception e) {
			Open3Error.logMessage(3, 3, "ModulePool", "getInstance()",
				"Could not create new module for pool (LB): " + e);
		    }
		}
		break;
	}

	return module;
    }

    /**
     * returns a Module assocated with the specified GUID<br>
     * <br>
     * Note: This method does <B>NOT </B> return pooled instances via the
     * selection algorithm of getInstance(), but rather gets the module by its
     * GUID directly from the internal lookup table
     * 
     * @param guid GUID of Module to get
     * 
     * @return a Module instance, or <code>null</code> if does not exist
     */
    public Module getInstance(String guid) {
	// Hashtable.get throws on a null key, so null is handled before the lookup.
	if (guid == null)
	    return null;

	// Keys are the GUID strings stored when modules were added.
	return (Module) _modulesH.get(guid);
    }

    /**
     * returns the configuration for the pool of modules
     * 
     * @return <code>ModuleConfig</code> used to configure modules in the pool
     */
    public ModuleConfig getModuleConfig() {
	return _moduleConfig;
    }

    /**
     * initializes the modules in the pool
     * 
     * @throws InstantiationException if unable to initialize modules
     */
    private void initModules() throws InstantiationException {
	// Declared outside the try so the catch block can shut down modules that were already started.
	Participant participant = null;

	try {
	    switch (_algType) {
	    // RANDOM is special-cased
		case RANDOM:
		    // RANDOM never grows later, so every module up to _maxSize is created now.
		    for (int i = 0; i < _maxSize; i++) {
			Module m = null;

			// newInstance needs a public no-argument constructor in the module class.
			m = (Module) _moduleClass.newInstance();
			m.setModuleConfig(_moduleConfig);
			(new Thread(m, (m.getGenericName() + " [" + (i + 1) + "]"))).start();
			_modulesV.addElement(m);
			_modulesH.put(m.getGUID().toString(), m);
		    }
		    break;
		// everything else is treated the same
		case ROUND_ROBIN:
		case LEAST_BUSY:
		    // The pool starts at _initSize and grows up to _maxSize in getInstance().
		    for (int i = 0; i < _initSize; i++) {
			Module m = null;

			m = (Module) _moduleClass.newInstance();
			m.setModuleConfig(_moduleConfig);
			(new Thread(m, (m.getGenericName() + " [" + (i + 1) + "]"))).start();
			_modulesV.addElement(m);
			_modulesH.put(m.getGUID().toString(), m);
		    }
		    break;
		// not supported
		default:
		    // This is thrown inside the try and passes through the first catch unchanged, so the
		    // pool simply stays empty.
		    throw new InstantiationException("Unsupported algorithm type: " + _algType);
	    }
	} catch (InstantiationException ie) {
	    // just rethrow it
	    throw ie;
	} catch (Exception e) {
	    // if any modules were created, destroy them because if we have bad
	    // pieces
	    // we dont want to keep any of them around...
	    if (_modulesV.size() > 0) {
		// On any other failure, modules that were already started are shut down so none survive a
		// partial pool.
		Enumeration modulesE = _modulesV.elements();
		while (modulesE.hasMoreElements()) {
		    participant = (Module) modulesE.nextElement();
		    try {
			// Shutdown errors are ignored so the remaining modules still get shut down.
			participant.shutdown();
		    } catch (Exception ignore) {
		    }
		}

		_modulesV.removeAllElements();
		_modulesH.clear();
	    }
	    // The cause is kept only as text in the message.
	    throw new InstantiationException("Could not create modules: " + e);
	}
    }
}
