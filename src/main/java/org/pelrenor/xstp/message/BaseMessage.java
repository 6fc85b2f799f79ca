package org.pelrenor.xstp.message;

/**
 *
 * Interface represents the bare minimum of what must be implemented
 * in any Java object for it to be used as a message within XSTP. That
 * being, it must be able to be represented in String format, as well
 * as copy a value from another message.  This value might just simple
 * be an object swap, or can be some type with conversion method. This
 * can happen with inclusion of getXML() and setBaseMessage(BaseMessage).
 *  
 */

public interface BaseMessage extends Cloneable
{
    /**
     * Return this message as a String.
     * 
     * @return  this message in String representation
     * 
     */
    
    public String toString();

    /**
     * Return this message in an XML format. This is purposely
     * a duplicate of toString(), but allowst XSTP to know
     * that its message is XML and process it accordingly.
     * 
     * @return  this message in String representation
     * 
     */
    
    public String getXML();

    /**
     * Import a message from another objects. This allows you to use a
     * simple object swap or imply some type of conversion.
     * 
     * @param msg  message to import
     * 
     * @return  true if the import went well.
     * 
     */
    
    public boolean setBaseMessage(BaseMessage msg);

    /**
     * Returns a copy of this message.
     * 
     */
    
    public Object clone();
}
