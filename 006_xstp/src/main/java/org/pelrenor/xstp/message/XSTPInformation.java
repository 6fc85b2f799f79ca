/*
 * Wraps an XSTP message of kind 3 whose provider-specific properties carry a
 * JMS_Open3InformationType entry naming one of the VAL_INFOTYPE strings. setInformationType writes
 * that name from an index, and getInformationType reads it back by searching the same table.
 * createXSTPInformation uses that index to build the matching Info* subclass and attach this
 * message to it, so a received information message is read generically first and then given a
 * typed view. clone copies the underlying tree into a new plain wrapper.
 */
package org.pelrenor.xstp.message;

import org.pelrenor.util.Open3Error;
import org.pelrenor.xstp.message.information.InfoAckAccepted;
import org.pelrenor.xstp.message.information.InfoAckRejected;
import org.pelrenor.xstp.message.information.InfoCreateDurable;
import org.pelrenor.xstp.message.information.InfoCreateQueue;
import org.pelrenor.xstp.message.information.InfoCreateTopic;
import org.pelrenor.xstp.message.information.InfoDataStarted;
import org.pelrenor.xstp.message.information.InfoDataStopped;
import org.pelrenor.xstp.message.information.InfoDestroyDurable;
import org.pelrenor.xstp.message.information.InfoDestroyQueue;
import org.pelrenor.xstp.message.information.InfoDestroyTopic;
import org.pelrenor.xstp.message.information.InfoInvalidDest;
import org.pelrenor.xstp.message.information.InfoMsgPersisted;
import org.pelrenor.xstp.message.information.InfoMsgRecover;
import org.pelrenor.xstp.message.information.InfoMultiAckMsg;
import org.pelrenor.xstp.message.information.InfoQueueCreated;
import org.pelrenor.xstp.message.information.InfoQueueExists;
import org.pelrenor.xstp.message.information.InfoRegAccepted;
import org.pelrenor.xstp.message.information.InfoRegRejected;
import org.pelrenor.xstp.message.information.InfoRemDrblAccepted;
import org.pelrenor.xstp.message.information.InfoRemDrblRejected;
import org.pelrenor.xstp.message.information.InfoSetClientID;
import org.pelrenor.xstp.message.information.InfoShutdown;
import org.pelrenor.xstp.message.information.InfoSingleAckMsg;
import org.pelrenor.xstp.message.information.InfoTopicCreated;
import org.pelrenor.xstp.message.information.InfoTopicExists;
import org.pelrenor.xstp.message.information.InfoUserInvalid;
import org.pelrenor.xstp.message.information.InfoUserVerified;
import org.pelrenor.xstp.message.information.InfoValidDest;
import org.pelrenor.xstp.message.schema.XSTPInformationSchema;
import org.pelrenor.xstp.message.schema.XSTPMessageSchema;

/**
 * The XSTP information message to send and receive.
 */
public class XSTPInformation extends XSTPMessage implements XSTPInformationSchema {
  /**
   * Constructor
   */
  public XSTPInformation() {
    // Passes message type index 3 and compression "none" to the base constructor, which builds the
    // header, properties and body nodes; the priority is then set to 4 again here.
    super(3, "none");
    setJMSPriority(4);
  }

  /**
   * Set the information type.
   *   For a list of pre-defined types see the definitions in XSTPInformationSchema.
   */
  public void setInformationType(int infoType) {
    String value = null;
    try {
      // Any index outside VAL_INFOTYPE, negative or too large, throws from the array access and is
      // reported as IllegalArgumentException, so nothing is written for a bad index.
      value = VAL_INFOTYPE[infoType];
    } catch (Exception exc) {
      throw new IllegalArgumentException("Invalid information type");
    }

    // The name string, not the index, is stored; the type attribute then reuses the
    // VAL_PROPERTY_TYPE[8] entry that XSTPMessage also attaches to string properties such as
    // JMSXUserID.
    XSTPBase.insertOrReplaceChild(_propertiesProviderSpecific,
                                  "JMS_Open3InformationType",
                                  value);
    // setup the type att
    XSTPBase.insertOrReplaceAtt(_propertiesProviderSpecific.getChild("JMS_Open3InformationType"),
                                "type",
                                XSTPMessageSchema.VAL_PROPERTY_TYPE[8]);
  }

  /**
   * get the Information type as a string.
   */
  public String getInformationTypeName() {
    // Returns null when no information type has been set.
    return XSTPBase.getChildValue(_propertiesProviderSpecific, "JMS_Open3InformationType");
  }

  /**
   * get the information type enumerated value.
   */
  public int getInformationType() {
    String infoType = getInformationTypeName();
    if (infoType != null) {
      // Linear search by string equality, so the result is the position in VAL_INFOTYPE; a name
      // written by setInformationType(5) reads back as 5.
      for (int index = 0; index < VAL_INFOTYPE.length; index++) {
        if (infoType.equals(VAL_INFOTYPE[index]))
          return index;
      }
    } else {
      // -1 covers both a missing property and a name not found in the table.
      return -1;
    }
    return -1;
  }

  /**
   * get the more specific XSTP Information object that correlates to the information type.
   */
  public XSTPInformation createXSTPInformation() {
    XSTPInformation info = null;
    // Case numbers are VAL_INFOTYPE indexes, so this switch must stay in the same order as that
    // table; -1 and any index past 27 fall to default.
    switch (getInformationType()) {
      case 0 : {
        info = new InfoDataStopped();
        break;
      }
      case 1 : {
        info = new InfoDataStarted();
        break;
      }
      case 2 : {
        info = new InfoSetClientID();
        break;
      }
      case 3 : {
        info = new InfoRegAccepted();
        break;
      }
      case 4 : {
        info = new InfoRegRejected();
        break;
      }
      case 5 : {
        info = new InfoShutdown();
        break;
      }
      case 6 :  {
        info =  new InfoMultiAckMsg();
        break;
      }
      case 7 : {
        info = new InfoSingleAckMsg();
        break;
      }
      case 8 : {
        info = new InfoMsgRecover();
        break;
      }
      case 9 : {
        info = new InfoMsgPersisted();
        break;
      }
      case 10 : {
        info = new InfoAckAccepted();
        break;
      }
      case 11 : {
        info = new InfoAckRejected();
        break;
      }
      case 12 : {
        info = new InfoCreateTopic();
        break;
      }
      case 13 : {
        info = new InfoCreateQueue();
        break;
      }
      case 14 : {
        info = new InfoCreateDurable();
        break;
      }
      case 15 : {
        info = new InfoDestroyTopic();
        break;
      }
      case 16 : {
        info = new InfoDestroyQueue();
        break;
      }
      case 17 : {
        info = new InfoDestroyDurable();
        break;
      }
      case 18 :  {
        info = new InfoTopicCreated();
        break;
      }
      case 19 : {
        info = new InfoQueueCreated();
        break;
      }
      case 20 : {
        info = new InfoTopicExists();
        break;
      }
      case 21 : {
        info = new InfoQueueExists();
        break;
      }
      case 22 : {
        info = new InfoUserVerified();
        break;
      }
      case 23 : {
        info = new InfoUserInvalid();
        break;
      }
      case 24 : {
        info = new InfoValidDest();
        break;
      }
      case 25 : {
        info = new InfoInvalidDest();
        break;
      }
      case 26 : {
        info = new InfoRemDrblAccepted();
        break;
      }
      case 27 : {
        info = new InfoRemDrblRejected();
        break;
      }
      default : {
        // Unknown types keep this object as the result and log the problem rather than throwing.
        info = this;
        Open3Error.logMessage(3, 5,
                              "XSTPInformation", "createXSTPInformation()",
                              "unrecognized type: " + info);
      }
    }
    // Attaches this message to the result through setBaseMessage, which in XSTPMessage re-resolves
    // the header, properties and body fields after the base attach succeeds; in the default case
    // the object is attached to itself.
    if (info != null) {
      info.setBaseMessage(this);
    }
    return info;
  }

  /**
   * clone the object.
   */
  public Object clone() {
    // Builds a fresh default tree first, then replaces it with a clone of this message's tree when
    // one exists; the copy is a plain XSTPInformation, so createXSTPInformation is needed to get
    // the specific type back.
    XSTPMessage msg = new XSTPInformation();
    if (_message != null)
      msg.setBaseMessage((BaseTreeMessage)_message.clone());
    return msg;
  }
}
