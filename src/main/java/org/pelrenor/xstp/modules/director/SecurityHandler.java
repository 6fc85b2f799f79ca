package org.pelrenor.xstp.modules.director;

import org.pelrenor.util.Open3Error;
import org.pelrenor.xstp.base.Participant;
import org.pelrenor.xstp.base.ResourceManagerDriver;
import org.pelrenor.xstp.message.MessageInstance;
import org.pelrenor.xstp.message.XSTPClient;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPMessage;
import org.pelrenor.xstp.message.XSTPRegistration;
import org.pelrenor.xstp.message.information.InfoCreateQueue;
import org.pelrenor.xstp.message.information.InfoCreateQueueError;
import org.pelrenor.xstp.message.information.InfoCreateTopic;
import org.pelrenor.xstp.message.information.InfoCreateTopicError;
import org.pelrenor.xstp.message.information.InfoDeregRejected;
import org.pelrenor.xstp.message.information.InfoDestroyQueue;
import org.pelrenor.xstp.message.information.InfoDestroyTopic;
import org.pelrenor.xstp.message.information.InfoQueueResponse;
import org.pelrenor.xstp.message.information.InfoRegRejected;
import org.pelrenor.xstp.message.information.InfoRemDrblRejected;
import org.pelrenor.xstp.message.information.InfoTopicResponse;
import org.pelrenor.xstp.message.request.ReqCreateTempQueue;
import org.pelrenor.xstp.message.request.ReqCreateTempTopic;
import org.pelrenor.xstp.message.request.ReqDeleteTempQueue;
import org.pelrenor.xstp.message.request.ReqDeleteTempTopic;
import org.pelrenor.xstp.message.request.ReqRemoveDurable;

/** Module for handling security in the director */
public final class SecurityHandler
{
  /** No instance constructor */
  private SecurityHandler()
  {
  }

  /**
   * Registration director monitor security check
   * @param  reg       Registration message
   * @param  type      Type client sent registration
   * @param  requester The requesting module
   * @param  sender    The sending module to respond to
   * @return True if passes security check, false otherwise
   */
  public static boolean checkDirectorMonitor(XSTPRegistration reg,
                                             XSTPClient type, Participant requester,
                                             Participant sender)
  {
    // Director monitor access is checked on user and op only, with no destination name as the ACL
    // object.
    boolean success = canAccess(reg, 12);

    // Only a denied check is logged and answered; on success this method sends nothing.
    if (!success)
    {
      logError("checkDirectorMonitor()", "Director Monitor Registration Error", reg);

      // The try guards only the reply; whether or not it is delivered, the ACL result is what gets
      // returned.
      try
      {
        // An add action is answered with InfoRegRejected; every other action value, not only a
        // remove, gets InfoDeregRejected.
        if (reg.getRegAction() == XSTPRegistration.IDX_ACT_ADD)
        {
          requester.processMessage(new MessageInstance(
                                       new InfoRegRejected(type, InfoRegRejected.SECURITY_VIOLATION), sender));
        }
        else
        {
          requester.processMessage(new MessageInstance(
                                       new InfoDeregRejected(type, InfoDeregRejected.SECURITY_VIOLATION), sender));
        }
      }
      catch (Exception ignore_me)
      {
        // Failure to send the rejection is ignored
      }
    }

    return success;
  }

  /**
   * Registration destination security check
   * @param  reg       Registration message
   * @param  type      Type client sent registration
   * @param  requester The requesting module
   * @param  sender    The sending module to respond to
   * @return True if passes security check, false otherwise
   */
  public static boolean checkDestinationRead(XSTPRegistration reg,
                                             XSTPClient type, Participant requester,
                                             Participant sender)
  {
    boolean success = true;
    int op;

    // Select appropriate op number
    switch (type.getDestination().getType())
    {
      case XSTPDestination.IDX_DT_QUEUE:
        // Queue reads use op 6 while queue writes use op 8 in checkDestinationWrite(), so read and
        // write rights on one queue are granted separately.
        op = 6;
        break;

      case XSTPDestination.IDX_DT_TOPIC:
        // Likewise topic reads use op 5 while topic writes use op 7.
        op = 5;
        break;

      // Any other destination type, temporary and durable ones included, is allowed on read
      // without an ACL lookup and without a reply.
      default: return true;
    }

    String dest_name = type.getDestination().getName();
    String dest_namespace = type.getDestination().getNamespace();
    // The ACL object joins name and namespace with "@": name "orders" in namespace "sales" gives
    // "orders@sales", and a null namespace becomes the text "null".
    String dest = dest_name + "@" + dest_namespace;
    success = canAccess(reg, op, dest);

    if (!success)
    {
      logError("checkDestinationRead()", "Destination Registration Error", reg);

      try
      {
        if (reg.getRegAction() == XSTPRegistration.IDX_ACT_ADD)
        {
          requester.processMessage(new MessageInstance(
                                       new InfoRegRejected(type, InfoRegRejected.SECURITY_VIOLATION), sender));
        }
        else
        {
          requester.processMessage(new MessageInstance(
                                       new InfoDeregRejected(type, InfoDeregRejected.SECURITY_VIOLATION), sender));
        }
      }
      catch (Exception e)
      {
        // Failure to send the rejection is ignored
      }
    }

    return success;
  }

  /**
   * Message destination write security check
   * @param  request   The client message to be distributed
   * @param  requester The requesting module
   * @param  sender    The sending module to respond to
   * @return True if passes security check, false otherwise. The message
   *         will be removed from persistence if needed.
   */
  public static boolean checkDestinationWrite(MessageInstance request,
                                              Participant requester,
                                              Participant sender)
  {
    boolean success = true;
    int op;

    // Select appropriate op number
    switch (request.getDestination().getType())
    {
      // Durable destinations are checked with the topic op, and each temporary kind with the op of
      // its plain kind, so one write grant on a name covers all three types.
      case XSTPDestination.IDX_DT_TOPIC:
      case XSTPDestination.IDX_DT_TEMP_TOPIC:
      case XSTPDestination.IDX_DT_DURABLE:
        op = 7;
        break;

      case XSTPDestination.IDX_DT_QUEUE:
      case XSTPDestination.IDX_DT_TEMP_QUEUE:
        op = 8;
        break;

      // Destination types outside these five are written without an ACL lookup.
      default: return true;
    }

    String dest_name = request.getDestination().getName();
    String dest_namespace = request.getDestination().getNamespace();
    String dest = dest_name + "@" + dest_namespace;

    // This overload keys the ACL on the MessageInstance username rather than on a JMSX user ID,
    // and the ACL object is the "name@namespace" string built above.
    success = canAccess(request, op, dest);

    if (!success)
    {
      logError("checkDestinationWrite()", "Destination Write Error", request);

      // A persistent message that fails the check is deleted from the store by its GUID, so no
      // stored copy outlives the refusal.
      if (request.isPersistent())
      {
        try
        {
          ResourceManagerDriver.getPersistence().
              removeMessage(request.getMsgGUID());
        }
        catch (Exception e)
        {
          // A removal failure is only logged; the method still returns false.
          Open3Error.logMessage(3, 6, "SecurityHandler",
                                "checkDestinationWrite()",
                                "Security restricted message [" + request.getMsgGUID() +
                                "] could not be removed from persistence: " + e);
        }
      }
    }

    return success;
  }

  /**
   * Temporary topic creation security check
   * @param  request   The create temp topic message
   * @param  requester The requesting module
   * @param  sender    The sending module to respond to
   * @return True if passes security check, false otherwise.
   */
  public static boolean checkTempTopic(ReqCreateTempTopic request,
                                       Participant requester,
                                       Participant sender)
  {
    // Creation and deletion of temporary topics check the same op, so one grant covers both.
    boolean success = canAccess(request, 9);

    if (!success)
    {
      logError("checkTempTopic()", "Temporary Topic Creation Error", request);

      try
      {
        // The error reply needs a destination, so one is built from the fixed name "temporary",
        // the client ID from the request and this server's instance number.
        XSTPDestination dest = new XSTPDestination(
            "temporary",
            request.getTopicClientID(), getInstanceNum(),
            XSTPDestination.IDX_DT_TEMP_TOPIC);
        requester.processMessage(new MessageInstance(
                                     new InfoCreateTopicError(dest, InfoCreateTopicError.SECURITY_VIOLATION), sender));
      }
      catch (Exception e)
      {
        // Failure to send the rejection is ignored
      }
    }

    return success;
  }

  /**
   * Temporary topic deletion security check
   * @param  request   The delete temp topic message
   * @param  requester The requesting module
   * @param  sender    The sending module to respond to
   * @return True if passes security check, false otherwise.
   */
  public static boolean checkTempTopic(ReqDeleteTempTopic request,
                                       Participant requester,
                                       Participant sender)
  {
    boolean success = canAccess(request, 9);

    if (!success)
    {
      logError("checkTempTopic()", "Temporary Topic Deletion Error", request);

      try
      {
        XSTPDestination dest = new XSTPDestination(
            "temporary",
            request.getTopicClientID(), getInstanceNum(),
            XSTPDestination.IDX_DT_TEMP_TOPIC);
        // Deletion is answered with InfoTopicResponse, where creation gets InfoCreateTopicError.
        requester.processMessage(new MessageInstance(
                                     new InfoTopicResponse(dest, InfoTopicResponse.SECURITY_VIOLATION), sender));
      }
      catch (Exception e)
      {
        // Failure to send the rejection is ignored
      }
    }

    return success;
  }

  /**
   * Temporary queue creation security check
   * @param  request   The create temp queue message
   * @param  requester The requesting module
   * @param  sender    The sending module to respond to
   * @return True if passes security check, false otherwise.
   */
  public static boolean checkTempQueue(ReqCreateTempQueue request,
                                       Participant requester,
                                       Participant sender)
  {
    // Creation and deletion of temporary queues also share one op.
    boolean success = canAccess(request, 10);

    if (!success)
    {
      logError("checkTempQueue()", "Temporary Queue Creation Error", request);

      try
      {
        XSTPDestination dest = new XSTPDestination(
            "temporary",
            request.getQueueClientID(), getInstanceNum(),
            XSTPDestination.IDX_DT_TEMP_QUEUE);
        requester.processMessage(new MessageInstance(
                                     new InfoCreateQueueError(dest, InfoCreateQueueError.SECURITY_VIOLATION), sender));
      }
      catch (Exception e)
      {
        // Failure to send the rejection is ignored
      }
    }

    return success;
  }

  /**
   * Temporary queue deletion security check
   * @param  request   The delete temp queue message
   * @param  requester The requesting module
   * @param  sender    The sending module to respond to
   * @return True if passes security check, false otherwise.
   */
  public static boolean checkTempQueue(ReqDeleteTempQueue request,
                                       Participant requester,
                                       Participant sender)
  {
    boolean success = canAccess(request, 10);

    if (!success)
    {
      logError("checkTempQueue()", "Temporary Queue Deletion Error", request);

      try
      {
        XSTPDestination dest = new XSTPDestination(
            "temporary",
            request.getQueueClientID(), getInstanceNum(),
            XSTPDestination.IDX_DT_TEMP_QUEUE);
        // Deletion is answered with InfoQueueResponse, where creation gets InfoCreateQueueError.
        requester.processMessage(new MessageInstance(
                                     new InfoQueueResponse(dest, InfoQueueResponse.SECURITY_VIOLATION), sender));
      }
      catch (Exception e)
      {
        // Failure to send the rejection is ignored
      }
    }

    return success;
  }

  /**
   * Durable registration security check
   * @param  reg       Registration message
   * @param  type      Type client sent registration
   * @param  requester The requesting module
   * @param  sender    The sending module to respond to
   * @return True if passes security check, false otherwise.
   */
  public static boolean checkDurable(XSTPRegistration reg,
                                     XSTPClient type, Participant requester,
                                     Participant sender)
  {
    // Durable registration and durable removal are checked against the same op.
    boolean success = canAccess(reg, 11);

    if (!success)
    {
      logError("checkDurable()", "Durable Registration Error", reg);

      try
      {
        if (reg.getRegAction() == XSTPRegistration.IDX_ACT_ADD)
        {
          requester.processMessage(new MessageInstance(
                                       new InfoRegRejected(type, InfoRegRejected.SECURITY_VIOLATION), sender));
        }
        else
        {
          requester.processMessage(new MessageInstance(
                                       new InfoDeregRejected(type, InfoDeregRejected.SECURITY_VIOLATION), sender));
        }
      }
      catch (Exception e)
      {
        // Failure to send the rejection is ignored
      }
    }

    return success;
  }

  /**
   * Durable deletion security check
   * @param  request   Durable removal message
   * @param  requester The requesting module
   * @param  sender    The sending module to respond to
   * @return True if passes security check, false otherwise.
   */
  public static boolean checkDurable(ReqRemoveDurable request,
                                     Participant requester,
                                     Participant sender)
  {
    boolean success = canAccess(request, 11);

    if (!success)
    {
      logError("checkDurable()", "Durable Modification Error", request);

      try
      {
        // The removal reply identifies the request by its session ID rather than by a destination.
        requester.processMessage(new MessageInstance(
                                     new InfoRemDrblRejected(request.getSessionID(),
                                     InfoRemDrblRejected.SECURITY_VIOLATION),
                                     sender));
      }
      catch (Exception e)
      {
        // Failure to send the rejection is ignored
      }
    }

    return success;
  }

  /**
   * Create topic security check
   * @param  request   Create topic message
   * @param  requester The requesting module
   * @param  sender    The sending module to respond to
   * @return True if passes security check, false otherwise.
   */
  public static boolean checkTopicModify(InfoCreateTopic request,
                                         Participant requester,
                                         Participant sender)
  {
    // Creating and deleting a topic check the same op, and no destination name is passed to the
    // ACL.
    boolean success = canAccess(request, 3);

    if (!success)
    {
      logError("checkTopicModify()", "Topic modification error", request);

      try
      {
        XSTPDestination dest = request.getDestination();
        // The destination taken from the request is given this server's instance number before it
        // goes into the error reply.
        dest.setInstance(getInstanceNum());

        requester.processMessage(new MessageInstance(
                                     new InfoCreateTopicError(dest,
            InfoCreateTopicError.SECURITY_VIOLATION), sender));
      }
      catch (Exception e)
      {
        // Failure to send the rejection is ignored
      }
    }

    return success;
  }

  /**
   * Delete topic security check
   * @param  request   Delete topic message
   * @param  requester The requesting module
   * @param  sender    The sending module to respond to
   * @return True if passes security check, false otherwise.
   */
  public static boolean checkTopicModify(InfoDestroyTopic request,
                                         Participant requester,
                                         Participant sender)
  {
    boolean success = canAccess(request, 3);

    if (!success)
    {
      logError("checkTopicModify()", "Topic modification error", request);

      try
      {
        XSTPDestination dest = request.getDestination();
        dest.setInstance(getInstanceNum());

        // Deletion is answered with InfoTopicResponse, where creation gets InfoCreateTopicError.
        requester.processMessage(new MessageInstance(
                                     new InfoTopicResponse(dest, InfoTopicResponse.SECURITY_VIOLATION), sender));
      }
      catch (Exception e)
      {
        // Failure to send the rejection is ignored
      }
    }

    return success;
  }

  /**
   * Create queue security check
   * @param  request   Create queue message
   * @param  requester The requesting module
   * @param  sender    The sending module to respond to
   * @return True if passes security check, false otherwise.
   */
  public static boolean checkQueueModify(InfoCreateQueue request,
                                         Participant requester,
                                         Participant sender)
  {
    // Creating and deleting a queue likewise check one op, without a destination name.
    boolean success = canAccess(request, 4);

    if (!success)
    {
      logError("checkQueueModify()", "Queue modification error", request);

      try
      {
        XSTPDestination dest = request.getDestination();
        dest.setInstance(getInstanceNum());

        requester.processMessage(new MessageInstance(
                                     new InfoCreateQueueError(dest,
            InfoCreateQueueError.SECURITY_VIOLATION), sender));
      }
      catch (Exception e)
      {
        // Failure to send the rejection is ignored
      }
    }

    return success;
  }

  /**
   * Delete queue security check
   * @param  request   Delete queue message
   * @param  requester The requesting module
   * @param  sender    The sending module to respond to
   * @return True if passes security check, false otherwise.
   */
  public static boolean checkQueueModify(InfoDestroyQueue request,
                                         Participant requester,
                                         Participant sender)
  {
    boolean success = canAccess(request, 4);

    if (!success)
    {
      logError("checkQueueModify()", "Queue modification error", request);

      try
      {
        XSTPDestination dest = request.getDestination();
        dest.setInstance(getInstanceNum());

        // Deletion is answered with InfoQueueResponse, where creation gets InfoCreateQueueError.
        requester.processMessage(new MessageInstance(
                                     new InfoQueueResponse(dest, InfoQueueResponse.SECURITY_VIOLATION), sender));
      }
      catch (Exception e)
      {
        // Failure to send the rejection is ignored
      }
    }

    return success;
  }

  /**
   * Returns the instance number of this server
   * @return The number of this instance of the server
   */
  public static int getInstanceNum()
  {
    // Read from the server configuration on every call; nothing is cached here.
    return (ResourceManagerDriver.getInstance().getOpen3Config().
            getServerConfig().getInstanceNum());
  }

  /**
   * Checks to see if a message can access an op
   * @param  m  The message to check
   * @param  op The op to check
   * @return True if allowed, false if denied
   */
  private static boolean canAccess(XSTPMessage m, int op)
  {
    boolean result = true;
    String jmsxUserID = m.getJMSXUserID();

    // A message without a JMSX user ID is allowed without any ACL lookup.
    if (jmsxUserID != null)
    {
      result = ResourceManagerDriver.getSecurity().checkACL(
          jmsxUserID, op);
    }

    return result;
  }

  /**
   * Checks to see if a message can access an op of an object
   * @param  m      The message to check
   * @param  op     The op to check
   * @param  object The object on which to check access
   * @return True if allowed, false if denied
   */
  private static boolean canAccess(XSTPMessage m, int op, String object)
  {
    boolean result = true;
    String jmsxUserID = m.getJMSXUserID();

    if (jmsxUserID != null)
    {
      // With an object the ACL decides on user, op and that name together, so a grant for one
      // destination does not cover another.
      result = ResourceManagerDriver.getSecurity().checkACL(
          jmsxUserID, op, object);
    }

    return result;
  }

  /**
   * Checks to see if a message can access an op of an object
   * @param  m      The message to check
   * @param  op     The op to check
   * @param  object The object on which to check access
   * @return True if allowed, false if denied
   */
  private static boolean canAccess(MessageInstance m, int op, String object){
      boolean result = true;
      String username = m.getUsername();

      // A null username lets the message through without an ACL lookup.
      if (username != null) {
        result = ResourceManagerDriver.getSecurity().checkACL(
            username, op, object);
      }

      return result;
    }

  /**
   * Creates an error message
   * @param  methodName Method name where violation occured
   * @param  text       The error message to go with this error
   * @param  message    The message that caused the violation
   */
  private static void logError(String methodName, String text, XSTPMessage message)
  {
    // The bracketed value is the message's JMSX group ID.
    Open3Error.logMessage(4, 6, "SecurityHandler",
                          methodName, text + ": " +
                          "ACL Security violation [" + message.getJMSXGroupID() +
                          "]");
  }

  /**
   * Creates an error message
   * @param  methodName Method name where violation occured
   * @param  text       The error message to go with this error
   * @param  message    The message that caused the violation
   */
  private static void logError(String methodName, String text, MessageInstance message)
  {
    // The bracketed value is the instance's username, the same value its ACL check used.
    Open3Error.logMessage(4, 6, "SecurityHandler",
                          methodName, text + ": " +
                          "ACL Security violation [" + message.getUsername() +
                          "]");
  }

}
