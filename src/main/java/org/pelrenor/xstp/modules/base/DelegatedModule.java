package org.pelrenor.xstp.modules.base;

import org.pelrenor.xstp.base.DelegatedParticipant;
import org.pelrenor.xstp.base.QueuingParticipant;
import org.pelrenor.xstp.config.ModuleConfig;

/**
 * XSTP Base Module (supporting participant-delegation).
 * 
 */
public abstract class DelegatedModule extends DelegatedParticipant implements Module {
    /**
     * execution configuration of the Module
     */
    protected ModuleConfig _config = null;

    /**
     * generic (non-decorated) name of the Module
     */
    protected String _genericName = "unknown-module";

    /**
     * creates a new <code>DelegatedModule</code> instance with the specified
     * name
     * 
     * @param participant <code>QueuingParticipant</code> to send output to
     * @param genericName generic (non-decorated) name of the Module
     */
    public DelegatedModule(QueuingParticipant participant, String genericName) {
	// The participant passed here receives this module's output; the generic name is stored after
	// the superclass is set up.
	super(participant);
	// This replaces the "unknown-module" default, so a null argument leaves the name null rather
	// than falling back.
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
	// Only stores the reference; onInit() is not called, so settings that need a restart are not
	// applied here.
	_config = config;
    }

    /**
     * NOTE: currently not implemented
     * 
     * @return always true
     */
    public boolean checkState() {
	// Always reports a good state, so pool or security checks built on checkState() never reject
	// this module.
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
	// Callers must handle null, since no default configuration is ever supplied.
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
