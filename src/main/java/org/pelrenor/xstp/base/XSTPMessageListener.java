/*
 * Receives callbacks for each XSTP message type (data, information, registration and request) and
 * for exceptions and pings. An XSTPDriverInterface is given one through setXSTPMessageListener.
 */
package org.pelrenor.xstp.base;

import org.pelrenor.xstp.message.XSTPData;
import org.pelrenor.xstp.message.XSTPInformation;
import org.pelrenor.xstp.message.XSTPRegistration;
import org.pelrenor.xstp.message.XSTPRequest;

public interface XSTPMessageListener
{
    public void onXSTPData(XSTPData data);

    public void onXSTPInformation(XSTPInformation information);

    public void onXSTPRegistration(XSTPRegistration registration);

    public void onXSTPRequest(XSTPRequest request);

    public void onException(Exception ex);
    
    public void onPing(int timeoutValue);
}
// End Class: XSTPMessageListener
