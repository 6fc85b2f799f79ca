/*
 * Holds a list of client registrations, with each client's own tree node appended directly as a
 * body child. The constructors add one client or many, clearRegistrations empties the body, and
 * getRegistrations wraps every child back into a new XSTPClient.
 */
package org.pelrenor.xstp.message.information;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPClient;
import org.pelrenor.xstp.message.XSTPInformation;

public class InfoRegAccepted extends XSTPInformation
{
	public InfoRegAccepted()
	{
		super();
		setInformationType( IDX_IID_REG_ACCEPTED );	

	}

	public InfoRegAccepted(XSTPClient inClient)
	{
		this();
		addRegistration(inClient);
	}

	public InfoRegAccepted(Collection inClients )
	{
		this();
		addMultipleRegistrations(inClients);
	}

	public void clearRegistrations()
	{
		clearBody();
	}

	public void addRegistration(XSTPClient inClient)
	{

		// Appends without checking for duplicates, so adding the same client twice yields two
		// entries.
		_body.addChild((BaseTreeMessage) inClient.getBaseMessage());
	}	

	public void addMultipleRegistrations(Collection inClients)
	{
		Iterator regIt = inClients.iterator();
		while(regIt.hasNext())
		{
			addRegistration((XSTPClient) regIt.next());
		}
	}

	public Iterator getRegistrations()
	{
		ArrayList result = new ArrayList();
		BaseTreeMessage child = null;

		if(_body.hasChild())
		{
			_body.resetChildEnum();
			do
			{
				child = _body.getChild();
				// A null child ends the walk early instead of being wrapped.
				if(child == null)
				{
					break;
				}

				XSTPClient client = new XSTPClient();
				client.setBaseMessage(child);			
				result.add(client);
			}while(child != _body.getLastChild());
		}
		return result.iterator();
	}

}
