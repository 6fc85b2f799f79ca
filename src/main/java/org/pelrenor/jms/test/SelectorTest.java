/*
 * Builds a text message through an Open3 queue session and sets its delivery mode, type, priority,
 * timestamp and an int property, then prints them. It then checks three selector strings against
 * that message with MessageSelector and prints each boolean result. The first check passes the
 * message and the query together. The next two only call setQuery and the no-argument
 * isMessageSelected, so they must come after that first call. Any exception is caught and printed.
 */
package org.pelrenor.jms.test;

import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;

import org.pelrenor.jms.message.MessageImpl;
import org.pelrenor.jms.queue.QueueConnectionFactoryImpl;
import org.pelrenor.xstp.message.selector.MessageSelector;

/**
 * Basic test of the Open3 JMS message selector.
 */
public class SelectorTest {

    public static void main(String[] args) {
            
        // The escape clause makes \_ stand for a literal underscore, so the pattern matches
        // exactly "_ext" and not any four characters ending in "ext". The message below sets
        // JMSType "_ext", priority 1 and NON_PERSISTENT (1), which falls between 0 and 8.
        String queryString = 
                "JMSType like '\\_ext' escape '\\' AND "
                + "JMSPriority = 1 AND "
                + "JMSDeliveryMode between 0 and 8";
        MessageSelector selector = new MessageSelector();
        try {
            QueueConnectionFactory connectionFactory = new QueueConnectionFactoryImpl();
            QueueConnection con = connectionFactory.createQueueConnection();
            QueueSession  session = con.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            Message m = session.createTextMessage();
            m.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
            m.setJMSType("_ext");
            m.setJMSPriority(1);
            m.setJMSTimestamp(100);
            m.setIntProperty("TestProperty", 1000);
            System.out.println("Message properties:");
            System.out.println("  JMSDeliveryMode=" + m.getJMSDeliveryMode());
            System.out.println("  JMSType=" + m.getJMSType());
            System.out.println("  JMSPriority=" + m.getJMSPriority());
            System.out.println("  JMSTimestamp=" + m.getJMSTimestamp());
            System.out.println("  TestProperty=" + m.getObjectProperty("TestProperty"));

            System.out.println("\nQuery string:  " + queryString);
            System.out.print("Query result:  ");
            // The cast assumes the session creates MessageImpl instances; the selector is given
            // the wrapped XSTP message, not the JMS message itself.
            System.out.println(selector.isMessageSelected(((MessageImpl)m).getXSTPMessage(), queryString));

            // Against the same message: "_ext" is in the list, the timestamp 100 is at least 2*50
            // = 100, and priority 1 lies in 0..2.
            queryString = 
                "JMSType in ('text','ext','_ext') AND "
                + "JMSTimestamp >= 2*50 AND "
                + "JMSPriority between 0 and 2";
            selector.setQuery(queryString);
            
            System.out.println("\nQuery string:  " + queryString);
            System.out.print("Query result:  ");
            System.out.println(selector.isMessageSelected());
            
            // TestProperty was set to 1000, so this comparison is false for the message.
            queryString =  "TestProperty < 500";
            selector.setQuery(queryString);
            
            System.out.println("\nQuery string:  " + queryString);
            System.out.print("Query result:  ");
            System.out.println(selector.isMessageSelected());
            
            con.close();
            
        }
        catch (Exception e) {
            System.out.println("\nERROR: " + e);
        }
    }
    
}
