package org.pelrenor.xstp.modules.base;

/**
 * Used to represent exceptions within a module<br>
 * <br>
 * This exception can be used to represent an error code and a linked exception<br>
 * <br>
 * NOTE: Module errors do not reset or otherwise free up a module for re-use.<br>
 * It is up to the caller to pull a good <code>Module</code> out of the
 * pool for later use.
 * 
 */
public class ModuleException extends Exception {
    /**
     * associated error code
     */
    private String _errorCode = null;

    /**
     * linked exception
     */
    private Exception _linkedException = null;

    /**
     * Creates a new <code>ModuleException</code> without a linked exception
     * 
     * @param message Error message (optional - pass <code>null</code>)
     */
    public ModuleException(String message) {
	// Error code and linked exception both stay null with this constructor.
	super(message);
    }

    /**
     * Creates a new <code>ModuleException</code> without a linked exception
     * and an associated error code
     * 
     * @param message Error message (optional - pass <code>null</code>)
     * @param errorCode Module-specific error code
     */
    public ModuleException(String message, String errorCode) {
	// The linked exception stays null; getLinkedException() returns null.
	super(message);
	_errorCode = errorCode;
    }

    /**
     * Creates a new <code>ModuleException</code> with the passed arguments
     * 
     * @param message Error message (optional - pass <code>null</code>)
     * @param linkedException <code>Exception</code> linked to this one (optional
     * - pass <code>null</code>)
     */
    public ModuleException(String message, Exception linkedException) {
	// The error code stays null; getErrorCode() returns null.
	super(message);
	_linkedException = linkedException;
    }

    /**
     * Creates a new <code>ModuleException</code> with the passed arguments
     * 
     * @param message Error message (optional - pass <code>null</code>)
     * @param errorCode Module-specific error code
     * @param linkedException <code>Exception</code> linked to this one (optional
     * - pass <code>null</code>)
     */
    public ModuleException(String message, String errorCode, Exception linkedException) {
	super(message);
	_errorCode = errorCode;
	_linkedException = linkedException;
    }

    /**
     * returns the associated error code
     * 
     * @return the associated error code or <code>null</code> if not set
     */
    public String getErrorCode() {
	// Null when the exception was built without an error code.
	return _errorCode;
    }

    /**
     * returns the linked exception
     * 
     * @return the linked Exception or <code>null</code> if not set
     */
    public Exception getLinkedException() {
	return _linkedException;
    }

    /**
     * sets a linked exception, this should be used instead of
     * <code>initCause()</code>
     * 
     * @param linkedException linked exception to store
     */
    public synchronized void setLinkedException(Exception linkedException) {
	// Only this setter is synchronized; the getter and constructors are not, so the linked
	// exception can be replaced after construction.
	_linkedException = linkedException;
    }
}
