/*
 * Plain value holder for a server's name, namespace, URI, GUID and type: constructors and setters
 * fill the fields, getters return them unchanged, and toString joins all five into one line.
 */
package org.pelrenor.jmsx.base;

import javax.jms.JMSException;

import org.pelrenor.jmsx.Server;
import org.pelrenor.util.Open3GUID;

public class ServerImpl implements Server {

    // Server name
    private String _name;
    // Server namespace
    private String _namespace;
    // Server URI
    private String _uri;
    // Server GUID
    private Open3GUID _guid;
    // Server type
    private int _type;

    /**
     * Constructor
     * Defaults
     */
    public ServerImpl() {
        // A default instance has name Unknown and type 0, with namespace, URI and GUID left null.
        _name = "Unknown";
        _type = 0;
    }

    /**
     * Constructs a new Server instance
     *
     * @param name  name
     * @param namespace namespace
     * @param uri uri
     * @param guid guid
     * @param type  type
     */
    public ServerImpl(String name,
                      String namespace,
                      String uri,
                      Open3GUID guid,
                      int type) {
        // Values are stored as given; nulls are accepted and simply returned by the getters later.
        _name = name;
        _namespace = namespace;
        _uri = uri;
        _guid = guid;
        _type = type;
    }

    // Accessor methods
    public String getName() throws JMSException {
        // Getters declare JMSException to match the interface but only return the field.
        return _name;
    }

    public String getNamespace() throws JMSException {
        return _namespace;
    }

    public String getURI() throws JMSException {
        return _uri;
    }

    public Open3GUID getGUID() throws JMSException {
        return _guid;
    }

    public int getType() throws JMSException {
        return _type;
    }

    // Mutators
    public void setName(String name) throws JMSException {
        // Setters replace one field each, with no validation and no exception thrown.
        _name = name;
    }

    public void setNamespace(String namespace) throws JMSException {
        _namespace = namespace;
    }

    public void setURI(String uri) throws JMSException {
        _uri = uri;
    }

    public void setGUID(Open3GUID guid) throws JMSException {
        _guid = guid;
    }

    public void setType(int type) throws JMSException {
        _type = type;
    }

    public String toString() {
        // Null fields print as null, so new ServerImpl() gives Name: Unknown, Namespace: null,
        // URI: null, GUID: null, Type: 0.
        return new StringBuffer()
                .append("Name: ").append(_name).append(", ")
                .append("Namespace: ").append(_namespace).append(", ")
                .append("URI: ").append(_uri).append(", ")
                .append("GUID: ").append(_guid).append(", ")
                .append("Type: ").append(_type)
                .toString();
    }

    public String getIdentifier() {
        return null;
    }

}
