package org.pelrenor.jms.base;

/**
 * callback data container class
 *
 * This class is used as a container for data for callbacks on
 * certain actions.  It is used as a return type for the state machine
 * to return back to calling methods.
 *
 * @see SessionStateMachine.java
 */
public class SessionStateData
{
    /**
     * did this session succeed
     */
    private final boolean  _success;

    /**
     * data passed back
     */
    private final Object   _data;

    /**
     * constructor, no data
     * @param success as the success or failure condition
     */
    public SessionStateData(final boolean success)
    {
        // Immutable result. With this constructor getData() always returns null.
        _success = success;
        _data = null;
    }

    /**
     * constructor
     * @param success as the success or failure condition
     * @param data that is needed about this request
     */
    public SessionStateData(final boolean success, final Object data)
    {
        _success = success;
        _data = data;
    }

    /**
     * did the request succeed or not
     * @return true if request succeeded
     */
    public boolean succeeded()
    {
        // Callers such as the acknowledge paths treat false as a rejection or a timeout.
        return _success;
    }

    /**
     * gets the result data
     * @return data associated with this result
     */
    public Object getData()
    {
        return _data;
    }
    
}
