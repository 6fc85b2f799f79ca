package org.pelrenor.xstp.message.information;

import java.util.HashMap;
import java.util.Iterator;

import org.pelrenor.xstp.message.BaseMessage;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPInformation;

/**
 * This class represents a transport information message. The transport information message
 * is used to pass the list of transports supported by a server between two XSTP servers.
 * 
 */
public class InfoTransport extends XSTPInformation {
    
    /**
     * This map mirrors the transport nodes in the body, keyed by transport name. Together with
     * _action and _instanceNum it is filled in by setBaseMessage; setAction and
     * setInstanceNum update both the body and the matching field.
     */
    private HashMap _urls = new HashMap();
    private int _action = IDX_ACT_ADD;    
    private int _instanceNum = -1;
    
    public static final int IDX_ACT_ADD = 0;
    public static final int IDX_ACT_REMOVE = 1;

    /**
     * Constructs a new instance.
     *
     */
    public InfoTransport() {
        // Information type 41 identifies transport messages.
        this.setInformationType(IDX_IID_TRANSPORT);
    }
    
    /**
     * Constructs a new instance.
     *
     * @param urls    Urls to be transferred to the server (port is omitted)
     */
    public InfoTransport(HashMap urls) {
        this();
        this.addUrls(urls);
    }
    
    /**
     * Constructs a new instance.
     *
     * @param urls    Urls to be transferred to the server (port is omitted)
     * @param action  Indicates if ports are being added or removed      
     */
    public InfoTransport(HashMap urls, int action) {
        this();
        this.addUrls(urls);
        this.setAction(action);
    }    
    
    /**
     * Constructs a new instance.
     *
     * @param urls    Urls to be transferred to the server (port is omitted)
     * @param action  Indicates if ports are being added or removed
     * @param num     Instance number of the transport
     */
    public InfoTransport(HashMap urls, int action, int num) {
        this();
        this.addUrls(urls);
        this.setAction(action);
        this.setInstanceNum(num);        
    } 

    /**
     * Set the list of urls used by this transport message
     *
     * @param urls    List of urls contained in this message
     */
    public void addUrls(HashMap urls) {
        Iterator iter = urls.keySet().iterator();

        while (iter.hasNext()) {
            // The catch turns a non-String key or value into IllegalArgumentException. Entries
            // added before the bad one stay in the message.
            try {
                String name = (String)iter.next();
                String url = (String)urls.get(name);
                this.addUrl(name, url);
            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid data in paramter - "
                                                            +"should be String/String");
            }
        }
    }
    
    /**
     * Adds a new url to the list of supported transports.
     *
     * @param name    Class name of the transport being added.
     * @param url     URL for the transport being added.
     */
    public void addUrl(String name, String url) {
        BaseTreeMessage transport = null;
        
        // A known name updates the url attribute on the existing node in place, so each name keeps
        // a single node.
        if (_urls.containsKey(name) == true) {
            if (this.getBodyNode().hasChild() == true) {
                this.getBodyNode().resetChildEnum();

                // This walks every body child, not only transport nodes, until the last child has
                // been reached.
                do {
                    transport = this.getBodyNode().getChild();
                    if (name.equals(transport.getAtt("name")) == true) {
                        transport.replaceAtt("url", url);
                    }
                } while (transport != this.getBodyNode().getLastChild());
            }
        } else {  
            transport = new BaseTreeMessage("transport", null, true);
            transport.addAtt("name", name);
            transport.addAtt("url", url);
            this.getBodyNode().addChild(transport);
        }

        _urls.put(name, url);
    }
 
    /**
     * Set action - indicates if the urls identified by this message are being added or removed
     *
     * @param action    IDX_ACT_ADD or IDX_ACT_REMOVE
     */
    public void setAction(int action) {
        // Only 0 (add) and 1 (remove) are accepted.
        if (action != IDX_ACT_ADD && action != IDX_ACT_REMOVE) {
            throw new IllegalArgumentException("Action must be either ADD or REMOVE");
        }
        
        // Any existing action node is removed first, so at most one exists.
        if (this.getBodyNode().hasChild("action") == true) {
            this.getBodyNode().removeChild("action");
        }
        
        BaseTreeMessage act = new BaseTreeMessage("action", null, true);
        act.addAtt("value", new Integer(action).toString());
        this.getBodyNode().addChild(act);
        _action = action;
    }
 
    /**
     * Set the instance number of this transport (will be ignored if the transport all ready exists)
     *
     * @param num    Instance number of the transport
     */
    public void setInstanceNum(int num) {       
        // Any existing instance-num node is removed first, so at most one exists.
        if (this.getBodyNode().hasChild("instance-num") == true) {
            this.getBodyNode().removeChild("instance-num");
        }
        
        BaseTreeMessage instance = new BaseTreeMessage("instance-num", null, true);
        instance.addAtt("value", new Integer(num).toString());
        this.getBodyNode().addChild(instance);
        _instanceNum = num;
    }
    
    /** 
     * Get the transports in this information message
     *
     * @return HashMap Hashmap containing transports and urls
     */ 
    public HashMap getTransports() {
        // This returns the internal map itself, so changes made by the caller bypass the body
        // nodes.
        return _urls;
    }
    
    /**
     * Get the list of urls
     *
     * @return Iterator over the urls (Strings)
     */
    public Iterator getUrls() {
        return _urls.values().iterator();
    }

    /**
     * Get the URL of a specific transport
     *
     * @param    name    Name of the transport we want the URL for
     * @return   Url for the specified transport
     */
    public String getUrl(String name) {
        return (String)_urls.get(name);
    }    
    
    /**
     * Get action for this message.
     *
     * @return IDX_ACT_ADD or IDX_ACT_REMOVE
     */
    public int getAction() {
        return _action;
    }
    
    /**
     * Get instance number for this message.
     *
     * @return Instance number, -1 if not set
     */
    public int getInstanceNum() {
        return _instanceNum;
    }
    
    /**
     * Set the base message for this information object.
     *
     * @param base Base message containing XML for this information object. If the
     *             base does not contain valid XSTPInformation, false will be returned.
     * @return     True if the XML represents a valid XSTPInformation object.
     */
    public boolean setBaseMessage(BaseMessage base) {        
        // The cached state is reset before parsing, so a failed parse leaves defaults rather than
        // stale values.
        BaseTreeMessage child = null;
        this._urls.clear();
        _action = IDX_ACT_ADD;
        _instanceNum = -1;
        
        if (super.setBaseMessage(base) == false) {
            return false;
        }
        
        // An empty body is valid and leaves the url map empty.
        if (this.getBodyNode().hasChild() == false) {
            return true;
        }
                
        this.getBodyNode().resetChildEnum();
        do {
            child = this.getBodyNode().getChild();
            if (child.getName().equals("transport") == true) {
                String name = child.getAtt("name");
                String url = child.getAtt("url");
                _urls.put(name, url);
            } else if (child.getName().equals("action") == true) {
                String action = child.getAtt("value");
                if (action != null) {
                    try {
                        // A non-numeric action or instance number is ignored, and the default is
                        // kept.
                        _action = Integer.valueOf(action);
                    } catch (Exception e) {}
                }
            } else if (child.getName().equals("instance-num") == true) {
                String num = child.getAtt("value");
                if (num != null) {
                    try {
                        _instanceNum = Integer.valueOf(num);
                    } catch (Exception e) {}
                }
            }
        } while (child != this.getBodyNode().getLastChild());
                
        return true;        
   }
    
}
