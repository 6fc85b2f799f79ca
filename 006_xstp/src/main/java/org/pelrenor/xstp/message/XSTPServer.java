/*
 * Represents a server as an XML fragment named "server" whose attributes hold host, port, sequence
 * number and GUID. Each constructor overload calls the four-argument one, which names the fragment
 * and then applies every setter, with a default sequence of 1. Getters read the attributes back: a
 * missing or malformed sequence becomes -1, and a stored GUID string is turned into a new
 * Open3GUID.
 */
package org.pelrenor.xstp.message;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.message.schema.XSTPServerSchema;

public class XSTPServer extends XSTPBase
                           implements XSTPServerSchema
{
   //
   // Constructors
   //

    public XSTPServer()
    {
        // The default sequence is 1 because setSequence rejects anything below 1.
        this( null, null, 1, null);
    }


    public XSTPServer(String host,
                      String port )
    {
        this( host, port, 1, null);
    }

    public XSTPServer(String host,
                      String port,
                      int    seq)
    {
        this( host, port, seq, null);
    }

    public XSTPServer(String   host,
                      String   port,
                      int      seq,
                      Open3GUID guid)
    {
        super();

        _message.enableFragment();
        _message.setName("server");

        setHost(host);
        setPort(port);
        setSequence(seq);
        setGUID(guid);
    }


   /*
    * Setters
    */

    public void setHost(String host)
    {
        insertReplaceOrDeleteAtt(_message, "host", host);
    }

    public void setPort(String port)
    {
        insertReplaceOrDeleteAtt(_message, "port", port);
    }

    public void setSequence(int seq)
    {
        // Only values of 1 or more are accepted; zero or a negative number throws before the
        // attribute is touched.
        if (seq <= 0) throw new IllegalArgumentException ("Sequence must be positive");

        if (seq == -1)
        {
            _message.removeAtt("sequence");
        }
        else
        {
            try
            {
               // Stores the decimal text, so a sequence of 7 becomes the attribute value "7".
               insertOrReplaceAtt(_message, "sequence", (new Integer (seq)).toString());
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException ("Invalid sequence");
            }
        }
    }

    public void setGUID(Open3GUID guid)
    {
        // Checks for null first so that toString() is never called on a missing GUID; null is
        // forwarded as the attribute value instead.
        if (guid != null)
        {
            insertReplaceOrDeleteAtt(_message, "guid", guid.toString());
        }
        else
        {
            insertReplaceOrDeleteAtt(_message, "guid", null);
        }

    }

    //
    // Getters
    //

    public String getHost()
    {
        return _message.getAtt("host");
    }

    public String getPort()
    {
        return _message.getAtt("port");
    }

    public int getSequence()
    {
        String seqStr = _message.getAtt("sequence");

        if (seqStr != null)
        {
            try
            {
               // Text that is not a decimal integer, such as "abc", fails to parse and yields -1,
               // the same result as an absent attribute.
               return Integer.valueOf(seqStr).intValue();
            }
            catch (Exception e)
            {
               return -1;
            }
        }
        else
        {
            return -1;
        }
    }

    public Open3GUID getGUID()
    {
        if (_message.getAtt("guid") != null)
        {
            // A new Open3GUID is built from the stored string on every call, so each caller gets a
            // separate object.
            Open3GUID guid = new Open3GUID();
            guid.setGUID(_message.getAtt("guid"));
            return guid;
        }
        else
        {
            return null;
        }
    }

    public Object clone()
    {
        XSTPBase server = new  XSTPServer();
        if (this._message != null)
        {
            // Replaces the whole tree field with the clone, so the attributes set by the default
            // constructor are discarded; without a tree, the copy keeps the default-constructor
            // state.
            server._message = (BaseTreeMessage)this._message.clone();
        }
        return   server;
    }

}
