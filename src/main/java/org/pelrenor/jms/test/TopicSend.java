/*
 * Publishes one message of each standard JMS body type to a single topic, using this package's own
 * connection factory and topic classes. All of the work happens in the constructor. It opens a
 * connection and a session, fills a bytes, stream, object, map and text message with boundary
 * values and generated data, publishes them in a fixed order, then closes the connection. Failures
 * are printed rather than rethrown, and main simply runs the constructor.
 */
package org.pelrenor.jms.test;

import java.util.Hashtable;

import javax.jms.BytesMessage;
import javax.jms.MapMessage;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import org.pelrenor.jms.message.MessageImpl;
import org.pelrenor.jms.topic.TopicConnectionFactoryImpl;
import org.pelrenor.jms.topic.TopicImpl;

public class TopicSend
{
    
    public TopicSend() throws Exception
    {
        TopicConnectionFactory cf = new TopicConnectionFactoryImpl();
        TopicImpl topic = new TopicImpl("stock", "test");
        
        try
        {
            TopicConnection con = cf.createTopicConnection();
            // Passing false makes the session non-transacted, so each publish goes out without a
            // commit.
            TopicSession sess = con.createTopicSession(false, Session.CLIENT_ACKNOWLEDGE);
        
            TopicPublisher send = sess.createPublisher(topic);
            
            BytesMessage m1 = sess.createBytesMessage();
            StreamMessage m2 = sess.createStreamMessage();
            ObjectMessage m3 = sess.createObjectMessage();
            MapMessage m4 = sess.createMapMessage();
            TextMessage m5 = sess.createTextMessage();
            MapMessage mc = sess.createMapMessage();
            
            // Each of the seven primitive arrays gets 255 entries, counting down from its type's
            // maximum value.
            int length = 255;
            byte b[] = new byte[length];
            char c[] = new char[length];
            double d[] = new double[length];
            float f[] = new float[length];
            int i[] = new int[length];
            long l[] = new long[length];
            short s[] = new short[length];
            
            int sinelen = 640;
            double angle = 0.0;
            
            byte w[] = new byte[sinelen];
            
            // These samples hold one full sine period over 640 points. The values are scaled by
            // 127, so every sample fits a signed byte. For example, y=160 gives an angle of π/2
            // and a value of 127, while y=480 gives -127.
            for(int y = 0; y < sinelen; y++)
            {
                angle = ((2 * y) * Math.PI) / sinelen;
                w[y] = (byte)Math.rint((Math.sin(angle) * 127));
            }
            
            for(int q=0; q < length; q++)
            {
                // At q=0 every entry is its type's maximum. At q=254, b holds 127-254 = -127 and c
                // holds 65535-254. Subtracting so small a q from Double.MAX_VALUE or
                // Float.MAX_VALUE rounds back to the maximum, so every d and f entry ends up
                // equal.
                b[q] = (byte)(Byte.MAX_VALUE - q);
                c[q] = (char)(Character.MAX_VALUE - q);
                d[q] = Double.MAX_VALUE - q;
                f[q] = Float.MAX_VALUE - q;
                i[q] = Integer.MAX_VALUE - q;
                l[q] = Long.MAX_VALUE - q;
                s[q] = (short)(Short.MAX_VALUE - q);
            }
            
            // Both messages receive the same values, interleaved per index as byte, char, double,
            // float, int, long, short. A reader must read them back in that same order, 255 times
            // over.
            for(int n=0; n < length; n++)
            {
                m1.writeByte(b[n]);
                m1.writeChar(c[n]);
                m1.writeDouble(d[n]);
                m1.writeFloat(f[n]);
                m1.writeInt(i[n]);
                m1.writeLong(l[n]);
                m1.writeShort(s[n]);
                
                m2.writeByte(b[n]);
                m2.writeChar(c[n]);
                m2.writeDouble(d[n]);
                m2.writeFloat(f[n]);
                m2.writeInt(i[n]);
                m2.writeLong(l[n]);
                m2.writeShort(s[n]);
            }
            
            m1.writeUTF("Hello_cheeky_monkey...");
            m2.writeString("Hello_cheeky_monkey...");
            
            // The whole 640-byte wave is written once. The loop below then writes it again as ten
            // 64-byte slices, at offsets 0, 64 and so on up to 576.
            m2.writeBytes(w);
            
            for(int z = 0; z < 10; z++)
                m2.writeBytes(w, z * (w.length / 10), (w.length / 10));
            
            // The object message needs a Serializable payload, and Hashtable is one. It holds ten
            // fixed string entries.
            Hashtable h = new Hashtable();
            h.put("key0", "aaaaaaaaaaaaaaaaa");
            h.put("key1", "bbbbbbbbbbbbbbbbb");
            h.put("key2", "ccccccccccccccccc");
            h.put("key3", "ddddddddddddddddd");
            h.put("key4", "eeeeeeeeeeeeeeeee");
            h.put("key5", "fffffffffffffffff");
            h.put("key6", "ggggggggggggggggg");
            h.put("key7", "hhhhhhhhhhhhhhhhh");
            h.put("key8", "iiiiiiiiiiiiiiiii");
            h.put("key9", "jjjjjjjjjjjjjjjjj");
            
            m3.setObject(h);
            
            m4.setBoolean("BooleanT", true);
            m4.setBoolean("BooleanF", false);
            m4.setByte("Byte", (byte)121);
            m4.setBytes("Bytes_1", w);
            // Bytes_2 keeps only the second half of the wave, with offset 320 and length 320.
            m4.setBytes("Bytes_2", w, w.length / 2, w.length / 2);
            m4.setChar("Char", 'A');
            m4.setDouble("Double", Double.MAX_VALUE);
            m4.setFloat("Float", Float.MAX_VALUE);
            m4.setInt("Integer", Integer.MAX_VALUE);
            m4.setLong("Long", Long.MAX_VALUE);
            
            // The value is wrapped as an Integer because a map message's setObject accepts only
            // String and primitive wrapper objects.
            Integer o = new Integer(12121212);
            m4.setObject("ObjInt", o);
            
            m4.setShort("Short", Short.MAX_VALUE);
            m4.setString("String", "Wooooowoooooo_chooooochooooo!");
            
            String bigmsg = new String("oiajsvoiajsvoisjovisjvosijvoasivjoasivjaosivjosv");
            
            bigmsg += "sofisjofisjfoivsoisdjvoijoijsdoivjsoifjsoijfosivjosuhosdufo";
            bigmsg += "sofisjofisjfoivsoisdjvoijoijsdoivjsoifjsoijfosivjosuhosdufo";
            bigmsg += "sofisjofisjfoivsoisdjvoijoijsdoivjsoifjsoijfosivjosuhosdufo";
            bigmsg += "sofisjofisjfoivsoisdjvoijoijsdoivjsoifjsoijfosivjosuhosdufo";
            bigmsg += "sofisjofisjfoivsoisdjvoijoijsdoivjsoifjsoijfosivjosuhosdufo";
            bigmsg += "sofisjofisjfoivsoisdjvoijoijsdoivjsoifjsoijfosivjosuhosdufo";
            bigmsg += "sofisjofisjfoivsoisdjvoijoijsdoivjsoifjsoijfosivjosuhosdufo";
            bigmsg += "sofisjofisjfoivsoisdjvoijoijsdoivjsoifjsoijfosivjosuhosdufo";
            bigmsg += "39871938719837918`09797682768576258726847623847628127387632";
            
            m5.setText(bigmsg);
            
            mc.setLong("length", ((MessageImpl)m1).getXML().length());
            mc.setLong("time", System.currentTimeMillis());
            
            int x;
            // The body runs exactly once. It publishes the bytes, stream, object, map and text
            // messages in that order.
            for(x = 0; x < 1; x++)
            {
                System.out.println("Sending Message 1");
                send.publish(m1);
                System.out.println("Sending Message 2");
                send.publish(m2);
                System.out.println("Sending Message 3");
                send.publish(m3);
                System.out.println("Sending Message 4");
                send.publish(m4);
                System.out.println("Sending Message 5");
                send.publish(m5);
            }
            
            mc.setLong("count", x);
            
            con.close();
        }
        catch(Exception iJMSe)
        {
            // A failure anywhere from opening the connection through publishing lands here. The
            // exception is printed and not rethrown, so the constructor returns normally.
            System.out.println("Send crashed: " + iJMSe);
            iJMSe.printStackTrace();
        }
    }
    
    public static void main(String[] args) throws Exception
    {
        // The constructor itself does the full send, so no reference is kept.
        new TopicSend();
    }
}
