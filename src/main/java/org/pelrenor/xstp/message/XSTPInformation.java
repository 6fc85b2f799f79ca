/*
 * Wraps an XSTP message of the information kind, whose subtype is kept as a named child property,
 * JMS_Open3InformationType, among the provider-specific properties. setInformationType turns an
 * index into its VAL_INFOTYPE name and stores it, and getInformationType maps the stored name back
 * to that index. createXSTPInformation uses the index to pick one of the Info* subclasses and
 * hands this message to it through setBaseMessage. A received information message can thus be read
 * as the generic type first and then turned into its specific class.
 */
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

public class XSTPInformation extends XSTPMessage implements XSTPInformationSchema
{
    public XSTPInformation()
    {
        // The message is created as the information kind with "none" as its second argument. The
        // priority is set right after, so a new information message starts with
        // DEFAULT_INFO_PRIORITY instead of the value left by the parent constructor.
        super(IDX_TYPE_INFO, "none");
        setJMSPriority(DEFAULT_INFO_PRIORITY);
    }

    public void setInformationType(int type)
    {
        String typename;
        try
        {
            // The type value indexes VAL_INFOTYPE directly, so a negative or too large index
            // throws here. The catch reports it as an IllegalArgumentException before anything is
            // written, which leaves the properties unchanged.
            typename = VAL_INFOTYPE[type];
        }
        catch (Exception ex)
        {
            throw new IllegalArgumentException("Invalid information type");
        }
        // The child must exist before the next statement, which looks it up by the same name to
        // mark it with the information property type from VAL_PROPERTY_TYPE.
        insertOrReplaceChild(_propertiesProviderSpecific, "JMS_Open3InformationType", typename);
        insertOrReplaceAtt(_propertiesProviderSpecific.getChild("JMS_Open3InformationType"),
            "type", XSTPMessageSchema.VAL_PROPERTY_TYPE[TYPE_INFORMATIONTYPE]);
    }

    public String getInformationTypeName()
    {
        // Returns the raw stored name, which getInformationType then maps to an index.
        return getChildValue(_propertiesProviderSpecific, "JMS_Open3InformationType");
    }

    public int getInformationType()
    {
        String type = getInformationTypeName();
        if (type != null)
        {
            // Linear search of VAL_INFOTYPE: a stored name equal to VAL_INFOTYPE[5] gives 5. An
            // unknown name and a missing property both end as VAL_NOVALUE, so callers can't tell
            // those two cases apart.
            for (int i=0; i<VAL_INFOTYPE.length; i++)
            {
                if (type.equals(VAL_INFOTYPE[i]))
                    return i;
            }
            return VAL_NOVALUE;
        }
        return VAL_NOVALUE;
    }

    public XSTPInformation createXSTPInformation()
    {
        // Creates and returns the appropriate information message type
        // Sets the BaseTreeMessage of created message to this message
        XSTPInformation infomsgnew = null;
        // Each case label is an index returned by getInformationType, so the subclass is chosen by
        // the stored name. The cases only construct empty subclasses, and all content reaches them
        // through setBaseMessage after the switch.
        switch (getInformationType())
        {
            case IDX_IID_DATA_STOPPED:
                infomsgnew = new InfoDataStopped();
                break;
            case IDX_IID_DATA_STARTED:
                infomsgnew = new InfoDataStarted();
                break;
            case IDX_IID_SET_CLIENTID:
                infomsgnew = new InfoSetClientID();
                break;
            // Each branch maps one index to one class. A new information type therefore needs both
            // a VAL_INFOTYPE entry and a matching case here, or it falls through to the default
            // branch.
            case IDX_IID_REG_ACCEPTED:
                infomsgnew = new InfoRegAccepted();
                break;
            case IDX_IID_REG_REJECTED:
                infomsgnew = new InfoRegRejected();
                break;
            case IDX_IID_SHUTDOWN:
                infomsgnew = new InfoShutdown();
                break;
            case IDX_IID_MULTI_ACK_MSG:
                infomsgnew = new InfoMultiAckMsg();
                break;
            case IDX_IID_SINGLE_ACK_MSG:
                infomsgnew = new InfoSingleAckMsg();
                break;
            case IDX_IID_MSG_RECOVER:
                infomsgnew = new InfoMsgRecover();
                break;
            case IDX_IID_MSG_PERSISTED:
                infomsgnew = new InfoMsgPersisted();
                break;
            case IDX_IID_ACK_ACCEPTED:
                infomsgnew = new InfoAckAccepted();
                break;
            case IDX_IID_ACK_REJECTED:
                infomsgnew = new InfoAckRejected();
                break;
            // The error replies for topic and queue creation have their own indices and classes,
            // apart from the success replies.
            case IDX_IID_CREATE_TOPIC:
                infomsgnew = new InfoCreateTopic();
                break;
            case IDX_IID_CREATE_QUEUE:
                infomsgnew = new InfoCreateQueue();
                break;
            case IDX_IID_CREATE_DURABLE:
                infomsgnew = new InfoCreateDurable();
                break;
            case IDX_IID_DESTROY_TOPIC:
                infomsgnew = new InfoDestroyTopic();
                break;
            case IDX_IID_DESTROY_QUEUE:
                infomsgnew = new InfoDestroyQueue();
                break;
            case IDX_IID_DESTROY_DURABLE:
                infomsgnew = new InfoDestroyDurable();
                break;
            case IDX_IID_TOPIC_RESPONSE:
                infomsgnew = new InfoTopicResponse();
                break;
            case IDX_IID_QUEUE_RESPONSE:
                infomsgnew = new InfoQueueResponse();
                break;
            case IDX_IID_USER_VERIFIED:
                infomsgnew = new InfoUserVerified();
                break;
            case IDX_IID_USER_INVALID:
                infomsgnew = new InfoUserInvalid();
                break;
            case IDX_IID_VALID_DEST:
                infomsgnew = new InfoValidDest();
                break;
            case IDX_IID_INVALID_DEST:
                infomsgnew = new InfoInvalidDest();
                break;
            case IDX_IID_REM_DRBL_ACCEPTED:
                infomsgnew = new InfoRemDrblAccepted();
                break;
            case IDX_IID_REM_DRBL_REJECTED:
                infomsgnew = new InfoRemDrblRejected();
                break;
            case IDX_IID_CREATE_TOPIC_ERR:
                infomsgnew = new InfoCreateTopicError();
                break;
            case IDX_IID_CREATE_QUEUE_ERR:
                infomsgnew = new InfoCreateQueueError();
                break;
            case IDX_IID_PERSIST_ERROR:
                infomsgnew = new InfoPersistError();
                break;
            // Commit start, rollback and acknowledgement each map to a separate class.
            case IDX_IID_COMMIT_START:
                infomsgnew = new InfoCommitStart();
                break;
            case IDX_IID_COMMIT_ROLLBACK:
                infomsgnew = new InfoCommitRollback();
                break;
            case IDX_IID_COMMIT_ACK:
                infomsgnew = new InfoCommitAck();
                break;
            case IDX_IID_DEREG_ACCEPTED:
                infomsgnew = new InfoDeregAccepted();
                break;
            case IDX_IID_DEREG_REJECTED:
                infomsgnew = new InfoDeregRejected();
                break;
            // The administrative types from here on, covering credentials, servers, transports,
            // lists, configuration and security, use the same one-to-one mapping as the cases
            // above.
            case IDX_IID_ADD_CREDENTIALS:
                infomsgnew = new InfoAddCredentials();
                break;
            case IDX_IID_REM_CREDENTIALS:
                infomsgnew = new InfoRemCredentials();
                break;
            case IDX_IID_ADD_SERVER:
                infomsgnew = new InfoAddServer();
                break;
            case IDX_IID_REM_SERVER:
                infomsgnew = new InfoRemServer();
                break;
            case IDX_IID_SERVER_INSTANCE:
                infomsgnew = new InfoServerInstance();
                break;
            case IDX_IID_UNDELIVERABLE:
                infomsgnew = new InfoUndeliverable();
                break;
            case IDX_IID_TRANSPORT_PORTS:
                infomsgnew = new InfoTransportPorts();
                break;
            case IDX_IID_TRANSPORT:
                infomsgnew = new InfoTransport();
                break;
            case IDX_IID_SYNC:
                infomsgnew = new InfoSync();
                break;
            case IDX_IID_REMOTE_PERSIST:
                infomsgnew = new InfoRemotePersist();
                break;
            case IDX_IID_SERVER_MODULE:
                infomsgnew = new InfoServerModule();
                break;
            case IDX_IID_DEST_LIST:
                infomsgnew = new InfoDestList();
                break;
            case IDX_IID_REG_LIST:
                infomsgnew = new InfoRegList();
                break;
            case IDX_IID_MSG_LIST:
                infomsgnew = new InfoMsgList();
                break;
            case IDX_IID_MSG_REM_RESP:
                infomsgnew = new InfoMsgRemResp();
                break;
            case IDX_IID_MSG_RET_RESP:
                infomsgnew = new InfoMsgRetResp();
                break;
            case IDX_IID_CONFIG:
                infomsgnew = new InfoConfig();
                break;
            case IDX_IID_SET_CONFIG_RESP:
                infomsgnew = new InfoSetConfigResp();
                break;
            case IDX_IID_SECURITY:
                infomsgnew = new InfoSecurity();
                break;
            case IDX_IID_SET_SECURITY_RESP:
                infomsgnew = new InfoSetSecurityResp();
                break;
            default:
                // This branch is reached for any index without a case, including VAL_NOVALUE when
                // the property is missing or its name is unknown. The generic message itself is
                // returned instead of a subclass, and the event is logged with this message's text
                // appended.
                infomsgnew = this;
                Open3Error.logMessage(3, 5,
                    "XSTPInformation", "createXSTPInformation()",
                    "unrecognized type: "+infomsgnew);
                break;
        }
        // The new subclass receives this message here. In the default branch this passes the
        // message to itself.
        if (infomsgnew != null)
            infomsgnew.setBaseMessage(this);
        return infomsgnew;
    }

    public Object clone()
    {
        // The new message runs the normal constructor first, and setBaseMessage then gives it a
        // copy of this message's tree. With a null _message the copy keeps the constructor
        // defaults, including the information kind and DEFAULT_INFO_PRIORITY.
        XSTPMessage ret = new XSTPInformation();
        if (_message != null)
            ret.setBaseMessage((BaseTreeMessage)_message.clone());
        return ret;
    }
}
