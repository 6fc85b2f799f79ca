/*
 * Adapts a wire-level message object to the JMS Message interface, keeping the wire object in
 * _message and routing every header and property read or write through it. Header getters supply
 * defaults where the wire value is -1 or missing, and setters validate ID formats and fill in
 * destination details taken from the owning session's connection. Typed property accessors store
 * every value as its string text with a type code and convert on read. String properties and text
 * escaping follow class-wide switches loaded by setConfiguration. clearBody and clearProperties
 * keep a snapshot that onRedeliver puts back, and createMessage copies any JMS message into the
 * matching implementation.
 */
package org.pelrenor.jms.message;

import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;
import javax.jms.ObjectMessage;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.pelrenor.jms.base.ConnectionMessageHandler;
import org.pelrenor.jms.base.DestinationImpl;
import org.pelrenor.jms.base.JNDITopicQueue;
import org.pelrenor.jms.base.MessageSchema;
import org.pelrenor.jms.base.SessionImpl;
import org.pelrenor.util.Open3Error;
import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.config.ConfigException;
import org.pelrenor.xstp.config.CoreComponent;
import org.pelrenor.xstp.message.XSTPBase;
import org.pelrenor.xstp.message.XSTPData;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPMessage;
import org.pelrenor.xstp.message.XSTPSuperID;
import org.w3c.dom.Document;

/**
 * The read/write state fields gate property setters, and every accessor throws JMSException when
 * _message is null, except getAckID, which returns null.
 */
public class MessageImpl implements Message {
	//-------------------------------------------------------------------
	protected static boolean _enableMultiPart = false ;
	protected static int _multiPartSize = 655356 ;
	protected static boolean _enableXMLMessages = false ;
	protected static boolean _enableXMLProperties = false ;
	protected static boolean _escapeTextBody = true ;
	protected static boolean _escapeStringProperties = true ;
	private boolean _enableXMLPropertySupport = false ;
	/**
	 * The wire object behind this message; methods that cast it to XSTPMessage need it to be one.
	 */
	protected XSTPData _message = null ;
	/**
	 * Used to resolve the connection instance number for destinations, to choose queue or topic
	 * for an untyped reply-to, and to acknowledge.
	 */
	private Session _session = null ;
	private int _bodyState ; // 0 = read-only, 1 = read/write, 2 = write-only
	private int _propertyState ; // see above...
	/**
	 * Snapshot taken by clearBody or clearProperties; onRedeliver swaps it back in once and then
	 * drops it.
	 */
	private XSTPData _oldMessage = null ;
	
	/**
	 * Only STATE_READONLY is compared against in this class: the property setters reject writes in
	 * that state, while the body state is only stored here.
	 */
	protected final int STATE_READONLY = 0 ;
	protected final int STATE_READWRITE = 1 ;
	protected final int STATE_WRITEONLY = 2 ;

	//====================================================================
	public MessageImpl (Session sess) {
		_session = sess ;
		setBodyState (STATE_READWRITE) ;
		setPropertyState (STATE_READWRITE) ;
		_message = new XSTPData () ;
		_message.setDataType (0) ;
		}
	//====================================================================
	public MessageImpl (Session sess, XSTPData message) {
		_session = sess ;
		setBodyState (STATE_READWRITE) ;
		setPropertyState (STATE_READWRITE) ;
		_message = message ;
		}
	//====================================================================
	public static void setConfiguration (CoreComponent cc) throws JMSException {
		try {
			_enableMultiPart = cc.getParam (MessageSchema.ENABLE_MULTI_PART).booleanValue () ;
			_multiPartSize = cc.getParam (MessageSchema.MULTI_PART_SIZE).intValue () ;
			_enableXMLMessages = cc.getParam (MessageSchema.ENABLE_XML_MESSAGE).booleanValue () ;
			_enableXMLProperties = cc.getParam (MessageSchema.ENABLE_XML_PROPERTIES).booleanValue () ;
			_escapeTextBody = cc.getParam (MessageSchema.ESCAPE_BODY_TEXT).booleanValue () ;
			_escapeStringProperties = cc.getParam (MessageSchema.ESCAPE_PROPERTIES).booleanValue () ;
			}
		catch (ConfigException ce) {
			JMSException jce = new JMSException ("Could not extract config settings") ;
			jce.setLinkedException (ce) ;
			throw jce ;
			}
		}
	//--------------------------------------------------------------------
	//                    Methods from Message interface
	//--------------------------------------------------------------------
	public String getJMSMessageID () throws JMSException {
		if (_message != null) {
			return ((XSTPMessage) _message).getJMSMessageID () ;
			}
		throw new JMSException ("Message not initalized.") ;
		}
	//--------------------------------------------------------------------
	public long getJMSTimestamp () throws JMSException {
		// XSTP
		if (_message != null) {
			return _message.getJMSTimestamp () ;
			}
		throw new JMSException ("Message not initialized.") ;
		}
	//--------------------------------------------------------------------
	public byte [] getJMSCorrelationIDAsBytes () throws JMSException {
		if (_message != null) {
			// Goes through getJMSCorrelationID so both forms share one stored string.
			String corrIDString = getJMSCorrelationID () ;
			if (corrIDString == null) {
				return (null) ;
				}
			// Encodes with the platform default charset, the same one setJMSCorrelationIDAsBytes
			// uses to decode.
			return (corrIDString.getBytes ()) ;
			}
		throw new JMSException ("Message not initialized.") ;
		}
	//--------------------------------------------------------------------
	public String getJMSCorrelationID () throws JMSException {
		if (_message != null) {
			return _message.getJMSCorrelationID () ;
			}
		throw new JMSException ("Message not initialized.") ;
		}
	//--------------------------------------------------------------------
	public Destination getJMSReplyTo () throws JMSException {
		// XSTPData
		if (_message != null) {
			// Builds a new Destination wrapper from the stored descriptor on each call, or returns
			// null when no reply-to was set.
			XSTPDestination destDesc = _message.getJMSReplyTo () ;
			if (destDesc != null) {
				return DestinationImpl.createDestination (destDesc) ;
				}
			else {
				return (null) ;
				}
			}
		throw new JMSException ("Message not initialized.") ;
		}
	//--------------------------------------------------------------------
	public Destination getJMSDestination () throws JMSException {
		// XSTPMessage
		if (_message != null) {
			// A missing destination is reported as null instead of passing null to
			// createDestination.
			if (((XSTPMessage) _message).getJMSDestination () == null) {
				return null ;
				}
			return DestinationImpl.createDestination (
				((XSTPMessage) _message).getJMSDestination ()) ;
			
			}
		throw new JMSException ("Message not initialized.") ;
		}
	//--------------------------------------------------------------------
	public int getJMSDeliveryMode () throws JMSException {
		if (_message != null) {
			int deliver = ((XSTPMessage) _message).getJMSDeliveryMode () ;
			// -1 marks a delivery mode that was never set, which is reported as PERSISTENT; any
			// other stored value is returned unchanged.
			if (deliver == -1) {
				deliver = DeliveryMode.PERSISTENT ;
				}
			return deliver ;
			}
		throw new JMSException ("Message not initialized.") ;
		}
	//--------------------------------------------------------------------
	public boolean getJMSRedelivered () throws JMSException {
		// XSTPData
		if (_message != null) {
			return Boolean.valueOf (_message.getJMSRedelivered()).booleanValue () ;
			}
		throw new JMSException ("Message not initialized.") ;
		}
	//--------------------------------------------------------------------
	public String getJMSType () throws JMSException {
		// XSTPData
		if (_message != null) {
			return _message.getJMSType () ;
			}
		throw new JMSException ("Message not initialized.") ;
		}
	//--------------------------------------------------------------------
	public long getJMSExpiration () throws JMSException {
		// XSTPData
		if (_message != null) {
			return _message.getJMSExpiration () ;
			}
		throw new JMSException ("Message not initialized.") ;
		}
	//--------------------------------------------------------------------
	public int getJMSPriority () throws JMSException {
		if (_message != null) {
			int priority = ((XSTPMessage) _message).getJMSPriority () ;
			// -1 marks an unset priority and maps to Message.DEFAULT_PRIORITY; for example, a
			// message never given a priority reports 4.
			if (priority == -1) {
				priority = Message.DEFAULT_PRIORITY ;
				}
			return priority ;
			}
		throw new JMSException ("Message not initialized.") ;
		}
	//--------------------------------------------------------------------
	public String getClientID () throws JMSException {
		// XSTPData
		if (_message != null) {
			// The super ID bundles client, session, consumer, message and durable IDs; without
			// one, the string IDs read as null and the numeric ones as -1.
			XSTPSuperID superID = _message.getSuperID () ;
			if (superID != null) {
				return superID.getClientID () ;
				}
			else {
				return null ;
				}
			}
		throw new JMSException ("Message not initialized.") ;
		}
	//--------------------------------------------------------------------
	public int getSessionID () throws JMSException {
		// XSTPData
		if (_message != null) {
			XSTPSuperID superID = _message.getSuperID () ;
			if (superID != null) {
				return superID.getSessionID () ;
				}
			else {
				return -1 ;
				}
			}
		throw new JMSException ("Message not initialized.") ;
		}
	//--------------------------------------------------------------------
	public int getProducerID () throws JMSException {
		// XSTPData
		return getConsumerID () ;
		}
	//--------------------------------------------------------------------
	public int getConsumerID () throws JMSException {
		// XSTPData
		if (_message != null) {
			XSTPSuperID superID = _message.getSuperID () ;
			if (superID != null) {
				return superID.getConsumerID () ;
				}
			else {
				return -1 ;
				}
			}
		throw new JMSException ("Message not initialized.") ;
		}
	//--------------------------------------------------------------------
	public long getMessageID () throws JMSException {
		// XSTPData
		if (_message != null) {
			XSTPSuperID superID = _message.getSuperID () ;
			if (superID != null) {
				return superID.getMessageID () ;
				}
			else {
				return -1 ;
				}
			}
		throw new JMSException ("Message not initialized.") ;
		}
	//--------------------------------------------------------------------
	public String getDurableID () throws JMSException {
		// XSTPData
		if (_message != null) {
			XSTPSuperID superID = _message.getSuperID () ;
			if (superID != null) {
				return superID.getDurableID () ;
				}
			else {
				return null ;
				}
			}
		throw new JMSException ("Message not initialized.") ;
		}
	//--------------------------------------------------------------------
	public Open3GUID getAckID () throws JMSException {
		// XSTPData
		if (_message != null) {
			// Unlike the other getters, this returns null for an uninitialized message instead of
			// throwing.
			return (_message.getAckID ()) ;
			}
		else {
			return null ;
			}
		}
	//--------------------------------------------------------------------
	public void setJMSMessageID (String id) throws JMSException {
		// XSTPMessage
		if (_message != null) {
			//-----------------------------------------------------------
			// Test that the ID conforms to a GUID
			if (id != null) {
				// The first three characters are cut off without checking that they are "ID:", and
				// the rest must parse as a GUID; any failure, including an id shorter than three
				// characters, becomes a JMSException. A null id skips the check and is stored.
				try {
					new Open3GUID (id.substring ("ID:".length ())) ;
					}
				catch (Exception e) {
					throw new JMSException (
						"Invalid ID - does not conform to valid messageID") ;
					}
				}
			//-----------------------------------------------------------
			((XSTPMessage) _message).setJMSMessageID (id) ;
			}
		else {
			throw new JMSException ("Message not initialized.") ;
			}
		}
	//--------------------------------------------------------------------
	public void setJMSMessageID (String id, boolean check) throws JMSException {
		// Passing false skips the GUID check, so any string, even one without the prefix, is
		// stored directly.
		if (check) {
			setJMSMessageID (id) ;
			}
		else {
			if (_message == null) {
				throw new JMSException ("Message not initialized.") ;
				}
			((XSTPMessage) _message).setJMSMessageID (id) ;
			}
		}
	//--------------------------------------------------------------------
	public void setJMSTimestamp (long timestamp) throws JMSException {
		// XSTPData
		if (_message != null) {
			_message.setJMSTimestamp (timestamp) ;
			}
		else {
			throw new JMSException ("Message not initialized.") ;
			}
		}
	//--------------------------------------------------------------------
	public void setJMSCorrelationIDAsBytes (byte [] correlationID) throws JMSException {
		if (_message != null) {
			// Decoded with the platform default charset, then checked and stored like a string
			// correlation ID.
			setJMSCorrelationID (new String (correlationID)) ;
			}
		else {
			throw new JMSException ("Message not initialized.") ;
			}
		}
	//--------------------------------------------------------------------
	public void setJMSCorrelationID (String correlationID) throws JMSException {
		// XSTPData
		if (_message != null) {
			//-----------------------------------------------------------
			if (correlationID != null && correlationID.startsWith ("ID:")) {
				// Only values that start with "ID:" must hold a valid GUID after the prefix;
				// application-defined values without it, or null, are stored unchecked.
				try {
					new Open3GUID (correlationID.substring ("ID:".length ())) ;
					}
				catch (Exception e) {
					throw new JMSException (
						"Invalid ID - does not conform to valid messageID") ;
					}
				}
			//-----------------------------------------------------------
			_message.setJMSCorrelationID (correlationID) ;
			}
		else {
			throw new JMSException ("Message not initialized") ;
			}
		}
	//--------------------------------------------------------------------
	public void setJMSReplyTo (Destination replyTo) throws JMSException {
		// XSTPData
		if (! (replyTo instanceof DestinationImpl)) {
			throw new JMSException ("Illegal destination argument") ;
			}
		if (replyTo instanceof JNDITopicQueue) {
			DestinationImpl dest = (JNDITopicQueue) replyTo ;
			// An instance number of zero or less is taken from the session's connection; this
			// requires the session to be a SessionImpl whose connection is a
			// ConnectionMessageHandler.
			if (dest.getInstanceNum () <= 0) {
				// Find it
				dest.setInstanceNum (((ConnectionMessageHandler)
					((SessionImpl) _session).getConnection ()).getInstanceNum ()) ;
				}
			// Unknown type: derive queue (2) or topic (1) from the session
			if (dest.getType () == XSTPDestination.IDX_DT_UNKNOWN) {
				if (_session instanceof QueueSession) {
					dest.setType (DestinationImpl.OPEN3_QUEUE) ;
					}
				else {
					dest.setType (DestinationImpl.OPEN3_TOPIC) ;
					}
				}
			}
		if (_message != null) {
			// The stored descriptor comes from the destination after any changes made above.
			_message.setJMSReplyTo (
				((DestinationImpl) replyTo).getXSTPDestination ()) ;
			}
		else {
			throw new JMSException ("Message not initialized.") ;
			}
		}
	//--------------------------------------------------------------------
	public void setJMSDestination (Destination dest) throws JMSException {
		if (! (dest instanceof DestinationImpl)) {
			throw new JMSException ("Illegal destination argument") ;
			}
		// As with reply-to, a non-positive instance number is filled in from the connection of the
		// session before the descriptor is stored.
		if (((DestinationImpl) dest).getInstanceNum () <= 0) {
			// Find it
			((DestinationImpl) dest).setInstanceNum (((ConnectionMessageHandler)
				((SessionImpl) _session).getConnection ()).getInstanceNum ()) ;
			}
		if (_message != null) {
			((XSTPMessage) _message).setJMSDestination (
				((DestinationImpl) dest).getXSTPDestination ()) ;
			}
		else {
			throw new JMSException ("Message not initialized.") ;
			}
		}
	//--------------------------------------------------------------------
	public void setJMSDeliveryMode (int deliver) throws JMSException {
		if (_message != null) {
			((XSTPMessage) _message).setJMSDeliveryMode (deliver) ;
			}
		else {
			throw new JMSException ("Message not initialized.") ;
			}
		}
	//--------------------------------------------------------------------
	public void setJMSRedelivered (boolean redeliver) throws JMSException {
		// XSTPData
		if (_message != null) {
			_message.setJMSRedelivered (redeliver) ;
			}
		else {
			throw new JMSException ("Message not initialized.") ;
			}
		}
	//--------------------------------------------------------------------
	public void setJMSType (String msgType) throws JMSException {
		// XSTPData
		if (_message != null) {
			_message.setJMSType (msgType) ;
			}
		else {
			throw new JMSException ("Message not initialized") ;
			}
		}
	//--------------------------------------------------------------------
	public void setJMSExpiration (long expire) throws JMSException {
		// XSTPData
		if (_message != null) {
			_message.setJMSExpiration (expire) ;
			}
		else {
			throw new JMSException ("Message not initialized.") ;
			}
		}
	//--------------------------------------------------------------------
	public void setJMSPriority (int priority) throws JMSException {
		if (_message != null) {
			((XSTPMessage) _message).setJMSPriority (priority) ;
			}
		else {
			throw new JMSException ("Message not initialized.") ;
			}
		}
	//--------------------------------------------------------------------
	public void setClientID (String clientID) throws JMSException {
		// XSTPData
		if (_message != null) {
			// The super ID is created on demand and always stored back, so setting one ID on a
			// message without a super ID leaves the others at their new object's defaults.
			XSTPSuperID superID = _message.getSuperID () ;
			if (superID == null) {
				superID = new XSTPSuperID () ;
				}
			superID.setClientID (clientID) ;
			_message.setSuperID (superID) ;
			}
		else {
			throw new JMSException ("Message not initialized.") ;
			}
		}
	//--------------------------------------------------------------------
	public void setSessionID (int sessionID) throws JMSException {
		// XSTPData
		if (_message != null) {
			XSTPSuperID superID = _message.getSuperID () ;
			if (superID == null) {
				superID = new XSTPSuperID () ;
				}
			superID.setSessionID (sessionID) ;
			_message.setSuperID (superID) ;
			}
		else {
			throw new JMSException ("Message not initialized.") ;
			}
		}
	//--------------------------------------------------------------------
	public void setProducerID (int producerID) throws JMSException {
		// XSTPData
		setConsumerID (producerID) ;
		}
	//--------------------------------------------------------------------
	public void setConsumerID (int consumerID) throws JMSException {
		// XSTPData
		if (_message != null) {
			XSTPSuperID superID = _message.getSuperID () ;
			if (superID == null) {
				superID = new XSTPSuperID () ;
				}
			superID.setConsumerID (consumerID) ;
			_message.setSuperID (superID) ;
			}
		else {
			throw new JMSException ("Message not initialized.") ;
			}
		}
	//--------------------------------------------------------------------
	public void setMessageID (long messageID) throws JMSException {
		// XSTPData
		if (_message != null) {
			XSTPSuperID superID = _message.getSuperID () ;
			if (superID == null) {
				superID = new XSTPSuperID () ;
				}
			superID.setMessageID (messageID) ;
			_message.setSuperID (superID) ;
			}
		else {
			throw new JMSException ("Message not initialized.") ;
			}
		}
	//--------------------------------------------------------------------
	public void setDurableID (String durableID) throws JMSException {
		// XSTPData
		if (_message != null) {
			XSTPSuperID superID = _message.getSuperID () ;
			if (superID == null) {
				superID = new XSTPSuperID () ;
				}
			superID.setDurableID (durableID) ;
			_message.setSuperID (superID) ;
			}
		else {
			throw new JMSException ("Message not initialized.") ;
			}
		}
	//--------------------------------------------------------------------
	public void setAckID (Open3GUID ackID) throws JMSException {
		// XSTPData
		if (_message != null) {
			_message.setAckID (ackID) ;
			}
		else {
			throw new JMSException ("Message not initialized.") ;
			}
		}
	//--------------------------------------------------------------------
	// Property type codes: -1 = none, 0 = boolean, 1 = byte, 3 = short,
	// 4 = int, 5 = long, 6 = float, 7 = double, 8 = string, 10 = XML
	//--------------------------------------------------------------------
	public boolean getBooleanProperty (String name) throws JMSException {
		if (_message != null) {
			// Each typed getter switches on the stored type code and widens only where the JMS
			// conversion table allows it; the value text always comes through getStringProperty,
			// so it is unescaped first when escaping is on.
			switch (((XSTPMessage) _message).getPropertyType (name)) {
				case -1 :
					// A missing property parses a null string, which Boolean.valueOf turns into
					// false.
					return Boolean.valueOf (null).booleanValue () ;
				case XSTPMessage.IDX_PROP_BOOLEAN :
				case XSTPMessage.IDX_PROP_STRING :
				case XSTPMessage.IDX_PROP_XML :
					// Any text other than "true" in any letter case reads as false; for example, a
					// string property "yes" gives false instead of an error.
					return Boolean.valueOf (getStringProperty (name)).booleanValue () ;
				default :
					throw new MessageFormatException ("Invalid type for " +
						"property " + name + ".") ;
				}
			}
		else {
			throw new JMSException ("Message not initialized.") ;
			}
		}
	//--------------------------------------------------------------------
	public byte getByteProperty (String name) throws JMSException {
		if (_message != null) {
			switch (((XSTPMessage) _message).getPropertyType (name)) {
				case -1 :
					// For a missing property the numeric getters parse a null string, which throws
					// instead of returning a default, as JMS requires for absent numeric
					// properties.
					return Byte.valueOf (null).byteValue () ;
				case XSTPMessage.IDX_PROP_BYTE :
				case XSTPMessage.IDX_PROP_STRING :
				case XSTPMessage.IDX_PROP_XML :
					return Byte.valueOf (getStringProperty (name)).byteValue () ;
				default :
					throw new MessageFormatException ("Invalid type for " +
						"property " + name + ".") ;
				}
			}
		else {
			throw new JMSException ("Message not initialized.") ;
			}
		}
	//--------------------------------------------------------------------
	public short getShortProperty (String name) throws JMSException {
		if (_message != null) {
			switch (((XSTPMessage) _message).getPropertyType (name)) {
				case -1 :
					return Short.valueOf (null).shortValue () ;
				case XSTPMessage.IDX_PROP_BYTE :
					// A byte property is parsed as a Byte and then widened, so "-7" stored as byte
					// reads as short -7.
					return Byte.valueOf (getStringProperty (name)).shortValue () ;
				case XSTPMessage.IDX_PROP_SHORT :
				case XSTPMessage.IDX_PROP_STRING :
				case XSTPMessage.IDX_PROP_XML :
					return Short.valueOf (getStringProperty (name)).shortValue () ;
				default :
					throw new MessageFormatException ("Invalid type for " +
						"property " + name + ".") ;
				}
			}
		else {
			throw new JMSException ("Message not initialized.") ;
			}
		}
	//--------------------------------------------------------------------
	public int getIntProperty (String name) throws JMSException {
		if (_message != null) {
			switch (((XSTPMessage) _message).getPropertyType (name)) {
				case -1 :
					return Integer.valueOf (null).intValue () ;
				case XSTPMessage.IDX_PROP_BYTE :
					// Narrower stored types are parsed with their own type before widening; a
					// string property such as "3000000000" would throw NumberFormatException here,
					// since it does not fit an int.
					return Byte.valueOf (getStringProperty (name)).intValue () ;
				case XSTPMessage.IDX_PROP_SHORT :
					return Short.valueOf (getStringProperty (name)).intValue () ;
				case XSTPMessage.IDX_PROP_INT :
				case XSTPMessage.IDX_PROP_STRING :
				case XSTPMessage.IDX_PROP_XML :
					return Integer.valueOf (getStringProperty (name)).intValue () ;
				default :
					throw new MessageFormatException ("Invalid type for " +
						"property " + name + ".") ;
				}
			}
		else {
			throw new JMSException ("Message not initialized.") ;
			}
		}
	//--------------------------------------------------------------------
	public long getLongProperty (String name) throws JMSException {
		if (_message != null) {
			switch (((XSTPMessage) _message).getPropertyType (name)) {
				case -1 :
					return Long.valueOf (null).longValue () ;
				case XSTPMessage.IDX_PROP_BYTE :
					return Byte.valueOf (getStringProperty (name)).longValue () ;
				case XSTPMessage.IDX_PROP_SHORT :
					return Short.valueOf (getStringProperty (name)).longValue () ;
				case XSTPMessage.IDX_PROP_INT :
					return Integer.valueOf (getStringProperty (name)).longValue () ;
				case XSTPMessage.IDX_PROP_LONG :
				case XSTPMessage.IDX_PROP_STRING :
				case XSTPMessage.IDX_PROP_XML :
					// Long also accepts string and XML text, which must parse as a decimal long or
					// the call throws NumberFormatException.
					return Long.valueOf (getStringProperty (name)).longValue () ;
				default :
					throw new MessageFormatException ("Invalid type for " +
						"property " + name + ".") ;
				}
			}
		else {
			throw new JMSException ("Message not initialized.") ;
			}
		}
	//--------------------------------------------------------------------
	public float getFloatProperty (String name) throws JMSException {
		if (_message != null) {
			switch (((XSTPMessage) _message).getPropertyType (name)) {
				case -1 :
					return Float.valueOf (null).floatValue () ;
				case XSTPMessage.IDX_PROP_FLOAT :
				case XSTPMessage.IDX_PROP_STRING :
				case XSTPMessage.IDX_PROP_XML :
					return Float.valueOf (getStringProperty (name)).floatValue () ;
				default :
					throw new MessageFormatException ("Invalid type for " +
						"property " + name + ".") ;
				}
			}
		else {
			throw new JMSException ("Message not initialized.") ;
			}
		}
	//--------------------------------------------------------------------
	public double getDoubleProperty (String name) throws JMSException {
		if (_message != null) {
			switch (((XSTPMessage) _message).getPropertyType (name)) {
				case -1 :
					return Double.valueOf (null).doubleValue () ;
				case XSTPMessage.IDX_PROP_FLOAT :
					// A float property is parsed as a Float and widened, so its double value is
					// the float's exact binary value: "0.1" stored as float reads back as about
					// 0.10000000149.
					return Float.valueOf (getStringProperty (name)).doubleValue () ;
				case XSTPMessage.IDX_PROP_DOUBLE :
				case XSTPMessage.IDX_PROP_STRING :
				case XSTPMessage.IDX_PROP_XML :
					return Double.valueOf (getStringProperty (name)).doubleValue () ;
				default :
					throw new MessageFormatException ("Invalid type for " +
						"property " + name + ".") ;
				}
			}
		else {
			throw new JMSException ("Message not initialized.") ;
			}
		}
	//--------------------------------------------------------------------
	public String getStringProperty (String name) throws JMSException {
		// XSTPMessage
		if (_message != null) {
			// Works for any stored type, returning its text form; a property that exists with a
			// null value reads as an empty string, while an absent one reads as null.
			if (propertyExists (name)) {
				if (((XSTPMessage) _message).getProperty (name) == null) {
					return new String () ;
					}
				else {
					// Escaping is controlled by one class-wide switch, so a value written under
					// one setting and read under the other comes back with escape sequences, or
					// has them decoded when it did not contain any.
					if (_escapeStringProperties) {
						return descapeTags (((XSTPMessage) _message).getProperty (name)) ;
						}
					else {
						return ((XSTPMessage) _message).getProperty (name) ;
						}
					}
				}
			else {
				return (null) ;
				}
			}
		else {
			throw new JMSException ("Message not initialized.") ;
			}
		}
	//--------------------------------------------------------------------
	public Document getXMLProperty (String name) throws JMSException {
		if (! _enableXMLPropertySupport) {
			throw new IllegalStateException ("XML property support not enabled") ;
			}
		if (_message != null) {
			switch (((XSTPMessage) _message).getPropertyType (name)) {
				case -1 :
					return (null) ;
				case XSTPMessage.IDX_PROP_STRING :
					throw new IllegalStateException ("XML property support not yet implemented") ;
				case XSTPMessage.IDX_PROP_XML :
					throw new IllegalStateException ("XML property support not yet implemented") ;
				default :
					throw new MessageFormatException ("Invalid type for " +
						"property " + name + ".") ;
				}
			}
		else {
			throw new JMSException ("Message not initialized.") ;
			}
		}
	//--------------------------------------------------------------------
	public Object getObjectProperty (String name) throws JMSException {
		// XSTPMessage
		if (_message != null) {
			// Rebuilds a wrapper object of the stored type from the property's text; the XML type
			// and any unknown code fall through to the generic JMSException.
			switch (((XSTPMessage) _message).getPropertyType (name)) {
				case -1 :
					return (null) ;
				// Boolean parsing here is lenient in the same way as getBooleanProperty, with
				// anything other than "true" giving false.
				case XSTPMessage.IDX_PROP_BOOLEAN :
					return new Boolean (
						((XSTPMessage) _message).getProperty (name)) ;
				case XSTPMessage.IDX_PROP_BYTE :
					return new Byte (
						((XSTPMessage) _message).getProperty (name)) ;
				case XSTPMessage.IDX_PROP_STRING :
					// Only string properties are unescaped; numeric text never contains escapable
					// characters.
					if (_escapeStringProperties) {
						return new String (descapeTags (
							((XSTPMessage) _message).getProperty (name))) ;
						}
					else {
						return new String (
							((XSTPMessage) _message).getProperty (name)) ;
						}
				case XSTPMessage.IDX_PROP_SHORT :
					return new Short (
						((XSTPMessage) _message).getProperty (name)) ;
				case XSTPMessage.IDX_PROP_INT :
					return new Integer (
						((XSTPMessage) _message).getProperty (name)) ;
				case XSTPMessage.IDX_PROP_LONG :
					return new Long (
						((XSTPMessage) _message).getProperty (name)) ;
				case XSTPMessage.IDX_PROP_FLOAT :
					return new Float (
						((XSTPMessage) _message).getProperty (name)) ;
				case XSTPMessage.IDX_PROP_DOUBLE :
					return new Double (
						((XSTPMessage) _message).getProperty (name)) ;
				default :
					throw new JMSException ("Unknown type error has occured.") ;
				}
			}
		else {
			throw new JMSException ("Message not initialized.") ;
			}
		}
	//--------------------------------------------------------------------
	public Enumeration getPropertyNames () throws JMSException {
		if (_message != null) {
			return ((XSTPMessage) _message).getPropertyNames () ;
			}
		else {
			throw new JMSException ("Message not initialized.") ;
			}
		}
	//--------------------------------------------------------------------
	public void setBooleanProperty (String name, boolean value) throws JMSException {
		if (_message != null) {
			// Only the property state is checked; the body state plays no part in property writes.
			if (getPropertyState () == STATE_READONLY) {
				throw new MessageNotWriteableException ("Message properties READ_ONLY.") ;
				}
			// setProperty stores the value's toString text with the type code, so every property
			// type ends up as a string on the wire.
			setProperty (name, Boolean.valueOf (value), XSTPMessage.IDX_PROP_BOOLEAN) ;
			}
		else {
			throw new JMSException ("Message not initialized.") ;
			}
		}
	//--------------------------------------------------------------------
	public void setByteProperty (String name, byte value) throws JMSException {
		if (_message != null) {
			if (getPropertyState () == STATE_READONLY) {
				throw new MessageNotWriteableException ("Message properties READ_ONLY.") ;
				}
			setProperty (name, Byte.valueOf (value), XSTPMessage.IDX_PROP_BYTE) ;
			}
		else {
			throw new JMSException ("Message not initialized.") ;
			}
		}
	//--------------------------------------------------------------------
	public void setShortProperty (String name, short value) throws JMSException {
		if (_message != null) {
			if (getPropertyState () == STATE_READONLY) {
				throw new MessageNotWriteableException ("Message properties READ_ONLY.") ;
				}
			setProperty (name, Short.valueOf (value), XSTPMessage.IDX_PROP_SHORT) ;
			}
		else {
			throw new JMSException ("Message not initialized.") ;
			}
		}
	//--------------------------------------------------------------------
	public void setIntProperty (String name, int value) throws JMSException {
		if (_message != null) {
			if (getPropertyState () == STATE_READONLY) {
				throw new MessageNotWriteableException ("Message properties READ_ONLY.") ;
				}
			setProperty (name, Integer.valueOf (value), XSTPMessage.IDX_PROP_INT) ;
			}
		else {
			throw new JMSException ("Message not initialized.") ;
			}
		}
	//--------------------------------------------------------------------
	public void setLongProperty (String name, long value) throws JMSException {
		if (_message != null) {
			if (getPropertyState () == STATE_READONLY) {
				throw new MessageNotWriteableException ("Message properties READ_ONLY.") ;
				}
			setProperty (name, Long.valueOf (value), XSTPMessage.IDX_PROP_LONG) ;
			}
		else {
			throw new JMSException ("Message not initialized.") ;
			}
		}
	//--------------------------------------------------------------------
	public void setFloatProperty (String name, float value) throws JMSException {
		if (_message != null) {
			if (getPropertyState () == STATE_READONLY) {
				throw new MessageNotWriteableException ("Message properties READ_ONLY.") ;
				}
			setProperty (name, Float.valueOf (value), XSTPMessage.IDX_PROP_FLOAT) ;
			}
		else {
			throw new JMSException ("Message not initialized.") ;
			}
		}
	//--------------------------------------------------------------------
	public void setDoubleProperty (String name, double value) throws JMSException {
		if (_message != null) {
			if (getPropertyState () == STATE_READONLY) {
				throw new MessageNotWriteableException ("Message properties READ_ONLY.") ;
				}
			setProperty (name, Double.valueOf (value), XSTPMessage.IDX_PROP_DOUBLE) ;
			}
		else {
			throw new JMSException ("Message not initialized.") ;
			}
		}
	//--------------------------------------------------------------------
	public void setStringProperty (String name, String value) throws JMSException {
		if (_message != null) {
			if (getPropertyState () == STATE_READONLY) {
				throw new MessageNotWriteableException ("Message properties READ_ONLY.") ;
				}
			if (_escapeStringProperties) {
				// escapeTags keeps a null value null, but setProperty then calls toString on it,
				// which fails and is reported as "error setting property".
				setProperty (name, escapeTags (value), XSTPMessage.IDX_PROP_STRING) ;
				}
			else {
				setProperty (name, value, XSTPMessage.IDX_PROP_STRING) ;
				}
			}
		else {
			throw new JMSException ("Message not initialized.") ;
			}
		}
	//--------------------------------------------------------------------
	public void setXMLProperty (String name, Document value) throws JMSException {
		if (! _enableXMLPropertySupport) {
			throw new IllegalStateException ("XML property support not enabled") ;
			}
		if (_message != null) {
			if (getPropertyState () == STATE_READONLY) {
				throw new MessageNotWriteableException ("Message properties READ_ONLY.") ;
				}
			throw new IllegalStateException ("XML property support not yet implemented") ;
			}
		else {
			throw new JMSException ("Message not initialized.") ;
			}
		}
	//--------------------------------------------------------------------
	public void setObjectProperty (String name, Object value) throws JMSException {
		if (_message != null) {
			if (getPropertyState () == STATE_READONLY) {
				throw new MessageNotWriteableException ("Message properties READ_ONLY.") ;
				}
			// The instanceof chain decides the stored type code; a null value matches no branch
			// and is rejected with MessageFormatException, as is any other class.
			if (value instanceof Boolean) {
				setProperty (name, value.toString (), XSTPMessage.IDX_PROP_BOOLEAN) ;
				}
			else if (value instanceof Byte) {
				setProperty (name, value.toString (), XSTPMessage.IDX_PROP_BYTE) ;
				}
			else if (value instanceof Short) {
				setProperty (name, value.toString (), XSTPMessage.IDX_PROP_SHORT) ;
				}
			else if (value instanceof Integer) {
				setProperty (name, value.toString (), XSTPMessage.IDX_PROP_INT) ;
				}
			else if (value instanceof Long) {
				setProperty (name, value.toString (), XSTPMessage.IDX_PROP_LONG) ;
				}
			else if (value instanceof Float) {
				setProperty (name, value.toString (), XSTPMessage.IDX_PROP_FLOAT) ;
				}
			else if (value instanceof Double) {
				setProperty (name, value.toString (), XSTPMessage.IDX_PROP_DOUBLE) ;
				}
			else if (value instanceof String) {
				if (_escapeStringProperties) {
					// Strings are escaped here as in setStringProperty so that getObjectProperty
					// and getStringProperty can unescape them the same way.
					setProperty (name, escapeTags (value.toString ()), XSTPMessage.IDX_PROP_STRING) ;
					}
				else {
					setProperty (name, value.toString (), XSTPMessage.IDX_PROP_STRING) ;
					}
				}
			else if (value instanceof Document) {
				throw new IllegalStateException ("XML property support not yet implemented") ;
				}
			else {
				throw new MessageFormatException ("Invalid object type for property " + name) ;
				}
			}
		else {
			throw new JMSException ("Message not initialized.") ;
			}
		}
	//--------------------------------------------------------------------
	public void acknowledge () throws JMSException {
		// Acknowledging does nothing unless the session is a SessionImpl in CLIENT_ACKNOWLEDGE
		// mode, where the session is asked to acknowledge this message.
		if (_session instanceof SessionImpl) {
			if (((SessionImpl) _session).getAcknowledgeMode () ==
				Session.CLIENT_ACKNOWLEDGE) {
				((SessionImpl) _session).acknowledge (this) ;
				}
			}
		}
	//--------------------------------------------------------------------
	public void clearBody () throws JMSException {
		if (_message != null) {
			// The clone is taken before clearing so that onRedeliver can restore the full message;
			// both states go back to read/write, so properties become writable again as well.
			_oldMessage = (XSTPData) _message.clone () ;
			setBodyState (STATE_READWRITE) ;
			setPropertyState (STATE_READWRITE) ;
			((XSTPMessage) _message).clearBody () ;
			}
		else {
			throw new JMSException ("Message not initialized.") ;
			}
		}
	//--------------------------------------------------------------------
	public void clearProperties () throws JMSException {
		if (_message != null) {
			// Keep a copy of this message so it can be restored
			// on redelivery
			_oldMessage = (XSTPData) _message.clone () ;
			((XSTPMessage) _message).clearProperties () ;
			// Clearing properties also makes the body writable again, matching clearBody.
			setBodyState (STATE_READWRITE) ;
			setPropertyState (STATE_READWRITE) ;
			}
		else {
			throw new JMSException ("Message not initialized.") ;
			}
		}
	//--------------------------------------------------------------------
	//                       Property helper methods
	//--------------------------------------------------------------------
	public boolean propertyExists (String value) throws JMSException {
		// XSTPMessage
		if (_message != null) {
			// A plain existence check on the wire object, used by getStringProperty to tell an
			// absent property from an empty one.
			return (((XSTPMessage) _message).propertyExists (value)) ;
			}
		else {
			throw new JMSException ("Message not initialized.") ;
			}
		}
	//--------------------------------------------------------------------
	public void setProperty (String name, Object value, int type) throws JMSException {
		// Public helper with no state or null-message check; any failure, including a null value's
		// toString, is wrapped in a JMSException with the cause linked.
		try {
			((XSTPMessage) _message).setProperty (name, value.toString (), type) ;
			}
		catch (Exception e) {
			JMSException je = new JMSException ("error setting property") ;
			je.setLinkedException (e) ;
			throw je ;
			}
		}
	//--------------------------------------------------------------------
	public void setProviderProperty (String name, Object value, int type) throws JMSException {
		// Same as setProperty but stores through the wire object's provider-property setter, again
		// with no read-only check.
		try {
			((XSTPMessage) _message).setProviderProperty (name, value.toString (), type) ;
			}
		catch (Exception e) {
			JMSException je = new JMSException ("error setting provider property") ;
			je.setLinkedException (e) ;
			throw je ;
			}
		}
	//--------------------------------------------------------------------
	//                  Protected methods (helper)
	//--------------------------------------------------------------------
	protected void setPropertyState (int state) {
		_propertyState = state ;
		}
	//--------------------------------------------------------------------
	protected int getPropertyState () {
		return _propertyState ;
		}
	//--------------------------------------------------------------------
	protected void setBodyState (int state) {
		_bodyState = state ;
		}
	//--------------------------------------------------------------------
	protected int getBodyState () {
		return _bodyState ;
		}
	//--------------------------------------------------------------------
	public void makeReadOnly () {
		// Locks both properties and body, so later property setters throw
		// MessageNotWriteableException until clearBody or clearProperties resets the states.
		setPropertyState (STATE_READONLY) ;
		setBodyState (STATE_READONLY) ;
		}
	//--------------------------------------------------------------------
	//                       Static (helper) MEthods
	//--------------------------------------------------------------------
	public static String createMessageID () {
		// Delegates ID generation to the wire message class; the result is not checked against the
		// GUID rule used by setJMSMessageID.
		return XSTPMessage.createMessageID () ;
		}
	//--------------------------------------------------------------------
	public static MessageImpl createMessage (Session sess, Message msg) throws JMSException {
		// The result is created on the given session, and only the body, properties, correlation
		// ID, qualifying reply-to and JMS type are copied; destination, delivery mode, priority,
		// expiration, timestamp and message ID stay unset.
		MessageImpl retVal = null ;
		// Body types are tested in the order bytes, map, object, stream, text, and a message of
		// none of these becomes a plain MessageImpl with no body.
		if (msg instanceof BytesMessage) {
			retVal = new BytesMessageImpl (sess) ;
			// Copies through a 256-byte buffer; readBytes returns -1 at the end, and a partial
			// last read is written with its real length, so a 600-byte body copies as 256, 256 and
			// 88.
			byte [] bytes = new byte [256] ;
			int numRead = 0 ;
			// Reading consumes the source's read position, so the source must be readable and is
			// left at its end.
			while ((numRead = ((BytesMessage) msg).readBytes (bytes)) != -1) {
				((BytesMessage) retVal).writeBytes (bytes, 0, numRead) ;
				}
			}
		else if (msg instanceof MapMessage) {
			retVal = new MapMessageImpl (sess) ;
			Enumeration names = ((MapMessage) msg).getMapNames () ;
			while (names.hasMoreElements ()) {
				String theName = (String) names.nextElement () ;
				((MapMessage) retVal).setObject (theName,
					((MapMessage) msg).getObject (theName)) ;
				}
			}
		else if (msg instanceof ObjectMessage) {
			retVal = new ObjectMessageImpl (sess) ;
			((ObjectMessage) retVal).setObject (((ObjectMessage) msg).getObject ()) ;
			}
		else if (msg instanceof StreamMessage) {
			retVal = new StreamMessageImpl (sess) ;
			try {
				while (true) {
					((StreamMessage) retVal).writeObject (
						((StreamMessage) msg).readObject ()) ;
					}
				}
			catch (MessageEOFException me) {
				// End of stream reached: the whole message has been copied
				}
			}
		else if (msg instanceof TextMessage) {
			retVal = new TextMessageImpl (sess) ;
			((TextMessage) retVal).setText (((TextMessage) msg).getText ()) ;
			}
		else {
			retVal = new MessageImpl (sess) ;
			}
		// Properties go through setObjectProperty, so source strings are escaped again under this
		// class's switch.
		Enumeration props = msg.getPropertyNames () ;
		while (props.hasMoreElements ()) {
			String aProp = (String) props.nextElement () ;
			retVal.setObjectProperty (aProp, msg.getObjectProperty (aProp)) ;
			}
		// The correlation ID passes through setJMSCorrelationID, so a source value starting with
		// "ID:" must hold a valid GUID after that prefix, or the copy fails.
		retVal.setJMSCorrelationID (msg.getJMSCorrelationID ()) ;
		// A reply-to from another provider is skipped, since setJMSReplyTo rejects anything that
		// is not a DestinationImpl.
		if (msg.getJMSReplyTo () instanceof DestinationImpl) {
			retVal.setJMSReplyTo (msg.getJMSReplyTo ()) ;
			}
		retVal.setJMSType (msg.getJMSType ()) ;
		return retVal ;
		}
	//--------------------------------------------------------------------
	public void onSend () throws JMSException {
		//----------------------------------------------------------------
		if (_message.getDataType () == -1) {
			// -1 marks a data type that was never set and becomes 0, the same value the
			// one-argument constructor assigns.
			_message.setDataType (0) ;
			}
		}
	// --------------------------------------------------------------------
	public void onRedeliver () throws JMSException {
		//----------------------------------------------------------------
		if (_oldMessage != null) {
			// Only the latest snapshot survives: after clearProperties and then clearBody, this
			// restores the message as it stood after the properties were cleared, not the
			// original.
			_message = _oldMessage ;
			_oldMessage = null ;
			}
		}
	//--------------------------------------------------------------------
	public String toString () {
		// Renders the wrapped wire object as indented XML, so printing a message needs _message to
		// be an XSTPBase.
		return getXML (true) ;
		}
	//--------------------------------------------------------------------
	public String getXML () {
		// Same XML without the pretty-print option.
		return ((XSTPBase) _message).getXML () ;
		}
	//--------------------------------------------------------------------
	public String getXML (boolean pretty) {
		return ((XSTPBase) _message).getXML (pretty) ;
		}
	//--------------------------------------------------------------------
	public static String escapeTags (String input) {
		//----------------------------------------------------------------
		// Escapes the following codes:
		// < = %1
		// > = %2
		// / = %3
		// & = %4
		// % = %0
		//----------------------------------------------------------------
		if (input == null) {
			return (null) ;
			}
		// Sized 10% above the input because each escaped character doubles; for example, a
		// 20-character input starts with room for 22.
		StringBuffer buf = new StringBuffer ((int) (input.length () * 1.1)) ;
		for (int i = 0 ; i < input.length () ; i++) {
			// Each of the five characters becomes '%' plus a digit; for example, "a<b/%" becomes
			// "a%1b%3%0".
			switch (input.charAt (i)) {
				case '<' :
					buf.append ('%') ;
					buf.append ('1') ;
					break ;
				case '>' :
					buf.append ('%') ;
					buf.append ('2') ;
					break ;
				case '/' :
					buf.append ('%') ;
					buf.append ('3') ;
					break ;
				case '&' :
					buf.append ('%') ;
					buf.append ('4') ;
					break ;
				// Escaping '%' itself as %0 keeps the mapping reversible: a literal "%1" is
				// written as "%01" and descapeTags turns it back into "%1", not "<".
				case '%' :
					buf.append ('%') ;
					buf.append ('0') ;
					break ;
				default :
					buf.append (input.charAt (i)) ;
				}
			}
		return buf.toString () ;
		}
	//--------------------------------------------------------------------
	public static String descapeTags (String input) {
		if (input == null) {
			return (null) ;
			}
		// The output can only shrink, since each two-character escape collapses to one character.
		StringBuffer buf = new StringBuffer (input.length ()) ;
		for (int i = 0 ; i < input.length () ; i++) {
			switch (input.charAt (i)) {
				case '%' :
					// The character after '%' is consumed by advancing i, so the loop resumes
					// after the pair.
					char escapeChar = input.charAt (++i) ;
					switch (escapeChar) {
						case '0' :
							buf.append ('%') ;
							break ;
						case '1' :
							buf.append ('<') ;
							break ;
						case '2' :
							buf.append ('>') ;
							break ;
						case '3' :
							buf.append ('/') ;
							break ;
						case '4' :
							buf.append ('&') ;
							break ;
						default :
							// An unrecognized pair is copied through unchanged and logged instead
							// of failing, so "%9" stays "%9".
							buf.append ('%').append (escapeChar) ;
							Open3Error.logMessage (4, 2, "MessageImpl",
								"descapeTags()", "Unknown escape char: " +
								escapeChar + " (" + (int) escapeChar + ")") ;
						}
					break ;
				default :
					buf.append (input.charAt (i)) ;
				}
			}
		return buf.toString () ;
		}
	//--------------------------------------------------------------------
	public XSTPData getXSTPMessage () {
		// Returns the field itself, so changes made through the result show up in this message.
		return _message ;
		}
	}
