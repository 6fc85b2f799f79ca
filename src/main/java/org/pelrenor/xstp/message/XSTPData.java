package org.pelrenor.xstp.message;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.message.schema.XSTPDataSchema;
import org.pelrenor.xstp.message.schema.XSTPMessageSchema;

/**
 * XSTPData is an XSTP data message carrying JMS standard and Open3 specific headers and properties.
 *
 */
public class XSTPData extends XSTPMessage implements XSTPDataSchema {

	//----------------
	//
	//	methods
	//
	//----------------

	public XSTPData() {

		// Type 0 is the data type; MessageInstance reads expiration only for type 0.
		super(IDX_TYPE_DATA, "none");		// superclass initialization
		// 4 is the default priority, matching MessageInstance's fallback when priority is -1.
		setJMSPriority(DEFAULT_DATA_PRIORITY);// default priority is normal
	}


	// JMS standard header modifiers

	/**
	 * Sets this messages timestamp. JMS Message setter override.
	 * 
	 * @param time new timestamp in ms from the epoch
	 * @throws IllegalArgumentException
	 */
	public void setJMSTimestamp(long time) {

		// Negative timestamps are rejected; 0 is allowed, and the getter also returns 0 when the
		// field is absent.
		if (time < 0) throw new IllegalArgumentException("invalid timestamp setting");
		XSTPBase.insertOrReplaceChild(_headerJMSStandard, "JMSTimestamp", new Long(time).toString());
	}

	/**
	 * Sets this messages correlation id. JMS Message setter override.
	 * 
	 * @param correl new correlation id
	 */
	public void setJMSCorrelationID(String correl) {
		XSTPBase.insertOrReplaceChild(_headerJMSStandard, "JMSCorrelationID", correl);
	}

	/**
	 * Sets this messages reply to field. JMS Message setter override.
	 * 
	 * @param replyTo new replyTo field
	 */
	public void setJMSReplyTo(XSTPDestination replyTo) {
		// A value-less JMSReplyTo element is created first, so the destination can be nested
		// inside it.
		XSTPBase.insertOrReplaceChild(_headerJMSStandard, "JMSReplyTo", null);		// create JMSReplyTo field if does not exist
		// The destination node replaces any earlier one with the same name inside JMSReplyTo.
		XSTPBase.insertOrReplaceChildNode(_headerJMSStandard.getChild("JMSReplyTo"), replyTo);		// assign destination to the field
	}

	/**
	 * Sets whether this message has been redelivered. JMS Message setter override.
	 * 
	 * @param redelivered whether message has been redelivered
	 */
	public void setJMSRedelivered(boolean redelivered) {
		XSTPBase.insertOrReplaceChild(_headerJMSStandard, "JMSRedelivered", new Boolean(redelivered).toString());
	}

	/**
	 * Sets this messages type. JMS Message setter override.
	 * 
	 * @param type new message type
	 */
	public void setJMSType(String type) {
		XSTPBase.insertOrReplaceChild(_headerJMSStandard, "JMSType", type);
	}

	/**
	 * Sets this messages expiration. JMS Message setter override.
	 * 
	 * @param time new expiration
	 * @throws IllegalArgumentException
	 */
	public void setJMSExpiration(long time) {

		// Negative values are rejected; 0 means no expiry to MessageInstance.hasExpired.
		if (time < 0) throw new IllegalArgumentException("invalid expiration setting");
		XSTPBase.insertOrReplaceChild(_headerJMSStandard, "JMSExpiration", new Long(time).toString());
	}


	// JMS standard property modifiers

	/**
	 * Sets this messages producer transaction id. JMS Message setter override.
	 * 
	 * @param txID new producer transaction id
	 */
	public void setJMSXProducerTXID(String txID) {

		XSTPBase.insertOrReplaceChild(_propertiesJMSStandard, "JMSXProducerTXID", txID);
		// Every property child is tagged with a schema type name taken from VAL_PROPERTY_TYPE,
		// indexed by a fixed position.
		XSTPBase.insertOrReplaceAtt(_propertiesJMSStandard.getChild("JMSXProducerTXID"), "type", XSTPMessageSchema.VAL_PROPERTY_TYPE[TYPE_JMSX_PRODUCERTXID]);
	}

	/**
	 * Sets this messages consumer transaction id. JMS Message setter override.
	 * 
	 * @param txID new consumer transaction id
	 */
	public void setJMSXConsumerTXID(String txID) {

		XSTPBase.insertOrReplaceChild(_propertiesJMSStandard, "JMSXConsumerTXID", txID);
		XSTPBase.insertOrReplaceAtt(_propertiesJMSStandard.getChild("JMSXConsumerTXID"), "type", XSTPMessageSchema.VAL_PROPERTY_TYPE[TYPE_JMSX_CONSUMERTXID]);
	}

	/**
	 * Sets this messages receive timestamp. JMS Message setter override.
	 * 
	 * @param time new timestamp in ms from the epoch
	 * @throws IllegalArgumentException
	 */
	public void setJMSXRcvTimestamp(long time) {

		if (time < 0)
			throw new IllegalArgumentException("invalid receive timestamp setting");
		XSTPBase.insertOrReplaceChild(_propertiesJMSStandard, "JMSXRcvTimestamp", new Long(time).toString());
		XSTPBase.insertOrReplaceAtt(_propertiesJMSStandard.getChild("JMSXRcvTimestamp"), "type", XSTPMessageSchema.VAL_PROPERTY_TYPE[TYPE_JMSX_RCVTIMESTAMP]);
	}

	/**
	 * Sets this messages state. JMS Message setter override.
	 * 
	 * @param state new state
	 * @throws IllegalArgumentException
	 */
	public void setJMSXState(int state) {

		// Only states 1 to 4 are accepted; the getter reports -1 when the property is absent.
		if (state != VAL_STATE_WAITING &&
				state != VAL_STATE_READY &&
				state != VAL_STATE_EXPIRED &&
				state != VAL_STATE_RETAINED)		// sanity check

			throw new IllegalArgumentException("invalid state setting");

		XSTPBase.insertOrReplaceChild(_propertiesJMSStandard, "JMSXState", new Integer(state).toString());
		XSTPBase.insertOrReplaceAtt(_propertiesJMSStandard.getChild("JMSXState"), "type", XSTPMessageSchema.VAL_PROPERTY_TYPE[TYPE_JMSX_STATE]);
	}


	// XSTPData specific property modifiers

	/**
	 * Sets this messages super id.
	 * 
	 * @param superID new super id
	 */
	public void setSuperID(XSTPSuperID superID) {

		if (superID == null) throw new NullPointerException("superID cannot be null");

		// Any earlier super ID is removed first, so the property holds exactly one wrapped
		// element.
		_propertiesProviderSpecific.removeChild("JMS_Open3SuperID");
		BaseTreeMessage nextLevel = _propertiesProviderSpecific.addChild("JMS_Open3SuperID");
		XSTPBase.insertOrReplaceAtt(_propertiesProviderSpecific.getChild("JMS_Open3SuperID"), "type", XSTPMessageSchema.VAL_PROPERTY_TYPE[TYPE_SUPERID]);

		// The super ID tree is nested one level below the property element, which is where
		// getSuperID reads it back.
		nextLevel.addChild((BaseTreeMessage)superID.getBaseMessage());
	}

	/**
	 * Sets this messages ack id.
	 * 
	 * @param ackID new ack id
	 */
	public void setAckID(Open3GUID ackID) {

		if (ackID == null) throw new NullPointerException("ackID cannot be null");

		XSTPBase.insertOrReplaceChild(_propertiesProviderSpecific, "JMS_Open3AckID", ackID.toString());		// create ack id child node
		XSTPBase.insertOrReplaceAtt(_propertiesProviderSpecific.getChild("JMS_Open3AckID"), "type", XSTPMessageSchema.VAL_PROPERTY_TYPE[TYPE_ACKID]);
	}

	/**
	 * Sets this messages data type.
	 * 
	 * @param type data type
	 * @throws IllegalArgumentException
	 */
	public void setDataType(int type) {

		String typeName = null;
		
		// sanity check
		try {typeName = XSTPDataSchema.VAL_DATATYPE[type];}
		catch (Exception e){throw new IllegalArgumentException("Invalid data type");}

		XSTPBase.insertOrReplaceChild(_propertiesProviderSpecific, "JMS_Open3DataType", typeName);
		XSTPBase.insertOrReplaceAtt(_propertiesProviderSpecific.getChild("JMS_Open3DataType"), "type", XSTPMessageSchema.VAL_PROPERTY_TYPE[TYPE_DATATYPE]);
	}


	// JMS standard header accessors

	/**
	 * Gets this messages timestamp. JMS Message getter override.
	 * 
	 * @return timestamp in ms from the epoch
	 */
	public long getJMSTimestamp() {

		String time = XSTPBase.getChildValue(_headerJMSStandard, "JMSTimestamp");
		// A missing value reads as 0; a value that is not numeric throws NumberFormatException.
		if (time != null)
			return Long.valueOf(time).longValue();
		else
			return 0;
	}

	/**
	 * Gets this messages correlation id. JMS Message getter override.
	 * 
	 * @return messages correlation id
	 */
	public String getJMSCorrelationID() {
		return XSTPBase.getChildValue(_headerJMSStandard, "JMSCorrelationID");
	}

	/**
	 * Gets this messages reply to field. JMS Message getter override.
	 * 
	 * @return messages replyTo field
	 */
	public XSTPDestination getJMSReplyTo() {

		BaseTreeMessage wkDest = _headerJMSStandard.getChild("JMSReplyTo");

		// create an XSTPDestination from the contained JMSReplyTo field, if empty, return null
		if (wkDest == null || !wkDest.hasChild()) {
			return null;
		}

		else {
			XSTPDestination dest = new XSTPDestination();
			// The destination wraps the element stored in the message rather than a copy made
			// here.
			dest.setBaseMessage(wkDest.getFirstChild());
			return dest;
		}
	}

	/**
	 * Gets whether this message has been redelivered. JMS Message getter override.
	 * 
	 * @return whether message has been redelivered
	 */
	public boolean getJMSRedelivered() {

		String re = XSTPBase.getChildValue(_headerJMSStandard, "JMSRedelivered");
		if (re != null)
			return Boolean.valueOf(re).booleanValue();
		else
			return false;
	}

	/**
	 * Gets this messages type. JMS Message getter override.
	 * 
	 * @return messages type
	 */
	public String getJMSType() {
		return XSTPBase.getChildValue(_headerJMSStandard, "JMSType");
	}

	/**
	 * Gets this messages expiration. JMS Message getter override.
	 * 
	 * @return messages expiration
	 */
	public long getJMSExpiration() {

		String exp = XSTPBase.getChildValue(_headerJMSStandard, "JMSExpiration");
		if (exp != null)
			return Long.valueOf(exp).longValue();
		else
			return 0;
	}


	// JMS standard property accessors

	/**
	 * Gets this messages producer transaction id. JMS Message getter override.
	 * 
	 * @return messages producer transaction id
	 */
	public String getJMSXProducerTXID() {

		return XSTPBase.getChildValue(_propertiesJMSStandard , "JMSXProducerTXID");
	}

	/**
	 * Gets this messages consumer transaction id. JMS Message getter override.
	 * 
	 * @return messages consumer transaction id
	 */
	public String getJMSXConsumerTXID() {

		return XSTPBase.getChildValue(_propertiesJMSStandard, "JMSXConsumerTXID");
	}

	/**
	 * Gets this messages receive timestamp. JMS Message getter override.
	 * 
	 * @return timestamp in ms from the epoch
	 */
	public long getJMSXRcvTimestamp() {

		String rcvTime = XSTPBase.getChildValue(_propertiesJMSStandard, "JMSXRcvTimestamp");
		if (rcvTime != null)
			return Long.valueOf(rcvTime).longValue();
		else
			return 0;
	}

	/**
	 * Gets this messages state. JMS Message getter.
	 * 
	 * @return state of message
	 */
	public int getJMSXState() {

		String state = XSTPBase.getChildValue(_propertiesJMSStandard, "JMSXState");
		if (state != null)
			return Integer.valueOf(state).intValue();
		else
			return VAL_NOVALUE;		// -1 == not in state spec, remain generic but specify error
	}


	// XSTPData specific property accessors

	/**
	 * Gets this messages super id.
	 * 
	 * @return super id
	 */
	public XSTPSuperID getSuperID() {

		BaseTreeMessage superID = _propertiesProviderSpecific.getChild("JMS_Open3SuperID");		// retrieve next level

		XSTPSuperID superIDObj = null;
		if (superID != null) {
			superIDObj = new XSTPSuperID();
			// The super ID is wrapped from the nested element; the property is absent when null is
			// returned.
			superIDObj.setBaseMessage(superID.getChild());
		}

		return superIDObj;
	}

	/**
	 * Gets this messages ack id.
	 * 
	 * @return ack id, or null if none is set
	 */
	public Open3GUID getAckID() {

		Open3GUID ackID = null;

		// get string value of GUID, and convert to GUID
		try { ackID = new Open3GUID(XSTPBase.getChildValue(_propertiesProviderSpecific, "JMS_Open3AckID")); }
		catch (Exception e) { /* no ackID */ }

		return ackID;
	}

	/**
	 * Gets this messages data type name.
	 * 
	 * @return data type name.
	 */
	public String getDataTypeName() {
		return XSTPBase.getChildValue(_propertiesProviderSpecific, "JMS_Open3DataType");
	}

	/**
	 * Gets this messages data type.
	 * 
	 * @return data type.
	 */
	public int getDataType() {

		String typeName = getDataTypeName();
		if (typeName != null) {
			for (int x = 0; x < XSTPDataSchema.VAL_DATATYPE.length; x++) {
				// The index of the matching name is the data type code; an unknown name yields -1.
				if (typeName.equals(XSTPDataSchema.VAL_DATATYPE[x]))
					return x;
			}

			return VAL_NOVALUE;	// if not valid type
		}

		else
			return VAL_NOVALUE;
	}


	// clone override

	/**
	 * Creates and returns a copy of this object. JMS Message clone override.
	 * 
	 * @return a deep copy of this object.
	 */
	public Object clone() {

		XSTPMessage rtn = new XSTPData();
		if (_message != null)
			rtn.setBaseMessage((BaseTreeMessage)_message.clone());
		return rtn;
	}

}
