/*
 * Holds login credentials as attributes on a user element under the body, plus an optional extra
 * element that wraps caller-supplied content. The constructor creates the user node and caches it
 * in _user, and every setter and getter works through that cache. setBaseMessage looks the cache
 * up again whenever a received message is loaded. Passwords go in as raw bytes, are stored
 * Base64-encoded and come back decoded from getPasswordBytes.
 */
package org.pelrenor.xstp.message.information;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.pelrenor.util.Base64DecodeStream;
import org.pelrenor.util.Base64EncodeStream;
import org.pelrenor.xstp.message.BaseMessage;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPBase;
import org.pelrenor.xstp.message.XSTPInformation;

/**
 * Carries a username, a Base64-encoded password and an optional group name.
 * 
 * Class layout:
 *  <user username="[username]" password="[password]" groupname="[groupname]"/>
 *  <extra>[extra info]</extra>
 */
public class InfoAddCredentials extends XSTPInformation
{
    public static final String TAG_USER = "user";
    public static final String TAG_USERNAME = "username";
    public static final String TAG_PASSWORD = "password";
    public static final String TAG_GROUPNAME = "groupname";
    public static final String TAG_EXTRA = "extra";
    
    /**
     * Cached user node. It must point at the node inside the current body, so it is reassigned
     * whenever the body is replaced.
     */
    private BaseTreeMessage _user = null;
    private BaseTreeMessage _extra = null;
    
    public InfoAddCredentials()
    {
        setInformationType(IDX_IID_ADD_CREDENTIALS);
        
        _user = new BaseTreeMessage(TAG_USER, null, false);
        super.setBody(_user);
    }
    
    public InfoAddCredentials(String username, byte[] password)
        throws IOException
    {
        this();
        setInformation(username, password);
    }
    
    public InfoAddCredentials(String username, byte[] password, String groupname)
        throws IOException
    {
        this();
        setInformation(username, password);
        setGroupname(groupname);
    }
    
    public void setInformation(String username, byte[] password) throws IOException
    {
        setUsername(username);
        setPassword(password);
    }
    
    public void setUsername(String username)
    {
        // Removing before adding makes a repeated call replace the value, and a null argument
        // leaves the attribute absent.
        _user.removeAtt(TAG_USERNAME);
        if (username != null)
        {
            _user.addAtt(TAG_USERNAME, username);
        }
    }
    
    public void setGroupname(String groupname)
    {
        _user.removeAtt(TAG_GROUPNAME);
        if (groupname != null)
        {
            _user.addAtt(TAG_GROUPNAME, groupname);
        }
    }
    
    public void setPassword(byte[] password) throws IOException
    {
        _user.removeAtt(TAG_PASSWORD);
        if (password != null)
        {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            Base64EncodeStream out = new Base64EncodeStream(bs);
            out.write(password);
            // The encoder is closed before bs is read, so any output it holds back until close is
            // part of the stored text.
            out.close();
            _user.addAtt(TAG_PASSWORD, bs.toString());
            bs.close();
        }
    }
    
    public void setExtra(BaseTreeMessage extra)
    {
        // A new extra wrapper is built on each call and passed to insertOrReplaceChildNode on the
        // body, and _extra is repointed to that new wrapper.
        _extra = new BaseTreeMessage(TAG_EXTRA, null, true);
        _extra.addChild(extra);
        XSTPBase.insertOrReplaceChildNode(getBodyNode(), _extra);
    }
    
    public String getUsername()
    {
        return _user.getAtt(TAG_USERNAME);
    }
    
    public String getGroupname()
    {
        return _user.getAtt(TAG_GROUPNAME);
    }
    
    public byte[] getPasswordBytes()
        throws IOException
    {
        byte password[] = null;
        String str = _user.getAtt(TAG_PASSWORD);
        if (str == null)
        {
            return new byte[0]; // no password
        }
        ByteArrayInputStream bin = new ByteArrayInputStream(str.getBytes());
        Base64DecodeStream in = new Base64DecodeStream(bin);
        // The buffer is sized from available() and filled by a single read. If read returns fewer
        // bytes, for example 9 into a 12-byte buffer, those 9 are copied into an array of exactly
        // that length.
        byte pw[] = new byte[in.available()];
        int size = in.read(pw);
        in.close();
        bin.close();
        if (size < pw.length)
        {
            password = new byte[size];
            System.arraycopy(pw, 0, password, 0, size);
        }
        else
        {
            password = pw;
        }
        return password;
    }
    
    public BaseTreeMessage getExtra()
    {
        if (_extra != null)
        {
            return _extra.getChild(); // can be null
        }
        
        return null;
    }
    
    public boolean setBaseMessage(BaseMessage message)
    {
        if (super.setBaseMessage(message) == true)
        {
            // After a received message is accepted, both caches are looked up by tag name. A
            // message without a user element gets an empty one added, so the setters and getters
            // still have a node to work on.
            _user = getBodyNode().getChild(TAG_USER);
            _extra = getBodyNode().getChild(TAG_EXTRA);
            
            if (_user == null)
            {
                _user = new BaseTreeMessage(TAG_USER, null, false);
                getBodyNode().addChild(_user);
            }
            
            return true;
        }
        else
        {
            _user = null;
            return false;
        }
    }
}
