package org.pelrenor.xstp.message.request;

import org.pelrenor.xstp.base.XSTPException;
import org.pelrenor.xstp.config.Open3Config;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.BaseTreeMessageParser;
import org.pelrenor.xstp.message.XSTPRequest;

/**
 * Request carrying a whole configuration as a parsed XML tree under the body.
 */
public class ReqSetConfig extends XSTPRequest
{
	/**
	 * Constructs an empty ReqSetConfig
	 *
	 */
	public ReqSetConfig()
	{
		setRequestType(IDX_RID_SET_CONFIG);
	}

	/**
	 * Constructs a ReqSetConfig with the given Open3Config
	 * @param config The configuration to set
	 */
	public ReqSetConfig(Open3Config config) throws XSTPException
	{
		this();
		setConfig(config);
	}
	
	/**
	 * Sets the configuration of this request
	 * @param config The configuration to set
	 */
	public void setConfig(Open3Config config) throws XSTPException
	{
		// The body is cleared before parsing, so a failed parse leaves the request with no
		// configuration.
		clearBody();
		
		BaseTreeMessage tm = null; 
		
		try
		{
		/*	try to parse the Open3Config string */
					
			BaseTreeMessageParser parser = new BaseTreeMessageParser(System.getProperty("org.pelrenor.xstp.server.SAXParser"));
			// The config's XML string is parsed back into a tree so it can be attached as a child
			// node.
			tm = parser.parse(config.getXMLString(true));
		}
		catch (Exception e)	
		{
			throw(new XSTPException("Could not set configuration", e));
		}
		
		getBodyNode().addChild(tm);
	}
	
	/**
	 * Returns the configuration set in this object
	 * @return The configuration set in this object
	 * @throws XSTPException if the configuration is in an invalid
	 * or unknown format
	 */
	public Open3Config getConfig() throws XSTPException
	{
		try
		{
			// An empty body yields a new default Open3Config, not null.
			if(getBodyNode().hasChild())
			{
				return(new Open3Config(getBodyNode().getChild()));
			}
			return(new Open3Config());
		}
		catch (Exception e)
		{
			throw(new XSTPException("Could not obtain configuration", e));
		}
	}
}
