package org.pelrenor.xstp.server;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.pelrenor.util.Open3Error;
import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.base.ResourceManager;
import org.pelrenor.xstp.base.ResourceManagerDriver;
import org.pelrenor.xstp.base.XSTPException;
import org.pelrenor.xstp.config.CoreComponent;
import org.pelrenor.xstp.config.ModuleConfig;
import org.pelrenor.xstp.config.Open3Config;
import org.pelrenor.xstp.modules.base.HighLevelPersistence;
import org.pelrenor.xstp.modules.base.Module;

/**
 * Default implementation for a Server.
 * 
 * The ResourceManager controls the state of the Server and provides methods
 * for enumerating, starting, and stopping services/modules.  It also manages the
 * global and unique GUID required by the server to send out messages.
 */
public class Open3ResourceManager extends ResourceManagerDriver
						implements ResourceManager
{
	/**
	 * Configuration for the server on which the module resides.
	 */
	private static Open3Config _open3Config = null;
	
	/**
	 * GUID for the server.
	 */
	private Open3GUID _guid = new Open3GUID();
	
	private Open3Error _err = new Open3Error("Open3ResourceManager");
	
	/**
	 * Keeps references for modules specified in configuration file.
	 */
	private HashMap _modules = new HashMap();
	
	/*
	 * References to specific modules for quick resolution.
	 */
	private Module _director = null;
	private Module _persistence = null;
	private Module _security = null;
	
	/**
	 * Constructor for resource manager.
	 */
	public Open3ResourceManager() {
		// Registers itself globally before anything else. This reads the static configuration, so
		// main must load it first or this throws NullPointerException.
		ResourceManagerDriver.setInstance(this);
		_err.setThread(_open3Config.getServerConfig().getInstanceNum());
	}
	
	public final Module getModule(String name) {
		if (name == null)
			return null;
		return (Module) _modules.get(name);
	}
	
	public final Module getModule(int type) {
		switch(type) {
			// Type codes are 0 for director, 1 for persistence and 2 for security; any other code
			// returns null.
			case DIRECTOR_MODULE: return _director;
			case PERSISTENCE_MODULE: return _persistence;
			case SECURITY_MODULE: return _security;
			default: return null;
		}
	}

	public Hashtable getMatchingModules(String name) {
		Hashtable returnTable = new Hashtable();
		// This is a substring match, so "director" also matches any module name that contains it.
		// A null name throws NullPointerException.
		for (String key : (Set<String>)_modules.keySet()) {
			if (key.indexOf(name) >= 0)
				returnTable.put(key, _modules.get(key));
		}
		
		return returnTable;
	}

	public Open3GUID getGUID() {
		return _guid;
	}
	
	public Open3Config getOpen3Config() {
		return _open3Config;
	}

	public void restartModule(String name, String userID) throws XSTPException {
		throw new UnsupportedOperationException("Method restartModule() not supported.");
	}

	
	/**
	 * Codes map to the same names as getModule(int); unknown codes do nothing.
	 */
	public void restartModule(int type, String userID) throws XSTPException {
		switch (type) {
			case DIRECTOR_MODULE: restartModule("director", userID);
					break;
			
			case PERSISTENCE_MODULE: restartModule("persistence", userID);
					break;
			
			case SECURITY_MODULE: restartModule("security", userID);
					break;
		}
	}

	public void stopModule(String name, String userID) throws XSTPException {
		throw new UnsupportedOperationException("Method stopModule() not supported.");
	}

	public void stopModule(int type, String userID) throws XSTPException {
		switch (type) {
		case DIRECTOR_MODULE: stopModule("director", userID);
				break;
		
		case PERSISTENCE_MODULE: stopModule("persistence", userID);
				break;
		
		case SECURITY_MODULE: stopModule("security", userID);
				break;
	}
	}
	
	public void shutdownModules(String userID) throws XSTPException {
		boolean allowed = true;
		// A null userID skips the ACL check entirely. Otherwise the check uses the security
		// component that ResourceManagerDriver reports.
		if (userID != null) {
			allowed = ResourceManagerDriver.getSecurity().checkACL(userID, 2);
		}
		
		if (allowed) {
			Iterator itor = _modules.values().iterator();
			while (itor.hasNext()) {
				Module mod = (Module) itor.next();
				
				try {
					// Failures in onDestroy are swallowed so that every module still gets a chance
					// to shut down.
					mod.onDestroy();
				} catch (Exception e) { }
			}
			
			// The quick references to director, persistence and security are not cleared here, so
			// they still point at the destroyed modules.
			_modules.clear();
		} else {
			throw new XSTPException("User is not allowed to modify modules");
		}
	}
	
	/**
	 * Loads all the modules that can be found in the server configuration.
	 */
	private void loadModules() {
		Module tmp = null;
		Enumeration modules = _open3Config.getServerConfig().getModules();
		
		while (modules.hasMoreElements()) {
			ModuleConfig config = (ModuleConfig) modules.nextElement();
			// Reset on each pass so that the cleanup in the catch block never destroys the
			// previous module.
			tmp = null;

			try {
				if (Open3Error.isLevelEnabled(5, 1)) {
					_err.logMessage(5, 1, "loadModules()", "Loading Module [" + config.getName() + "] with class [" + config.getClassName() + "]");
				}
				
				tmp = (Module)Class.forName(config.getClassName()).newInstance();
				
				// DISPATCH the thread for execution and then call onInit.
				// In the case of Module failure during initialization, we
				// want to be able to pick it up (by calling onDestroy()).
				new Thread(tmp, config.getName()).start();
				// The thread is started before setModuleConfig and onInit, so the module's run()
				// may begin before it is configured.
				tmp.setModuleConfig(config);
				// The director is reachable before its onInit: durable queues restored from
				// persistence there register through getDirector().
				if (config.getName().equals(ResourceManagerReqModule.DIRECTOR.toString()))
					_director = tmp;
				tmp.onInit();
				
				if (config.getName().equals(ResourceManagerReqModule.PERSISTENCE.toString())) {
					String info = InetAddress.getLocalHost().getHostAddress();
					info = info + ":" + _open3Config.getServerConfig().getInstanceNum();
					
					_guid = ((HighLevelPersistence) tmp).checkServerInfo(info, _guid);
					_persistence = tmp;
				}
				
				else if (config.getName().equals(ResourceManagerReqModule.SECURITY.toString()))
					_security = tmp;
				
				// Only modules that initialize fully are registered. A failed module is destroyed
				// and left out, and checkReqModules then sees it as missing.
				_modules.put(config.getName(), tmp);
				
			} catch (Exception e) {
				_err.logMessage(2, 3, "loadModules()", "Module startup error [" + config.getName() + "]: " + e);
				if (Open3Error.isLevelEnabled(5, 3)) {
					System.out.println("Module startup error - refer to log for more details:");
					e.printStackTrace();
				}
				
				try {
					if (tmp != null)
						tmp.onDestroy();
				} catch (Exception e1) { }
			}
		}
		
		// This must run before the resend call below, which casts _persistence and would otherwise
		// act on a possibly null module.
		checkReqModules();
		
		// Attempt to resend messages that are still in persistence
		try {
			((HighLevelPersistence) _persistence).resendMessages();
		} catch (Exception e) {
			_err.logMessage(2, 3,
							"loadModules()", "Could not load persisted messages, data may be corrupt: " + e);
		}
		
		// Let the user know that the modules have been loaded
		_err.logMessage(5, 1, "loadModules()", getOpen3Config().getServerConfig().getType() + " Server Ready...");
	}
	
	private void checkReqModules() {
		boolean exitResourceManager = false;
		Enumeration enumeration = ResourceManagerReqModule.elements();
		while (enumeration.hasMoreElements()) {
			ResourceManagerReqModule module = (ResourceManagerReqModule) enumeration.nextElement();
			
			// A required module counts as present if any loaded name contains its name as a
			// substring.
			if (getMatchingModules(module.toString()).size() == 0) {
				exitResourceManager = true;
				_err.logMessage(1, 3,
							"loadModules()", "Required component [" + module.toString() + "] was not started - exiting");
			}
		}
		
		// The exit runs only after every missing module is logged, so all absences are reported in
		// one run.
		if (exitResourceManager) {
			// Exit Virtual Machine to close remaining modules
			System.exit(-1);
		}
	}
	
	/**
	 * Main thread for ResourceManager for Open3 Server data.
	 */
	public static void main(String[] args) {
		try {
			if (args.length >= 1) {
				// The property is set so that NoOpResourceManager and other readers resolve the
				// same file later.
				System.setProperty("org.pelrenor.xstp.server.ConfigFile", args[0]);
				_open3Config = new Open3Config(args[0]);
			} else {
				_open3Config = new Open3Config(System.getProperty("org.pelrenor.xstp.server.ConfigFile"));
			}
			
			if (args.length >= 2) {
				System.setProperty("org.pelrenor.xstp.server.SAXParser", args[1]);
			}

			_open3Config.readFile();
		} catch (Exception e) {
			System.out.println("Error loading configuration data: " + e);
			System.out.println("\nUsage: Open3ResourceManager [file [SAXParser]]");
			System.exit(-1);
		}
		
		// Get error log configuration only after base configuration is retrieved.
		CoreComponent comp = _open3Config.getServerConfig().getCoreComponent(ResourceManagerCoreComp.ERROR_LOG.toString());
		// Logging is initialized from the error-log core component only when it is configured;
		// otherwise Open3Error keeps its own settings.
		if (comp != null) {
			Open3Error.initializeSettings(comp.getAsProperties());
		}

		// Set the name of this main thread for when we log errors.
		Thread.currentThread().setName("Open3ResourceManager");
		
		// The order is required: the configuration must exist before the constructor, and the
		// constructor's registration must happen before loadModules.
		Open3ResourceManager manager = new Open3ResourceManager();
		manager.loadModules();
	}
}
