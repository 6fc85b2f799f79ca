package org.pelrenor.xstp.message.request;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.pelrenor.util.Base64DecodeStream;
import org.pelrenor.util.Base64EncodeStream;
import org.pelrenor.xstp.message.BaseMessage;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPRequest;

/**
 * Request wrapping a single "authenticate" body node that carries the method and a Base64-encoded
 * token as attributes.
 */
public class ReqBeginAuthentication extends XSTPRequest
{
	public static final String TAG_AUTHENTICATE = "authenticate";
	public static final String TAG_METHOD = "method";
	public static final String TAG_TOKEN = "token";

	public static final String METH_BASIC = "basic";
	public static final String METH_ENCRYPT = "encrypt";
	public static final String METH_CHALLENGE = "challenge";

	private BaseTreeMessage _auth = null;	//authenticate BaseTreeMessage node

	/**
	 * Constructs a new ReqBeginAuthentication message, with the
	 * method set to METH_BASIC
	 */
	public ReqBeginAuthentication()
	{
		// A no-argument instance always starts with the method attribute set to "basic".
		this(METH_BASIC);
	}

	/** Sets the XSTP message request type to begin authentication and
	 * creates the outer tag, but does not create an inner authentication
	 * token tag
	 * @param method The type of authentication method
	 */
	public ReqBeginAuthentication(String method)
	{
		setRequestType(IDX_RID_BEGIN_AUTH);
		// The node is created and installed as the body before setMethod runs, since setMethod
		// writes into _auth and would fail on null.
		_auth = new BaseTreeMessage(TAG_AUTHENTICATE, null, false);
		setBody(_auth);
		setMethod(method);
	}

	/**
	 * Constructs a new ReqBeginAuthentication message, with the supplied
	 * authentication method and supplied authentication token
	 * @param method The method of authentication to use
	 * @param token The token to use for authentication
	 * @throws IOException 
	 */
	public ReqBeginAuthentication(String method, byte token[]) throws IOException
	{
		this(method);
		setToken(token);
	}

	/**
	 * Sets the authentication method
	 * @param method The method of authentication
	 */
	public void setMethod(String method)
	{
		// Removing first keeps at most one method attribute; a null method leaves the attribute
		// absent.
		_auth.removeAtt(TAG_METHOD); //It doesn't matter if the att didn't exist
		if(method != null)
		{
			_auth.addAtt(TAG_METHOD, method);
		}
	}

	/**
	 * Sets the authentication token
	 * @param token The authentication token
	 * @throws IOException 
	 */
	public void setToken(byte token[]) throws IOException
	{
		// Removing first keeps at most one token attribute; a null token leaves no token, which
		// getToken reads back as an empty array.
		_auth.removeAtt(TAG_TOKEN); //It doesn't matter if the att didn't exist
		if(token != null)
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			Base64EncodeStream b64 = new Base64EncodeStream(bout);
			b64.write(token);
			// The encoder is closed before the buffer is read so that any trailing encoded bytes
			// are written to bout.
			b64.close();
			_auth.addAtt(TAG_TOKEN, new String(bout.toString()));
			bout.close();
		}
	}

	/**
	 * Gets the authentication method
	 * @return The authentication method
	 */
	public String getMethod()
	{
		return _auth.getAtt(TAG_METHOD);
	}

	/**
	 * Gets the authentication token
	 * @return The authentication token
	 * @throws IOException 
	 */
	public byte[] getToken() throws IOException
	{
		byte[] tok = null;
		String att = _auth.getAtt(TAG_TOKEN);
		// A missing token gives a zero-length array, not null.
		if(att == null)
			return new byte[0];
		ByteArrayInputStream bin = new ByteArrayInputStream(att.getBytes());
		Base64DecodeStream b64 = new Base64DecodeStream(bin);
		// The buffer is sized from available(), which may be larger than the decoded length, so it
		// is trimmed below.
		tok = new byte[b64.available()];
		int num = b64.read(tok);
		b64.close();
		bin.close();
		// If read returned fewer bytes than the buffer size, e.g. 12 of 16, only those 12 are
		// copied into the returned array.
		if(num < tok.length)
		{
			byte b[] = new byte[num];
			System.arraycopy(tok, 0, b, 0, num);
			tok = b;
		}
		return tok;
	}

	/**
	 * Sets this XSTPMessage according to the given Base Message
	 * @param message The BaseMessage to set
	 * @return <code>true</code> if the message is valid, <code>false</code> if not
	 */
	public boolean setBaseMessage(BaseMessage message)
	{
		if(super.setBaseMessage(message))
		{
			// The first child of the body is taken as the authenticate node, whatever its name.
			_auth = getBodyNode().getChild();
			// A message with an empty body still gets an authenticate node, so later setters have
			// a node to write to.
			if(_auth == null)
			{
				_auth = new BaseTreeMessage(TAG_AUTHENTICATE, null, false);
				setBody(_auth);
			}
			return true;
		}
		// After a rejected message _auth is null, and the getters and setters here would then
		// fail.
		_auth = null;
		return false;
	}
}
