/*
 * Builds and reads a "server" element in the inherited _message tree, keeping host, port, sequence
 * and GUID as attributes. Every constructor ends in the four-argument one, which enables fragment
 * mode, names the element and runs each setter, so construction and later calls follow the same
 * rules. Getters turn the attributes back into a String, an int or a new Open3GUID.
 */
package org.pelrenor.xstp.message;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.message.schema.XSTPServerSchema;

/**
 * Describes a server by host, port, sequence number and an optional GUID.
 */
public class XSTPServer extends XSTPBase implements XSTPServerSchema
{

    public XSTPServer()
    {
        // Passes null host and port, so the chain runs setSequence(DEF_SEQUENCE); DEF_SEQUENCE
        // must pass the positivity check, or this no-argument constructor throws.
        this(null, null);
    }
    
    public XSTPServer(String host, String port)
    {
        this(host, port, DEF_SEQUENCE, null);
    }
    
    public XSTPServer(String host, String port, int sequence)
    {
        this(host, port, sequence, null);
    }
    
    public XSTPServer(String host, String port, int sequence, Open3GUID id)
    {
        _message.enableFragment();
        _message.setName("server");
        setHost(host);
        setPort(port);
        setSequence(sequence);
        setGUID(id);
    }
    
    public void setHost(String host)
    {
        super.insertReplaceOrDeleteAtt(_message, "host", host);
    }
    
    public void setPort(String port)
    {
        super.insertReplaceOrDeleteAtt(_message, "port", port);
    }

    /**
     * Throws IllegalArgumentException if the sequence is not positive.
     */
    public void setSequence(int seq)
    {
        if (seq <= 0)
        {
            throw new IllegalArgumentException("Sequence must be positive");
        }
        
        // The no-value constant is kept as an absent attribute, which getSequence then reports as
        // VAL_SERV_NOVALUE.
        if (seq == VAL_SERV_NOVALUE)
        {
            // no specified sequence
            _message.removeAtt("sequence");
            return;
        }

        try
        {
            super.insertOrReplaceAtt(_message, "sequence", new Integer(seq).toString());
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("Invalid sequence");
        }
    }
    
    public void setGUID(Open3GUID guid)
    {
        if (guid != null)
        {
            super.insertReplaceOrDeleteAtt(_message, "guid", guid.toString());
        }
        else
        {
            super.insertReplaceOrDeleteAtt(_message, "guid", null);
        }
    }
    
    public String getHost()
    {
        return _message.getAtt("host");
    }
    
    public String getPort()
    {
        return _message.getAtt("port");
    }

    /**
     * If there is no valid sequence number specified, return -1.
     */
    public int getSequence()
    {
        String seq = _message.getAtt("sequence");
        if (seq != null)
        {
            try
            {
                // Text such as "7" parses to 7, while text that does not parse, such as "abc",
                // falls into the catch and yields VAL_SERV_NOVALUE.
                return Integer.valueOf(seq).intValue();
            }
            catch (Exception e)
            {
                return VAL_SERV_NOVALUE;
            }
        }
        else
        {
            return VAL_SERV_NOVALUE;
        }
    }
    
    public Open3GUID getGUID()
    {
        if (_message.getAtt("guid") != null)
        {
            return new Open3GUID(_message.getAtt("guid"));
        }
        else return null;
    }
    
    public Object clone()
    {
        // The default constructor's message is replaced whenever a source message exists; with a
        // null _message the copy keeps the freshly built default element.
        XSTPServer newServer = new XSTPServer();
        
        if (_message != null)
        {
            newServer._message = (BaseTreeMessage) _message.clone();
        }
        
        return newServer;
    }
}
