/*
 * Checks the selector evaluator directly on one message built once for the class. buildMessage
 * fills a client TextMessage with header fields and properties and keeps its XSTPData form, which
 * every query runs against, either through selects or through a MessageSelector holding the
 * message. Tests cover queries that match and that do not, the exact parse-error texts, which must
 * be the same whether raised by the constructor or by evaluation, and the errors for a missing
 * query or message.
 */
package org.pelrenor.xstp.message.selector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.jms.DeliveryMode;
import javax.jms.Session;

import org.junit.BeforeClass;
import org.junit.Test;
import org.pelrenor.jms.message.TextMessageImpl;
import org.pelrenor.xstp.message.XSTPData;

/**
 * The selector rules (ParseQuery, ValidateQuery, PostfixExpression, EvaluateQuery through
 * MessageSelector) on a message built by the client, as SelectorTest and the destinations use them.
 */
public class MessageSelectorTest
{
   /**
    * Built once and only read afterwards, so every test can share it.
    */
   private static XSTPData message;

   @BeforeClass
   public static void buildMessage() throws Exception
   {
      // The cast picks the constructor that takes a Session; no session is needed here.
      TextMessageImpl m = new TextMessageImpl( (Session) null );
      // NON_PERSISTENT is 1 in JMS, which "JMSDeliveryMode = 1" relies on.
      m.setJMSDeliveryMode( DeliveryMode.NON_PERSISTENT );
      // The underscore lets LIKE check escaping: '\_ext' with escape '\' matches only a literal _,
      // while an unescaped _ matches any one character.
      m.setJMSType( "_ext" );
      m.setJMSPriority( 4 );
      // 100 is what "JMSTimestamp >= 2*50" compares against.
      m.setJMSTimestamp( 100 );
      m.setStringProperty( "name", "SUN" );
      // 3000 drives the arithmetic cases: 3000 + 1 > 3000, 3000 * 2 = 6000, 3000 / 2 = 1500 <>
      // 1000, and 3000 - 1000 = 2000, not 1000.
      m.setIntProperty( "weight", 3000 );
      m.setBooleanProperty( "flag", true );
      // For '%na', the % must take "bana" rather than stop at "ba", where the next "na" still
      // leaves "na" unmatched.
      m.setStringProperty( "fruit", "banana" );
      message = m.getXSTPMessage();
   }

   /**
    * A fresh selector per call parses the query and evaluates it against the shared message.
    */
   private static boolean selects( String query ) throws Exception
   {
      return new MessageSelector().isMessageSelected( message, query );
   }

   @Test
   public void evaluatesTheOperators() throws Exception
   {
      String[] selected = {
         "JMSPriority = 4 AND name = 'SUN'", "JMSPriority = 5 OR name <> 'IBM'",
         "(JMSPriority = 1 OR JMSPriority = 4) AND weight>2500",
         "JMSPriority between 1 and 4", "JMSPriority not between 5 and 9",
         "name in ('IBM','SUN')", "name not in ('IBM','LU')",
         "name like 'S%'", "name like '_UN'", "JMSType like '\\_ext' escape '\\'",
         "flag IS TRUE", "weight + 1 > 3000", "weight > -1", "JMSTimestamp >= 2*50",
         "JMSDeliveryMode = 1",
         // an arithmetic result compared with "=" or "<>"
         "weight * 2 = 6000", "weight / 2 <> 1000",
         // a property that is not there IS NULL; IS NOT is parsed as NOT IS
         "missing IS NULL", "name IS NOT NULL", "flag IS NOT FALSE",
         // a property that is not there is UNKNOWN, so the other side of OR decides
         "missing = 'a' OR name = 'SUN'", "missing > 5 OR name = 'SUN'",
         // a space inside a string, a name that begins with a keyword, a % that must look further
         "name <> 'A B'", "order = 1 OR JMSPriority = 4", "fruit like '%na'",
      };
      for( String q : selected )
         assertTrue( q, selects( q ) );
      // Why each fails: IBM is not SUN; 4 is outside 5..9; SUN is not listed; SUN does not start
      // with X; 'SU' and '_U' are too short and 'SUNX' too long, since LIKE must cover the whole
      // value; 'x\_ext' needs a leading x; flag is true; 3000 is not below 500; 3000 - 1000 is
      // 2000; missing is null.
      String[] notSelected = {
         "JMSPriority = 4 AND name = 'IBM'", "JMSPriority between 5 and 9", "name in ('IBM','LU')",
         "name like 'X%'", "name like 'SU'", "name like '_U'", "JMSType like 'x\\_ext' escape '\\'", "flag IS FALSE", "weight < 500",
         "name like 'SUNX'",
         "weight - 1000 = 1000", "missing IS NOT NULL",
      };
      for( String q : notSelected )
         assertFalse( q, selects( q ) );
   }

   @Test
   public void aSetQueryIsEvaluatedAgainstTheStoredMessage() throws Exception
   {
      // This form keeps query and message, so isMessageSelected takes no arguments; setQuery then
      // replaces the query for the same message.
      MessageSelector selector = new MessageSelector( "name = 'SUN'", message );
      assertTrue( selector.isMessageSelected() );
      selector.setQuery( "weight < 500" );
      assertFalse( selector.isMessageSelected() );
   }

   @Test
   public void refusesQueriesThatDoNotParse() throws Exception
   {
      // Each row holds a query and the exact message it must be refused with; texts are compared
      // verbatim, spacing included.
      String[][] invalid = {
         { "name = ", "Query string should not begin or end with an operator." },
         { "AND name = 'SUN'", "Query string should not begin or end with an operator." },
         { "x NOT 5 = 5", "Incorrect use of NOT:  NOT ( BETWEEN, IN, or LIKE ) ... or IS NOT ..." },
         { "a IS 5", "Incorrect use of IS operator:  identifier IS [NOT] ( NULL, TRUE, or FALSE )." },
         { "(a) IS NULL", "Incorrect use of IS operator:  identifier IS [NOT] ( NULL, TRUE, or FALSE )." },
         { "a BETWEEN 1", "Incorrect use of BETWEEN operator:  arithmetic-expr1 [NOT] BETWEEN arithmetic-expr2 AND arithmetic-expr3" },
         { "a BETWEEN 1 2", "Incorrect use of BETWEEN operator:  arithmetic-expr1 [NOT] BETWEEN arithmetic-expr2 AND arithmetic-expr3" },
         { "a LIKE = 'x'", "Incorrect use of operator:  identifier ( BETWEEN, IN, and LIKE ) ..." },
         { "a IS NULL + 1", "Boolean operator needs to follow NULL, TRUE, or FALSE." },
         { "a = 1 AND AND b = 2", "Two operators can't be next to each other." },
         { "x = 'a' 'b'", "Two consecutive string or number." },
         { "a = b(1)", "Invalid query string." },
         { "a = 1 AND 2b = 1", "Starting character of an identifier is not valid:2b:2" },
         { "a = 1 AND b$#c = 1", "Body of an identifier is not valid:b$#c:#" },
         { "(a = 1", "Parentheses are unbalance." },
         { "a = 1 OR (", "Parentheses are unbalance." },
         { "a = 1)", "Incorrect parentheses placement." },
         { "a = (1 = 1", "Incorrect parentheses placement." },
      };
      // Each query is tried twice, at construction and at evaluation, so both paths must refuse it
      // with the same text.
      for( String[] q : invalid ) {
         try {
            new MessageSelector( q[0] );
            fail( q[0] );
         } catch( InvalidSelectorException e ) {
            assertEquals( q[0], q[1], e.getMessage() );
         }
         try {
            selects( q[0] );
            fail( q[0] );
         } catch( InvalidSelectorException e ) {
            assertEquals( q[0], q[1], e.getMessage() );
         }
      }
   }

   @Test
   public void refusesMissingQueryOrMessage() throws Exception
   {
      // Three distinct texts tell which input is missing: a null query, a query with no message
      // stored, and a null message passed to the two-argument call.
      try {
         new MessageSelector().setQuery( null );
         fail();
      } catch( MessageSelectorException e ) {
         assertEquals( "Query is not set or is null", e.getMessage() );
      }
      try {
         new MessageSelector( "name = 'SUN'" ).isMessageSelected();
         fail();
      } catch( MessageSelectorException e ) {
         assertEquals( "Message is not set", e.getMessage() );
      }
      try {
         new MessageSelector().isMessageSelected( null, "name = 'SUN'" );
         fail();
      } catch( MessageSelectorException e ) {
         assertEquals( "Message is not set or is null", e.getMessage() );
      }
   }
}
