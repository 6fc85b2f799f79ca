/*
 * Participant that accepts nothing, so callers can hand it messages with no logic attached. Each
 * message is logged, removed from persistence when persistent and not remote, and closed. It
 * reports ready until shutdown is called; the GUID starts fresh.
 */
package org.pelrenor.xstp.base;

import org.pelrenor.util.Open3Error;
import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.message.MessageInstance;

public class NoOpParticipant implements Participant {

   private boolean _shutdownCalled = false;
   private Open3GUID _guid = new Open3GUID();
   
   public int getBusyFactor() { return 0; }

   public void processMessage(MessageInstance msg) {
      Open3Error.logMessage(5, 2, "NoOpParticipant", "processMessage()", new StringBuffer("Ignoring message (NoOpParticipant): ").append(msg.getMsgGUID()).toString());
      // A remote message is only closed, never removed from persistence here, and a failed removal
      // is logged but still followed by close.
      if (msg.isPersistent() && !msg.isRemote()) {
         try {
            ResourceManagerDriver.getPersistence().removeMessage(msg.getMsgGUID());
         } catch (Exception e) {
            Open3Error.logMessage(4, 2, "NoOpParticipant", "processMessage()", new StringBuffer("Could not remove ignored message [").append(msg.getMsgGUID()).append("]: ").append(e).toString());
         }
      }
      msg.close();
   }

   public void shutdown()
   { _shutdownCalled = true; }

   public Open3GUID getGUID()
   { return _guid;}

   public void setGUID(Open3GUID guid) {
      _guid = guid;
   }

   public boolean isReady() {
      return !_shutdownCalled;
   }

}
