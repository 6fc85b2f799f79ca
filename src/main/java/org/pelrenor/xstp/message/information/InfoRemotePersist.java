/*
 * Describes one persistence operation as named body children: a type code, a destination, a group
 * ID and an object ID. Each setter writes its child with insert-or-replace, so setting a field
 * again overwrites it. Each getter looks its child up by tag and returns -1 or null when the child
 * is missing or its value fails to parse.
 */
package org.pelrenor.xstp.message.information;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPBase;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPInformation;

public class InfoRemotePersist extends XSTPInformation
{


	public static final String TAG_PTYPE 			= "persist-type";
	public static final String TAG_PDEST 			= "persist-desst";
	public static final String TAG_PGROUPID		= "persist-groupID";
	public static final String TAG_POBJECTID		= "persist-objectID";


	/**
	 * Operation codes are stored as decimal text in the TAG_PTYPE child; getType returns -1 when
	 * none is set.
	 */
	public static final int PERSIST_DEST 	= 0;
	public static final int REMOVE_DEST 	= 1;
	public static final int PERSIST_MSG 	= 2;
	public static final int REMOVE_MSG 		= 3;
	public static final int COMMIT 			= 4;
	public static final int ROLLBACK 		= 5;
	public static final int EXPECT_DURABLE	= 6;
	public static final int NOTIFY_ACK 		= 7;


	public InfoRemotePersist()
	{
		super();
		setInformationType( IDX_IID_REMOTE_PERSIST );	
	}

	public InfoRemotePersist(int inType)
	{
		this();
		setType(inType);
	}

	public void setType(int inType)
	{
		XSTPBase.insertOrReplaceChild(getBodyNode(), TAG_PTYPE, new Integer(inType).toString());
	}

	public void setDest(XSTPDestination inDest)
	{
		// The destination is stored as the child node that getDest reads back.
		XSTPBase.insertOrReplaceChild(getBodyNode(), TAG_PDEST, null);
		// The destination's node goes beneath the TAG_PDEST child, not directly in the body.
		XSTPBase.insertOrReplaceChildNode(getBodyNode().getChild(TAG_PDEST), inDest);
	}

	public void setGroupID(Open3GUID inID)
	{
		// inID must be non-null, since its text form is what gets stored.
		XSTPBase.insertOrReplaceChild(getBodyNode(), TAG_PGROUPID, inID.toString());
	}

	public void setObjectID(Open3GUID inID)
	{
		// As with the group ID, a null inID is not handled.
		XSTPBase.insertOrReplaceChild(getBodyNode(), TAG_POBJECTID, inID.toString());
	}

	public int getType()
	{
		BaseTreeMessage node = getBodyNode().getChild(TAG_PTYPE);
		if(node != null)
		{
			try{
				return Integer.valueOf(node.getValue()).intValue();
			}
			catch(Exception e)
			{
			}
		}
		return -1;
	}

	public XSTPDestination getDest()
	{
		BaseTreeMessage node = getBodyNode().getChild(TAG_PDEST);
		if(node != null)
		{
			try{
				XSTPDestination dest = new XSTPDestination();
				// The destination is rebuilt from the child that getChild() returns on the
				// TAG_PDEST node; any failure yields null.
				dest.setBaseMessage(node.getChild());
				return dest;
			}
			catch(Exception e)
			{
			}
		}
		return null;
	}

	public Open3GUID getGroupID()
	{
		BaseTreeMessage node = getBodyNode().getChild(TAG_PGROUPID);
		if(node != null)
		{
			try{
				return new Open3GUID(node.getValue());
			}
			catch(Exception e)
			{
			}
		}
		return null;
	}

	public Open3GUID getObjectID()
	{
		BaseTreeMessage node = getBodyNode().getChild(TAG_POBJECTID);
		if(node != null)
		{
			try{
				return new Open3GUID(node.getValue());
			}
			catch(Exception e)
			{
			}
		}
		return null;
	}

}
