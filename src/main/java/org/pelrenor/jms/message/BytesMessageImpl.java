/*
 * Exposes BinaryMessageImpl's protected reads and writes as the public BytesMessage API and
 * manages the message's data type. Each public method delegates unchanged, so read and write
 * modes, end-of-data handling and exception wrapping all come from the base class. The
 * constructors set or check the bytes data type, and onSend sets it when it is still unset.
 */
package org.pelrenor.jms.message;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Session;

import org.pelrenor.xstp.message.XSTPData;

public final class BytesMessageImpl
    extends BinaryMessageImpl
    implements BytesMessage {

    /**
     * Marks a new message as a bytes message once the base constructor has cleared the body into
     * write mode.
     */
    public BytesMessageImpl(Session s)
        throws JMSException {
        super(s);
        super._message.setDataType(XSTPData.IDX_DID_BYTE);
    }

    /**
     * super has already opened the body for reading. A received message of any other data type is
     * then rejected with JMSException.
     */
    public BytesMessageImpl(Session s, XSTPData data)
        throws JMSException {
        super(s, data);

        if (super._message.getDataType() != XSTPData.IDX_DID_BYTE) {
            throw new JMSException("Illegal bytes message type: " + data.getDataTypeName());
        }
    }


    public boolean readBoolean()
        throws JMSException {
        return super.readBoolean();
    }

    public byte readByte()
        throws JMSException {

        return super.readByte();
    }

    public int readUnsignedByte()
        throws JMSException {
        return super.readUnsignedByte();
    }

    public short readShort()
        throws JMSException {
        return super.readShort();
    }

    public int readUnsignedShort()
        throws JMSException {
        return super.readUnsignedShort();
    }

    public char readChar()
        throws JMSException {
        return super.readChar();
    }

    public int readInt()
        throws JMSException {
        return super.readInt();
    }

    public long readLong()
        throws JMSException {
        return super.readLong();
    }

    public float readFloat()
        throws JMSException {
        return super.readFloat();
    }

    public double readDouble()
        throws JMSException {
        return super.readDouble();
    }

    public String readUTF()
        throws JMSException {
        return super.readUTF();
    }


    /**
     * Returns -1 at the end of the body instead of throwing, unlike the typed reads.
     */
    public int readBytes(byte[] value)
        throws JMSException {
        return super.readBytes(value);
    }

    public int readBytes(byte[] value, int length)
        throws JMSException {
        return super.readBytes(value, length);
    }

    public void writeBoolean(boolean value)
        throws JMSException {
        super.writeBoolean(value);
    }

    public void writeByte(byte value)
        throws JMSException {
        super.writeByte(value);
    }


    public void writeShort(short value)
        throws JMSException {
        super.writeShort(value);
    }

    public void writeChar(char value)
        throws JMSException {
        super.writeChar(value);
    }

    public void writeInt(int value)
        throws JMSException {
        super.writeInt(value);
    }

    public void writeLong(long value)
        throws JMSException {
        super.writeLong(value);
    }

    public void writeFloat(float value)
        throws JMSException {
        super.writeFloat(value);
    }

    public void writeDouble(double value)
        throws JMSException {
        super.writeDouble(value);
    }

    public void writeUTF(String value)
        throws JMSException {
        super.writeUTF(value);
    }

    public void writeBytes(byte[] value)
        throws JMSException {
        super.writeBytes(value);
    }

    public void writeBytes(byte[] value, int offset, int length)
        throws JMSException {
        super.writeBytes(value, offset, length);
    }

    /**
     * Accepts only the primitive wrapper types, String and byte[]. null gives
     * NullPointerException.
     */
    public void writeObject(Object value)
        throws JMSException {
        super.writeObject(value);
    }

    /**
     * The type is fixed before super.onSend, which encodes the body and then hands the message to
     * MessageImpl.
     */
    public void onSend()
        throws JMSException {

        // data type not yet set: mark as bytes message
        if (super._message.getDataType() == -1) {
            super._message.setDataType(XSTPData.IDX_DID_BYTE);
        }
        super.onSend();
    }
}
