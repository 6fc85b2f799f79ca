/*
 * Checked exception for failures while handling incoming messages, carrying an optional error code
 * and an optional linked exception. Both stay null unless a constructor or setLinkedException
 * supplies them; the linked exception lives in its own field and is not passed to the superclass
 * as a cause.
 */
package org.pelrenor.xstp.base;

//Problems with processing incoming messages
public class ParticipantException extends Exception
{
   private String _errorCode = null;
   private Exception _linkedException = null;
   
   public ParticipantException(String message)
   { super(message); }
   
   public ParticipantException(String message, String errorCode)
   {
      super(message);
      _errorCode = errorCode;
   }
   
   public ParticipantException(String message, Exception linkedException)
   { 
      super(message);
      _linkedException = linkedException;
   }
   
   public ParticipantException(String message, String errorCode,
                        Exception linkedException)
   {
      super(message);
      _errorCode = errorCode;
      _linkedException = linkedException;
   }
   
   public String getErrorCode()
   { return _errorCode; }
   
   public Exception getLinkedException()
   { return _linkedException; }
  
   public synchronized void setLinkedException(Exception linkedException)
   { _linkedException = linkedException; }
}
