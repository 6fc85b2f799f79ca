/*
 * Default logic that accepts every message, never asks to quit and ignores lifecycle events. Each
 * handler discards what it is given: a persistent message that is not remote is removed from
 * persistence, failures ignored, and the message is then closed. Subclasses override only the
 * callbacks they need and inherit this discarding for the rest.
 */
package org.pelrenor.xstp.base;

import org.pelrenor.xstp.message.MessageInstance;

public class NoOpParticipantLogic implements ParticipantLogic
{
   public boolean shouldQuit()
   { return false; }
   
   public boolean shouldAddToQueue(MessageInstance msg)
   { return true; }
   
   public void notifyRunStarted()
   {}
   
   public void notifyRunStopped()
   {}
   
   public void notifyGUIDChange()
   {}
   
   /**
    * Unlike the handlers, an expired message is removed from persistence even when it is remote,
    * before it is closed.
    */
   public void notifyMessageExpired(MessageInstance msg)
   {
      if (msg.isPersistent())
         try
         { ResourceManagerDriver.getPersistence().removeMessage(msg.getMsgGUID()); }
         catch (Exception e) {}
      msg.close();
   }
   
   public void handleData(MessageInstance msg)
   {
      if (msg.isPersistent() && !msg.isRemote())
         try
         { ResourceManagerDriver.getPersistence().removeMessage(msg.getMsgGUID()); }
         catch (Exception e) {}
      msg.close();
   }
   
   public void handleRegistration(MessageInstance msg)
   {
      if (msg.isPersistent() && !msg.isRemote())
         try
         { ResourceManagerDriver.getPersistence().removeMessage(msg.getMsgGUID()); }
         catch (Exception e) {}
      msg.close();
   }
   
   public void handleInformation(MessageInstance msg)
   {
      if (msg.isPersistent() && !msg.isRemote())
         try
         { ResourceManagerDriver.getPersistence().removeMessage(msg.getMsgGUID()); }
         catch (Exception e) {}
      msg.close();
   }
   
   public void handleRequest(MessageInstance msg)
   {
      if (msg.isPersistent() && !msg.isRemote())
         try
         { ResourceManagerDriver.getPersistence().removeMessage(msg.getMsgGUID()); }
         catch (Exception e) {}
      msg.close();
   }
}
