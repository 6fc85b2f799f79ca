package org.pelrenor.jms.message;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.Session;
import javax.jms.StreamMessage;

import org.pelrenor.xstp.message.XSTPData;

/**
 * Implementation of JMS StreamMessage objects.
 */
public final class StreamMessageImpl
    extends BinaryMessageImpl
    implements StreamMessage  {

    // field lengths
    public static final int LEN_BYTE      = 1;
    public static final int LEN_UNI_CHAR  = 2;
    public static final int LEN_SHORT     = 2;
    public static final int LEN_INT       = 4;
    public static final int LEN_FLOAT     = 4;
    public static final int LEN_LONG      = 8;
    public static final int LEN_DOUBLE    = 8;
    
    // type field
    public static final byte TYPE_BOOLEAN  = 0;
    public static final byte TYPE_BYTE     = 1;
    public static final byte TYPE_CHAR     = 2;
    public static final byte TYPE_DOUBLE   = 3;
    public static final byte TYPE_FLOAT    = 4;
    public static final byte TYPE_INT      = 5;
    public static final byte TYPE_LONG     = 6;
    public static final byte TYPE_SHORT    = 7;
    public static final byte TYPE_STRING   = 8;
    public static final byte TYPE_AR_BYTES = -1;
    
    /** wrapper for byte field */
    protected ByteArrayInputStream _byteBuffer;
    protected boolean _inBytesField;

    public StreamMessageImpl( Session s )
        throws JMSException {
        super( s );

        _inBytesField = false;
        // Data type 5 marks this body as a stream message; the reading constructor rejects any
        // other value.
        super._message.setDataType( XSTPData.IDX_DID_STREAM ); // stream message data type
    }

    public StreamMessageImpl( Session s, XSTPData m )
        throws JMSException {
        super( s, m );

        _inBytesField = false;
        if (super._message.getDataType() != XSTPData.IDX_DID_STREAM) { // stream message data type
            throw new JMSException( "Illegal stream message type: "+ m.getDataTypeName() );
        }
    }

    /**
     * Read a boolean from the stream message.
     *
     * String values are converted to a boolean value.
     *
     * @return the boolean value read
     * @throws MessageFormatException if a not supported stream type is read
     */
    public boolean readBoolean() throws JMSException {
        Object wrapper =
            readNext( new byte[] { TYPE_BOOLEAN, TYPE_STRING } );
        if (wrapper instanceof Boolean) {
            return ((Boolean) wrapper).booleanValue();
        }
        else if (wrapper instanceof String) {
            return Boolean.valueOf( (String) wrapper ).booleanValue();
        }
        else {
            throw new JMSException( "Internal error - invalid type conversion received" );
        }
    }

    /**
     * Read a byte from the stream message.
     *
     * String values will be converted to a byte if possible.
     *
     * @return the eight-bit integer value read
     * @throws NumberFormatException if string value cannot be parsed
     * @throws MessageFormatException if a not supported stream type is read
     */
    public byte readByte() throws JMSException {
        Object wrapper =
            readNext( new byte[] { TYPE_BYTE, TYPE_STRING } );
        if (wrapper instanceof Byte) {
            return ((Byte) wrapper).byteValue();
        }
        else if (wrapper instanceof String) {
            try {
                return Byte.valueOf( (String) wrapper ).byteValue();
            } catch (NumberFormatException e) {
                try {
                    resetStream();
                } catch (Exception any ) { }
                throw e;
            }
        }
        else {
            throw new JMSException( "Internal error - invalid type conversion received" );
        }
    }

    /**
     * Reads a short from the stream message.
     *
     * String values as well as numeric values will be converted to a short
     * if possible. Parsing of strings may fail.
     *
     * @return a 16-bit short integer
     * @throws NumberFormatException if string value cannot be parsed
     * @throws MessageFormatException if a not supported stream type is read
     */
    public short readShort() throws JMSException {
        Object wrapper =
            readNext( new byte[] { TYPE_SHORT, TYPE_BYTE, TYPE_STRING } );
        if (wrapper instanceof Short) {
            return ((Short) wrapper).shortValue();
        }
        else if (wrapper instanceof Byte) {
            return ((Byte) wrapper).shortValue();
        }
        else if (wrapper instanceof String) {
            try {
                return Short.valueOf( (String) wrapper ).shortValue();
            } catch (NumberFormatException e) {
                try {
                    resetStream();
                } catch (Exception any ) { }
                throw e;
            }
        }
        else {
            throw new JMSException( "Internal error - invalid type conversion received" );
        }
    }

    /**
     * Reads a Unicode character from the stream message.
     *
     * No conversion is provided.
     *
     * @return Unicode character value
     * @throws MessageFormatException if a not supported stream type is read
     */
    public char readChar() throws JMSException {
        Object wrapper =
            readNext( new byte[] { TYPE_CHAR } );
        if (wrapper instanceof Character) {
            return ((Character) wrapper).charValue();
        }
        else {
            throw new JMSException( "Internal error - invalid type conversion received" );
        }
    }

    /**
     * Reads a signed 32-bit integer from the stream message.
     *
     * String values as well as numeric values will be converted to an
     * integer if possible. Parsing of strings may fail.
     *
     * @return a signed 32-bit integer value
     * @throws NumberFormatException if string value cannot be parsed
     * @throws MessageFormatException if a not supported stream type is read
     */
    public int readInt() throws JMSException {
        Object wrapper =
            readNext( new byte[] { TYPE_INT, TYPE_SHORT, TYPE_BYTE, TYPE_STRING } );
        if (wrapper instanceof Integer) {
            return ((Integer) wrapper).intValue();
        }
        else if (wrapper instanceof Short) {
            return ((Short) wrapper).intValue();
        }
        else if (wrapper instanceof Byte) {
            return ((Byte) wrapper).intValue();
        }
        else if (wrapper instanceof String) {
            try {
                return Integer.valueOf( (String) wrapper ).intValue();
            } catch (NumberFormatException e) {
                try {
                    resetStream();
                } catch (Exception any ) { }
                throw e;
            }
        }
        else {
            throw new JMSException( "Internal error - invalid type conversion received" );
        }
    }

    /**
     * Reads a signed 64-bit integer from the stream message.
     *
     * String values as well as numeric values will be converted to a long
     * if possible. Parsing of strings may fail.
     *
     * @return a signed 64-bit integer value
     * @throws NumberFormatException if string value cannot be parsed
     * @throws MessageFormatException if a not supported stream type is read
     */
    public long readLong() throws JMSException {
        Object wrapper =
            readNext( new byte[] { TYPE_LONG, TYPE_INT, TYPE_SHORT, TYPE_BYTE, TYPE_STRING } );
        if (wrapper instanceof Long) {
            return ((Long) wrapper).longValue();
        }
        else if (wrapper instanceof Integer) {
            return ((Integer) wrapper).longValue();
        }
        else if (wrapper instanceof Short) {
            return ((Short) wrapper).longValue();
        }
        else if (wrapper instanceof Byte) {
            return ((Byte) wrapper).longValue();
        }
        else if (wrapper instanceof String) {
            try {
                return Long.valueOf( (String) wrapper ).longValue();
            } catch (NumberFormatException e) {
                try {
                    resetStream();
                } catch (Exception any ) { }
                throw e;
            }
        }
        else {
            throw new JMSException( "Internal error - invalid type conversion received" );
        }
    }

    /**
     * Reads a float from the stream message.
     *
     * String values are converted to a float value if possible.
     *
     * @return a single precision, floating point number
     * @throws NumberFormatException if string value cannot be parsed
     * @throws MessageFormatException if a not supported stream type is read
     * @see javax.jms.StreamMessage#readDouble() StreamMessage.readDouble()
     */
    public float readFloat() throws JMSException {
        Object wrapper =
            readNext( new byte[] { TYPE_FLOAT, TYPE_STRING } );
        if (wrapper instanceof Float) {
            return ((Float) wrapper).floatValue();
        }
        else if (wrapper instanceof String) {
            try {
                return Float.valueOf( (String) wrapper ).floatValue();
            } catch (NumberFormatException e) {
                try {
                    resetStream();
                } catch (Exception any ) { }
                throw e;
            }
        }
        else {
            throw new JMSException( "Internal error - invalid type conversion received" );
        }
    }

    /**
     * Reads a double from the stream message.
     *
     * Float and string values are converted to a double value if possible.
     *
     * @return a double precision floating point number
     * @throws NumberFormatException if string value cannot be parsed
     * @throws MessageFormatException if a not supported stream type is read
     */
    public double readDouble() throws JMSException {
        Object wrapper =
            readNext( new byte[] { TYPE_DOUBLE, TYPE_FLOAT, TYPE_STRING } );
        if (wrapper instanceof Double) {
            return ((Double) wrapper).doubleValue();
        }
        else if (wrapper instanceof Float) {
            return ((Float) wrapper).doubleValue();
        }
        else if (wrapper instanceof String) {
            try {
                return Double.valueOf( (String) wrapper ).doubleValue();
            } catch (NumberFormatException e) {
                try {
                    resetStream();
                } catch (Exception any ) { }
                throw e;
            }
        }
        else {
            throw new JMSException( "Internal error - invalid type conversion received" );
        }
    }

    /**
     * Reads a string from the stream message.
     *
     * Numeric values, char and Boolean as well as Unicode strings are
     * converted to a String object.
     *
     * @return a Unicode String
     * @throws MessageFormatException if a not supported stream type is read
     */
    public String readString() throws JMSException {
        // toString gives the text form of whichever wrapper was read; a null byte array is not in
        // this list, so toString here never runs on a null result.
        return readNext( new byte[] { TYPE_STRING, TYPE_FLOAT, TYPE_DOUBLE,
                                      TYPE_LONG, TYPE_INT, TYPE_SHORT,
                                      TYPE_CHAR, TYPE_BYTE, TYPE_BOOLEAN } ).toString();
    }

    /**
     * Reads a byte array from the stream message.
     *
     * This method will read bytes into beginning of the given buffer.
     * Subsequent calls to readBytes contine to read the current pointer.
     *
     * If byte count specified by the buffer length is greater than the
     * stored bytes, it returns the remaining bytes and the field is
     * finished; the next call reads the next field.
     * Hence you have to check the return value always!
     *
     * @param value the buffer to hold bytes
     * @return the number of byte read, -1 for a null field or at the end of the field
     * @see javax.jms.StreamMessage#writeBytes(byte[]) StreamMessage.writeBytes(byte[])
     */
    public int readBytes( byte[] value )
        throws JMSException {

        if (_inBytesField == false) {
            byte[] b = (byte[]) readNext( new byte[] { TYPE_AR_BYTES } );

            if (b == null) { // received null value
                return -1;
            }
            // An empty field returns 0 without entering the bytes-field state, so the next call
            // reads the next field.
            if (b.length == 0) { // received empty field
                return 0;
            }
            _byteBuffer = new ByteArrayInputStream( b );
            _inBytesField = true;
        }
        try {
            // Bytes come from the buffer filled on the first call, so a field larger than the
            // caller's array is returned over several calls.
            int rc = _byteBuffer.read( value );
            // Once the buffer is exhausted or returns fewer bytes than requested, the field is
            // done and the next call starts on the next field. Example: a 10-byte field read with
            // a 4-byte array gives 4, 4, then 2.
            if (rc == -1) { // reached end of byte field
                _inBytesField = false;
            }
            else if (rc < value.length) { // hit the end. Prepare for new field
                _inBytesField = false;
            }

            return rc;
        } catch( IOException e ) {
            _inBytesField = false;
            throw new JMSException( "Problem reading from bytes[] field." );
        }
    }

    /**
     * Read an object from the stream message.
     *
     * This method can be used to return, in objectified format, an object
     * in the stream message.
     *
     * The following rules apply:
     *
     * If the stream holds one of the Java primitive type classes (or its
     * primitive type equivalent) these are converted and passed as the
     * corresponding Java primitive type wrapper class.
     * <ul>
     * <li>String returns a String object</li>
     * <li>numeric values return their wrapped objects</li>
     * <li>values of boolean and char return the corresponding wrapper objects</li>
     * <li>an array of bytes returns a byte array.</li>
     * </ul>
     *
     * @return Object read
     * @throws MessageFormatException if a not supported stream type is read
     */
    public Object readObject() throws JMSException {
        return readNext( new byte[] { TYPE_STRING, TYPE_FLOAT, TYPE_DOUBLE,
                                      TYPE_LONG, TYPE_INT, TYPE_SHORT,
                                      TYPE_CHAR, TYPE_BYTE, TYPE_BOOLEAN,
                                      TYPE_AR_BYTES } );
    }

    /**
     * Writes a boolean to the stream message.
     *
     * @param value The boolean value to be written
     * @see javax.jms.StreamMessage#readBoolean() StreamMessage.readBoolean()
     */
    public void writeBoolean( boolean value )
        throws JMSException {

        // Each value is written as a one-byte type tag followed by the value, which is the layout
        // readNext expects.
        super.writeByte( TYPE_BOOLEAN );
        super.writeBoolean( value );
    }

    /**
     * Writes an eight-bit integer to the stream message.
     *
     * @param value The eight-bit integer to be written
     * @see javax.jms.StreamMessage#readByte() StreamMessage.readByte()
     */
    public void writeByte( byte value )
        throws JMSException {

        super.writeByte( TYPE_BYTE );
        super.writeByte( value );
    }

    /**
     * Writes a short to the stream message.
     *
     * @param value The short to be written
     * @see javax.jms.StreamMessage#readShort() StreamMessage.readShort()
     */
    public void writeShort( short value )
        throws JMSException {

        super.writeByte( TYPE_SHORT );
        super.writeShort( value );
    }

    /**
     * Writes a Unicode character value to the stream message.
     *
     * @param value The character value to be written
     * @see javax.jms.StreamMessage#readChar() StreamMessage.readChar()
     */
    public void writeChar( char value )
        throws JMSException {

        super.writeByte( TYPE_CHAR );
        super.writeChar( value );
    }

    /**
     * Writes a 32-bit integer to the stream message.
     *
     * @param value The integer to be written
     * @see javax.jms.StreamMessage#readInt() StreamMessage.readInt()
     */
    public void writeInt( int value )
        throws JMSException {

        super.writeByte( TYPE_INT );
        super.writeInt( value );
    }

    /**
     * Writes a 64-bit integer to the stream message.
     *
     * @param value The 64-bit integer to be written
     * @see javax.jms.StreamMessage#readLong() StreamMessage.readLong()
     */
    public void writeLong( long value )
        throws JMSException {

        super.writeByte( TYPE_LONG );
        super.writeLong( value );
    }

    /**
     * Writes a float to the stream message.
     *
     * @param value The float value to be written
     * @see javax.jms.StreamMessage#readFloat() StreamMessage.readFloat()
     */
    public void writeFloat( float value )
        throws JMSException {

        super.writeByte( TYPE_FLOAT );
        super.writeFloat( value );
    }

    /**
     * Writes a double to the stream message.
     *
     * @param value The double value to be written
     * @see javax.jms.StreamMessage#readDouble() StreamMessage.readDouble()
     */
    public void writeDouble( double value )
        throws JMSException {

        super.writeByte( TYPE_DOUBLE );
        super.writeDouble( value );
    }

    /**
     * Writes a string to the stream message.
     *
     * @param value The string value to be written
     * @throws NullPointerException if the string is null
     * @see javax.jms.StreamMessage#readString() StreamMessage.readString()
     */
    public void writeString( String value )
        throws JMSException {

        if (value == null) {
            throw new NullPointerException( "String value cannot be null" );
        }

        super.writeByte( TYPE_STRING );
        super.writeUTF( value );
    }

    /**
     * Writes a byte array to the stream message.
     *
     * The array length is written before the bytes. To write only a
     * portion of an array, use {@link #writeBytes(byte[] value, int offset, int length)}.
     *
     * If the value parameter is null the stream will be marked as null,
     * not as a byte array of zero length.
     *
     * @param value The byte array to be written
     * @see javax.jms.StreamMessage#readBytes(byte[]) StreamMessage.readBytes(byte[])
     */
    public void writeBytes( byte[] value ) throws JMSException {
        // The type tag is written even for null, so a null array is a tagged field with length -1
        // and stays distinct from an empty array.
        super.writeByte( TYPE_AR_BYTES ); // set wrapper for byte[] to enable NULL byte[]
        if (value == null) {
            super.writeInt( -1 ); // signal a null byte array
        } else {
            super.writeInt( value.length );
            super.writeBytes( value );
        }
    }

    /**
     * Writes a portion of a byte array to the stream message.
     *
     * @param value The byte array value to be written
     * @param offset the initial offset within byte array
     * @param length the number of bytes to use
     * @throws JMSException if parameters exceed the length of the byte array.
     * @see javax.jms.StreamMessage StreamMessage
     */
    public void writeBytes( byte[] value, int offset, int length )
        throws JMSException {

        super.writeByte( TYPE_AR_BYTES ); // set wrapper for byte[] to enable NULL byte[]
        if (value == null) {
            super.writeInt( -1 ); // signal a null byte array
        } else {
            // Only the upper bound is checked; the range is bounded by value.length.
            if ((offset+length) > value.length) {
                throw new JMSException( "The given parameters exceed the array length." );
            }
            super.writeInt( length );
            super.writeBytes( value, offset, length );
        }
    }

    /**
     * Write an object to the stream message.
     *
     * The following rules apply:
     * <ul>
     * <li>the Java objectified primitive types (or a primitive type equivalent)
     *     are expected and converted to the corresponding type.
     * <li>a String object is converted to a String
     * <li>a byte array to a byte array.
     *
     * @param value The Java object
     * @throws NullPointerException if value is null
     * @throws MessageFormatException if an unsupported object is given
     */
    public void writeObject( Object value ) throws JMSException {

        if (value == null) {
            throw new NullPointerException( "Object value cannot be null." );
        }

        if (value instanceof Boolean) {
            writeBoolean( ((Boolean) value).booleanValue() );
        }
        else if (value instanceof Byte) {
            writeByte( ((Byte) value).byteValue() );
        }
        else if (value instanceof Short) {
            writeShort( ((Short) value).shortValue() );
        }
        else if (value instanceof Character) {
            writeChar( ((Character) value).charValue() );
        }
        else if (value instanceof Integer) {
            writeInt( ((Integer) value).intValue() );
        }
        else if (value instanceof Long) {
            writeLong( ((Long) value).longValue() );
        }
        else if (value instanceof Float) {
            writeFloat( ((Float) value).floatValue() );
        }
        else if (value instanceof Double) {
            writeDouble( ((Double) value).doubleValue() );
        }
        else if (value instanceof String) {
            // Routed through writeString so strings get the same type tag and UTF encoding as
            // direct writes.
            writeString( value.toString() );
        }
        else if (value instanceof byte[]) {
            writeBytes( (byte[]) value );
        }
        else {
            throw new MessageFormatException( "Invalid object type." );
        }
    }

// javax.jms.Message Implementation
    public void onSend() throws JMSException {

        // unknown data type (-1) becomes stream message (5)
        if (super._message.getDataType() == -1) {
            super._message.setDataType( XSTPData.IDX_DID_STREAM );
        }

        super.onSend();
    }

// ---- internal helper methods

    private Object readNext( byte[] typeList )
        throws JMSException {

        // check input field and logic
        if (typeList == null) {
            throw new NullPointerException( "Internal error - null pointer" );
        }
        // A byte array field must be drained through readBytes before any other field is read,
        // since its remaining bytes sit in the separate buffer.
        if (_inBytesField) {
            throw new MessageFormatException( "Must finish reading byte array before reading next field." );
        }
        try {
            Object obj = null;
            // The mark read limit must cover the bytes read before the reset; 9 covers one type
            // byte plus the widest fixed value, an 8-byte long or double, so a failed conversion
            // can roll back to the field start.
            super.markStream( 9 ); // save current state for rolling back
            byte type = super.readByte();

            // check if type is what comes from the field
            int i;
            // The loop leaves i equal to typeList.length only when no accepted type matches the
            // stored type byte.
            for (i=0; i<typeList.length; i++) {
                if (type == typeList[i]) {
                    break;
                }
            }
            // The stored type is not among the accepted ones; the stream is rewound so the same
            // field can still be read with a matching method, and the message names the first,
            // preferred type.
            if (i == typeList.length) {
                super.resetStream();
                throw new MessageFormatException( "Cannot convert from "+ typeName( type ) +" to "+
                                                  typeName( typeList[ 0 ] ) +"." );
            }

            // read data and give back objectified type
            switch (type) {
            case TYPE_BOOLEAN: {
                obj = new Boolean( super.readBoolean() );
            }
            break;

            case TYPE_SHORT: {
                obj = new Short( super.readShort() );
            }
            break;

            case TYPE_BYTE: {
                obj = new Byte( super.readByte() );
            }
            break;

            case TYPE_INT: {
                obj = new Integer( super.readInt() );
            }
            break;

            case TYPE_LONG: {
                obj = new Long( super.readLong() );
            }
            break;

            case TYPE_FLOAT: {
                obj = new Float( super.readFloat() );
            }
            break;

            case TYPE_DOUBLE: {
                obj = new Double( super.readDouble() );
            }
            break;

            case TYPE_CHAR: {
                obj = new Character( super.readChar() );
            }
            break;

            case TYPE_AR_BYTES: {
                int length = super.readInt();
                // A length of -1 is the null marker written by writeBytes, so no data follows and
                // the caller gets null rather than an empty array.
                if (length == -1) {
                    obj = null;
                    break;
                }

                // reset stream to whole field and read it
                super.resetStream();
                // Re-marking with 5 + length (type byte, 4-byte length, data) keeps the mark valid
                // across the whole array, which the 9-byte mark above could not hold for long
                // arrays. Example: a 100-byte array needs a read limit of 105.
                super.markStream( 5 + length );
                super.readByte(); // read type field
                super.readInt();  // read length
                byte[] b = new byte[ length ];
                super.readBytes( b );
                obj = b;
            }
            break;

            case TYPE_STRING: {
                int length = super.readUnsignedShort();

                // reset stream to whole field and read it
                super.resetStream();
                // The string length is an unsigned short, so a field holds at most 65535 encoded
                // bytes; the mark spans the type byte, the 2-byte length and the data, for example
                // 3 + 10 = 13 for a 10-byte string.
                super.markStream( 3 + length ); // read type and length + string
                super.readByte(); // skip the type field
                // readUTF consumes the 2-byte length again itself, which is why only the type byte
                // is skipped after the reset.
                obj = super.readUTF();
            }
            break;

            default:
                super.resetStream();
                throw new MessageFormatException( "Cannot convert from "+ typeName( type ) +"." );

            }
            return obj;
        } catch( IOException e ) {
            JMSException ex = new JMSException( "Problem while reading stream" );
            ex.setLinkedException( e );
            throw ex;
        } catch( NumberFormatException e ) {
            try {
                super.resetStream();
            } catch (Exception any ) { }
            throw e;
        } catch( JMSException e ) {
            try {
                super.resetStream();
            } catch (Exception any ) { }
            throw e;
        }
    }

    /**
     * This is used to print a meaningful string to the exception.
     */
    protected String typeName( int type ) {
        switch (type) {
        case TYPE_BOOLEAN:  return "BOOLEAN";
        case TYPE_BYTE:     return "BYTE";
        case TYPE_CHAR:     return "CHAR";
        case TYPE_DOUBLE:   return "DOUBLE";
        case TYPE_FLOAT:    return "FLOAT";
        case TYPE_INT:      return "INT";
        case TYPE_LONG:     return "LONG";
        case TYPE_SHORT:    return "SHORT";
        case TYPE_STRING:   return "STRING";
        case TYPE_AR_BYTES: return "BYTE[]";
        default:            return "unknown";
        }
    }

}
