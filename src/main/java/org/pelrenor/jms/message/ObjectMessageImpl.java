/*
 * Stores one Java-serialized object as Base64 text in the body of an XSTP message tagged as an
 * object message. setObject writes the object through an ObjectOutputStream into a
 * Base64EncodeStream over a byte buffer, then stores the buffer's text as the body. getObject
 * reverses that path: body text, Base64 decoding, then ObjectInputStream. Writes are refused while
 * the body is read-only, and onSend restores the object tag if the data type is unset.
 */
package org.pelrenor.jms.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.io.StreamCorruptedException;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.pelrenor.util.Base64DecodeStream;
import org.pelrenor.util.Base64EncodeStream;
import org.pelrenor.xstp.message.XSTPData;
import org.pelrenor.xstp.message.XSTPMessage;

/**
 * JMS-compliant implementation of message type <code>ObjectMessage</code>.
 */
public final class ObjectMessageImpl
  extends MessageImpl
  implements ObjectMessage
{
  //--- Constructors

  /**
   * create the runtime object
   * @param session parent JMS session
   */
  public ObjectMessageImpl(Session session)
    throws JMSException
  {
    super(session);
    super._message.setDataType(XSTPData.IDX_DID_OBJECT);
  }


  /**
   * create the runtime object from an underlying XSTP object
   * @param session parent JMS session
   * @param message XSTP message object this wraps
   */
  public ObjectMessageImpl(Session session, XSTPData message)
    throws JMSException
  {
    super(session, message);
    // Rejects wrapped data of any other type, so getObject never tries to decode a body written by
    // another message kind.
    if (super._message.getDataType() != XSTPData.IDX_DID_OBJECT)
      throw new JMSException ("Illegal object message type: " +
			      message.getDataTypeName());
  }


  /**
   * create the runtime object holding the given object
   * @param session parent JMS session
   * @param object object to serialize
   */
  public ObjectMessageImpl(Session session, Serializable object)
    throws JMSException
  {
    super(session);
    super._message.setDataType(XSTPData.IDX_DID_OBJECT);
    // Serializing here means a value that cannot be serialized makes this constructor throw
    // MessageFormatException.
    this.setObject(object);
  }


  /**
   * get the java serialized object representation
   */
  public Serializable getObject()
    throws JMSException
  {
    ObjectInputStream in = null;

    // A missing body means no object was ever set, so null is returned without decoding anything.
    if (((XSTPMessage)super._message).getBodyValue() == null)
      return null;

    // ObjectInputStream reads the stream header in its constructor, so a corrupt or foreign body
    // fails here, before readObject.
    try {
      in = new ObjectInputStream
	(new Base64DecodeStream
	 (new ByteArrayInputStream
	  (((XSTPMessage)super._message).getBodyValue().getBytes())));
    } catch (StreamCorruptedException e) {
      throw new JMSException ("Illegal stream version detected.");
    }
    catch (IOException e) {
      throw new JMSException ("Problem with the underlying data strea,.");
    }

    try {
      // Each call deserializes a new object graph from the stored text, so changing the returned
      // object does not change the message.
      return (Serializable)in.readObject();
    } catch (ClassNotFoundException e) {
      throw new JMSException
	("The deserialized class could not be found.");
    } catch (InvalidClassException e) {
      throw new JMSException
	("A problem was detected with the serialized class");
    } catch (StreamCorruptedException e) {
      throw new JMSException
	("The underlying stream was corrupted.");
    } catch (OptionalDataException e) {
      throw new JMSException
	("This stream contains primitives.");
    } catch (EOFException e) {
      // End of data is reported as MessageEOFException, apart from other I/O failures.
      throw new MessageEOFException
	("End of message reached.");
    } catch (IOException e) {
      throw new JMSException
	("IOException problem with underlying message.");
    }
  }


  /**
   * set the java serialized object representation
   */
  public void setObject(Serializable object)
    throws JMSException
  {
    if (getBodyState() == STATE_READONLY)
      throw new MessageNotWriteableException("Message is read-only.");

    ByteArrayOutputStream buf = null;
    Base64EncodeStream b64 = null;
    ObjectOutputStream str = null;

    try {
       buf = new ByteArrayOutputStream();
       b64 = new Base64EncodeStream(buf);
       str = new ObjectOutputStream(b64);
    } catch (IOException e) {
      throw new JMSException("Problem creating internal streams.");
    }

    try {
      str.writeObject(object);
      // Closing the Base64 stream finishes the encoding into buf; reading buf before this would
      // miss trailing output.
      b64.close();
      ((XSTPMessage)super._message).setBody(buf.toString());
    } catch (InvalidClassException e) {
      throw new MessageFormatException ("Problem with class.");
    } catch (NotSerializableException e) {
      throw new MessageFormatException ("Class not serializeable.");
    } catch (IOException e) {
      throw new JMSException ("IOException problem with underlying message.");
    }
  }


  /**
   * extend the onsend functionality of the parent class.
   */
  public void onSend()
    throws JMSException
  {
    // -1 means no data type was set, so the object tag is put back before the parent's send steps
    // run.
    if (super._message.getDataType() == -1)
      super._message.setDataType(XSTPData.IDX_DID_OBJECT);

    super.onSend();
  }
}
