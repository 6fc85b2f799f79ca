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
 * XML Message Wrapper for a request to verify a user.
 * Note: passwords are Base64 encoded.
 */
public class ReqVerifyUser extends XSTPRequest
{
  private BaseTreeMessage _user = null;

  /**
   * Default constructor.
   */
  public ReqVerifyUser()
  {
    super();
    // "verify-user" request type
    setRequestType(IDX_RID_VERIFY_USER);
    // All user data is kept as attributes of this single user node, which is the body.
    _user = new BaseTreeMessage("user", null, false);
    setBody(_user);
  }

  /**
   * Constructor. Set the user information.
   *
   * @param      String username - The user's username.
   *
   * @param      String password - The user's password.
   *
   * @throws     IOException if password cannot be encoded.
   */
  public ReqVerifyUser(String username, String password) throws IOException
  {
    this();
    setInformation(username, password);
  }

  /**
   * Constructor. Set the user information.
   *
   * @param      String username - The user's username.
   *
   * @param      byte[] password - The user's password as an array of bytes.
   *
   * @throws     IOException if password cannot be encoded.
   */
  public ReqVerifyUser(String username, byte[] password) throws IOException
  {
    this();
    setInformation(username, password);
  }

  /**
   * Set the user's information.
   *
   * @param      String username - The user's username.
   *
   * @param      String password - The user's password.
   *
   * @return     void
   *
   * @throws     IOException if password cannot be encoded.
   */
  public void setInformation(String username, String password) throws IOException
  {
    setUsername(username);
    setPassword(password);
  }

  /**
   * Set the user's information. The byte array will be encoded using Base64 for sending as an XML attribute.
   *
   * @param      String username - The user's username.
   *
   * @param      byte[] password - The user's password as a byte array.
   *
   * @return     void
   *
   * @throws     IOException if password cannot be encoded.
   */
  public void setInformation(String username, byte[] password) throws IOException
  {
    setUsername(username);
    setPassword(password);
  }

  /**
   * Set the user's username.
   *
   * @param      String username
   *
   * @return      void
   */
  public void setUsername(String username)
  {
    // Removing first means a null username clears the old value instead of keeping it.
    _user.removeAtt("username");
    if (username != null)
    {
      _user.addAtt("username", username);
    }
  }

  /**
   * Set the user's password.
   *
   * @param      String password
   *
   * @return      void
   */
  public void setPassword(String password) throws IOException
  {
    // Cleared here as well, so a null password leaves no password attribute at all.
    _user.removeAtt("password");
    if (password != null)
    {
      // getBytes uses the platform default charset, and getPasswordString decodes with the same
      // default, so both ends must agree on it.
      byte[] passwordBytes = password.getBytes();
      setPassword(passwordBytes);
    }
  }

  /**
   * Set the user's password. The byte array will be encoded using Base64 for sending as an XML attribute.
   *
   * @param      byte[] password
   *
   * @return      void
   *
   * @throws     IOException if the password can't be encoded.
   */
  public void setPassword(byte[] password) throws IOException
  {
    _user.removeAtt("password");
    if (password != null)
    {
      // Base64 encode the password
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      Base64EncodeStream bes = new Base64EncodeStream(baos);
      bes.write(password);
      // Closing before the buffer is read lets the encoder finish its output first.
      bes.close();

      // Every 3 password bytes become 4 characters; for example "abc" is sent as "YWJj".
      _user.addAtt("password", baos.toString());
      baos.close();
    }
  }

  /**
   * Get the user's username
   *
   * @return      String username
   */
  public String getUsername()
  {
    return _user.getAtt("username");
  }

  /**
   * Get the user's password as a string
   *
   * @throws     IOException if the password can't be retieved.
   *
   * @return      String password
   */
  public String getPasswordString() throws IOException
  {
    if (_user.getAtt("password") == null)
    {
      // Null here, while getPasswordBytes gives an empty array, so a missing password can be told
      // apart from an empty one.
      return null;
    }
    return (new String(this.getPasswordBytes()));
  }

  /**
   * Get the user's password as an array of bytes. If the password is encoded, then it will be
   * decoded by this method.
   *
   * @return      byte[] password
   *
   * @throws     IOException if the password can't be decoded.
   */
  public byte[] getPasswordBytes() throws IOException
  {
    ByteArrayInputStream bais = null;
    Base64DecodeStream bds = null;
    byte[] returnBytes = null;

    String password = _user.getAtt("password");
    if (password == null)
    {
      // An empty array, not null, when no password attribute is present.
      return new byte[0];
    }

    // Base64 decode password if it was sent back that way
    bais = new ByteArrayInputStream(password.getBytes());
    bds = new Base64DecodeStream(bais);
    // available() only sizes the buffer; a single read fills at most that many bytes.
    byte[] baPassword = new byte[bds.available()];
    int count = bds.read(baPassword);

    bds.close();
    bais.close();

    // For example, a buffer of 6 with 4 bytes decoded returns a copy of the first 4.
    if (count < baPassword.length)
    {
      // Fewer bytes were read than estimated, trim the buffer
      returnBytes = new byte[count];
      System.arraycopy(baPassword,  0,  returnBytes,  0,  count);
    }
    else
    {
      // Already at capacity, pass it through
      returnBytes = baPassword;
    }

    return returnBytes;
  }

  /**
   * Overwritten here for local referencing. Replace the current BaseMessage with a new one.
   *
   * @param   BaseMessage baseMessage - The new BaseMessage.
   *
   * @return  boolean - True if the new BaseMessage is the correct type, false otherwise.
   */
  public boolean setBaseMessage(BaseMessage baseMessage)
  {
    if (super.setBaseMessage(baseMessage) == true)
    {
      // The super keeps track of the body, pointing to it internally lets us catch changes in the message.
      _user = getBodyNode().getChild();
      // A received message without a user child gets a fresh one, so the setters have a node to
      // write to.
      if (_user == null)
      {
        _user = new BaseTreeMessage("user", null, false);
        setBody(_user);
      }
      return true;
    }
    // After a rejected message the field is null, and every accessor here throws
    // NullPointerException until a valid message is set.
    _user = null;
    return false;
  }

}
