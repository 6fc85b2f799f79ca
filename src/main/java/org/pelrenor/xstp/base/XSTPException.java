package org.pelrenor.xstp.base;

/**
 * Carries an optional error code and an optional wrapped exception alongside the message.
 */
public class XSTPException extends Exception
{
    //------------- Private Data
    private String _errorCode = null;
    /**
     * Stored separately from the standard cause, so getCause() does not return it.
     */
    private Exception _linkedException = null;
    
    //------------- Constructors
    public XSTPException(String message)
    {
        super(message);
    }
    
    public XSTPException(String message, String errorCode)
    {
        super(message);
        _errorCode = errorCode;
    }
    
    public XSTPException(String message, Exception ex)
    {
        super(message);
        _linkedException = ex;
    }
    
    public XSTPException(String message, 
                         String errorCode, 
                         Exception ex)
    {
        super(message);
        _errorCode = errorCode;
        _linkedException = ex;
    }
    
    //------------- Accessor Methods
    /**
     * Returns a string containing the error code for this exception.
     */
    public String getErrorCode()
    {
        return _errorCode;
    }
    
    /**
     * Returns a reference to the Linked exception.  In other words, any
     * exception that this one is wrapping.
     */
    public Exception getLinkedException()
    {
        return _linkedException;
    }
    
    /**
     * Sets the linked exception, replacing any exception linked earlier.
     */
    public synchronized void setLinkedException(Exception ex)
    {
        // The getter is not synchronized, so a reader on another thread may not see the new value
        // right away.
        _linkedException = ex;
    }
}
// End Class: XSTPException
