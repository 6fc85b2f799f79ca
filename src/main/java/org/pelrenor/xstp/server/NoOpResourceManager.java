package org.pelrenor.xstp.server;

import java.util.Hashtable;

import org.pelrenor.util.Open3Error;
import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.base.ResourceManager;
import org.pelrenor.xstp.base.ResourceManagerDriver;
import org.pelrenor.xstp.base.XSTPException;
import org.pelrenor.xstp.config.Open3Config;
import org.pelrenor.xstp.modules.base.Module;

/**
 * Minimal ResourceManager and ResourceManagerDriver implementation
 * for clients; only the configuration is supported.
 */
public class NoOpResourceManager extends ResourceManagerDriver
						implements ResourceManager
{
	/**
	 * Configuration for the server on which the module resides.
	 * 
	 * This is the only implemented method of the interface.
	 */
	private static Open3Config _config = null;
	
	/**
	 * Starts up the no-op Resource Manager, which can be used as a low-impact
	 * replacement for the actual Open3 Resource Manager in processes which only
	 * need to use stand-alone components (such as a Client).
	 */
	public static void startNoOpManager() {
		// Installs this manager only when no instance is set yet, so a real resource manager that
		// is already registered is kept.
		if (ResourceManagerDriver.getInstance() == null) {
			NoOpResourceManager manager = new NoOpResourceManager();
			ResourceManagerDriver.setInstance(manager);
		}
	}
		
	private NoOpResourceManager() {
		// DO NOTHING
	}
	
	public Open3Config getOpen3Config() {
		// The configuration is loaded lazily on first call; on failure it stays null, so each
		// later call retries and logs again.
		if (_config == null) {
			try {
				// The file path comes from the same system property that Open3ResourceManager.main
				// sets.
				_config = new Open3Config(System.getProperty("org.pelrenor.xstp.server.ConfigFile")); 
				_config.readFile();
			} catch (Exception e) {
				_config = null;
				Open3Error.logMessage(2, 3,
									 "NoOpResourceManager", "getOpen3Config()", "Could not get configuration: " + e);
			}
		}
		
		return _config;
	}

	/**
	 * Every member except getOpen3Config fails fast, so client code that reaches for modules fails
	 * loudly rather than getting null.
	 */
	public Module getModule(String name) {
		throw new UnsupportedOperationException("Method getModule() not supported.");
	}

	public Module getModule(int type) {
		throw new UnsupportedOperationException("Method getModule() not supported.");
	}

	public Hashtable getMatchingModules(String prefix) {
		throw new UnsupportedOperationException("Method getMatchingModules() not supported.");
	}

	public Open3GUID getGUID() {
		throw new UnsupportedOperationException("Method getGUID() not supported.");
	}

	public void shutdownModules(String userID) throws XSTPException {
		throw new UnsupportedOperationException("Method shutdownModules() not supported.");
	}

	public void stopModule(String name, String userID) throws XSTPException {
		throw new UnsupportedOperationException("Method stopModule() not supported.");
	}

	public void stopModule(int type, String userID) throws XSTPException {
		throw new UnsupportedOperationException("Method stopModule() not supported.");
	}

	public void restartModule(String name, String userID) throws XSTPException {
		throw new UnsupportedOperationException("Method restartModule() not supported.");
	}

	public void restartModule(int type, String userID) throws XSTPException {
		throw new UnsupportedOperationException("Method restartModule() not supported.");
	}
}
