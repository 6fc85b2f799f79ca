package org.pelrenor.xstp.message.information;

import java.util.HashMap;
import java.util.Iterator;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.base.XSTPException;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPInformation;

/**
 * A list of messages is just stored as a bunch of msg-item elements
 * in the body, or as a single error element. There is no start/end tag
 * around them.
 */
public class InfoMsgList extends XSTPInformation
{
    public static final String TAG_ERROR = "error";
    public static final String TAG_MSG_ITEM = "msg-item";
    public static final String TAG_ID = "id";
    public static final String TAG_GUID = "guid";

    public InfoMsgList()
    {
        setInformationType(IDX_IID_MSG_LIST);
    }
    
    public InfoMsgList(HashMap msgList)
    {
        this();
        setList(msgList);
    }
    
    public InfoMsgList(String errMsg)
    {
        this();
        setError(errMsg);
    }
    
    public void setList(HashMap msgList)
    {
        // Clearing the body first replaces any earlier list or error element.
        clearBody();

        // the key is the id
        for (Iterator i = msgList.keySet().iterator(); i.hasNext();)
        {
            // Keys must be Long and values Open3GUID or null, otherwise a ClassCastException is
            // thrown. A null guid is written without the attribute.
            Long id = (Long)i.next();
            Open3GUID guid = (Open3GUID)msgList.get(id);
            
            BaseTreeMessage elem = new BaseTreeMessage(TAG_MSG_ITEM, null, true);
            elem.addAtt(TAG_ID, id.toString());
            if (guid != null)
            {
                elem.addAtt(TAG_GUID, guid.toString());
            }
            
            getBodyNode().addChild(elem);
        }
    }
    
    public void setError(String errMsg)
    {
        // An error element replaces any list, so the body holds either items or one error.
        clearBody();
        
        BaseTreeMessage elem = new BaseTreeMessage(TAG_ERROR, errMsg, true);
        getBodyNode().addChild(elem);
    }
    
    /**
     * @return the key of the hashmap is the msgID
     * @throws XSTPException if the body holds an error
     */
    public HashMap getList() throws XSTPException
    {
        // The error element is checked before any items, and its text becomes the exception
        // message.
        if (getBodyNode().hasChild(TAG_ERROR))
        {
            throw new XSTPException(getBodyNode().getChild(TAG_ERROR).getValue());
        }
        
        // parse elems and return the map
        HashMap msgList = new HashMap();
        // The do-while needs at least one child, which the hasChild check guarantees.
        if (getBodyNode().hasChild())
        {
            BaseTreeMessage child = null;
            getBodyNode().resetChildEnum();
            do
            {
                child = getBodyNode().getChild();
                // A missing or non-numeric id throws NumberFormatException. A duplicate id
                // overwrites the earlier entry.
                Long msgID = Long.valueOf(child.getAtt(TAG_ID));
                String guid = child.getAtt(TAG_GUID);
                Open3GUID msgGuid = null;
                if (guid != null)
                {
                    msgGuid = new Open3GUID(guid);
                }
                msgList.put(msgID, msgGuid);
            }
            while (child != getBodyNode().getLastChild());
        }
        return msgList;
    }
}
