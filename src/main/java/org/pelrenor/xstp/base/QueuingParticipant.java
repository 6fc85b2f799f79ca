/*
 * Adds queue control to the participant contract: queue-length queries, a pluggable
 * ParticipantLogic, tuning limits, an undeliverable holding area that can be merged back, bulk
 * removal, and a switch that pauses or resumes data messages while other types keep flowing.
 */
package org.pelrenor.xstp.base;

import java.util.Enumeration;

import org.pelrenor.xstp.message.MessageInstance;

public interface QueuingParticipant extends Participant {
   int getProcessQueueLength();
   int getDataOnlyQueueLength();
   int getUndeliverableLength();

   /**
    * Implementations shown reject null here with NullPointerException.
    */
   void setParticipantLogic(ParticipantLogic logic);
   boolean isDataStarted();

   void setMemoryMesageHold(int interval);
   int getMemoryMessageHold();

   void setCleanExpiredInterval(int interval);
   int getCleanExpiredInterval();

   void setMaxMessages(int count);
   int getMaxMessages();

   void addToUndeliverable(MessageInstance msg);
   void integrateUndeliverable();
   void reInstateMessage(MessageInstance msg);
   Enumeration peekDataMessages();
   void removeDataMessage(MessageInstance msg);
   void removeDataMessages();
   void removeAllMessages();

   void stopData();
   void startData();

}
