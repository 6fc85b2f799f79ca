package org.pelrenor.jms.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;
import javax.jms.Session;

import org.pelrenor.util.Base64DecodeStream;
import org.pelrenor.util.Base64EncodeStream;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPBase;
import org.pelrenor.xstp.message.XSTPData;
import org.pelrenor.xstp.message.XSTPMessage;
import org.pelrenor.xstp.message.schema.XSTPMessageSchema;

/**
 * JMS-compliant implementation of message type <code>MapMessage</code>.
 * Access and populate the underlying tree structure via the
 * basetreemessage api.
 * Type IDs used below are indices into XSTPMessageSchema.VAL_PROPERTY_TYPE:
 * 0 boolean, 1 byte, 2 char, 3 short, 4 int, 5 long, 6 float, 7 double,
 * 8 String, 9 byte[].
 */
public final class MapMessageImpl
  extends MessageImpl
  implements MapMessage
{
  /**
   * Points at the body node of the wrapped XSTP message. It is fetched again after clearBody and
   * onRedeliver, so that reads and writes always go to the body of the current message.
   */
  protected BaseTreeMessage _body;

  /**
   * create the runtime object
   * @param session parent JMS session
   */
  public MapMessageImpl(Session session)
    throws JMSException
  {
    super(session);
    super._message.setDataType(XSTPData.IDX_DID_MAP);
    _body = ((XSTPMessage)super._message).getBodyNode();
  }


  //--- Constructors ------------------------------
  /**
   * create the runtime object from an underlying XSTP object
   * @param session parent JMS session
   * @param message XSTP message object this wraps
   */
  public MapMessageImpl(Session session, XSTPData message)
    throws JMSException
  {
    super(session, message);
    // A wrapped message has to be a map already. The type is not converted.
    if (super._message.getDataType() != XSTPData.IDX_DID_MAP)
      throw new JMSException ("Illegal map message type: "
			      + message.getDataTypeName());
    _body = ((XSTPMessage)super._message).getBodyNode();
  }


  /**
   * get a boolean value from the map
   * @param name name of the item to read
   */
  public boolean getBoolean(String name)
    throws JMSException
  {
    // A missing name is parsed as null. For boolean this gives false. The integer getters throw
    // NumberFormatException on the same null, and float and double throw NullPointerException.
    // None of them returns zero.
    if (!_body.hasChild(name))
      return new Boolean((String)null).booleanValue();

    switch (getTypeID(name)) {
    case XSTPMessageSchema.IDX_PROP_BOOLEAN:
    case XSTPMessageSchema.IDX_PROP_STRING:
      // Parsing a boolean never fails. Any text other than "true", in any case, reads as false, so
      // a stored string "yes" gives false.
      return new Boolean(XSTPBase.getChildValue(_body, name)).booleanValue();
    default:
      throw new MessageFormatException
	("Invalid type conversion for object.");
    }
  }

  /**
   * get a byte value from the map
   * @param name name of the item to read
   */
  public byte getByte(String name)
    throws JMSException
  {
    if (!_body.hasChild(name))
      return new Byte((String)null).byteValue();

    switch (getTypeID(name)) {
    case XSTPMessageSchema.IDX_PROP_BYTE:
    case XSTPMessageSchema.IDX_PROP_STRING:
      // A stored string out of range, such as "200", throws NumberFormatException from parsing,
      // not MessageFormatException.
      return new Byte(XSTPBase.getChildValue(_body, name)).byteValue();
    default:
      throw new MessageFormatException
	("Invalid type conversion for object.");
    }
  }

  /**
   * get a short value from the map
   * @param name name of the item to read
   */
  public short getShort(String name)
    throws JMSException
  {
    if (!_body.hasChild(name))
      return new Short((String)null).shortValue();

    switch (getTypeID(name)) {
    case XSTPMessageSchema.IDX_PROP_BYTE:
      // A byte item is parsed as a Byte and then widened, so its text has to fit the byte range.
      return new Byte(XSTPBase.getChildValue(_body, name)).shortValue();
    case XSTPMessageSchema.IDX_PROP_SHORT:
    case XSTPMessageSchema.IDX_PROP_STRING:
      return new Short(XSTPBase.getChildValue(_body, name)).shortValue();
    default:
      throw new MessageFormatException
	("Invalid type conversion for object.");
    }
  }

  /**
   * get a char value from the map
   * @param name name of the item to read
   */
  public char getChar(String name)
    throws JMSException
  {
    // A char has no conversion from any other type, not even from a string. A missing name throws
    // here instead of returning a default.
    if (!_body.hasChild(name))
      throw new NullPointerException();

    switch (getTypeID(name)) {
    case XSTPMessageSchema.IDX_PROP_CHAR:
      // setChar stores a one-character string, so only its first character is read.
      return XSTPBase.getChildValue(_body, name).charAt(0);
    default:
      throw new MessageFormatException
	("Invalid type conversion for object.");
    }
  }

  /**
   * get an int value from the map
   * @param name name of the item to read
   */
  public int getInt(String name)
    throws JMSException
  {
    if (!_body.hasChild(name))
      return new Integer((String)null).intValue();

    switch (getTypeID(name)) {
    case XSTPMessageSchema.IDX_PROP_BYTE:
      return new Byte(XSTPBase.getChildValue(_body, name)).intValue();
    case XSTPMessageSchema.IDX_PROP_SHORT:
      return new Short(XSTPBase.getChildValue(_body, name)).intValue();
    case XSTPMessageSchema.IDX_PROP_INT:
    case XSTPMessageSchema.IDX_PROP_STRING:
      return new Integer(XSTPBase.getChildValue(_body, name)).intValue();
    default:
      throw new MessageFormatException
	("Invalid type conversion for object.");
    }
  }

  /**
   * get a long value from the map
   * @param name name of the item to read
   */
  public long getLong(String name)
    throws JMSException
  {
    if (!_body.hasChild(name))
      return new Long((String)null).longValue();

    switch (getTypeID(name)) {
    case XSTPMessageSchema.IDX_PROP_BYTE:
      return new Byte(XSTPBase.getChildValue(_body, name)).longValue();
    case XSTPMessageSchema.IDX_PROP_SHORT:
      return new Short(XSTPBase.getChildValue(_body, name)).longValue();
    case XSTPMessageSchema.IDX_PROP_INT:
      return new Integer(XSTPBase.getChildValue(_body, name)).longValue();
    case XSTPMessageSchema.IDX_PROP_LONG:
    case XSTPMessageSchema.IDX_PROP_STRING:
      return new Long(XSTPBase.getChildValue(_body, name)).longValue();
    default:
      throw new MessageFormatException
	("Invalid type conversion for object.");
    }
  }

  /**
   * get a float value from the map
   * @param name name of the item to read
   */
  public float getFloat(String name)
    throws JMSException
  {
    if (!_body.hasChild(name))
      return new Float((String)null).floatValue();

    switch (getTypeID(name)) {
    case XSTPMessageSchema.IDX_PROP_FLOAT:
    case XSTPMessageSchema.IDX_PROP_STRING:
      // A stored double is not narrowed. Only float items and strings can be read as float.
      return new Float(XSTPBase.getChildValue(_body, name)).floatValue();
    default:
      throw new MessageFormatException
	("Invalid type conversion for object.");
    }
  }

  /**
   * get a double value from the map
   * @param name name of the item to read
   */
  public double getDouble(String name)
    throws JMSException
  {
    if (!_body.hasChild(name))
      return new Double((String)null).doubleValue();

    switch (getTypeID(name)) {
    case XSTPMessageSchema.IDX_PROP_FLOAT:
      // The float is parsed as a Float before widening, so "0.1" reads back as
      // 0.10000000149011612.
      return new Float(XSTPBase.getChildValue(_body, name)).doubleValue();
    case XSTPMessageSchema.IDX_PROP_DOUBLE:
    case XSTPMessageSchema.IDX_PROP_STRING:
      return new Double(XSTPBase.getChildValue(_body, name)).doubleValue();
    default:
      throw new MessageFormatException
	("Invalid type conversion for object.");
    }
  }

  /**
   * get a String value from the map
   * @param name name of the item to read
   */
  public String getString(String name)
    throws JMSException
  {
    if (!_body.hasChild(name))
      return null;

    switch (getTypeID(name)) {
    case XSTPMessageSchema.IDX_PROP_BOOLEAN:
    case XSTPMessageSchema.IDX_PROP_BYTE:
    case XSTPMessageSchema.IDX_PROP_CHAR:
    case XSTPMessageSchema.IDX_PROP_SHORT:
    case XSTPMessageSchema.IDX_PROP_INT:
    case XSTPMessageSchema.IDX_PROP_LONG:
    case XSTPMessageSchema.IDX_PROP_FLOAT:
    case XSTPMessageSchema.IDX_PROP_DOUBLE:
    case XSTPMessageSchema.IDX_PROP_STRING:
      String s= XSTPBase.getChildValue(_body, name);
      // An item that exists but has null text reads as an empty string, while a missing name gives
      // null.
      if (s == null)
        return new String();
      // Every type is decoded, not only strings. The toString text of numbers and booleans
      // contains no escape character, so decoding leaves it unchanged.
      return descapeTags(s);
    default:
      throw new MessageFormatException
	("Invalid type conversion for object.");
    }
  }

  /**
   * get a byte[] value from the map
   * @param name name of the item to read
   */
  public byte[] getBytes(String name)
    throws JMSException
  {
    if (!_body.hasChild(name))
      return null;
    switch (getTypeID(name)) {
    case XSTPMessageSchema.IDX_PROP_BYTE_ARR:
      try {
	// the decoded size is estimated from the encoded length,
	// minus the '=' padding
	String s = XSTPBase.getChildValue(_body, name);
	int c;
	Base64DecodeStream bdec =
	  new Base64DecodeStream
	  (new ByteArrayInputStream
	   (s.getBytes()));

	int term = 0;
	if ((c = s.indexOf('=')) != -1)
	  term = s.length() - c;
	// The decoded size is worked out from the encoded length. For example 8 bytes encode to 12
	// characters ending in one '=', giving 12 * 3 / 4 - 1 = 8. Four bytes encode to 8 characters
	// ending in "==", giving 6 - 2 = 4. This holds only when the stored text is nothing but base64
	// characters, with '=' only as trailing padding.
	byte[] buf = new byte[s.length() * 3 / 4 - term];
	bdec.read(buf);
	bdec.close();
	return buf;
      } catch (IOException e) {
	// A decoding failure returns null, the same as a missing name.
	return null;
      }
    default:
      throw new MessageFormatException
	("Invalid type conversion for object.");
    }
  }

  /**
   * get a value from the map as an object of its stored type
   * @param name name of the item to read
   */
  public Object getObject(String name)
    throws JMSException
  {
    if (!_body.hasChild(name))
      return null;

    switch (getTypeID(name)) {
    case XSTPMessageSchema.IDX_PROP_CHAR:
      return new Character(XSTPBase.getChildValue(_body, name).charAt(0));
    case XSTPMessageSchema.IDX_PROP_BYTE:
      return new Byte(XSTPBase.getChildValue(_body, name));
    case XSTPMessageSchema.IDX_PROP_SHORT:
      return new Short(XSTPBase.getChildValue(_body, name));
    case XSTPMessageSchema.IDX_PROP_INT:
      return new Integer(XSTPBase.getChildValue(_body, name));
    case XSTPMessageSchema.IDX_PROP_LONG:
      return new Long(XSTPBase.getChildValue(_body, name));
    case XSTPMessageSchema.IDX_PROP_FLOAT:
      return new Float(XSTPBase.getChildValue(_body, name));
    case XSTPMessageSchema.IDX_PROP_DOUBLE:
      return new Double(XSTPBase.getChildValue(_body, name));
    case XSTPMessageSchema.IDX_PROP_STRING:
      // Goes through getString so that the escaped text is decoded, which the other cases do not
      // need.
      return getString(name);
    case XSTPMessageSchema.IDX_PROP_BOOLEAN:
      return new Boolean(XSTPBase.getChildValue(_body, name));
    case XSTPMessageSchema.IDX_PROP_BYTE_ARR:
      return getBytes(name);
    default:
      throw new MessageFormatException
	("Invalid type conversion for object.");
    }
  }

  /**
   * get the names of all items in the map
   */
  public Enumeration getMapNames()
    throws JMSException
  {
    Vector v = new Vector();
    BaseTreeMessage child;
    // The do-while reads one child before it tests, so this guard keeps an empty body from being
    // read. resetChildEnum moves the body's child cursor back to the first child.
    if (_body.hasChild()) {
      _body.resetChildEnum();
      do {
	child = _body.getChild();
	v.addElement(child.getName());
      } while (child != _body.getLastChild());
    }
    return v.elements();
  }

  /**
   * set a boolean value in the map
   * @param name name of the property to set
   * @param value value to set
   */
  public void setBoolean(String name, boolean value)
    throws JMSException
  {
    if (getBodyState() == STATE_READONLY)
      throw new MessageNotWriteableException("Message is read-only.");
    try {
      // The value and its type attribute are written to the same child. Setting an existing name
      // again replaces both, so an item can change type.
      XSTPBase.insertOrReplaceChild(_body, name,
				    new Boolean(value).toString());
      XSTPBase.insertOrReplaceAtt(_body.getChild(name),
				  "type",
				  XSTPMessageSchema.
				  VAL_PROPERTY_TYPE
				  [XSTPMessageSchema.IDX_PROP_BOOLEAN]);
    } catch (Exception e) {
      JMSException je = new JMSException("Unknown problem detected.");
      je.setLinkedException(e);
      throw je;
    }
  }

  /**
   * set a byte value in the map
   * @param name name of the property to set
   * @param value value to set
   */
  public void setByte(String name, byte value)
    throws JMSException
  {
    if (getBodyState() == STATE_READONLY)
      throw new MessageNotWriteableException("Message is read-only.");
    try {
      XSTPBase.insertOrReplaceChild(_body, name,
				    new Byte(value).toString());
      XSTPBase.insertOrReplaceAtt(_body.getChild(name),
				  "type",
				  XSTPMessageSchema.
				  VAL_PROPERTY_TYPE
				  [XSTPMessageSchema.IDX_PROP_BYTE]);
    } catch (Exception e) {
      throw new JMSException("Unknown problem detected.");
    }
  }

  /**
   * set a short value in the map
   * @param name name of the property to set
   * @param value value to set
   */
  public void setShort(String name, short value)
    throws JMSException
  {
    if (getBodyState() == STATE_READONLY)
      throw new MessageNotWriteableException("Message is read-only.");
    try {
      XSTPBase.insertOrReplaceChild(_body, name,
				    new Short(value).toString());
      XSTPBase.insertOrReplaceAtt(_body.getChild(name),
				  "type",
				  XSTPMessageSchema.
				  VAL_PROPERTY_TYPE
				  [XSTPMessageSchema.IDX_PROP_SHORT]);
    } catch (Exception e) {
      throw new JMSException("Unknown problem detected.");
    }
  }

  /**
   * set a char value in the map
   * @param name name of the property to set
   * @param value value to set
   */
  public void setChar(String name, char value)
    throws JMSException
  {
    if (getBodyState() == STATE_READONLY)
      throw new MessageNotWriteableException("Message is read-only.");
    try {
      XSTPBase.insertOrReplaceChild(_body, name,
				    new Character(value).toString());
      XSTPBase.insertOrReplaceAtt(_body.getChild(name),
				  "type",
				  XSTPMessageSchema.
				  VAL_PROPERTY_TYPE
				  [XSTPMessageSchema.IDX_PROP_CHAR]);
    } catch (Exception e) {
      throw new JMSException("Unknown problem detected.");
    }
  }

  /**
   * set an int value in the map
   * @param name name of the property to set
   * @param value value to set
   */
  public void setInt(String name, int value)
    throws JMSException
  {
    if (getBodyState() == STATE_READONLY)
      throw new MessageNotWriteableException("Message is read-only.");
    try {
      XSTPBase.insertOrReplaceChild(_body, name,
				    new Integer(value).toString());
      XSTPBase.insertOrReplaceAtt(_body.getChild(name),
				  "type",
				  XSTPMessageSchema.
				  VAL_PROPERTY_TYPE
				  [XSTPMessageSchema.IDX_PROP_INT]);
    } catch (Exception e) {
      throw new JMSException("Unknown problem detected.");
    }
  }

  /**
   * set a long value in the map
   * @param name name of the property to set
   * @param value value to set
   */
  public void setLong(String name, long value)
    throws JMSException
  {
    if (getBodyState() == STATE_READONLY)
      throw new MessageNotWriteableException("Message is read-only.");
    try {
      XSTPBase.insertOrReplaceChild(_body, name,
				    new Long(value).toString());
      XSTPBase.insertOrReplaceAtt(_body.getChild(name),
				  "type",
				  XSTPMessageSchema.
				  VAL_PROPERTY_TYPE
				  [XSTPMessageSchema.IDX_PROP_LONG]);
    } catch (Exception e) {
      throw new JMSException("Unknown problem detected.");
    }
  }

  /**
   * set a float value in the map
   * @param name name of the property to set
   * @param value value to set
   */
  public void setFloat(String name, float value)
    throws JMSException
  {
    if (getBodyState() == STATE_READONLY)
      throw new MessageNotWriteableException("Message is read-only.");
    try {
      XSTPBase.insertOrReplaceChild(_body, name,
				    new Float(value).toString());
      XSTPBase.insertOrReplaceAtt(_body.getChild(name),
				  "type",
				  XSTPMessageSchema.
				  VAL_PROPERTY_TYPE
				  [XSTPMessageSchema.IDX_PROP_FLOAT]);
    } catch (Exception e) {
      throw new JMSException("Unknown problem detected.");
    }
  }


  /**
   * set a double value in the map
   * @param name name of the property to set
   * @param value value to set
   */
  public void setDouble(String name, double value)
    throws JMSException
  {
    if (getBodyState() == STATE_READONLY)
      throw new MessageNotWriteableException("Message is read-only.");
    try {
      XSTPBase.insertOrReplaceChild(_body, name,
				    new Double(value).toString());
      XSTPBase.insertOrReplaceAtt(_body.getChild(name),
				  "type",
				  XSTPMessageSchema.
				  VAL_PROPERTY_TYPE
				  [XSTPMessageSchema.IDX_PROP_DOUBLE]);
    } catch (Exception e) {
      throw new JMSException("Unknown problem detected.");
    }
  }

  /**
   * set a String value in the map
   * @param name name of the property to set
   * @param value value to set
   */
  public void setString(String name, String value)
    throws JMSException
  {
    if (getBodyState() == STATE_READONLY)
      throw new MessageNotWriteableException("Message is read-only.");
    // Null is rejected before the tree is touched, so any existing value for the name is left as
    // it was.
    if (value == null)
      throw new NullPointerException ("String value cannot be null");
    try {
      // The value is escaped here and decoded in getString. Unlike the string properties in
      // MessageImpl, this does not depend on _escapeStringProperties.
      XSTPBase.insertOrReplaceChild(_body, name,
				    escapeTags(value));
      XSTPBase.insertOrReplaceAtt(_body.getChild(name),
				  "type",
				  XSTPMessageSchema.
				  VAL_PROPERTY_TYPE
				  [XSTPMessageSchema.IDX_PROP_STRING]);
    } catch (Exception e) {
      throw new JMSException("Unknown problem detected.");
    }
  }

  /**
   * set a byte[] value in the map
   * @param name name of the property to set
   * @param value value to set
   */
  public void setBytes(String name, byte[] value)
    throws JMSException
  {
    if (getBodyState() == STATE_READONLY)
      throw new MessageNotWriteableException("Message is read-only.");
    if (value == null)
      throw new NullPointerException ("Bytes value cannot be null");
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      Base64EncodeStream b64 = new Base64EncodeStream(out);
      b64.write(value);
      // The encoder is closed before out is read, so that its final partial group and padding are
      // written to out.
      b64.close();

      XSTPBase.insertOrReplaceChild(_body, name,
				    out.toString());
      XSTPBase.insertOrReplaceAtt(_body.getChild(name),
				  "type",
				  XSTPMessageSchema.VAL_PROPERTY_TYPE
				  [XSTPMessageSchema.IDX_PROP_BYTE_ARR]);
    } catch (Exception e) {
      throw new JMSException ("Internal error writing bytes to underlying message");
    }
  }


  /**
   * set a byte[] value in the map
   * @param name name of the property to set
   * @param value value to set
   * @param offset index to start copying bytes
   * @param length number of bytes to copy
   */
  public void setBytes(String name, byte[] value, int offset, int length)
    throws JMSException
  {
    if (getBodyState() == STATE_READONLY)
      throw new MessageNotWriteableException("Message is read-only.");

    if (value == null)
      throw new NullPointerException ("Bytes value cannot be null");

    // The checks run in this order. An empty array is rejected even when length is 0. A negative
    // offset passes this check and the next one, and is caught further down. offset + length can
    // overflow int: offset 1 with length Integer.MAX_VALUE gives a negative sum, which passes the
    // length check.
    if (! (offset < value.length))
      throw new IndexOutOfBoundsException ("offset is beyond array length");

    if (! (offset + length <= value.length))
      throw new IndexOutOfBoundsException ("length is beyond array length");

    if (offset < 0)
      throw new IndexOutOfBoundsException ("offset must be positive");

    if (length < 0)
      throw new IndexOutOfBoundsException ("length must be positive");

    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      Base64EncodeStream b64 = new Base64EncodeStream(out);
      b64.write(value, offset, length);
      b64.close();

      XSTPBase.insertOrReplaceChild(_body, name,
				    out.toString());
      XSTPBase.insertOrReplaceAtt(_body.getChild(name),
				  "type",
				  XSTPMessageSchema.VAL_PROPERTY_TYPE
				  [XSTPMessageSchema.IDX_PROP_BYTE_ARR]);
    } catch (IndexOutOfBoundsException e) {
      // A bounds error from the write is passed on unchanged instead of being wrapped in a
      // JMSException like other failures.
      throw e;
    } catch (Exception e) {
      throw new JMSException ("Internal error writing bytes to underlying message");
    }
  }

  /**
   * set an Object value in the map
   * @param name name of the property to set
   * @param value value to set
   */
  public void setObject(String name, Object value)
    throws JMSException
  {
    if (getBodyState() == STATE_READONLY)
      throw new MessageNotWriteableException("Message is read-only.");
    if (value == null)
      throw new NullPointerException ("Object value cannot be null");

    // Each setter checks read-only again, so a rejected write never reaches the tree. Types with
    // no setter, including null, never get past the checks.
    if (value instanceof Boolean)
      setBoolean(name, ((Boolean)value).booleanValue());
    else if (value instanceof Byte)
      setByte(name, ((Byte)value).byteValue());
    else if (value instanceof Character)
      setChar(name, ((Character)value).charValue());
    else if (value instanceof Short)
      setShort(name, ((Short)value).shortValue());
    else if (value instanceof Integer)
      setInt(name, ((Integer)value).intValue());
    else if (value instanceof Long)
      setLong(name, ((Long)value).longValue());
    else if (value instanceof Float)
      setFloat(name, ((Float)value).floatValue());
    else if (value instanceof Double)
      setDouble(name, ((Double)value).doubleValue());
    else if (value instanceof String)
      setString(name, (String)value);
    else if (value instanceof byte[])
      setBytes(name, (byte[])value);
    else
      throw new MessageFormatException("Invalid object type.");
  }


  /**
   * does this item exist within the map.
   * @param name name of item to check
   */
  public boolean itemExists(String name)
    throws JMSException
  {
    BaseTreeMessage child;
    Vector v = new Vector();

    if (!_body.hasChild())
      return false;
    _body.resetChildEnum();
    do {
      child = _body.getChild();
      v.addElement(child.getName());
    } while (child != _body.getLastChild());

    return v.contains(name);
  }


  /**
   * clear the contents of this message.
   */
  public void clearBody()
    throws JMSException
  {
    // Fetched again after the parent clears the body, so later calls use the cleared message's
    // body node.
    super.clearBody();
    _body = ((XSTPMessage)super._message).getBodyNode();
  }

  /**
   * extend the onsend functionality of the parent class.
   */
  public void onSend()
    throws JMSException
  {
    // This runs before super.onSend, so an unset type becomes map here and the parent's default of
    // 0 never applies.
    if (super._message.getDataType() == -1)
      super._message.setDataType(XSTPData.IDX_DID_MAP);

    super.onSend();
  }

  /**
   * extend the onRedeliver functionality of the parent class.
   */
  public void onRedeliver()
    throws JMSException
  {
    super.onRedeliver();
    // The parent may swap in its saved snapshot, so _body must be fetched again from the restored
    // message.
    _body = ((XSTPMessage)super._message).getBodyNode();
  }

  /**
   * convert the string value of the attribute type to the corresponding
   * literal integer value.
   * @param name name of the map item to look up
   */
  private int getTypeID(String name)
    throws JMSException
  {
    // The returned index is the position of the type text in VAL_PROPERTY_TYPE, so the order of
    // that array must match the IDX_PROP_ constants. A missing or unrecognised type attribute
    // gives -1, and every getter sends that to its MessageFormatException branch.
    if (!_body.hasChild(name))
      throw new JMSException("Object not found in map.");

    String s =
      XSTPBase.getAttValue(_body.getChild(name), "type");
    if (s != null) {
      for (int i = 0; i < XSTPMessageSchema.VAL_PROPERTY_TYPE.length; i++) {
	if (s.equals(XSTPMessageSchema.VAL_PROPERTY_TYPE[i]))
	  return i;
      }
      return -1;
    }
    return -1;
  }
}
