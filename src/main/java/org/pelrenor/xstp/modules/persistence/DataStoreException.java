package org.pelrenor.xstp.modules.persistence;

/**
 * An error raised by a data store driver.
 */
public class DataStoreException extends Exception {
    //========================================================================
    // Data members
    //========================================================================

    //------------------------------------------------------------------------
    // Class (static) data
    //------------------------------------------------------------------------

    /**
     * Indicates that the error code was not set.
     */
    public final static int ERR_NOT_SET = -1;

    /**
     * Indicates that some code being parsed was not valid SQL code.
     */
    public final static int ERR_SYNTAX = 0;

    /**
     * Indicates some problem connecting to the persistence store.
     */
    public final static int ERR_CONN = 1;

    /**
     * Indicates that the code was syntactically correct but the underlying data
     * would not allow the operation.
     */
    public final static int ERR_DATA = 2;

    /**
     * Indicates that the operation could not complete in the time allowed.
     */
    public final static int ERR_TIMEOUT = 3;

    /**
     * Indicates a resource problem and may require rollback.
     */
    public final static int ERR_RESOURCE = 4;

    /**
     * Error related to the configuration.
     */
    public final static int ERR_CONFIG = 5;

    /**
     * Some other error.
     */
    public final static int ERR_OTHER = 6;

    //------------------------------------------------------------------------
    // Instance data
    //------------------------------------------------------------------------

    /**
     * An underlying error that caused this error; may be null.
     */
    private Exception _linkedErr = null;

    /**
     * An error code to indcate the type of error.
     */
    private int _errorCode = ERR_NOT_SET;

    //========================================================================
    // Methods
    //========================================================================

    //------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------

    /**
     * Creates an empty exception.
     */
    public DataStoreException() {
    }

    /**
     * Creates an exception with the given error message and error code.
     *
     * @param message   a text description of the problem.
     * @param errorCode an error code for the given exception type
     */
    public DataStoreException(String message, int errorCode) {
        // Only the message is passed to Exception; the error code is kept here and not in the
        // message text.
        super(message);
        _errorCode = errorCode;
    }

    /**
     * Creates an exception with the given error message and error code,
     * including a reference to an underlying exception.
     *
     * @param message   a text description of the problem.
     * @param errorCode an error code for the given exception type
     * @param cause     an underlying exception to be linked to this exception.
     */
    public DataStoreException(String message, int errorCode, Exception cause) {
        // Delegating first sets the message and code, then the cause is linked; a null cause
        // leaves no linked exception.
        this(message, errorCode);
        setLinkedException(cause);
    }

    //------------------------------------------------------------------------

    /**
     * Sets the linked exception for this exception.
     *
     * @param cause an underlying exception to be linked to this exception.
     */
    public void setLinkedException(Exception cause) {
        // The cause is held only in this field and not passed to Exception, so getCause does not
        // return it.
        _linkedErr = cause;
    }

    /**
     * Returns the linked exception associated with this exception, or null if
     * there is no linked exception.  Note that the caller must manually cast to
     * the appropriate type.
     *
     * @return the root cause for this persistence exception (if set).
     */
    public Exception getLinkedException() {
        return _linkedErr;
    }

    /**
     * Returns the error code associated with this exception.
     *
     * @return the error code associated with this exception.
     */
    public int getErrorCode() {
        return _errorCode;
    }
}
