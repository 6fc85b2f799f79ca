package org.pelrenor.xstp.message.request;

import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPBase;
import org.pelrenor.xstp.message.XSTPRequest;

/**
 * Module-control request; the action and module name are attributes of a single "module" child
 * node.
 */
public class ReqServerModule extends XSTPRequest
{
    public static final int MODULE_LIST = 0;
    public static final int MODULE_STOP = 1;
    public static final int MODULE_START = 2;
    public static final int MODULE_RESTART = 3;
    public static final int MODULE_RESTART_ALL = 4;
	
	public static final String TAG_TYPE = "type";
	public static final String TAG_NAME = "name";
	public static final String TAG_MODULE = "module";

	/**
	 * Constructs an empty ReqServerModule 
	 */
	public ReqServerModule()
	{
		setRequestType(IDX_RID_SERVER_MODULE);
	}

	/**
	 * Constructs a new ReqServerModule with the given request type. This
	 * type must be valid for module level requests.
	 * @param type The request type
	 */
	public ReqServerModule(int type)
	{
		this();
		setType(type);
	}

	/**
	 * Constructs a new ReqServerModule with the given request type
	 * and name. The type must be valid for module level requests.
	 * @param type The request type
	 * @param name The name of the module
	 */
	public ReqServerModule(int type, String name)
	{
		this();
		setType(type);
		setName(name);
	}
	
	/**
	 * Sets the request type. This must be valid for module level
	 * requests.
	 * @param type The request type
	 */
	public void setType(int type)
	{
		// Reuses an existing module node so that type and name end up on the same node.
		BaseTreeMessage tm = getBodyNode().getChild(TAG_MODULE);
		if(tm == null)
		{
			tm = new BaseTreeMessage(TAG_MODULE, null, true);
			XSTPBase.insertOrReplaceChildNode(getBodyNode(), tm);
		}
		// Insert-or-replace keeps a single type attribute across calls.
		XSTPBase.insertOrReplaceAtt(tm, TAG_TYPE, new Integer(type).toString());
	}

	/**
	 * Sets the name of the module to affect, in the case the
	 * request type is one of STOP, START, or RESTART
	 * @param name The name of the module to affect
	 */
	public void setName(String name)
	{
		// Can be called before setType; whichever runs first creates the shared module node.
		BaseTreeMessage tm = getBodyNode().getChild(TAG_MODULE);
		if(tm == null)
		{
			tm = new BaseTreeMessage(TAG_MODULE, null, true);
			XSTPBase.insertOrReplaceChildNode(getBodyNode(), tm);
		}
		XSTPBase.insertOrReplaceAtt(tm, TAG_NAME, name);
	}

	/**
	 * Returns the type of this request
	 * @return The type of this request, or -1 if a valid
	 * request type cannot be returned
	 */
	public int getType()
	{
		BaseTreeMessage tm = getBodyNode().getChild(TAG_MODULE);
		if(tm != null)
		{
			try
			{
				// Returns -1 when the node or type is missing or the type is not a decimal number.
				return(Integer.valueOf(tm.getAtt(TAG_TYPE)).intValue());
			}
			catch (Exception e)
			{
			}
		}
		return(-1);
	}

	/**
	 * Returns the name of the affected module
	 * @return The name of the affected module, or null if
	 * name cannot be returned
	 */
	public String getName()
	{
		BaseTreeMessage tm = getBodyNode().getChild(TAG_MODULE);
		if(tm != null)
		{
			return(tm.getAtt(TAG_NAME));
		}
		return(null);
	}
}
