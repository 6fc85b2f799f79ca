package org.pelrenor.xstp.message.request;

import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPBase;
import org.pelrenor.xstp.message.XSTPRequest;

/**
 * Request carrying security data wrapped in a "security" node plus a "classname" node.
 */
public class ReqSetSecurity extends XSTPRequest
{
	public static final String TAG_SECURITY = "security";
	public static final String TAG_CLASSNAME = "classname";
	
	/**
	 * Constructs a new, empty ReqSetSecurity request
	 */
	public ReqSetSecurity()
	{
		setRequestType(IDX_RID_SET_SECURITY);
	}

	/**
	 * Constructs a new ReqSetSecurity with the given BaseTreeMessage
	 * representation of the security information, and the given class
	 * name of the security routine.
	 * @param security
	 */
	public ReqSetSecurity(BaseTreeMessage security, String classname)
	{
		this();
		setSecurity(security);
		setClassname(classname);
	}
	
	/**
	 * Wraps the given node in a security node and sets it in the body
	 * @param security
	 */
	public void setSecurity(BaseTreeMessage security)
	{
			// A new wrapper is built each time and replaces the old one, leaving a single security
			// child.
			BaseTreeMessage secM = new BaseTreeMessage(TAG_SECURITY, null, true);
			secM.addChild(security);
			XSTPBase.insertOrReplaceChildNode(getBodyNode(), secM);
	}

	/**
	 * Sets the classname of the security routine
	 * @param classname
	 */
	public void setClassname(String classname)
	{
		BaseTreeMessage b = new BaseTreeMessage(TAG_CLASSNAME, classname, true);
		XSTPBase.insertOrReplaceChildNode(getBodyNode(), b);
	}

	/**
	 * Gets the security body node
	 * @return The security BaseTreeMessage
	 */
	public BaseTreeMessage getSecurity()
	{
		if(getBodyNode().hasChild(TAG_SECURITY))
		{
			// Unwraps the node, returning the first child of the security wrapper, i.e. the node
			// that was passed in.
			return(getBodyNode().getChild(TAG_SECURITY).getChild());
		}
		return(null);
	}

	/**
	 * Gets the classname of the security routine
	 * @return The classname of the security routine
	 */
	public String getClassname()
	{
		if(getBodyNode().hasChild(TAG_CLASSNAME))
		{
			return(getBodyNode().getChild(TAG_CLASSNAME).getValue());
		}
		return(null);
	}
}
