package org.pelrenor.xstp.message;

import java.io.Serializable;

/**
 * The <code>XSTPBase</code> class represents the most basic of XSTP elements.  It is the base
 * class for all other classes.
 */
public abstract class XSTPBase implements BaseMessage, Serializable
{
  /**
   * The <code>_message</code> field represents the internal message that the class is
   * currently wrapping.  This is what the class returns when the method <code>getBaseMessage()</code>
   * is called.
   */
  protected BaseTreeMessage _message  = new BaseTreeMessage();


  /**
   * Subclass constructors run after _message has been created by the field initializer, so they
   * can configure it right away.
   */
  public XSTPBase()
  {
  }

  /**
   * The <code>insertOrReplaceAtt()</code> method adds the given attribute to a message, or
   * replaces its value if the message already has it.
   */
  public static final void insertOrReplaceAtt(BaseTreeMessage message, String name, String value)
  {
    // The check picks addAtt for a new name, so that replaceAtt is only called on a name the
    // message already has.
    if (message.getAtt(name) == null)
    {
      message.addAtt(name, value);
    }
    else
    {
      message.replaceAtt(name, value);
    }
  }

  /**
   * The <code>insertReplaceOrDeleteAtt()</code> method adds or replaces the given attribute of a
   * message.  If the value is null, the attribute will be removed from the message.
   */
  public static final void insertReplaceOrDeleteAtt(BaseTreeMessage message, String name, String value)
  {
    // A null value means removal, which lets setters clear an attribute by passing null.
    if (value != null)
    {
      insertOrReplaceAtt(message, name, value);
    }
    else
    {
      message.removeAtt(name);
    }
  }

  /**
   * The <code>insertOrReplaceChild()</code> method can be used to inject a child into a message
   * that doesn't yet have a given child, or to set the value of an existing one.  For example, using
   * this method one can add a child "foo" into the mesage "<bar>stuff</bar>" to create "<bar>stuff<foo /></bar>".
   */
  public static final void insertOrReplaceChild(BaseTreeMessage message, String name, String value)
  {
    BaseTreeMessage child = null;

    // Only the first child with the given name is updated; a missing child is created with the
    // value.
    if ((child = message.getChild(name)) == null)
    {
      message.addChild(name, value);
    }
    else
    {
      child.setValue(value);
    }
  }

  /**
   * The <code>insertOrReplaceChildNode()</code> method removes any child with the same name as the
   * given node and then adds the node to the message.
   */
  public static final void insertOrReplaceChildNode(BaseTreeMessage message, BaseTreeMessage childNode)
  {
    // The old child is removed before the add so that at most one child with this name remains
    // after the call.
    message.removeChild(childNode.getName());
    message.addChild(childNode);
  }

  /**
   * The <code>insertOrReplaceChildNode()</code> method removes any child with the same name as the
   * given element's message and then adds that message to the message.
   */
  public static final void insertOrReplaceChildNode(BaseTreeMessage message, XSTPBase base)
  {
    message.removeChild(((BaseTreeMessage) base.getBaseMessage()).getName());
    message.addChild((BaseTreeMessage) base.getBaseMessage());
  }

  /**
   * The <code>insertReplaceOrDeleteChildNode()</code> method removes all children of the message
   * and then adds the given node, if it is not null.
   */
  public static final void insertReplaceOrDeleteChildNode(BaseTreeMessage message, BaseTreeMessage childNode)
  {
    //remove all children
    while (message.hasChild())
    {
      // Children are removed by the name of the first child until none are left, which clears the
      // message even when several children share a name.
      message.removeChild(message.getFirstChild().getName());
    }

    // A null node leaves the message with no children at all.
    if (childNode != null)
    {
      message.addChild(childNode);
    }
  }

  /**
   * The <code>insertReplaceOrDeleteChildNode()</code> method removes all children of the message
   * and then adds the given element's message, if the element is not null.
   */
  public static final void insertReplaceOrDeleteChildNode(BaseTreeMessage message, XSTPBase base)
  {
    //remove all children
    while (message.hasChild())
    {
      message.removeChild(message.getFirstChild().getName());
    }

    if (base != null)
    {
      message.addChild((BaseTreeMessage) base.getBaseMessage());
    }
  }

  /**
   * The <code>getChildValue()</code> method returns the value of the child message with the given
   * name.  For example, if the internal message is "<foo>bar</foo>", <code>getChildValue("foo")</code>
   * would return "bar".
   */
  public static final String getChildValue(BaseTreeMessage message, String name)
  {
    // A missing child gives null rather than an exception.
    if (message.getChild(name) != null)
    {
      return message.getChild(name).getValue();
    }

    return null;
  }

  /**
   * The <code>getAttValue()</code> method returns the value of the attribute with the given
   * name.  For example, if the internal message is "<foo bar="stuff" />", <code>getAttValue("bar")</code>
   * would return "stuff".
   */
  public static final String getAttValue(BaseTreeMessage message, String name)
  {
    return message.getAtt(name);
  }

  /**
   * @see org.pelrenor.xstp.message.BaseMessage#getXML(boolean)
   */
  public String getXML(boolean strip)
  {
    return _message.getXML(strip);
  }

  /**
   * @see org.pelrenor.xstp.message.BaseMessage#getBaseMessage()
   */
  public BaseMessage getBaseMessage()
  {
    return _message;
  }

  /**
   * @see org.pelrenor.xstp.message.BaseMessage#getXML()
   */
  public String getXML()
  {
    return _message.getXML();
  }

  /**
   * @see org.pelrenor.xstp.message.BaseMessage#toString()
   */
  public String toString()
  {
    return _message.toString();
  }

  /**
   * @see org.pelrenor.xstp.message.BaseMessage#setBaseMessage(BaseMessage)
   */
  public boolean setBaseMessage(BaseMessage message)
  {
    return _message.setBaseMessage(message);
  }

  /**
   * @see org.pelrenor.xstp.message.BaseMessage#clone()
   */
  public abstract Object clone();
}
