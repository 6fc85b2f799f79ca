package org.pelrenor.xstp.modules.base;

import org.pelrenor.xstp.base.Participant;
import org.pelrenor.xstp.config.ModuleConfig;

/**
 * XSTP Module Interface
 * 
 */
public interface Module extends Participant, Runnable {
    /**
     * called when the module is destructed
     * 
     * @throws ModuleException if any problems occur
     */
    public void onDestroy() throws ModuleException;

    /**
     * called when the module is initialized
     * 
     * @throws ModuleException if any problems occur
     */
    public void onInit() throws ModuleException;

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
    public void setModuleConfig(ModuleConfig config) throws ModuleException;

    /**
     * performs a security/sanity check on the module
     * 
     * @return true if the modules state is secure, otherwise false
     */
    public boolean checkState();

    /**
     * returns the execution configuration of the Module
     * 
     * @return Module configuration
     */
    public ModuleConfig getModuleConfig();

    /**
     * returns the default configuration for this module
     * 
     * @return the default configuration
     */
    public ModuleConfig getDefaultConfig();

    /**
     * returns the generic (non-decorated) name of the Module
     * 
     * @return generic module name
     */
    public String getGenericName();
}
