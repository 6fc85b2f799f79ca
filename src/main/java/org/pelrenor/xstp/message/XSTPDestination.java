package org.pelrenor.xstp.message;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.message.schema.XSTPDestinationSchema;

/**
 * A destination is an information carrying "destination" element of the XSTP message, holding a name, namespace,
 * instance, type, GUID and optional routing information.
 *
 */
public class XSTPDestination extends XSTPBase implements XSTPDestinationSchema {

	//----------------
	//
	//	methods
	//
	//----------------

	/**
	 * XSTPDestination empty constructor.
	 */
	public XSTPDestination() {
		// -1 for the instance and null for the other values mean those attributes are left out;
		// type 0 is a real index and is written.
		this(null, null, VAL_DEST_NOVALUE, IDX_DT_UNKNOWN, null, null);
	}

	/**
	 * XSTPDestination minimum constructor.
	 * 
	 * @param destName Destination name
	 * @param destNamespace Destination namespace
	 * @param destInstance Protocol instance
	 * @param destType Protocol type
	 */
	public XSTPDestination(String destName, String destNamespace, int destInstance, int destType) {
		this(destName, destNamespace, destInstance, destType, null, null);
	}

	/**
	 * XSTPDestination basic constructor.
	 * 
	 * @param destName Destination name
	 * @param destNamespace Destination namespace
	 * @param destInstance Protocol instance
	 * @param destType Protocol type
	 * @param destGUID Destination GUID
	 */
	public XSTPDestination(String destName, String destNamespace, int destInstance, int destType, Open3GUID destGUID) {
		this(destName, destNamespace, destInstance, destType, destGUID, null);
	}

	/**
	 * XSTPDestination full constructor.
	 * 
	 * @param destName Destination name
	 * @param destNamespace Destination namespace
	 * @param destInstance Protocol instance
	 * @param destType Protocol type
	 * @param destGUID Destination GUID
	 * @param director Routing information
	 */
	public XSTPDestination(String destName, String destNamespace, int destInstance, int destType, Open3GUID destGUID, XSTPDirector director) {

		// base structure
		//	<destination name="" namespace="" instance="" type="" guid="">
		//	  <director>
		//	  </director>
		//	</destination>

		_message.enableFragment();
		// The element name has to be set before the attribute setters below, which write onto this
		// node.
		_message.setName("destination");

		setName(destName);
		setNamespace(destNamespace);
		setInstance(destInstance);
		setType(destType);
		setGUID(destGUID);
		setDirector(director);
	}

	/**
	 * Sets the name.
	 * 
	 * @param destName Destination name
	 */
	public void setName(String destName) {
		XSTPBase.insertReplaceOrDeleteAtt(_message, "name", destName);
	}

	/**
	 * Sets the namespace.
	 * 
	 * @param destNamespace Destination namespace
	 */
	public void setNamespace(String destNamespace) {
		XSTPBase.insertReplaceOrDeleteAtt(_message, "namespace", destNamespace);
	}

	/**
	 * Sets the instance.
	 * 
	 * @param instance Destination instance
	 */
	public void setInstance(int instance) {

		// -1 means unset and removes the attribute; getInstance also returns -1 when the attribute
		// is absent or not a number.
		if (instance == VAL_DEST_NOVALUE) {
			_message.removeAtt("instance");
			return;
		}

		XSTPBase.insertOrReplaceAtt(_message, "instance", new Integer(instance).toString());
	}

	/**
	 * Sets the type (protocol).
	 * 
	 * @param destType Protocol constant
	 * @throws	IllegalArgumentException
	 */
	public void setType(int destType) {

		// reset the type to null
		if (destType == VAL_DEST_NOVALUE) {
			_message.removeAtt("type");
			return;
		}

		// set type to specified constant
		else {
			// The type is stored by name; an index outside VAL_DEST_TYPE becomes
			// IllegalArgumentException, and getType maps the name back to its index.
			try { XSTPBase.insertOrReplaceAtt(_message, "type", VAL_DEST_TYPE[destType]); }
			catch (Exception e) { throw new IllegalArgumentException("Invalid type"); }

		}
	}

	/**
	 * Sets destination GUID.
	 * 
	 * @param guid GUID of the desination
	 */
	public void setGUID(Open3GUID guid) {

		if (guid != null)
			XSTPBase.insertReplaceOrDeleteAtt(_message, "guid", guid.toString());

		else
			XSTPBase.insertReplaceOrDeleteAtt(_message, "guid", null);
	}

	/**
	 * Sets routing information, if necessary.
	 * 
	 * @param director XSTPDirector routing information
	 */
	public void setDirector(XSTPDirector director) {

		if (director != null)
			XSTPBase.insertOrReplaceChildNode(_message, director);
		else
			_message.removeChild("director");
	}

	/**
	 * Gets destination name.
	 * 
	 * @return Desination name
	 */
	public String getName() {
		return _message.getAtt("name");
	}

	/**
	 * Gets destination namespace.
	 * 
	 * @return Desination namespace
	 */
	public String getNamespace() {
		return _message.getAtt("namespace");
	}

	/**
	 * Gets destination instance.
	 * 
	 * @return Desination instance
	 */
	public int getInstance() {

		String str = _message.getAtt("instance");
		if (str != null) {
			try {
				return Integer.valueOf(str).intValue();
			}
			catch (Exception e) {}
		}

		return VAL_DEST_NOVALUE;
	}

	/**
	 * Gets destination type. This value can be compared to constants defined in XSTPDestinationSchema.
	 * 
	 * @return Desination type
	 */
	public int getType() {

		String destType = getTypeName();

		// if type is set, match value with type constants
		if (destType != null) {
			for (int x = 0; x < VAL_DEST_TYPE.length; x++) {
				if (destType.equals(VAL_DEST_TYPE[x]))
					return x;
			}

			return VAL_DEST_NOVALUE;	// if not valid type
		}

		// if type is not set, return
		else
			return VAL_DEST_NOVALUE;
	}

	/**
	 * Gets name of destination type. This value can be compared to XSTPDestinationSchema constants.
	 * 
	 * @return Desination type name
	 */
	public String getTypeName() {
		return _message.getAtt("type");
	}

	/**
	 * Gets destination GUID.
	 * 
	 * @return GUID of the desination
	 */
	public Open3GUID getGUID() {

		// GUID
		if (_message.getAtt("guid") != null)
			return new Open3GUID(_message.getAtt("guid"));

		else
			return null;
	}

	/**
	 * Gets contained routing information.
	 * 
	 * @return XSTPDirector routing information
	 */
	public XSTPDirector getDirector() {

		// The first child is taken as the director, because setDirector is the only setter shown
		// that adds children here.
		if (_message.hasChild()) {
			XSTPDirector director = new XSTPDirector();
			director.setBaseMessage(_message.getFirstChild());
			return director;
		}

		else
			return null;
	}

	/**
	 * Gets the destination hash.
	 * 
	 * @return String hash of destination (namespace:name combination)
	 */
	public String getHash() {
		// Missing parts print as "null", so a destination with neither name nor namespace hashes
		// to "null:null".
		return new StringBuffer().append(getNamespace()).append(":").append(getName()).toString();
	}
	
	/**
	 * Clone override.
	 * 
	 * @return Cloned destination
	 */
	public Object clone() {

		XSTPBase rtn = new XSTPDestination();
		if (_message != null)
			rtn._message = (BaseTreeMessage)_message.clone();
		return rtn;

	}

}
