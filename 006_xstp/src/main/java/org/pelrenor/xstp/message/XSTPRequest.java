/*
 * Models a request message whose request type is stored as a name in the provider-specific
 * properties and converted to and from its index in VAL_REQTYPE. setRequestType writes the name
 * for an index, and getRequestType looks the index up again. createXSTPRequest uses that index to
 * build the matching request subclass and attaches this message to it. clone attaches a clone of
 * the underlying message tree to a fresh request.
 */
package org.pelrenor.xstp.message;

import org.pelrenor.util.Open3Error;
import org.pelrenor.xstp.message.request.ReqCreateTempQueue;
import org.pelrenor.xstp.message.request.ReqCreateTempTopic;
import org.pelrenor.xstp.message.request.ReqMultiAckMsg;
import org.pelrenor.xstp.message.request.ReqNotifyStart;
import org.pelrenor.xstp.message.request.ReqNotifyStop;
import org.pelrenor.xstp.message.request.ReqRemoveDurable;
import org.pelrenor.xstp.message.request.ReqSendClientID;
import org.pelrenor.xstp.message.request.ReqSingleAckMsg;
import org.pelrenor.xstp.message.request.ReqValidateDest;
import org.pelrenor.xstp.message.request.ReqVerifyUser;
import org.pelrenor.xstp.message.schema.XSTPMessageSchema;
import org.pelrenor.xstp.message.schema.XSTPRequestSchema;

public class XSTPRequest extends XSTPMessage
                            implements XSTPRequestSchema
{
   /*
    * Constructors
    */

    public XSTPRequest()
    {
        super ( 2, "none");

        //Default JMSPriority to 4
        setJMSPriority(4);
    }

   /*
    * Setters
    */

    public void setRequestType( int type)
    {
        String typeStr;

        try
        {
            // An index outside VAL_REQTYPE throws ArrayIndexOutOfBoundsException, which the catch
            // turns into IllegalArgumentException before any property is written, so a bad type
            // leaves the message unchanged.
            typeStr = VAL_REQTYPE[type];

        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("Invalid request type");
        }

        //Setting JMS Property
        insertOrReplaceChild(_propertiesProviderSpecific,
                        "JMS_Open3RequestType",
                        typeStr);

        // Runs after the child is written above because it looks that child up by name to tag it
        // with a type attribute.
        insertOrReplaceAtt(_propertiesProviderSpecific.getChild("JMS_Open3RequestType"),
                            "type",
                            XSTPMessageSchema.VAL_PROPERTY_TYPE[8]);
    }

  /*
   * Getters
   */

    public String getRequestTypeName()
    {
        return getChildValue(_propertiesProviderSpecific,
                         "JMS_Open3RequestType");

    }

    //Returns -1 if request type header is not found or does not correspond to any one of the known request types
    public int getRequestType()
    {
        String typeStr = getRequestTypeName();

        if (typeStr != null)
        {
                // Linear search returns the first index whose name matches exactly through
                // String.equals, so setRequestType(3) followed by getRequestType() yields 3 when
                // the table entries are distinct.
                for (int i=0 ; i < VAL_REQTYPE.length ; i++)
                {
                    if (typeStr.equals(VAL_REQTYPE[i]))
                    {
                        return i;
                    }
                }
            return -1;
        }
        else
        {
            return -1;
        }
    }

    //returns this if request type header is not found or does not correspond to any one of the known request types
    public XSTPRequest createXSTPRequest()
    {
        XSTPRequest req = null;
        int type = getRequestType();

        // Case numbers mirror the positions in VAL_REQTYPE, so reordering that table without
        // changing these cases would build the wrong subclass; a stored name at index 4 produces a
        // ReqSingleAckMsg.
        switch (type)
        {
           case 0:
             req = new ReqNotifyStop();
           break;

           case 1:
             req = new ReqNotifyStart();
           break;

           case 2:
             req = new ReqSendClientID();
           break;

           case 3:
             req = new ReqMultiAckMsg();
           break;

           case 4:
             req = new ReqSingleAckMsg();
           break;

           case 5:
             req = new ReqVerifyUser();
           break;

           case 6:
             req = new ReqCreateTempTopic();
           break;

           case 7:
             req = new ReqCreateTempQueue();
           break;

           case 8:
             req = new ReqValidateDest();
           break;
           
           case 9:
             req = new ReqRemoveDurable();
           break;

           // Any index without a case, including the -1 from a missing or unknown name, returns
           // this request itself and logs the string form of this request.
           default:
             req = this;
             Open3Error.logMessage(3,
                                   5,
                                   "XSTPRequest", "createXSTPRequest()",
                                   "unrecognized type: " + req );
        }

        if ( req != null )
        {
            // Hands this request to the new subclass through setBaseMessage, so the typed object
            // is attached to the message that carried the type.
            req.setBaseMessage(this);
        }

        return req;
    }

   /*
    * Clone
    */

    public Object clone()
    {
        XSTPMessage req = new XSTPRequest();

        // A request without an underlying tree clones to a new XSTPRequest that carries only the
        // constructor defaults.
        if ( this._message != null )
        {
            req.setBaseMessage( (BaseTreeMessage)_message.clone() );
        }

        return req;
    }
}
