/*
 * Request for a temporary topic. Its body is only the topic client ID string, which the
 * constructor and setTopicClientID write and getTopicClientID reads back.
 */
package org.pelrenor.xstp.message.request;

import org.pelrenor.xstp.message.XSTPRequest;

/**
 * Requests the creation of a temporary topic.
 * 
 */

public class ReqCreateTempTopic
    extends XSTPRequest
{
    public ReqCreateTempTopic()
    {
        super();
        setRequestType(IDX_RID_CREATE_TEMP_TOPIC);
    }

    public ReqCreateTempTopic(String tcid)
    {
        this();
        setBody(tcid);
    }

    public String getTopicClientID()
    {
        return getBodyValue();
    }

    public void setTopicClientID(String tcid)
    {
        setBody(tcid);
    }
}
