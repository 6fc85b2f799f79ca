package org.pelrenor.xstp.config;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Construct an <code>ConfigParser</code> to parse XML configuration files and
 * create the corresponding configuration object.
 */
public class ConfigParser 
    extends DefaultHandler
{
    // What "section" of the document we are in.  An element is only accepted
    // in certain sections; otherwise an exception is thrown.
    // It is also possible for a section to be a legal name in more 
    // than one location.  We cannot just check for an element name in all 
    // locations.
    private static final int NOT_IN_SECTION = -1;
    /**
     * Section numbers pushed on _stateStack; NOT_IN_SECTION is returned only when that stack is
     * empty.
     */
    private static final int IN_OPEN3_CFG =    0;
    private static final int IN_CLIENT_CFG =   1;
    private static final int IN_SERVER_CFG =   2;
    private static final int IN_MODULE =       3;
    private static final int IN_CORE_COMP =    4;
    private static final int IN_PARAM =        5;
    
    // The config that is parsed.  
    private Open3Config _open3Config = null ;
    // Because some xml files do not contain a open3-config (ie., a
    // ModuleConfig may be parsed), a root needs to be
    // created to hold all the parsed object
    private ModuleConfig _specialRoot = null;

    // A Stack of objects being parsed, so child elements can be added to
    // their parent objects
    private Vector _objectStack = new Vector();
    // A Stack of integers defining the section we are in, so when those 
    // objects are popped off the object stack, we know that 
    // we are at the correct level.
    private Vector _stateStack = new Vector();    


    // Legal objects elements
    public static final String OPEN3_CONFIG = "open3-config";
    public static final String CLIENT_CONFIG =  "client-config";
    public static final String SERVER_CONFIG =  "server-config";
    public static final String MODULE =         "module";
    public static final String CORE_COMP =      "core-component";
    public static final String PARAM =          "param";

    // Legal element attributes
    public static final String INSTANCE =       "instance";
    public static final String NAME =           "name";
    public static final String CLASS =          "class";    
    public static final String RUN_LEVEL =      "run-level";
    public static final String TEMPLATE =       "template";
    public static final String VALUE =          "value";    
    public static final String TYPE =           "type";

    /**
     * Get the Open3Config resulting from the parsing process
     * @return the parsed Open3Config object
     */
    public Open3Config getParsedConfig() {
        return _open3Config;
    } // getParsedConfig

    /**
     * Get the ModuleConfig resulting from the parsing process
     * @return the parsed ModuleConfig object
     */
    public ModuleConfig getParsedModule() {
        // Valid only after enableParseModule and a parse that added a module; otherwise this
        // throws.
        return (ModuleConfig)_specialRoot.getModules().nextElement();
    } // getParsedModule

    /**
     * Configure the parser to allow the parsing of a ModuleConfig element at
     * the lowest level.  This method must be called before the parsing of a
     * string containing a module.
     */
    public void enableParseModule() {
        // Pretends the parser is already inside a module, so a bare module element at the root is
        // accepted and attached to _specialRoot.
        pushState(IN_MODULE);
        _specialRoot = new ModuleConfig();
        _specialRoot.setName("root");
        pushObject(_specialRoot);
    } // enableParseModule

    /**
     * Callback for the SAX parser
     */
    public void startElement(String namespaceURI, String localName, 
                 String rawName, Attributes attrs) throws SAXException
    {
        try {
            
            /* If this is the configuration */
            if (localName.equals(OPEN3_CONFIG)) {
                
                // Only one open3-config is allowed, and only at the top level.
                if(getState() != NOT_IN_SECTION)
                    throw new SAXException("Open3 configuration in illegal location");

                try {
                    _open3Config = new Open3Config();
                } catch(ConfigException ce) {
                    throw new SAXException("Could not create new config object",ce);
                }
                pushState(IN_OPEN3_CFG);
                pushObject(_open3Config);
            } else if(localName.equals(CLIENT_CONFIG)) {

               if(getState() != IN_OPEN3_CFG)
                   throw new SAXException("Client configuration in illegal location");
                    
                // A client-config without a name attribute keeps the empty name.
                ClientConfig _clientConfig = new ClientConfig();
                
                int attrLen = attrs.getLength();
                for(int ii = 0; ii < attrLen; ii++) {
                    String attribName = attrs.getLocalName(ii);
                    
                    if(attribName.equals(NAME)) {
                        _clientConfig.setName(attrs.getValue(ii));
                    }
                }
                
                pushState(IN_CLIENT_CFG);
                // Needs _open3Config, which the state check above guarantees was created.
                _open3Config.addClientConfig(_clientConfig);
                pushObject( _clientConfig);
            } else if(localName.equals(SERVER_CONFIG)) {
                
               if(getState() != IN_OPEN3_CFG)
                    throw new SAXException("Server configuration in illegal location");

                ServerConfig _serverConfig = new ServerConfig();
                
                int attrLen = attrs.getLength();
                for(int ii = 0; ii < attrLen; ii++) {
                    String attribName = attrs.getLocalName(ii);
                    
                    if(attribName.equals(INSTANCE)) {
                        try {
                            // A non-integer value becomes a SAXException quoting the offending
                            // value.
                            _serverConfig.setInstanceNum(Integer.valueOf(attrs.getValue(ii)));
                        } catch(Exception e) {
                            throw new SAXException("Instance number specified ["
                                   + attrs.getValue(ii) + "] is not an integer");
                        }
                    } else if(attribName.equals(TYPE)) {
                        try {
                            _serverConfig.setType(attrs.getValue(ii));
                        } catch(Exception e) {
                            throw new SAXException("Invalid type specified ["
                                   + attrs.getValue(ii) + "]");
                        }
                    }
                }
                
                pushState(IN_SERVER_CFG);
                _open3Config.setServerConfig(_serverConfig);
                pushObject( _serverConfig);
            
            } else if(localName.equals(MODULE)) {

               // Modules may nest inside other modules as well as inside a server-config.
               if( (getState() != IN_SERVER_CFG) && (getState() != IN_MODULE) )
                    throw new SAXException("Module definition in illegal location");
                    
                ModuleConfig _module = new ModuleConfig();
                
                int attrLen = attrs.getLength();
                for(int ii = 0; ii < attrLen; ii++) {
                    String attribName = attrs.getLocalName(ii);
                    
                    if(attribName.equals(NAME)) {
                        _module.setName(attrs.getValue(ii));
                    } else if(attribName.equals(CLASS)) {
                        _module.setClassName(attrs.getValue(ii));
                    } else if(attribName.equals(RUN_LEVEL)) {

                        int rl = 0;
                        
                        try {
                            // Parsing and validating are split so the two failures get different
                            // messages.
                            rl = Integer.valueOf(attrs.getValue(ii));
                        } catch(Exception e) {
                            throw new SAXException("Run Level specified ["
                                   + attrs.getValue(ii) + "] is not an integer");
                        }

                        try {
                            _module.setRunLevel(rl);
                        } catch(ConfigException ce) {
                            throw new SAXException("Run Level specified ["
                                   + rl + "] is not valid", ce);
                        }
                    }
                }
                
                // State is pushed before reading the parent, but getObject still sees the parent
                // because objects are pushed separately.
                pushState(IN_MODULE);
                
		Object parentObj = getObject();
		
		// Private exceptions could probably be thrown here instead of 
		// SAXExceptions,  since this would be an internal error
		if(parentObj instanceof ServerConfig) {
		    ((ServerConfig)parentObj).addModule(_module);
		} else if(parentObj instanceof ModuleConfig) {
		    ((ModuleConfig)parentObj).addModule(_module);
		} else {
		    throw new SAXException("Internal parsing error - unexpected object");
		}

                pushObject(_module);
            
            } else if( localName.equals(CORE_COMP)) {

               // A core component is allowed in a client-config, server-config or module, never
               // inside another core component or a param.
               if( (getState() != IN_CLIENT_CFG) && 
                   (getState() != IN_SERVER_CFG) && 
                   (getState() != IN_MODULE) )
                    throw new SAXException("Core component definition in illegal location");

                CoreComponent _coreComp = new CoreComponent();
                
                int attrLen = attrs.getLength();
                for(int ii = 0; ii < attrLen; ii++) {
                    String attribName = attrs.getLocalName(ii);
                    
                    if(attribName.equals(NAME)) {
                        _coreComp.setName(attrs.getValue(ii));
                    } else if(attribName.equals(TEMPLATE)) {
                        _coreComp.setTemplateName(attrs.getValue(ii));
                    }
                }

                pushState(IN_CORE_COMP);
                
                Object parentObj = getObject();
                
                // Private exceptions could probably be thrown here instead of 
                // SAXExceptions,  since this would be an internal error
                if(parentObj instanceof ServerConfig) {
                   ((ServerConfig)parentObj).addCoreComponent(_coreComp);
                } else if(parentObj instanceof ModuleConfig) {
                    ((ModuleConfig)parentObj).addCoreComponent(_coreComp);
                } else if(parentObj instanceof ClientConfig) {
                    ((ClientConfig)parentObj).addCoreComponent(_coreComp);
                } else {
                    throw new SAXException("Internal parsing error - " + 
                                           "unexpected object");
                }

                pushObject(_coreComp);
                                
            } else if( localName.equals(PARAM)) {
                
                // Params may appear in any config object or core component, but not inside another
                // param.
                if( (getState() != IN_CLIENT_CFG) && 
                    (getState() != IN_SERVER_CFG) && 
                    (getState() != IN_MODULE) &&
                    (getState() != IN_CORE_COMP) )
                    throw new SAXException("Param definition in illegal location");

                Param _param = new Param();
                
                int attrLen = attrs.getLength();
                for(int ii = 0; ii < attrLen; ii++) {
                    String attribName = attrs.getLocalName(ii);
                    
                    if(attribName.equals(NAME)) {
                        _param.setName(attrs.getValue(ii));
                    } else if(attribName.equals(VALUE)) {
                        _param.setValue(attrs.getValue(ii));
                    } else if(attribName.equals(TYPE)) {
                        try {
                            _param.setType(attrs.getValue(ii));
                        } catch(ConfigException ce) {
                            throw new SAXException("Paramter type ["
                                     + attrs.getValue(ii) + "] is invalid", ce);
                        }
                    }
                }

                // Params are also pushed, so their end tag pops a matching entry.
                pushState(IN_PARAM);
                
                Object parentObj = getObject();
                
                // Private exceptions could probably be thrown here instead of 
                // SAXExceptions,  since this would be an internal error
                
                if(parentObj instanceof ServerConfig) {
                   ((ServerConfig)parentObj).addParam(_param);
                } else if(parentObj instanceof ModuleConfig) {
                    ((ModuleConfig)parentObj).addParam(_param);
                } else if(parentObj instanceof ClientConfig) {
                    ((ClientConfig)parentObj).addParam(_param);
                } else if(parentObj instanceof CoreComponent) {
                    ((CoreComponent)parentObj).addParam(_param);
                } else {
                    throw new SAXException("Internal parsing error - " + 
                                           "unexpected object");
                }
                
                pushObject(_param);
                
            }
            
        } catch(NullPointerException npe) {
            // A missing required attribute or parent shows up as a NullPointerException and is
            // reported as a malformed file.
            throw new SAXException("Could not parse configuration - "
                    + "illegal format",npe);
        } catch(IllegalArgumentException iae) {
            throw new SAXException("Could not parse configuration - "
                    + "internal error",iae);
        }
    } // startElement

    /**
     * Only end tags of recognised elements pop both stacks, matching the one state and one
     * object their start tags pushed; unknown elements push and pop nothing.
     */
    public void endElement(String uri, String localName, String rawName) {
        if (localName.equals(OPEN3_CONFIG) || localName.equals(CLIENT_CONFIG)
                || localName.equals(SERVER_CONFIG) || localName.equals(MODULE)
                || localName.equals(CORE_COMP) || localName.equals(PARAM)) {
            popObject();
            popState();
        }

    } // endElement

    private void pushObject(Object newObject) {
        _objectStack.addElement(newObject);    
    } // pushObject

    private void pushState(int newState) {
        _stateStack.addElement(new Integer(newState));
    } // pushState

    private void popObject() {
        // Throws if the stack is empty, which happens when an end tag has no matching push.
        _objectStack.removeElementAt(_objectStack.size()-1);
    } // popObject

    private void popState() {
        _stateStack.removeElementAt(_stateStack.size()-1);
    } // popState

    private Object getObject() {
        // An empty stack gives null, which makes the parent checks in startElement throw.
        if(_objectStack.isEmpty())
            return null;
        else
            return _objectStack.lastElement();
    } // getObject

    private int getState() {
        if(_stateStack.isEmpty())
            return NOT_IN_SECTION;
        else
            return ((Integer) _stateStack.lastElement()).intValue();
    } // getState

} // ConfigParser
