package org.pelrenor.xstp.modules.persistence;

/**
 * Deals as the base for exception handling that occur in the POP layer.
 *
 * <p>Other exceptions can be linked into this class. The error codes in this
 * class classify the kind of problem that occurred.
 */

public class DBAdapterException extends Exception
{
	/**
	 * The exception seems to be not set
	 */
  
	public static final int ERR_NOT_SET=-1;

	/**
	 * Represents a Syntax Error in a sql query
	 */

	public static final int ERR_SYNTAX=0;

	/**
	 * Represents a problem with the DB connection 
	 */

	public static final int ERR_CONN=1;

	/**
	 * Represents a problem with the data
	 */

	public static final int ERR_DATA=2;

	/**
	 * Symbolizes that a Timeout-Excpetion was thrown
	 */

	public static final int ERR_TIMEOUT=3;

	/**
	 * Symbolises a problem with the resources
	 */

	public static final int ERR_RESOURCE=4;

	/**
	 * Symbolises that the exception is some other exception
	 */

	public static final int ERR_OTHER=5;

	/**
	 * holds once a reference to the origin exception
	 */
  
	private Exception _linkedErr=null;
	/**
	 * Stays ERR_NOT_SET (-1) when the no-argument constructor is used, since only the
	 * message-and-code constructors assign it. No accessor for the code appears here.
	 */
	private int _errorCode=ERR_NOT_SET;

	/**
	 * Empty c'tor to handle incoming exceptions with setLinkedException
	 */

	DBAdapterException()
	{
		// The message stays null here. Any cause has to be attached afterwards through
		// setLinkedException.
		super();
	}

	/**
	 * C'tor to handle incoming exceptions as simple Exceptions
	 */

	DBAdapterException(String msg, int error)
	{
		super(msg);
		_errorCode=error;
	}

	/**
	 * C'tor to handle incoming exceptions - standard c'tor to handle the exception
	 *
	 * @param msg the message that should be additionally displayed
	 * @param excErr the error-Code that show's the type of error
	 * @param linkedException to deal as a holder for the other Exception
	 */

	DBAdapterException(String msg, int excErr, Exception linkedException)
	{
		// Delegates so that the message and error code are set exactly as in the two-argument
		// constructor before the link is stored.
		this(msg,excErr);
		setLinkedException(linkedException);
	}

	/**
	 * sets a linked exception.
	 *
	 * @param linkedException the exception that should be linked
	 */

	public void setLinkedException(Exception linkedException)
	{
		// Replaces any exception linked earlier and also accepts null. The link is kept only in
		// this field and is not passed to the standard Throwable cause.
		_linkedErr=linkedException;
	}

	/**
	 * returns the linked exception. Note, this can be any exception.
	 *
	 * @return Exception the linked exception. Can be of any class.
	 */

	public Exception getLinkedException()
	{
		// Returns null when no exception was ever linked.
		return _linkedErr;
	}
}
