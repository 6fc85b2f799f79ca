/*
 * Callbacks a participant uses to decide whether to accept a message, to report lifecycle events,
 * and to hand over each message by type. The participants here do not close a message after its
 * handler returns.
 */
package org.pelrenor.xstp.base;

import org.pelrenor.xstp.message.MessageInstance;

public interface ParticipantLogic {
   boolean shouldQuit();
   boolean shouldAddToQueue(MessageInstance msg);
   void notifyRunStarted();
   void notifyRunStopped();
   void notifyMessageExpired(MessageInstance msg);
   void notifyGUIDChange();
   void handleData(MessageInstance msg);
   void handleRegistration(MessageInstance msg);
   void handleInformation(MessageInstance msg);
   void handleRequest(MessageInstance msg);
}
