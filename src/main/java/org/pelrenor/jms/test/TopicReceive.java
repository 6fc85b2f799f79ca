/*
 * Subscribes to one topic and checks each incoming message against expected values rebuilt
 * locally, printing a pass or fail line per field. The constructor registers a listener that
 * prints the message's class and XML form, then sends it to one check method per JMS body type; a
 * map message carrying a "time" entry is reported as a throughput figure instead of being checked.
 * The check methods regenerate the expected data with fixed formulas and compare through isEqual,
 * so the publisher must write exactly the same values. Bytes and stream bodies are read
 * sequentially, so reads must follow the publisher's write order and counts exactly.
 */
package org.pelrenor.jms.test;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;

import org.pelrenor.jms.message.MessageImpl;
import org.pelrenor.jms.topic.TopicConnectionFactoryImpl;
import org.pelrenor.jms.topic.TopicImpl;

public class TopicReceive {
  /**
   * Kept as fields so startStuff can restart delivery on the same connection after construction.
   */
  private TopicConnection topicConnection = null;
  private TopicSession session = null;

  int count = 0;

  /**
   * The factory and topic are built outside the try, so their exceptions reach the caller; any
   * later setup failure is only printed, leaving the connection or session null.
   */
  public TopicReceive() throws Exception {
    TopicConnectionFactory factory = new TopicConnectionFactoryImpl();
    TopicImpl topic = new TopicImpl("stock", "test");
    
    try {
      MessageConsumer receiver;
      
      //init
      topicConnection = factory.createTopicConnection();
      // A non-transacted AUTO_ACKNOWLEDGE session acknowledges each message once onMessage
      // returns, even when a check inside it has thrown and been caught.
      session = topicConnection.createTopicSession(false, 
						   TopicSession.AUTO_ACKNOWLEDGE);

      receiver = session.createSubscriber(topic);
      // The listener is registered before the connection is started, so no message can be
      // delivered before a handler exists.
      receiver.setMessageListener(new MessageListener() {
	  public void onMessage(Message msg) {
	    System.out.println("--------------------" + msg.getClass().getName() + "----------------------");
	    // The MessageImpl cast and getXML call run outside the per-type try blocks, so only the
	    // library's own message classes can be logged here.
	    System.out.println("Received:\n" + ((MessageImpl)msg).getXML());
	    
	    // Each JMS body type has its own branch; the final Message branch only prints messages
	    // whose body type matched none of the earlier checks.
	    if(msg instanceof BytesMessage) {
	      try {
		testBytesMsg((BytesMessage)msg);
	      } catch(Exception e) {
		e.printStackTrace();
	      }
	    }
	    else if(msg instanceof StreamMessage) {
	      try {
		testStreamMsg((StreamMessage)msg);
	      } catch(Exception e) {
		e.printStackTrace();
	      }
	    }
	    else if(msg instanceof ObjectMessage) {
	      try {
		testObjectMsg((ObjectMessage)msg);
	      } catch(Exception e) {
		e.printStackTrace();
	      }
	    }
	    else if(msg instanceof MapMessage) {
	      try {
		// a "time" entry marks a throughput measurement message
		if(((MapMessage)msg).itemExists("time")) {
		  long   currTime = System.currentTimeMillis();
		  long   msgTime = ((MapMessage)msg).getLong("time");
		  long total = currTime - msgTime;
		  long count = ((MapMessage)msg).getLong("count");
		  long length = ((MapMessage)msg).getLong("length");
		  System.out.println("Time: " + total);
		  System.out.println("Length: " + length);
		  System.out.println("Count: " + count);
		  // Bits per second over mebibits, using elapsed milliseconds from the sender's timestamp:
		  // length 1024, count 1000 and total 500 give 1024*1000*8000 / (500*1048576) = 15.625. A
		  // total of 0 yields Infinity or NaN because the numerator is a double.
		  System.out.println("Mb/Sec: " + ((length * count) * (8 * 1000.0))/(total * (1024 * 1024)));
		}
		else {
		  testMapMsg((MapMessage)msg);
		}
	      } catch(Exception e) {
		e.printStackTrace();
	      }
	    }
	    else if(msg instanceof TextMessage) {
	      try {
		testTextMsg((TextMessage)msg);
	      } catch(Exception e) {
		e.printStackTrace();
	      }
	    }
	    else if(msg instanceof Message) {
	      System.out.println("Message: [" + msg + "]");
	    }
	  }
	}
			     );
      
      
      // Message delivery to the listener only begins once the connection is started.
      this.topicConnection.start();
      
      // Interruption of this short pause is ignored.
      try { Thread.sleep(100); } catch(Exception e) { }
      
    } catch (Exception e)  {
      System.out.println("Receive crashed: " + e);
    }    
  }
  
  
    

  /**
   * Expects 255 rounds of byte, char, double, float, int, long and short in that interleaved
   * order, then one UTF string; any other order or count misaligns every later read. Expected
   * values count down from each type's maximum: bytes run 127 down to (byte)(127-254) = -127, and
   * Double.MAX_VALUE - i stays equal to Double.MAX_VALUE because i is far below its precision.
   */
  public void testBytesMsg(BytesMessage msg) throws JMSException {
    byte   bytesIn[] = new byte[255];
    char   charsIn[] = new char[255];
    double doublesIn[] = new double[255];
    float  floatsIn[] = new float[255];
    int    intsIn[] = new int[255];
    long   longsIn[] = new long[255];
    short  shortsIn[] = new short[255];
    byte   streamIn[] = new byte[255];

    byte   bytesOut[] = new byte[255];
    char   charsOut[] = new char[255];
    double doublesOut[] = new double[255];
    float  floatsOut[] = new float[255];
    int    intsOut[] = new int[255];
    long   longsOut[] = new long[255];
    short  shortsOut[] = new short[255];
    
    String stringOut = "";

    for(int i=0;i<255;i++) {
      bytesIn[i] = (byte)(Byte.MAX_VALUE - i);
      streamIn[i] = (byte)(Byte.MAX_VALUE - i);
      charsIn[i] = (char)(Character.MAX_VALUE - i);
      doublesIn[i] = Double.MAX_VALUE - i;
      floatsIn[i] = Float.MAX_VALUE - i;
      intsIn[i] = Integer.MAX_VALUE - i;
      longsIn[i] = Long.MAX_VALUE - i;
      shortsIn[i] = (short)(Short.MAX_VALUE - i);
    }

    // Reading past the end of the body throws a JMSException, which propagates to the listener and
    // is printed there.
    for(int i=0;i<255;i++) {
      bytesOut[i] = msg.readByte();
      charsOut[i] = msg.readChar();
      doublesOut[i] = msg.readDouble();
      floatsOut[i] = msg.readFloat();
      intsOut[i] = msg.readInt();
      longsOut[i] = msg.readLong();
      shortsOut[i] = msg.readShort();
    }

    // readUTF must come after all 255 rounds, matching where the publisher wrote the string.
    stringOut = msg.readUTF();

    // Check results
    if(isEqual(bytesIn,bytesOut)) {
      System.out.println("Bytes: pass");
    } else {
      System.out.println("Bytes: fail");
    }

    if(isEqual(charsIn,charsOut)) {
      System.out.println("Chars: pass");
    } else {
      System.out.println("Chars: fail");
    }

    if(isEqual(doublesIn,doublesOut)) {
      System.out.println("Doubles: pass");
    } else {
      System.out.println("Doubles: fail");
    }

    if(isEqual(floatsIn,floatsOut)) {
      System.out.println("Floats: pass");
    } else {
      System.out.println("Floats: fail");
    }

    if(isEqual(intsIn,intsOut)) {
      System.out.println("Ints: pass");
    } else {
      System.out.println("Ints: fail");
    }

    if(isEqual(longsIn,longsOut)) {
      System.out.println("Longs: pass");
    } else {
      System.out.println("Longs: fail");
    }

    if(isEqual(shortsIn,shortsOut)) {
      System.out.println("Shorts: pass");
    } else {
      System.out.println("Shorts: fail");
    }

    if(stringOut.equals("Hello_cheeky_monkey...")) {
      System.out.println("String: pass");
    } else {
      System.out.println("String: fail");
    }
  }
  
  /**
   * Same interleaved 255-round layout as the bytes check, followed by a string field and two
   * 640-byte byte-array fields holding one sine period.
   */
  public void testStreamMsg(StreamMessage msg) throws JMSException {
    byte   bytesIn[] = new byte[255];
    char   charsIn[] = new char[255];
    double doublesIn[] = new double[255];
    float  floatsIn[] = new float[255];
    int    intsIn[] = new int[255];
    long   longsIn[] = new long[255];
    short  shortsIn[] = new short[255];
    byte   streamIn[] = new byte[640];

    byte   bytesOut[] = new byte[255];
    char   charsOut[] = new char[255];
    double doublesOut[] = new double[255];
    float  floatsOut[] = new float[255];
    int    intsOut[] = new int[255];
    long   longsOut[] = new long[255];
    short  shortsOut[] = new short[255];
    byte   streamOut[] = new byte[640];
    byte   stringOut2[] = new byte[640];
    
    String stringOut = "";

    //Build Buffer
    for(int i=0;i<640;i++) {
      // One period of a sine scaled to 127 and rounded: i=160 gives 127, i=480 gives -127, i=320
      // gives 0.
      streamIn[i] = (byte)Math.rint((Byte.MAX_VALUE*Math.sin((2*i*Math.PI)/640.0)));
    }

    for(int i=0;i<255;i++) {
      bytesIn[i] = (byte)(Byte.MAX_VALUE - i);
      charsIn[i] = (char)(Character.MAX_VALUE - i);
      doublesIn[i] = Double.MAX_VALUE - i;
      floatsIn[i] = Float.MAX_VALUE - i;
      intsIn[i] = Integer.MAX_VALUE - i;
      longsIn[i] = Long.MAX_VALUE - i;
      shortsIn[i] = (short)(Short.MAX_VALUE - i);
    }

    for(int i=0;i<255;i++) {
      bytesOut[i] = msg.readByte();
      charsOut[i] = msg.readChar();
      doublesOut[i] = msg.readDouble();
      floatsOut[i] = msg.readFloat();
      intsOut[i] = msg.readInt();
      longsOut[i] = msg.readLong();
      shortsOut[i] = msg.readShort();
    }

    // readString is used here because a stream body stores typed fields, unlike the bytes body's
    // readUTF.
    stringOut = msg.readString();
    
    // Read Bytes data
    int len = 0;
    int offset = 0;
    byte temp[] = new byte[64];
    // Collects 64-byte chunks until readBytes returns -1; a 640-byte field fills exactly ten
    // chunks. More than 640 bytes in total would make arraycopy throw IndexOutOfBoundsException.
    while((len = msg.readBytes(temp)) != -1) {
      System.arraycopy(temp,0,stringOut2,offset,len);
      offset += len;
    }


    // With a 255-byte buffer a 640-byte field arrives as reads of 255, 255 and 130 bytes.
    temp = new byte[255];
    offset = 0;
    // Reads up to ten more chunks into streamOut. A chunk shorter than 255 bytes ends its
    // byte-array field, so the next read starts the next field; -1 means nothing is left to read.
    for(int i=0;i<10;i++) {
      len = msg.readBytes(temp);
      if(len == -1) {
	break;
      }
      System.arraycopy(temp,0,streamOut,offset,len);
      offset += len;

    }

    


    
    // Check results
    if(isEqual(bytesIn,bytesOut)) {
      System.out.println("Bytes: pass");
    } else {
      System.out.println("Bytes: fail");
    }

    if(isEqual(charsIn,charsOut)) {
      System.out.println("Chars: pass");
    } else {
      System.out.println("Chars: fail");
    }

    if(isEqual(doublesIn,doublesOut)) {
      System.out.println("Doubles: pass");
    } else {
      System.out.println("Doubles: fail");
    }

    if(isEqual(floatsIn,floatsOut)) {
      System.out.println("Floats: pass");
    } else {
      System.out.println("Floats: fail");
    }

    if(isEqual(intsIn,intsOut)) {
      System.out.println("Ints: pass");
    } else {
      System.out.println("Ints: fail");
    }

    if(isEqual(longsIn,longsOut)) {
      System.out.println("Longs: pass");
    } else {
      System.out.println("Longs: fail");
    }

    if(isEqual(shortsIn,shortsOut)) {
      System.out.println("Shorts: pass");
    } else {
      System.out.println("Shorts: fail");
    }

    if(stringOut.equals("Hello_cheeky_monkey...")) {
      System.out.println("String: pass");
    } else {
      System.out.println("String: fail");
    }

    // Both byte-array reads are compared against the same sine buffer, so the publisher must write
    // it twice for both to pass.
    if(isEqual(streamIn,stringOut2)) {
      System.out.println("Byte[] - 1: pass");
    } else {
      System.out.println("Byte[] - 1: fail");
    }

    if(isEqual(streamIn,streamOut)) {
      System.out.println("Byte[] - 2: pass");
    } else {
      System.out.println("Byte[] - 2: fail");
    }

  }
  
  /**
   * The object body must be a Hashtable or the cast throws ClassCastException; each received key's
   * value is compared with the expected value for that key.
   */
  public void testObjectMsg(ObjectMessage msg) throws JMSException {
    Hashtable htIn = new Hashtable();
    Hashtable htOut;
    Object key=null, value=null;
    boolean equal = true;
    htIn.put("key0", "aaaaaaaaaaaaaaaaa");
    htIn.put("key1", "bbbbbbbbbbbbbbbbb");
    htIn.put("key2", "ccccccccccccccccc");
    htIn.put("key3", "ddddddddddddddddd");
    htIn.put("key4", "eeeeeeeeeeeeeeeee");
    htIn.put("key5", "fffffffffffffffff");
    htIn.put("key6", "ggggggggggggggggg");
    htIn.put("key7", "hhhhhhhhhhhhhhhhh");
    htIn.put("key8", "iiiiiiiiiiiiiiiii");
    htIn.put("key9", "jjjjjjjjjjjjjjjjj");
    
    htOut = (Hashtable)msg.getObject();

    for(Enumeration e=htOut.keys();e.hasMoreElements();) {
      key = e.nextElement();
      // A received key absent from htIn makes htIn.get return null, so equals is false and the
      // check fails.
      if(!htOut.get(key).equals(htIn.get(key))) {
	equal = false;
      }
    }

    if(equal) {
      System.out.println("Object: " + " pass");
    } else {
      System.out.println("Object: " + " fail");
    }
  }
  
  /**
   * streamIn2 is the second half of the sine buffer, indices 320 to 639: its element 0 is 0 and
   * its element 160 is -127.
   */
  public void testMapMsg(MapMessage msg) throws JMSException {
    byte streamIn[] = new byte[640];
    byte streamIn2[] = new byte[320];

    //Build Buffer
    for(int i=0;i<640;i++) {
      streamIn[i] = (byte)Math.rint((Byte.MAX_VALUE*Math.sin((2*i*Math.PI)/640.0)));
      if (i > 319)
	streamIn2[i-320] = streamIn[i];
    }
    
    // Exact == comparisons; they pass only if the value arrived bit-for-bit unchanged.
    if(msg.getDouble("Double") == Double.MAX_VALUE) {
      System.out.println("Double:  " + " pass");
    } else {
      System.out.println("Double::  " + " fail");
    }

    if(msg.getFloat("Float") == Float.MAX_VALUE) {
      System.out.println("Float:  " + " pass");
    } else {
      System.out.println("Float:  " + " fail");
    }
    
    if(msg.getLong("Long") == Long.MAX_VALUE) {
      System.out.println("Long:  " + " pass");
    } else {
      System.out.println("Long:  " + " fail");
    }
    
    if(msg.getObject("ObjInt").equals(new Integer(12121212))) {
      System.out.println("Object:  " + " pass");
    } else {
      System.out.println("Object:  " + " fail");
    }

    if(msg.getInt("Integer") == Integer.MAX_VALUE) {
      System.out.println("Integer:  " + " pass");
    } else {
      System.out.println("Integer:  " + " fail");
    }

    if(msg.getBoolean("BooleanT")) {
      System.out.println("BooleanT:  " + " pass");
    } else {
      System.out.println("BooleanT:  " + " fail");
    }
    
    if(!msg.getBoolean("BooleanF")) {
      System.out.println("BooleanF:  " + " pass");
    } else {
      System.out.println("BooleanF:  " + " fail");
    }

    if(msg.getByte("Byte") == (byte)0x79) {
      System.out.println("Byte:  " + " pass");
    } else {
      System.out.println("Byte:  " + " fail");
    }

    if(isEqual(msg.getBytes("Bytes_1"),streamIn)) {
      System.out.println("Bytes[1]:  " + " pass");
    } else {
      System.out.println("Bytes[1]:  " + " fail");
    }

    if(isEqual(msg.getBytes("Bytes_2"),streamIn2)) {
      System.out.println("Bytes[2]:  " + " pass");
    } else {
      System.out.println("Bytes[2]:  " + " fail");
    }

    if(msg.getChar("Char") == 'A') {
      System.out.println("Char:  " + " pass");
    } else {
      System.out.println("Char:  " + " fail");
    }

    if(msg.getShort("Short") == Short.MAX_VALUE) {
      System.out.println("Short:  " + " pass");
    } else {
      System.out.println("Short:  " + " fail");
    }

    if(msg.getString("String").equals("Wooooowoooooo_chooooochooooo!")) {
      System.out.println("String:  " + " pass");
    } else {
      System.out.println("String:  " + " fail");
    }

    if(msg.itemExists("Char")) {
      System.out.println("ItemExists1:  " + " pass");
    } else {
      System.out.println("ItemExists1:  " + " fail");
    }

    // Inverted check: this entry must be absent for a pass.
    if(msg.itemExists("Forblq")) {
      System.out.println("ItemExists2:  " + " fail");
    } else {
      System.out.println("ItemExists2:  " + " pass");
    }

  }
  
  /**
   * The expected text is rebuilt by concatenation and must match the received body character for
   * character.
   */
  public void testTextMsg(TextMessage msg) throws JMSException {
    String text = new String("oiajsvoiajsvoisjovisjvosijvoasivjoasivjaosivjosv");
    text += ("sofisjofisjfoivsoisdjvoijoijsdoivjsoifjsoijfosivjosuhosdufo");
    text += ("sofisjofisjfoivsoisdjvoijoijsdoivjsoifjsoijfosivjosuhosdufo");
    text += ("sofisjofisjfoivsoisdjvoijoijsdoivjsoifjsoijfosivjosuhosdufo");
    text += ("sofisjofisjfoivsoisdjvoijoijsdoivjsoifjsoijfosivjosuhosdufo");
    text += ("sofisjofisjfoivsoisdjvoijoijsdoivjsoifjsoijfosivjosuhosdufo");
    text += ("sofisjofisjfoivsoisdjvoijoijsdoivjsoifjsoijfosivjosuhosdufo");
    text += ("sofisjofisjfoivsoisdjvoijoijsdoivjsoifjsoijfosivjosuhosdufo");
    text += ("sofisjofisjfoivsoisdjvoijoijsdoivjsoifjsoijfosivjosuhosdufo");
    text += ("39871938719837918`09797682768576258726847623847628127387632");

    if(msg.getText().equals(text)) {
      System.out.println("Text:  " + " pass");
    } else {
      System.out.println("Text:  " + " fail");
    }
  }

  
  /**
   * Returns true only when j is an instance of i's runtime class, i is an array, both lengths
   * match and every element pair is equal. Array.get boxes primitives, so Double.equals applies:
   * NaN equals NaN, but 0.0 differs from -0.0. A null j fails isInstance and returns false; a null
   * i throws NullPointerException.
   */
  public boolean isEqual(Object i, Object j) {
    if(!i.getClass().isInstance(j)) {
      return false;
    }

    if(!i.getClass().isArray()) {
      return false;
    }
    
    if(Array.getLength(i) != Array.getLength(j)) {
      return false;
    }

    for(int k=0;k<Array.getLength(i);k++) {
      if(!Array.get(i,k).equals(Array.get(j,k))) {
	// On the first mismatch, prints the element class, both values and the index, then stops
	// comparing.
	System.out.println(Array.get(i,k).getClass());
	System.out.println(Array.get(i,k) + " " + Array.get(j,k));
	System.out.println(k);
	return false;
      }
    }
    
    return true;
  }

  /**
   * Any exception, including one from a null connection, is swallowed.
   */
  public void startStuff() {
    try {
      this.topicConnection.start();
    } catch(Exception e) {
    }
  }

  /**
   * All work happens in the constructor; the listener then handles incoming messages.
   */
  public static void main(String argv[]) throws Exception {
    TopicReceive app = new TopicReceive();
  }

}
