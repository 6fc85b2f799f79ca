package org.pelrenor.xstp.modules.base;

import org.pelrenor.xstp.base.NoOpParticipant;
import org.pelrenor.xstp.config.ModuleConfig;

/**
 * XSTP Module Base implementation that does not support direct participant
 * interaction.
 * 
 */
public abstract class NoOpModuleBase extends NoOpParticipant implements Module {
    /**
     * execution configuration of the Module
     */
    protected ModuleConfig _config = null;

    /**
     * generic (non-decorated) name of the Module
     */
    protected String _genericName = "unknown-module";

    /**
     * creates a new <code>NoOpModuleBase</code> instance with the specified
     * name
     * 
     * @param genericName generic (non-decorated) name of the Module
     */
    public NoOpModuleBase(String genericName) {
	// Unlike DelegatedModule, no participant is passed, so there is no output target.
	super();
	// A null argument leaves the name null rather than "unknown-module".
	_genericName = genericName;
    }

    /**
     * called when the module is destructed
     * 
     * @throws ModuleException if any problems occur
     */
    public void onDestroy() throws ModuleException {}

    /**
     * called when the module is initialized
     * 
     * @throws ModuleException if any problems occur
     */
    public void onInit() throws ModuleException {}

    /**
     * Sets the execution configuration of the Module. <BR>
     * <BR>
     * Note: This method sets the <code>ModuleConfig</code> for the Module, but
     * does <B>not</B> automatically call <code>onInit()</code> - it is assumed
     * that implementing classes will barter active changes in the configuration
     * of an existing <code>ModuleConfig</code> object. Any configuration
     * parameters that cannot be applied "on the fly" should be specifically
     * noted in the <code>onInit()</code> documentation.
     * 
     * @param config <code>ModuleConfig</code> for the Module
     * 
     * @throws ModuleException if an error occurs while configuring the Module
     */
    public void setModuleConfig(ModuleConfig config) throws ModuleException {
	// Only stores the reference; onInit() is not called.
	_config = config;
    }

    /**
     * NOTE: currently not implemented
     * 
     * @return always <code>true</code>
     */
    public boolean checkState() {
	// Always true, so checks based on checkState() never fail for these modules.
	return true;
    }

    /**
     * returns the execution configuration of the Module
     * 
     * @return Module configuration
     */
    public ModuleConfig getModuleConfig() {
	return _config;
    }

    /**
     * NOTE: currently not implemented
     * 
     * @return always <code>null</code>
     */
    public ModuleConfig getDefaultConfig() {
	// Callers must handle null; no default configuration is supplied.
	return null;
    }

    /**
     * returns the generic (non-decorated) name of the Module
     * 
     * @return generic module name
     */
    public String getGenericName() {
	return _genericName;
    }

    /**
     * called when the Module should perform any execution
     */
    public void run() {}
}
