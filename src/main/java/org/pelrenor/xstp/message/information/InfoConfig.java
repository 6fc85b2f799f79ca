/*
 * Moves an Open3Config through the message body as a parsed XML subtree. setConfig serializes the
 * config to XML and parses it into a node under the body, and getConfig builds an Open3Config back
 * from that node.
 */
package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.base.XSTPException;
import org.pelrenor.xstp.config.Open3Config;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.BaseTreeMessageParser;
import org.pelrenor.xstp.message.XSTPInformation;

/**
 * Carries configuration data as the message body. Refer to
 * Open3Config to interpret the configuration information. 
 */
public class InfoConfig extends XSTPInformation
{
    public InfoConfig()
    {
        setInformationType(IDX_IID_CONFIG);
    }
    
    public InfoConfig(Open3Config config)
        throws XSTPException
    {
        this();
        setConfig(config);
    }

    public void setConfig(Open3Config config)
        throws XSTPException
    {
        // The body is cleared before conversion, so a failure in serializing or parsing leaves the
        // message with an empty body.
        clearBody();
        BaseTreeMessage node = null;
        try
        {
            // convert the config to XML and parse it back into a tree node
            node = new BaseTreeMessageParser(
                System.getProperty("org.pelrenor.xstp.server.SAXParser")).parse(
                    config.getXMLString(true));
        }
        catch (Exception e)
        {
            // Any failure, including one from the parser named by the
            // org.pelrenor.xstp.server.SAXParser system property, is wrapped in an XSTPException
            // that keeps the cause.
            throw new XSTPException("Could not set configuration", e);
        }
        getBodyNode().addChild(node);
    }
    
    public Open3Config getConfig()
        throws XSTPException
    {
        try
        {
            if (getBodyNode().hasChild())
            {
                return new Open3Config(getBodyNode().getChild());
            }
            else
            {
                // An empty body gives a default Open3Config rather than an exception.
                return new Open3Config();
            }
        }
        catch (Exception e)
        {
            throw new XSTPException("Could not obtain configuration", e);
        }
    }
}
