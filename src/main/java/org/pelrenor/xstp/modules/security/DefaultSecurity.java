package org.pelrenor.xstp.modules.security;

import org.pelrenor.util.Open3Error;
import org.pelrenor.xstp.base.LiteParticipant;
import org.pelrenor.xstp.config.ModuleConfig;
import org.pelrenor.xstp.message.MessageInstance;
import org.pelrenor.xstp.message.XSTPRequest;
import org.pelrenor.xstp.message.information.InfoUserVerified;
import org.pelrenor.xstp.modules.base.DelegatedModule;
import org.pelrenor.xstp.modules.base.ModuleException;
import org.pelrenor.xstp.modules.base.Security;

/**
 * Security module used for complete security authentication pass-through.
 * It is basically a stub module the accepts all authentication management 
 * requests, throws no other requests, and no information messages.
 */
public class DefaultSecurity extends DelegatedModule implements Security {
	/**
	 * Shares its generic name with BasicAuthenticate. The two are alternative implementations of
	 * the security module.
	 */
	public static final String GENERIC_NAME = "security";
    
    private Open3Error _err = new Open3Error("DefaultAuthenticate");
    
    /**
     * internal state 
     * True/false - TRUE unless destroyed
     */
    private boolean _state = true;
    
    
    /**
     * Class constructor.  Creates a LiteParticipant as participant delegate.
     */
    public DefaultSecurity() {
        super(new LiteParticipant(), GENERIC_NAME);
        
        _err.logMessage(5, 9, 
        	"DefaultAuthenticate()", 
        	"Security - DefaultAuthenticate module created");
    }
    
    /**
     * Module cleanup
     */
    public void onDestroy() throws ModuleException {
        _err.logMessage(5, 9,
        	"onDestroy()", "Destroy notification");
        
        _state = false;
        shutdown();
    }

    /**
     * Module initialization.
     * Initializes data flow on the participant delegate
     */
    public void onInit() throws ModuleException {
		_err.logMessage(5, 9,
				"onInit()", "Init notification");
        
        if (!checkState()) {
            throw new ModuleException("Internal state doesn't allow operation");
        }
        
        getDelegate().startData();
    }

    /**
     * Sets the module configuration.
     * DefaultSecurity modules do not use any custom configuration.
     */
    public void setModuleConfig(ModuleConfig conf) throws ModuleException {
        // No setting is read, so only the state check can fail.
        if (!checkState()) {
            throw new ModuleException("Internal state doesn't allow operation");
        }
    }

    /**
     * Returns null.
     * DefaultSecurity modules do not use any custom configuration.
     */
    public ModuleConfig getModuleConfig() {
        return null;
    }

    /**
     * Checks internal state
     */
    public boolean checkState() {
        return _state;
    }	

    /**
     * Handles autentication requests.
     */
    public void handleRequest(MessageInstance inst) {
		_err.logMessage(5, 6,
				"handleRequest()", "request received");
		
		XSTPRequest msg = null;
		
		try {
			msg = inst.getReqMessage();
		} catch (Exception e) {
			_err.logMessage(3, 6,
				"handleRequest()", 
				"Could not get message instance: ["
					+ inst.getMsgGUID() + "]: " + e);
			// An unreadable message returns here without closing the instance.
			return;
		}
		
		switch(msg.getRequestType()) {
			case XSTPRequest.IDX_RID_BEGIN_AUTH: // begin authentication
                // Beginning authentication is answered at once with InfoUserVerified, so a client
                // counts as verified without sending a username or password.
                inst.getFirstParticipant().processMessage(
                        new MessageInstance(new InfoUserVerified(), this));
                break;

            case XSTPRequest.IDX_RID_VERIFY_USER: // verify user
                // Any username and password are accepted. The request body is never read.
                inst.getFirstParticipant().processMessage(
                        new MessageInstance(new InfoUserVerified(), this));
                break;

            default:
				// Other request types are only logged. The instance is still closed below.
				_err.logMessage(4, 6,
					"handleRequest()",
					"Invalid request type: " + msg.getRequestType());
		}
		
		inst.close();
    }

    /**
     * Always returns TRUE.
     */
    public final boolean userExists(String user) {
        return true;
    }

    /**
     * Always returns 0
     */
    public final int getArea(String user) {
        return 0;
    }

    /**
     * Always returns TRUE.
     */
    public final boolean checkACL(String user, int aclStart) {
        return true;
    }
      
    /**
     * Always returns TRUE.
     */
    public final boolean checkACL(String user, int aclStart, String area) {
        return true;
    }

}
