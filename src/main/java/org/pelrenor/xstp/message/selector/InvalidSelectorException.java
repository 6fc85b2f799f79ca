package org.pelrenor.xstp.message.selector;

/**
 * <P><B>Summary:</B>
 * A Message Selector may be provided when consuming or browsing a Message.
 * Incorrect syntax within the selector expression will result in this 
 * exception
 */
class InvalidSelectorException extends MessageSelectorException
{

	/**
	 * <P>Creates a basic <B>InvalidSelectorException</B>
	 */

	InvalidSelectorException()
	{
		super();
	}


	/**
	 * <P>Creates a <B>InvalidSelectorException</B> with the given reason.  
	 * 
	 * @param reason  the String reason for this <B>InvalidSelectorException</B>
	 */

	InvalidSelectorException(String reason)
	{
		super(reason);
	}	

}
