package org.pelrenor.xstp.message;

import org.pelrenor.util.Open3Error;
import org.pelrenor.xstp.message.information.InfoAckAccepted;
import org.pelrenor.xstp.message.information.InfoAckRejected;
import org.pelrenor.xstp.message.information.InfoAddCredentials;
import org.pelrenor.xstp.message.information.InfoAddServer;
import org.pelrenor.xstp.message.information.InfoCommitAck;
import org.pelrenor.xstp.message.information.InfoCommitRollback;
import org.pelrenor.xstp.message.information.InfoCommitStart;
import org.pelrenor.xstp.message.information.InfoConfig;
import org.pelrenor.xstp.message.information.InfoCreateDurable;
import org.pelrenor.xstp.message.information.InfoCreateQueue;
import org.pelrenor.xstp.message.information.InfoCreateQueueError;
import org.pelrenor.xstp.message.information.InfoCreateTopic;
import org.pelrenor.xstp.message.information.InfoCreateTopicError;
import org.pelrenor.xstp.message.information.InfoDataStarted;
import org.pelrenor.xstp.message.information.InfoDataStopped;
import org.pelrenor.xstp.message.information.InfoDeregAccepted;
import org.pelrenor.xstp.message.information.InfoDeregRejected;
import org.pelrenor.xstp.message.information.InfoDestList;
import org.pelrenor.xstp.message.information.InfoDestroyDurable;
import org.pelrenor.xstp.message.information.InfoDestroyQueue;
import org.pelrenor.xstp.message.information.InfoDestroyTopic;
import org.pelrenor.xstp.message.information.InfoInvalidDest;
import org.pelrenor.xstp.message.information.InfoMsgList;
import org.pelrenor.xstp.message.information.InfoMsgPersisted;
import org.pelrenor.xstp.message.information.InfoMsgRecover;
import org.pelrenor.xstp.message.information.InfoMsgRemResp;
import org.pelrenor.xstp.message.information.InfoMsgRetResp;
import org.pelrenor.xstp.message.information.InfoMultiAckMsg;
import org.pelrenor.xstp.message.information.InfoPersistError;
import org.pelrenor.xstp.message.information.InfoQueueResponse;
import org.pelrenor.xstp.message.information.InfoRegAccepted;
import org.pelrenor.xstp.message.information.InfoRegList;
import org.pelrenor.xstp.message.information.InfoRegRejected;
import org.pelrenor.xstp.message.information.InfoRemCredentials;
import org.pelrenor.xstp.message.information.InfoRemDrblAccepted;
import org.pelrenor.xstp.message.information.InfoRemDrblRejected;
import org.pelrenor.xstp.message.information.InfoRemServer;
import org.pelrenor.xstp.message.information.InfoRemotePersist;
import org.pelrenor.xstp.message.information.InfoSecurity;
import org.pelrenor.xstp.message.information.InfoServerInstance;
import org.pelrenor.xstp.message.information.InfoServerModule;
import org.pelrenor.xstp.message.information.InfoSetClientID;
import org.pelrenor.xstp.message.information.InfoSetConfigResp;
import org.pelrenor.xstp.message.information.InfoSetSecurityResp;
import org.pelrenor.xstp.message.information.InfoShutdown;
import org.pelrenor.xstp.message.information.InfoSingleAckMsg;
import org.pelrenor.xstp.message.information.InfoSync;
import org.pelrenor.xstp.message.information.InfoTopicResponse;
import org.pelrenor.xstp.message.information.InfoTransport;
import org.pelrenor.xstp.message.information.InfoTransportPorts;
import org.pelrenor.xstp.message.information.InfoUndeliverable;
import org.pelrenor.xstp.message.information.InfoUserInvalid;
import org.pelrenor.xstp.message.information.InfoUserVerified;
import org.pelrenor.xstp.message.information.InfoValidDest;
import org.pelrenor.xstp.message.schema.XSTPInformationSchema;
import org.pelrenor.xstp.message.schema.XSTPMessageSchema;

/**
 * Information message whose kind is an index into VAL_INFOTYPE, stored by name as the
 * provider-specific property JMS_Open3InformationType.
 */
public class XSTPInformation extends XSTPMessage implements XSTPInformationSchema
{
    public XSTPInformation()
    {
        // The arguments 3 and "none" are passed to XSTPMessage unchanged, and every information
        // message starts at JMS priority 6.
        super(IDX_TYPE_INFO, "none");
        setJMSPriority(DEFAULT_INFO_PRIORITY);
    }

    /**
     * The property value is the type name, not the index, so reordering VAL_INFOTYPE changes which
     * index a received name maps back to.
     */
    public void setInformationType(int type)
    {
        String typename;
        try
        {
            typename = VAL_INFOTYPE[type];
        }
        catch (Exception ex)
        {
            throw new IllegalArgumentException("Invalid information type");
        }
        // The property must exist before the next line, which looks it up to tag it with the type
        // VAL_PROPERTY_TYPE[8].
        insertOrReplaceChild(_propertiesProviderSpecific, "JMS_Open3InformationType", typename);
        insertOrReplaceAtt(_propertiesProviderSpecific.getChild("JMS_Open3InformationType"),
            "type", XSTPMessageSchema.VAL_PROPERTY_TYPE[TYPE_INFORMATIONTYPE]);
    }

    public String getInformationTypeName()
    {
        return getChildValue(_propertiesProviderSpecific, "JMS_Open3InformationType");
    }

    /**
     * Yields -1 when the property is missing or its name is not in VAL_INFOTYPE; both fall to the
     * default branch of createXSTPInformation.
     */
    public int getInformationType()
    {
        String type = getInformationTypeName();
        if (type != null)
        {
            for (int i=0; i<VAL_INFOTYPE.length; i++)
            {
                if (type.equals(VAL_INFOTYPE[i]))
                    return i;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Each case number must stay equal to the position of the matching name in VAL_INFOTYPE; a
     * subclass placed at the wrong index would wrap the message under the wrong class.
     */
    public XSTPInformation createXSTPInformation()
    {
        // Creates and returns the appropriate information message type
        // Sets the BaseTreeMessage of created message to this message
        XSTPInformation infomsgnew = null;
        switch (getInformationType())
        {
            case 0:
                infomsgnew = new InfoDataStopped();
                break;
            case 1:
                infomsgnew = new InfoDataStarted();
                break;
            case 2:
                infomsgnew = new InfoSetClientID();
                break;
            case 3:
                infomsgnew = new InfoRegAccepted();
                break;
            case 4:
                infomsgnew = new InfoRegRejected();
                break;
            case 5:
                infomsgnew = new InfoShutdown();
                break;
            case 6:
                infomsgnew = new InfoMultiAckMsg();
                break;
            case 7:
                infomsgnew = new InfoSingleAckMsg();
                break;
            case 8:
                infomsgnew = new InfoMsgRecover();
                break;
            case 9:
                infomsgnew = new InfoMsgPersisted();
                break;
            case 10:
                infomsgnew = new InfoAckAccepted();
                break;
            case 11:
                infomsgnew = new InfoAckRejected();
                break;
            case 12:
                infomsgnew = new InfoCreateTopic();
                break;
            case 13:
                infomsgnew = new InfoCreateQueue();
                break;
            case 14:
                infomsgnew = new InfoCreateDurable();
                break;
            case 15:
                infomsgnew = new InfoDestroyTopic();
                break;
            case 16:
                infomsgnew = new InfoDestroyQueue();
                break;
            case 17:
                infomsgnew = new InfoDestroyDurable();
                break;
            case 18:
                infomsgnew = new InfoTopicResponse();
                break;
            case 19:
                infomsgnew = new InfoQueueResponse();
                break;
            case 20:
                infomsgnew = new InfoUserVerified();
                break;
            case 21:
                infomsgnew = new InfoUserInvalid();
                break;
            case 22:
                infomsgnew = new InfoValidDest();
                break;
            case 23:
                infomsgnew = new InfoInvalidDest();
                break;
            case 24:
                infomsgnew = new InfoRemDrblAccepted();
                break;
            case 25:
                infomsgnew = new InfoRemDrblRejected();
                break;
            case 26:
                infomsgnew = new InfoCreateTopicError();
                break;
            case 27:
                infomsgnew = new InfoCreateQueueError();
                break;
            case 28:
                infomsgnew = new InfoPersistError();
                break;
            case 29:
                infomsgnew = new InfoCommitStart();
                break;
            case 30:
                infomsgnew = new InfoCommitRollback();
                break;
            case 31:
                infomsgnew = new InfoCommitAck();
                break;
            case 32:
                infomsgnew = new InfoDeregAccepted();
                break;
            case 33:
                infomsgnew = new InfoDeregRejected();
                break;
            case 34:
                infomsgnew = new InfoAddCredentials();
                break;
            case 35:
                infomsgnew = new InfoRemCredentials();
                break;
            case 36:
                infomsgnew = new InfoAddServer();
                break;
            case 37:
                infomsgnew = new InfoRemServer();
                break;
            case 38:
                infomsgnew = new InfoServerInstance();
                break;
            case 39:
                infomsgnew = new InfoUndeliverable();
                break;
            case 40:
                infomsgnew = new InfoTransportPorts();
                break;
            case 41:
                infomsgnew = new InfoTransport();
                break;
            case 42:
                infomsgnew = new InfoSync();
                break;
            case 43:
                infomsgnew = new InfoRemotePersist();
                break;
            case 44:
                infomsgnew = new InfoServerModule();
                break;
            case 45:
                infomsgnew = new InfoDestList();
                break;
            case 46:
                infomsgnew = new InfoRegList();
                break;
            case 47:
                infomsgnew = new InfoMsgList();
                break;
            case 48:
                infomsgnew = new InfoMsgRemResp();
                break;
            case 49:
                infomsgnew = new InfoMsgRetResp();
                break;
            case 50:
                infomsgnew = new InfoConfig();
                break;
            case 51:
                infomsgnew = new InfoSetConfigResp();
                break;
            case 52:
                infomsgnew = new InfoSecurity();
                break;
            case 53:
                infomsgnew = new InfoSetSecurityResp();
                break;
            // Unknown or absent types fall back to this plain XSTPInformation and log it instead
            // of failing.
            default:
                infomsgnew = this;
                Open3Error.logMessage(3, 5,
                    "XSTPInformation", "createXSTPInformation()",
                    "unrecognized type: "+infomsgnew);
                break;
        }
        // In the default case this sets the message's base to itself.
        if (infomsgnew != null)
            infomsgnew.setBaseMessage(this);
        return infomsgnew;
    }

    /**
     * Only the tree is cloned; the copy is a plain XSTPInformation even when called on a subclass
     * that does not override clone.
     */
    public Object clone()
    {
        XSTPMessage ret = new XSTPInformation();
        if (_message != null)
            ret.setBaseMessage((BaseTreeMessage)_message.clone());
        return ret;
    }
}
