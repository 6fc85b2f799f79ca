package org.pelrenor.xstp.message;

import java.io.Serializable;

/**
 * XSTPBase provides the base message class for all XSTP messages. It provides an abstraction layer for the
 * message-parser, and provides easy access to raw XML messages through this underlying implementation.
 *
 */
public abstract class XSTPBase implements BaseMessage, Serializable {

	//----------------
	//
	//	variables
	//
	//----------------

	protected BaseTreeMessage _message;		// internal message


	//----------------
	//
	//	methods
	//
	//----------------


	/**
	 * XSTPBase Constructor
	 */
	public XSTPBase() {
		_message = new BaseTreeMessage();
	}

	/**
	 * Will either insert the attribute, or replace the attribute, depending on whether the value being set already
	 * exists.
	 * 
	 * @param message BaseMessage to use
	 * @param key Attribute key
	 * @param value Attribute value
	 */
	public final static void insertOrReplaceAtt(BaseTreeMessage message, String key, String value) {

		// The attribute is added when absent and replaced when present.
		if (message.getAtt(key) == null)
			message.addAtt(key, value);
		else
			message.replaceAtt(key, value);
	}

	/**
	 * Will either insert the attribute, replace the attribute, or delete the attribute depending on the value being
	 * set.
	 * 
	 * @param message BaseMessage to use
	 * @param key Attribute key
	 * @param value Attribute value
	 */
	public final static void insertReplaceOrDeleteAtt(BaseTreeMessage message, String key, String value) {

		// not a null, insert to create or replace
		if (value != null) {
			// Null is the delete signal; any non-null value, including an empty string, is
			// written.
			insertOrReplaceAtt(message, key, value);
		}

		// null, delete attribute
		else {
			// A null value removes the attribute entirely instead of storing a null.
			message.removeAtt(key);
		}
	}


	/**
	 * Will either insert the child, or replace the child, depending on whether the value being set already exists. If
	 * the childname does not exist, the child is simply inserted into the message. If the childname exists, the value
	 * of the child is replaced.
	 * 
	 * @param message BaseMessage to use
	 * @param childName Child name
	 * @param value Child value
	 */
	public final static void insertOrReplaceChild(BaseTreeMessage message, String childName, String value) {

		// Matches the first child with this name; only its value is replaced and any grandchildren
		// are left as they are.
		BaseTreeMessage wkMsg = null;

		// begin to locate the child
		if ((wkMsg = message.getChild(childName)) == null)
			message.addChild(childName, value);
		else {
			wkMsg.setValue(value);
		}
	}

	/**
	 * Will either insert the child node, or replace the child node, depending on whether the value being set already
	 * exists. if the child node does not exist, then it is simply inserted. If it does, then the initial node is
	 * replaced by the new node.
	 * 
	 * @param message BaseMessage to use
	 * @param childNode BaseMessage to insert
	 */
	public final static void insertOrReplaceChildNode(BaseTreeMessage message, BaseTreeMessage childNode) {

		// The old node is removed by name before adding, so there is at most one child with that
		// name, assuming removeChild removes by name.
		message.removeChild(childNode.getName());
		message.addChild(childNode);
	}

	/**
	 * Will either insert the child node, or replace the child node, depending on whether the value being set already
	 * exists. if the child node does not exist, then it is simply inserted. If it does, then the initial node is
	 * replaced by the new node. The reason for this method is so that the name of the node does not need to be known
	 * beforehand, because the XSTPBase specifies it.
	 * 
	 * @param message BaseMessage to use
	 * @param childNode XSTPBase to insert
	 */
	public final static void insertOrReplaceChildNode(BaseTreeMessage message, XSTPBase childNode) {

		// The node name comes from the wrapped tree, so callers do not need to know the element
		// name.
		message.removeChild(((BaseTreeMessage)childNode.getBaseMessage()).getName());
		message.addChild((BaseTreeMessage)childNode.getBaseMessage());
	}

	/**
	 * Removes all child nodes of the message, then inserts the child node if it is not null.
	 * 
	 * @param message BaseMessage to use
	 * @param childNode BaseMessage to insert
	 */
	public final static void insertReplaceOrDeleteChildNode(BaseTreeMessage message, BaseTreeMessage childNode) {

		// Every child is removed, not only those with the new node's name, so the message ends up
		// with at most one child.
		while (message.hasChild()) {
			message.removeChild(message.getFirstChild().getName());
		}

		// not a null, replace child node
		if (childNode != null) {
			message.addChild(childNode);
		}
	}

	/**
	 * Removes all child nodes of the message, then inserts the child node if it is not null. The reason for this
	 * method is so that the name of the node does not need to be known beforehand, because the XSTPBase specifies it.
	 * 
	 * @param message BaseMessage to use
	 * @param childNode XSTPBase to insert
	 */
	public final static void insertReplaceOrDeleteChildNode(BaseTreeMessage message, XSTPBase childNode) {

		// Same clearing as the BaseTreeMessage overload; passing null leaves the message empty.
		while (message.hasChild()) {
			message.removeChild(message.getFirstChild().getName());
		}

		// not a null, replace child node
		if (childNode != null) {
			message.addChild((BaseTreeMessage)childNode.getBaseMessage());
		}
	}

	/**
	 * Returns the child value of the childName.
	 * 
	 * @param message BaseMessage to use
	 * @param childName Child name
	 */
	public final static String getChildValue(BaseTreeMessage message, String childName) {

		String value = null;

		// Returns null when the child is absent, which callers treat as unset.
		if (message.getChild(childName) != null)
			value = message.getChild(childName).getValue();

		return value;
	}

	/**
	 * Returns the attribute of the attName.
	 * 
	 * @param message BaseMessage to use
	 * @param attName Attribute name
	 */
	public final static String getAttValue(BaseTreeMessage message, String attName) {
		return message.getAtt(attName);
	}

	public String getXML(boolean pretty) {
		return _message.getXML(pretty);
	}

	/**
	 * Retrieves the raw BaseMessage message utilized as the internal representation of the XSTPBase object.
	 * 
	 * @return BaseMessage of object
	 */
	public BaseMessage getBaseMessage() {
		return _message;
	}

	/**
	 * Retrieves the raw textual XML representation of the XSTPBase object.
	 * 
	 * @return raw XML text
	 */
	public String getXML() {
		return _message.getXML();
	}

	/**
	 * toString override.
	 */
	public String toString() {
		return _message.toString();
	}

	/**
	 * Sets the raw BaseMessage representation of the XSTPBase object.
	 * 
	 * @param message BaseMessage representation of the XSTPBase object
	 * @return boolean signifying success
	 */
	public boolean setBaseMessage(BaseMessage message) {
		return _message.setBaseMessage(message);
	}


	public abstract Object clone();

}
