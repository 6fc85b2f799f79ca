/*
 * Base for messages whose body is a stream of primitive values, kept as text on the underlying
 * XSTPMessage. Writes pass through a DataOutputStream into a Base64EncodeStream over a byte
 * buffer. reset closes that chain, stores the buffer as the body text and opens a DataInputStream
 * over a Base64DecodeStream of that text. The body is write-only after clearBody and read-only
 * after reset, and every read or write checks that mode first. Values carry no type tags, so a
 * reader must read the same types in the same order they were written.
 */
package org.pelrenor.jms.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.Session;

import org.pelrenor.util.Base64DecodeStream;
import org.pelrenor.util.Base64EncodeStream;
import org.pelrenor.xstp.message.XSTPData;
import org.pelrenor.xstp.message.XSTPMessage;

public abstract class BinaryMessageImpl
    extends MessageImpl {


    /**
     * Write chain: data_out feeds enc, whose output collects in enc_buf. enc_buf is null outside
     * write mode, which is how reset tells whether body text must be produced.
     */
    private Base64EncodeStream enc;

    /**
     * Read chain, rebuilt by each reset from the current body text. data_in stays null until the
     * first reset.
     */
    private Base64DecodeStream dec;
    private ByteArrayInputStream dec_buf;

    private ByteArrayOutputStream enc_buf;

    private DataInputStream data_in;
    private DataOutputStream data_out;

    /**
     * A new outgoing message starts empty and write-only.
     */
    public BinaryMessageImpl(Session s)
        throws JMSException {
        super(s);

        clearBody();
    }

    /**
     * A received message starts read-only, positioned at the start of its body.
     */
    public BinaryMessageImpl(Session s, XSTPData data)
        throws JMSException {
        super(s, data);

        reset();
    }

    /**
     * Each typed read takes the next bytes in DataInputStream's big-endian layout. Running out
     * part-way turns EOFException into MessageEOFException, and other I/O errors become a
     * JMSException with the cause linked.
     */
    protected boolean readBoolean()
        throws JMSException {
        checkReadState();
        try {
            return data_in.readBoolean();
        } catch (EOFException ex) {
            throw new MessageEOFException("End of message reached.");
        } catch (IOException ex) {
            JMSException e = new JMSException("IOException problem with underlying message.");
            e.setLinkedException(ex);
            throw e;
        }
    }

    protected byte readByte()
        throws JMSException {
        checkReadState();
        try {
            return data_in.readByte();
        } catch (EOFException ex) {
            throw new MessageEOFException("End of message reached.");
        } catch (IOException ex) {
            JMSException e = new JMSException("IOException problem with underlying message.");
            e.setLinkedException(ex);
            throw e;
        }
    }

    /**
     * Returns 0 to 255 instead of a signed byte.
     */
    protected int readUnsignedByte()
        throws JMSException {
        checkReadState();
        try {
            return data_in.readUnsignedByte();
        } catch (EOFException ex) {
            throw new MessageEOFException("End of message reached.");
        } catch (IOException ex) {
            JMSException e = new JMSException("IOException problem with underlying message.");
            e.setLinkedException(ex);
            throw e;
        }
    }

    protected short readShort()
        throws JMSException {
        checkReadState();
        try {
            return data_in.readShort();
        } catch (EOFException ex) {
            throw new MessageEOFException("End of message reached.");
        } catch (IOException ex) {
            JMSException e = new JMSException("IOException problem with underlying message.");
            e.setLinkedException(ex);
            throw e;
        }
    }

    /**
     * Returns 0 to 65535 instead of a signed short.
     */
    protected int readUnsignedShort()
        throws JMSException {
        checkReadState();
        try {
            return data_in.readUnsignedShort();
        } catch (EOFException ex) {
            throw new MessageEOFException("End of message reached.");
        } catch (IOException ex) {
            JMSException e = new JMSException("IOException problem with underlying message.");
            e.setLinkedException(ex);
            throw e;
        }
    }

    protected char readChar()
        throws JMSException {
        checkReadState();
        try {
            return data_in.readChar();
        } catch (EOFException ex) {
            throw new MessageEOFException("End of message reached.");
        } catch (IOException ex) {
            JMSException e = new JMSException("IOException problem with underlying message.");
            e.setLinkedException(ex);
            throw e;
        }
    }

    /**
     * Consumes four bytes. After writeInt(7) they are 00 00 00 07 before encoding.
     */
    protected int readInt()
        throws JMSException {
        checkReadState();
        try {
            return data_in.readInt();
        } catch (EOFException ex) {
            throw new MessageEOFException("End of message reached.");
        } catch (IOException ex) {
            JMSException e = new JMSException("IOException problem with underlying message.");
            e.setLinkedException(ex);
            throw e;
        }
    }

    protected long readLong()
        throws JMSException {
        checkReadState();
        try {
            return data_in.readLong();
        } catch (EOFException ex) {
            throw new MessageEOFException("End of message reached.");
        } catch (IOException ex) {
            JMSException e = new JMSException("IOException problem with underlying message.");
            e.setLinkedException(ex);
            throw e;
        }
    }

    protected float readFloat()
        throws JMSException {
        checkReadState();
        try {
            return data_in.readFloat();
        } catch (EOFException ex) {
            throw new MessageEOFException("End of message reached.");
        } catch (IOException ex) {
            JMSException e = new JMSException("IOException problem with underlying message.");
            e.setLinkedException(ex);
            throw e;
        }
    }

    protected double readDouble()
        throws JMSException {
        checkReadState();
        try {
            return data_in.readDouble();
        } catch (EOFException ex) {
            throw new MessageEOFException("End of message reached.");
        } catch (IOException ex) {
            JMSException e = new JMSException("IOException problem with underlying message.");
            e.setLinkedException(ex);
            throw e;
        }
    }

    /**
     * Reads the two-byte length written by writeUTF, then that many bytes of modified UTF-8.
     */
    protected String readUTF()
        throws JMSException {
        checkReadState();
        try {
            return data_in.readUTF();
        } catch (EOFException ex) {
            throw new MessageEOFException("End of message reached.");
        } catch (IOException ex) {
            JMSException e = new JMSException("IOException problem with underlying message.");
            e.setLinkedException(ex);
            throw e;
        }
    }

    /**
     * Unlike the typed reads, end of data is not an error here: the call returns -1. It may also
     * fill fewer bytes than value.length.
     */
    protected int readBytes(byte[] value)
        throws JMSException {
        checkReadState();

        try {
            return data_in.read(value);
        } catch (IOException ex) {
            JMSException e = new JMSException("IOException problem with underlying message.");
            e.setLinkedException(ex);
            throw e;
        }
    }

    protected int readBytes(byte[] value, int length)
        throws JMSException {
        checkReadState();

        // A bad length raises the unchecked IndexOutOfBoundsException rather than a JMSException.
        if ((length < 0) || (length > value.length)) {
            throw new IndexOutOfBoundsException("length is invalid");
        }

        try {
            return data_in.read(value, 0, length);
        } catch (IOException ex) {
            JMSException e = new JMSException("IOException problem with underlying message.");
            e.setLinkedException(ex);
            throw e;
        }
    }

    /**
     * Writes are appended to the encoder chain, and nothing reaches the message body until reset.
     */
    protected void writeBoolean(boolean value)
        throws JMSException {
        checkWriteState();

        try {
            data_out.writeBoolean(value);
        } catch (IOException ex) {
            JMSException e = new JMSException("IOException problem with underlying message.");
            e.setLinkedException(ex);
            throw e;
        }
    }


    protected void writeByte(byte value)
        throws JMSException {
        checkWriteState();

        try {
            data_out.writeByte(value);
        } catch (IOException ex) {
            JMSException e = new JMSException("IOException problem with underlying message.");
            e.setLinkedException(ex);
            throw e;
        }
    }


    protected void writeShort(short value)
        throws JMSException {
        checkWriteState();

        try {
            data_out.writeShort(value);
        } catch (IOException ex) {
            JMSException e = new JMSException("IOException problem with underlying message.");
            e.setLinkedException(ex);
            throw e;
        }
    }

    protected void writeChar(char value)
        throws JMSException {
        checkWriteState();

        try {
            data_out.writeChar(value);
        } catch (IOException ex) {
            JMSException e = new JMSException("IOException problem with underlying message.");
            e.setLinkedException(ex);
            throw e;
        }
    }

    protected void writeInt(int value)
        throws JMSException {
        checkWriteState();

        try {
            data_out.writeInt(value);
        } catch (IOException ex) {
            JMSException e = new JMSException("IOException problem with underlying message.");
            e.setLinkedException(ex);
            throw e;
        }
    }

    protected void writeLong(long value)
        throws JMSException {

        checkWriteState();

        try {
            data_out.writeLong(value);
        } catch (IOException ex) {
            JMSException e = new JMSException("IOException problem with underlying message.");
            e.setLinkedException(ex);
            throw e;
        }
    }

    protected void writeFloat(float value)
        throws JMSException {
        checkWriteState();

        try {
            data_out.writeFloat(value);
        } catch (IOException ex) {
            JMSException e = new JMSException("IOException problem with underlying message.");
            e.setLinkedException(ex);
            throw e;
        }
    }

    protected void writeDouble(double value)
        throws JMSException {
        checkWriteState();

        try {
            data_out.writeDouble(value);
        } catch (IOException ex) {
            JMSException e = new JMSException("IOException problem with underlying message.");
            e.setLinkedException(ex);
            throw e;
        }
    }

    /**
     * Writes a two-byte length, then modified UTF-8. Text over 65535 encoded bytes fails with
     * UTFDataFormatException, which is rethrown as a JMSException.
     */
    protected void writeUTF(String value)
        throws JMSException {
        checkWriteState();

        try {
            data_out.writeUTF(value);
        } catch (IOException ex) {
            JMSException e = new JMSException("IOException problem with underlying message.");
            e.setLinkedException(ex);
            throw e;
        }
    }

    /**
     * Raw bytes carry no length prefix, so the reader must know how many to read back.
     */
    protected void writeBytes(byte[] value)
        throws JMSException {
        checkWriteState();

        try {
            data_out.write(value);
        } catch (IOException ex) {
            JMSException e = new JMSException("IOException problem with underlying message.");
            e.setLinkedException(ex);
            throw e;
        }

    }

    protected void writeBytes(byte[] value, int offset, int length)
        throws JMSException {
        checkWriteState();

        try {
            data_out.write(value, offset, length);
        } catch (IOException ex) {
            JMSException e = new JMSException("IOException problem with underlying message.");
            e.setLinkedException(ex);
            throw e;
        }
    }

    /**
     * The write mode is checked before null is refused. Each wrapper type goes to its matching
     * writer, so writeObject(Integer.valueOf(7)) writes the same four bytes as writeInt(7). Any
     * other type fails with MessageFormatException.
     */
    protected void writeObject(Object value)
        throws JMSException {
        checkWriteState();

        if (value == null) {
            throw new NullPointerException("writeObject() parameter is null.");
        }
        if (value instanceof Boolean) {
            writeBoolean(((Boolean) value).booleanValue());
        } else if (value instanceof Byte) {
            writeByte(((Byte) value).byteValue());
        } else if (value instanceof Short) {
            writeShort(((Short) value).shortValue());
        } else if (value instanceof Character) {
            writeChar(((Character) value).charValue());
        } else if (value instanceof Integer) {
            writeInt(((Integer) value).intValue());
        } else if (value instanceof Long) {
            writeLong(((Long) value).longValue());
        } else if (value instanceof Float) {
            writeFloat(((Float) value).floatValue());
        } else if (value instanceof Double) {
            writeDouble(((Double) value).doubleValue());
        } else if (value instanceof String) {
            writeUTF(value.toString());
        } else if (value instanceof byte[]) {
            writeBytes((byte[]) value);
        } else {
            throw new MessageFormatException("Invalid object type.");
        }
    }

    /**
     * Switches to reading. In write mode it first closes the encoder so buffered output is
     * flushed, then stores the collected text as the body. enc_buf is then nulled so a later reset
     * does not store it again. Called while already reading, it only rewinds to the start of the
     * body.
     */
    public void reset()
        throws JMSException {
        if (enc_buf != null) { // we're in write state
            try {
                enc.close();
                ((XSTPMessage) super._message).setBody(enc_buf.toString());
                enc_buf = null;
            } catch (IOException e) {
                JMSException ex = new JMSException("Unable to create sendable message");
                ex.setLinkedException(e);
                throw ex;
            }
        }

        // A missing body reads as empty, so the first typed read throws MessageEOFException.
        if (((XSTPMessage) super._message).getBodyValue() == null) {
            dec_buf = new ByteArrayInputStream(new byte[0]);
        } else {
            dec_buf = new ByteArrayInputStream(((XSTPMessage) super._message).getBodyValue().getBytes());
        }

        dec = new Base64DecodeStream(dec_buf);
        data_in = new DataInputStream(dec);
        setBodyState(STATE_READONLY); // read-only
    }

    public void clearBody()
        throws JMSException {
        // Fresh buffers discard anything written before. data_in is left in place, but reads are
        // refused while the body is write-only.
        enc_buf = new ByteArrayOutputStream();
        enc = new Base64EncodeStream(enc_buf);
        data_out = new DataOutputStream(enc);

        super.clearBody();
        setBodyState(STATE_WRITEONLY); // write-only
    }

    public void clearProperties()
        throws JMSException {
        // Keeps the body mode across super.clearProperties, so clearing properties never changes
        // whether the body can be read or written.
        int bodyState = getBodyState();
        super.clearProperties();
        setBodyState(bodyState);
    }

    public void onSend()
        throws JMSException {

        // The body is encoded into the message before the superclass handles sending, and the
        // message is read-only afterwards.
        reset();
        super.onSend();
    }

    public void onRedeliver()
        throws JMSException {
        super.onRedeliver();

        // reset runs after the superclass, so a redelivered body is read again from its start.
        reset();
    }

    protected final void markStream(int read_limit)
           throws JMSException {

           checkReadState();
           // mark and reset pass through DataInputStream to the decode stream beneath it.
           data_in.mark(read_limit);
       }

       /**
        * Unlike the read methods, this lets an IOException out unwrapped.
        */
       protected final void resetStream()
           throws java.io.IOException, JMSException {

           checkReadState();
           data_in.reset();
       }

       private final void checkReadState()
           throws JMSException {

           // Only the write-only mode blocks reads; any other body state allows them.
           if (getBodyState() == STATE_WRITEONLY) {
               throw new MessageNotReadableException("Message is write-only.");
           }
       }

       private final void checkWriteState()
           throws JMSException {

           // Only the read-only mode blocks writes; any other body state allows them.
           if (getBodyState() == STATE_READONLY) {
               throw new MessageNotWriteableException("Message is read-only.");
           }
       }
}
