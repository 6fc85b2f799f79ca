package org.pelrenor.xstp.modules.base;

/**
 * Used to represent exceptions in the persistence mechanism
 * 
 */
public class PersistenceException extends Exception {
    /**
     * Creates a new <code>PersistenceException</code> with no arguments
     */
    public PersistenceException() {
	// No message is set, so getMessage() returns null.
	super();
    }

    /**
     * Creates a new <code>PersistenceException</code> with a message.
     * 
     * @param message Message
     */
    public PersistenceException(String message) {
	super(message);
    }
}
