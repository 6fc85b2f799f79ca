/*
 * Contract for a message recipient: take messages, report load and readiness, shut down, and carry
 * a GUID.
 */
package org.pelrenor.xstp.base;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.message.MessageInstance;

public interface Participant
{
   int getBusyFactor();
   void processMessage(MessageInstance msg);
   void shutdown();
   
   Open3GUID getGUID();
   void setGUID(Open3GUID guid);
   boolean isReady();
}
