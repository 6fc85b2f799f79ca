/*
 * Identifies a client, session, consumer, message and optional durable subscription as attributes
 * of an XML fragment named "superID". Session, consumer and message values equal to
 * VAL_SID_NOVALUE are stored as absent attributes, and the getters map absence back to
 * VAL_SID_NOVALUE. getSuperID and getMessageKey join the parts into colon-separated strings, and
 * setSuperID and setMessageKey split such strings from the right. getHash and equals switch on
 * whether a durable ID is present, and getHash keys durable entries by client, durable ID and
 * message instead of session and consumer.
 */
package org.pelrenor.xstp.message;

import org.pelrenor.xstp.message.schema.XSTPSuperIDSchema;

public class XSTPSuperID extends XSTPBase
                           implements XSTPSuperIDSchema
{

   //
   // Constructors
   //

    public XSTPSuperID()
    {
        // Passing VAL_SID_NOVALUE makes the setters remove the session, consumer and message
        // attributes, so the default instance carries none of them.
        this(null, VAL_SID_NOVALUE, VAL_SID_NOVALUE, VAL_SID_NOVALUE);
    }

    public XSTPSuperID(String clientID,
                       int sID,
                       int cID)
    {
        this(clientID, sID, cID, VAL_SID_NOVALUE);
    }

    public XSTPSuperID(String clientID,
                       int sID,
                       int cID,
                       long mID)
    {
        super();

        _message.enableFragment();
        _message.setName("superID");

        setClientID(clientID);
        setSessionID(sID);
        setConsumerID(cID);
        setMessageID(mID);
    }

    public XSTPSuperID(String clientID,
                       long mID,
                       String durableID)
    {

      super();

      _message.enableFragment();
      _message.setName("superID");

      // Session and consumer are never set in this form, so their getters return VAL_SID_NOVALUE.
      setClientID(clientID);
      setMessageID(mID);
      setDurableID(durableID);
    }

    public XSTPSuperID(String clientID,
                       int sID,
                       int cID,
                       long mID,
                       String durableID)
    {
        super();

        _message.enableFragment();
        _message.setName("superID");

        setClientID(clientID);
        setSessionID(sID);
        setConsumerID(cID);
        setMessageID(mID);
        setDurableID(durableID);
    }

   /*
    * Setters
    */

    public void setClientID(String clientID)
    {
        insertReplaceOrDeleteAtt(_message, "clientID", clientID);
    }

    public void setSessionID(int sID)
    {
        // The sentinel removes the attribute instead of storing its number, which is how
        // getSessionID later reports the part as unset.
        if (sID == VAL_SID_NOVALUE)
        {
            _message.removeAtt("sessionID");
        }
        else
        {
            insertOrReplaceAtt(_message, "sessionID", (new Integer (sID)).toString());
        }
    }

    public void setConsumerID(int cID)
    {
        if (cID == VAL_SID_NOVALUE)
        {
            _message.removeAtt("consumerID");
        }
        else
        {
            insertOrReplaceAtt(_message, "consumerID", (new Integer (cID)).toString());
        }
    }

    public void setMessageID(long mID)
    {
        if (mID == VAL_SID_NOVALUE)
        {
            _message.removeAtt("messageID");
        }
        else
        {
            // Stored as long text, so message IDs beyond the int range are kept intact.
            insertOrReplaceAtt(_message, "messageID", (new Long (mID)).toString());
        }
    }

    public void setDurableID(String durableID)
    {
        insertReplaceOrDeleteAtt(_message, "durableID", durableID);
    }

    public void setSuperID(String superID)
    {
        if (superID == null)
        {
            setConsumerID(VAL_SID_NOVALUE);
            setSessionID(VAL_SID_NOVALUE);
            setClientID(null);
            return;
        }

        // Parses from the right: "app:3:7" gives consumer 7, then session 3, then client "app",
        // and "a:b:3:7" keeps "a:b" as the client. Without any colon, lastIndexOf returns -1, so
        // the whole string is parsed as the consumer and the following substring(0, -1) throws
        // StringIndexOutOfBoundsException; non-numeric parts throw NumberFormatException.
        int consumerID = Integer.valueOf(superID.substring(superID.lastIndexOf(':') + 1,
                                                           superID.length())).
                                                           intValue();

        superID = superID.substring(0,
                                    superID.lastIndexOf(':'));

        int sessionID = Integer.valueOf(superID.substring(superID.lastIndexOf(':') + 1,
                                                          superID.length())).
                                                          intValue();

        superID = superID.substring(0,
                                    superID.lastIndexOf(':'));

        // Attributes are written only after both numbers have parsed, so a malformed string throws
        // without leaving a half-updated ID.
        setConsumerID(consumerID);
        setSessionID(sessionID);
        setClientID(superID);
    }

    public void setMessageKey(String messageKey)
    {
        // A null key clears message, consumer, session and client, but leaves any durable ID in
        // place.
        if (messageKey == null)
        {
            setMessageID(VAL_SID_NOVALUE);
            setSuperID(null);
            return;
        }

        // Takes the last segment as the message ID and hands the rest to setSuperID: "app:3:7:42"
        // sets message 42, consumer 7, session 3 and client "app".
        long messageID = Long.valueOf(messageKey.substring(messageKey.lastIndexOf(':') + 1,
                                                           messageKey.length())).
                                                           longValue();

        messageKey = messageKey.substring(0,
                                          messageKey.lastIndexOf(':'));

        setSuperID(messageKey);
        setMessageID(messageID);
    }

    //
    // Getters
    //

    public String getClientID()
    {
       return _message.getAtt("clientID");
    }

    public int getSessionID()
    {
        String sessionID = _message.getAtt("sessionID");
        if (sessionID != null)
        {
            // Throws NumberFormatException if the stored attribute is not a decimal integer;
            // absence is the only case mapped to VAL_SID_NOVALUE.
            return Integer.valueOf(sessionID).intValue();
        }
        else
        {
            return VAL_SID_NOVALUE;
        }
    }

    public int getConsumerID()
    {
        String consumerID = _message.getAtt("consumerID");
        if (consumerID != null)
        {
            return Integer.valueOf(consumerID).intValue();
        }
        else
        {
            return VAL_SID_NOVALUE;
        }
    }

    public long getMessageID()
    {
        String messageID = _message.getAtt("messageID");
        if (messageID != null)
        {
            return Long.valueOf(messageID).longValue();
        }
        else
        {
            return VAL_SID_NOVALUE;
        }
    }

    public String getDurableID()
    {
        return _message.getAtt("durableID");
    }

    public String getSuperID()
    {
        // String concatenation renders a missing client as "null" and missing numbers as
        // VAL_SID_NOVALUE, so the result always has the three colon-separated parts that
        // setSuperID splits.
        return getClientID() + ":" + getSessionID() + ":" + getConsumerID();
    }

    public String getMessageKey()
    {
        // Same layout with the message ID appended, matching what setMessageKey parses.
        return getClientID() + ":" + getSessionID() + ":" +
                getConsumerID() + ":" + getMessageID();
    }

    public String getHash()
    {
        // With a durable ID, session and consumer are left out: client "app", durable "sub" and
        // message 42 give "app:sub:42", while the non-durable form gives "app:3:7:42".
        if (getDurableID() != null)
        {
           return getClientID() + ":" + getDurableID() + ":" + getMessageID();
        }
        else
        {
           return getClientID() + ":" + getSessionID() + ":" +
                  getConsumerID() + ":" + getMessageID();
        }
    }

    /**
     * Overloads rather than overrides equals(Object), so it is chosen only when the argument's
     * static type is XSTPSuperID. All five parts must match; when this ID has no durable ID, the
     * reference test on durable IDs passes only if the other ID also has none.
     */
    public boolean equals(XSTPSuperID superID)
    {
        if ( this == superID )
        {
            return true;
        }
        else
        {
          // Client IDs match when both are absent or both are equal.
          if (getDurableID() != null)
            return ((getClientID() == null ? superID.getClientID() == null : getClientID().equals(superID.getClientID())) &&
                            getSessionID() == superID.getSessionID() &&
                            getConsumerID() == superID.getConsumerID() &&
                            getMessageID() == superID.getMessageID() &&
                            getDurableID().equals(superID.getDurableID()));
          else
            return ((getClientID() == null ? superID.getClientID() == null : getClientID().equals(superID.getClientID())) &&
                            getSessionID() == superID.getSessionID() &&
                            getConsumerID() == superID.getConsumerID() &&
                            getMessageID() == superID.getMessageID() &&
                            getDurableID() == superID.getDurableID());
        }
    }

    public Object clone()
    {
        XSTPBase superID = new  XSTPSuperID();
        if (this._message != null)
        {
            // Replaces the default instance's whole tree with a clone of this one, so the copy
            // carries exactly this ID's attributes.
            superID._message = (BaseTreeMessage)this._message.clone();
        }
        return   superID;
    }
}
