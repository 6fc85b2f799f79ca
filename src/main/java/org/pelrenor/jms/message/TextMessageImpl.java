package org.pelrenor.jms.message;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPBase;
import org.pelrenor.xstp.message.XSTPData;
import org.pelrenor.xstp.message.XSTPMessage;

public class TextMessageImpl
    extends MessageImpl
    implements TextMessage {

    public TextMessageImpl( Session session )
        throws JMSException {
        super( session );

        super._message.setDataType( XSTPData.IDX_DID_TEXT ); // text message data type
        clearBody();
    }

    public TextMessageImpl( Session session, XSTPData in )
        throws JMSException {
        super( session, in );

        if (super._message.getDataType() != XSTPData.IDX_DID_TEXT) { // text message data type
            throw new JMSException( "Illegal text message type: "+ in.getDataTypeName() );
        }
    }

    public TextMessageImpl( Session session, String text )
        throws JMSException {
        this( session );
        setText( text );
    }

    /**
     * Gets the message body as a string.
     *
     * @return the body of the message as a string, or null if no text is set
     */
    public String getText() throws JMSException {
        Object value = null;

        // A child node named "null" marks a null text, set by clearBody; it is checked before the
        // body value so a null text is not returned as an empty string.
        if (((XSTPMessage) super._message).getBodyNode().hasChild( "null" )) {
            return null;
        }
        String ret;
        try {
            // When escaping is on, setText stores escaped text, so reading must reverse it to give
            // back the original string.
            if (_escapeTextBody) {
                ret = descapeTags( ((XSTPMessage) super._message).getBodyValue() );
            } else {
                ret = ((XSTPMessage) super._message).getBodyValue();
            }
        } catch( Exception e ) {
            throw new JMSException( "Problem with the message." );
        }

        // remap null in string to a empty string
        if (ret == null) {
            return new String();
        }
        return ret;
    }

    /**
     * Sets the body field of a text message.
     *
     * This allows you to store some string (i.e. XML) inside
     * the body.
     *
     * Setting a null value will clear the body (@see clearBody).
     *
     * @param text the new data for the message
     * @throws MessageNotWriteableException if the message is read-only
     */
    public void setText( String text ) throws JMSException {

        // Body state 0 is the read-only state; setting text then raises
        // MessageNotWriteableException.
        if (getBodyState() == STATE_READONLY) { // read-only body
            throw new MessageNotWriteableException( "Message is read-only.");
        }
        if (text == null) {
            clearBody();
        } else {
            try {
                if (_escapeTextBody) {
                    ((XSTPMessage) super._message).setBody( escapeTags( text ) );
                } else {
                    ((XSTPMessage) super._message).setBody( text );
                }
            } catch( Exception e ) {
                throw new JMSException( "Problem with the message." );
            }
        }
    }

// javax.jms.Message Implementation
    /**
     * Clears out the body of the message and marks the text as null.
     */
    public void clearBody()  throws JMSException {
        super.clearBody();

        // create NULL node that marks the text as null
        XSTPBase.insertOrReplaceChildNode (((XSTPMessage) super._message).getBodyNode(),
            new BaseTreeMessage( "null", null, true ) );
    }

    public void onSend() throws JMSException {
        // force the data type to be text (1) if unknown (-1)
        if (super._message.getDataType() == -1) {
            super._message.setDataType( XSTPData.IDX_DID_TEXT );
        }

        super.onSend();
    }
}
