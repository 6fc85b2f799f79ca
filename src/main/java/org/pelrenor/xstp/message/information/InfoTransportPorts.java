package org.pelrenor.xstp.message.information;

import java.util.HashMap;
import java.util.Iterator;

import org.pelrenor.xstp.message.BaseMessage;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.pelrenor.xstp.message.XSTPInformation;

/**
 * This class represents a transport port information message. The transport information message
 * is used to pass the list of transports ports used by a server between two XSTP servers.
 * 
 */
public class InfoTransportPorts extends XSTPInformation {
    
    /**
     * This map mirrors the transport nodes in the body, keyed by protocol name, with Integer port
     * values.
     */
    private HashMap _ports = new HashMap();

	/**
     * Constructs a new instance. 
     *
	 */
	public InfoTransportPorts() {
        // Information type 40 identifies transport port messages.
        this.setInformationType(IDX_IID_TRANSPORT_PORTS);        
    }
    
    /**
     * Constructs a new instance.
     *
     * @param ports    Ports to be transferred to the server, keyed by transport name
     */
    public InfoTransportPorts(HashMap ports) {
        this();
        this.addPorts(ports);
    }
    
    /**
     * Set the list of ports used by this transport message
     *
     * @param ports    List of ports for this transport message
     */
    public void addPorts(HashMap ports) {
        Iterator iter = ports.keySet().iterator();
        while (iter.hasNext()) {
            try {
                String name = (String)iter.next();
                // A non-String key or a non-Integer value becomes IllegalArgumentException.
                // Earlier entries stay.
                int port = ((Integer)ports.get(name)).intValue();
                this.addPort(name, port);
            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid data in paramter - "
                                                            +"should be String/int");
            }
        }
    }
    
    /**
     * Adds a new ports to the list of ports used by its associated transport.
     *
     * @param protocol    Protocol for this transport type, e.g. leap, tcp etc.
     * @param port        Port associated with this transport.
     */
    public void addPort(String protocol, int port) {
        BaseTreeMessage transport = null;
        
        // A known protocol has its port replaced in place rather than getting a second node.
        if (_ports.containsKey(protocol) == true) {
            if (this.getBodyNode().hasChild() == true) {
                this.getBodyNode().resetChildEnum();

                do {
                    transport = this.getBodyNode().getChild();
                    if (protocol.equals(transport.getAtt("name")) == true) {
                        // The port is stored as a decimal string, e.g. 8080 is stored as "8080".
                        transport.replaceAtt("port", (new Integer(port)).toString());
                    }
                } while (transport != this.getBodyNode().getLastChild());
            }
        } else {  
            transport = new BaseTreeMessage("transport", null, true);
            transport.addAtt("name", protocol);
            transport.addAtt("port", (new Integer(port)).toString());
            this.getBodyNode().addChild(transport);
        }

        _ports.put(protocol, new Integer(port));
    }
 
    /**
     * Get ports in this information message
     *
     * @return HashMap containing transport names and ports
     */
    public HashMap getTransports() {
        return _ports;
    }
    
    /**
     * Get the list of ports
     *
     * @return Iterator over the ports (Integers)
     */
    public Iterator getPorts() {
        return _ports.values().iterator();
    }

    /**
     * Get the port of a specific transport
     *
     * @param    name    Name of the transport we want the port for
     * @return   Port for the specified transport
     */
    public int getPort(String name) {
        Integer port = (Integer)_ports.get(name);
        
        if (port != null) {
            return port.intValue();
        } else {
            // -1 marks an unknown transport.
            return -1;
        }        
    }
    
    
    /**
     * Set the base message for this information object.
     *
     * @param base Base message containing XML for this information object. If the
     *             base does not contain valid XSTPInformation, false will be returned.
     * @return     True if the XML represents a valid XSTPInformation object.
     */
    public boolean setBaseMessage(BaseMessage base) {        
        BaseTreeMessage child = null;
        this._ports.clear();
        
        if (super.setBaseMessage(base) == false) {
            return false;
        }
        
        if (this.getBodyNode().hasChild() == false) {
            return true;
        }
                
        this.getBodyNode().resetChildEnum();
        do {
            // Every child is treated as a transport. A missing or non-numeric port makes the whole
            // parse return false, with the map already partly filled.
            child = this.getBodyNode().getChild();
            String name = child.getAtt("name");
            String port = child.getAtt("port");
            try {                
                _ports.put(name, Integer.valueOf(port));
            } catch (Exception e) {
                return false;
            }
        } while (child != this.getBodyNode().getLastChild());
                
        return true;        
   }
        
}
