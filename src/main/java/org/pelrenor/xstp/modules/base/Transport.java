package org.pelrenor.xstp.modules.base;

/**
 * XSTP Transport Module interface
 * 
 */
public interface Transport {
    /**
     * returns the port the transport module binds itself to
     * 
     * @return listening port for the transport module
     */
    public int getPort();

    /**
     * forces the transport module to disconnect all protocol connections to
     * peers
     * 
     * @throws ModuleException if any problems occur
     */
    public void dropConnections() throws ModuleException;
}
