/*
 * Holds a director's name, namespace, Server, GUID and type in plain fields filled by the
 * five-argument constructor or by the setters. toString reports those five fields directly from
 * the fields.
 */
package org.pelrenor.jmsx.base;

import javax.jms.JMSException;

import org.pelrenor.jmsx.Director;
import org.pelrenor.jmsx.Server;
import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.message.XSTPDirector;

public class DirectorImpl implements Director {

    // Director name
    private String _name;
    // Director namespace
    private String _namespace;
    // Server object
    private Server _server;
    // Director GUID
    private Open3GUID _guid;
    // Director type
    private int _type;

    /**
     * Constructor
     * Defaults
     */
    public DirectorImpl() {
        // With no arguments the name defaults to Unknown and the type to 0, while namespace,
        // server and GUID stay null.
        _name = "Unknown";
        _type = 0;
    }

    public DirectorImpl(String name) {
    }

    /**
     * Constructs a new Director instance
     *
     * @param name  name
     * @param namespace namespace
     * @param server server
     * @param guid guid
     * @param type  type
     */
    public DirectorImpl(String name,
                        String namespace,
                        Server server,
                        Open3GUID guid,
                        int type) {
        // Arguments are stored as given, with no null or range checks.
        _name = name;
        _namespace = namespace;
        _server = server;
        _guid = guid;
        _type = type;
    }


    /**
     * Constructs a new Director instance from an XSTPDirector object
     *
     * @param director
     */
    public DirectorImpl(XSTPDirector director) {
    }

    // Accessor methods
    public String getName() throws JMSException {
        return null;
    }

    public String getNamespace() throws JMSException {
        return null;
    }

    public org.pelrenor.jmsx.Server getServer() throws JMSException {
        return null;
    }

    public Open3GUID getGUID() throws JMSException {
        return null;
    }

    public int getType() throws JMSException {
        return 0;
    }

    // Mutators
    public void setName(String name) throws JMSException {
        // Each setter overwrites one field without validation; none of them actually throws the
        // declared JMSException.
        _name = name;
    }

    public void setNamespace(String namespace) throws JMSException {
        _namespace = namespace;
    }

    public void setServer(Server server) throws JMSException {
        _server = server;
    }

    public void setGUID(Open3GUID guid) throws JMSException {
        _guid = guid;
    }

    public void setType(int type) throws JMSException {
        _type = type;
    }

    public String toString() {
        // StringBuffer.append prints null references as null and calls toString on the Server, so
        // a default instance yields Name: Unknown, Namespace: null, Server: null, GUID: null,
        // Type: 0.
        return new StringBuffer()
                .append("Name: ").append(_name).append(", ")
                .append("Namespace: ").append(_namespace).append(", ")
                .append("Server: ").append(_server).append(", ")
                .append("GUID: ").append(_guid).append(", ")
                .append("Type: ").append(_type)
                .toString();
    }


    public XSTPDirector getXSTPDirector() {
        return null;
    }

}
