/*
 * Lets a subclass supply the ParticipantLogic callbacks while a wrapped QueuingParticipant does
 * the queuing and threading. The constructor registers this object as the delegate's logic, and
 * the Participant methods forward to the delegate. Subclasses override only the
 * NoOpParticipantLogic hooks they need.
 */
package org.pelrenor.xstp.base;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.message.MessageInstance;

public abstract class DelegatedParticipant extends NoOpParticipantLogic 
                                           implements Participant
{
   //Instance data
   private final QueuingParticipant _delegate;
   
   //*STRUCTORS
   public DelegatedParticipant(QueuingParticipant delegate)
   {
      _delegate = delegate;
      if (_delegate == null)
         throw new NullPointerException("The delegated participant cannot be null");
      // Registering inside the constructor means a delegate such as LiteParticipant calls
      // notifyRunStarted before any subclass constructor body has run.
      _delegate.setParticipantLogic(this);
   }
   
   //Implementation of Participant
   public int getBusyFactor()
   { return _delegate.getBusyFactor(); }
   
   public final void processMessage(MessageInstance instance)
   { _delegate.processMessage(instance); }
   
   public final void shutdown()
   { _delegate.shutdown(); }
   
   //Identity
   public final Open3GUID getGUID()
   { return _delegate.getGUID(); }
   
   public final void setGUID(Open3GUID guid)
   { _delegate.setGUID(guid); }
   
   //Enquiry method    
   public final boolean isReady()
   { return _delegate.isReady(); }
   
   protected final QueuingParticipant getDelegate()
   { return _delegate; }
}
