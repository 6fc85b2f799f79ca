package org.pelrenor.xstp.message.request;

import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPBase;
import org.pelrenor.xstp.message.XSTPRequest;

/**
 * Destination-list request; the list type is stored as a decimal string in a "list-type" child
 * node.
 */
public class ReqDestList extends XSTPRequest
{
	/**
	 * List Type ALL
	 */
    public static final int LIST_ALL = 0;
	/**
	 * List Type QUEUE
	 */
    public static final int LIST_QUEUE = 1;
	/**
	 * List Type TOPIC
	 */
    public static final int LIST_TOPIC = 2;
	/**
	 * List Type TEMPQUEUE
	 */
    public static final int LIST_TEMP_QUEUE = 3;
	/**
	 * List Type TEMPTOPIC
	 */
    public static final int LIST_TEMP_TOPIC = 4;
    /**
	 * List Type DURABLE
	 */
    public static final int LIST_DURABLE = 5;

    public static final String TAG_LIST = "list-type";

	/**
	 * Constructs an empty ReqDestList
	 */
	public ReqDestList()
	{
		setRequestType(IDX_RID_DEST_LIST);
	}

	/**
	 * Constructs a new ReqDestList with the given list type
	 * @param type
	 */
	public ReqDestList(int type)
	{
		this();
		setType(type);
	}
	
	/**
	 * Sets the list type
	 * @param type 
	 */
	public void setType(int type)
	{
		// Reuses an existing list-type node so repeated calls do not add duplicate children.
		BaseTreeMessage tm = getBodyNode().getChild(TAG_LIST);
		if(tm == null)
		{
			tm = new BaseTreeMessage(TAG_LIST, null, true);
			XSTPBase.insertOrReplaceChildNode(getBodyNode(), tm);
		}
		tm.setValue(new Integer(type).toString());
	}

	/**
	 * Gets the list type
	 * @return The list type
	 */
	public int getType()
	{
		// Returns -1 when the node is missing or its value is not a decimal number, so -1 must
		// never be used as a list type.
		BaseTreeMessage tm = getBodyNode().getChild(TAG_LIST);
		if(tm != null)
		{
			try
			{
				return(Integer.valueOf(tm.getValue()).intValue());
			}
			catch (Exception e)
			{
			}
		}
		return(-1);
	}
}
