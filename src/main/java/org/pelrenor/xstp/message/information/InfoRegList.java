/*
 * Carries either a list of client registrations or an error text in its body. setRegList and
 * setError each clear the body first, so the latest call decides which form the message has.
 * getRegList then either raises the error or rebuilds XSTPClient objects from every body child.
 */
package org.pelrenor.xstp.message.information;

import java.util.ArrayList;
import java.util.Iterator;

import org.pelrenor.xstp.base.XSTPException;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPClient;
import org.pelrenor.xstp.message.XSTPInformation;

public class InfoRegList extends XSTPInformation
{

	public static final String TAG_ERROR    	= "error";


	public InfoRegList()
	{
		super();
		setInformationType( IDX_IID_REG_LIST );	
	}

	public InfoRegList(Iterator it)
	{
		this();
		setRegList(it);
	}


	public InfoRegList(String inError)
	{
		this();
		setError(inError);
	}


	public void setError(String inError)
	{

		clearBody();
		BaseTreeMessage node = new BaseTreeMessage(TAG_ERROR, inError, true);
		getBodyNode().addChild(node);
	}


	public void setRegList(Iterator it)
	{
		XSTPClient client;

		// Wipe out the old list if there was one, and replace it with
		// the new one.
		clearBody();

		while(it.hasNext())
		{
			client = (XSTPClient) it.next(); 
			getBodyNode().addChild((BaseTreeMessage) client.getBaseMessage());		
		}	
	}


	public Iterator getRegList() 
		throws XSTPException
	{
		BaseTreeMessage child = null;
		ArrayList list = new ArrayList();

		if(getBodyNode().hasChild(TAG_ERROR))
		{

			// An error child takes precedence: the list is not read, and the error text becomes
			// the exception message.
			throw new XSTPException(getBodyNode().getChild(TAG_ERROR).getValue());
		}

		if(getBodyNode().hasChild())
		{
			getBodyNode().resetChildEnum();
			do
			{
				// There is no name filter here, so every body child is treated as a client node.
				child = getBodyNode().getChild();
				XSTPClient client = new XSTPClient();
				client.setBaseMessage(child);			
				list.add(client);
			} while(child != getBodyNode().getLastChild());
		}
		return list.iterator();
	}

}
