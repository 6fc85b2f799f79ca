/*
 * Carries a server URL string as the plain text of the information body, written by setBody and
 * read back with getBodyValue.
 */
package org.pelrenor.xstp.message.information;

import org.pelrenor.xstp.message.XSTPInformation;

public class InfoAddServer extends XSTPInformation
{
    public InfoAddServer()
    {
        setInformationType(IDX_IID_ADD_SERVER);
    }
    
    public InfoAddServer(String server)
    {
        this();
        setURL(server);
    }
    
    public String getURL()
    {
        return getBodyValue();
    }
    
    public void setURL(String server)
    {
        setBody(server);
    }
}
