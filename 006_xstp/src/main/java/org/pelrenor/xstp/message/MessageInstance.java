/*
 * Pairs an XSTPMessage with a Participant in one holder. Both are plain references that the
 * setters can replace, and the one-argument constructor leaves the participant null.
 */
package org.pelrenor.xstp.message;

import org.pelrenor.xstp.base.Participant;

public class MessageInstance
{
   private XSTPMessage _message = null;
   private Participant _participant = null;

   public MessageInstance(XSTPMessage msg)
   {this(msg, null);}

   public MessageInstance(XSTPMessage msg,
                          Participant part)
   {
       _message = msg;
       _participant = part;
   }
   
   public XSTPMessage getMessage()
   {return(_message);}

   public void setMessage(XSTPMessage msg)
   {_message = msg;}
    
   public Participant getParticipant()
   {return(_participant);}

   public void setParticipant(Participant part)
   {_participant = part;}
}
